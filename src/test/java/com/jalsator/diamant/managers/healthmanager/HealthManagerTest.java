/*
 * Starts one server whose health manager mails to, and reports to Zabbix on, two loopback sockets
 * that the test serves on daemon threads. Each caught Zabbix JSON body and each SMTP session
 * transcript is appended to a shared list. Tests poll those lists with await until an entry
 * holding all the wanted texts appears. The sockets are bound before the configuration is built
 * because their ephemeral ports are written into it. The lists are never cleared and all tests
 * share the server, so a match may come from traffic caused by any test or by the periodic checks.
 */
package com.jalsator.diamant.managers.healthmanager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.RunningServer;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.server.LogServlet;
import com.jalsator.diamant.parsers.platformloggingconfig.PlatformLogConfigParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The health manager of a started server whose status thread checks every second: Zabbix sender
 * packets and mails are caught by a Zabbix and an SMTP server of the test on loopback ports.
 */
class HealthManagerTest {

	/**
	 * Static so that a single folder serves the whole class; the server home and the status script
	 * are both written under it.
	 */
	@TempDir
	static File tmp;
	private static RunningServer server;
	private static ServerSocket zabbix;
	private static ServerSocket smtp;
	/** The JSON of each Zabbix sender packet. */
	private static final List<String> packets = new CopyOnWriteArrayList<>();
	/** The SMTP commands and the message of each mail session. */
	private static final List<String> mails = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, read back with getLocalPort when the
		// configuration is built; binding to loopback keeps the listeners local.
		zabbix = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		smtp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Listening starts before the server starts, so the first check of the status thread
		// already finds a peer.
		serve(zabbix, HealthManagerTest::zabbixSession);
		serve(smtp, HealthManagerTest::smtpSession);
		File home = RunningServer.copyHome(new File(tmp, "home"));
		File script = new File(tmp, "status.sh");
		// The script prints one key=value line and one line without a pair; the tests assert only
		// on the cpu pair, in packets, mails and the health status.
		Files.writeString(script.toPath(), "#!/bin/sh\necho 'cpu = 5'\necho 'no pair here'\n");
		script.setExecutable(true);
		// Both real-time checks report always and aggregate their reports; mail and Zabbix are
		// pointed at this test's sockets by port.
		String healthManager = "<HealthManager enabled=\"true\">"
				+ "<ScheduledCheck type=\"MEMORY_CHECK\" enabled=\"true\" report=\"true\" warningThreshold=\"101\" errorThreshold=\"101\"/>"
				+ "<ScheduledCheck type=\"SERVER_SCRIPT_CHECK\" enabled=\"true\" report=\"true\" script=\"" + script.getAbsolutePath() + "\"/>"
				+ "<RealTimeCheck type=\"APP_EVENTS\" enabled=\"true\" report=\"always\" aggregateReport=\"true\"/>"
				+ "<RealTimeCheck type=\"VXML_ERRORS\" enabled=\"true\" report=\"always\" aggregateReport=\"true\"/>"
				+ "<Mail enabled=\"true\" smtpServer=\"localhost\" port=\"" + smtp.getLocalPort() + "\" from=\"diamant@localhost\">"
				+ "<Recipient>ops@localhost</Recipient></Mail>"
				+ "<Zabbix enabled=\"true\" host=\"localhost\" port=\"" + zabbix.getLocalPort() + "\" monitorHost=\"diamant-test\"/>"
				+ "</HealthManager>";
		// A check interval of 1s makes the status thread run its checks, and so send packets and
		// mails, often enough for the 10 s waits below.
		server = RunningServer.start(home, "<InactiveSessionTimeout timeout=\"10m\" checkInterval=\"1s\"/>",
				healthManager, 10240);
	}

	@AfterAll
	static void stop() throws Exception {
		// The server stops before the sockets close, so it sends no more traffic to closed ports;
		// closing a socket makes its pending accept throw and ends its loop through isClosed.
		server.stop();
		zabbix.close();
		smtp.close();
	}

	/**
	 * Unlike the standard functional interfaces, this allows a session to throw checked I/O
	 * exceptions.
	 */
	private interface Session {
		void run(Socket socket) throws Exception;
	}

	/**
	 * Connections are served one at a time on a single thread, so a session that blocks delays the
	 * next one. The try-with-resources closes each socket after its session, and a failing session
	 * is dropped without stopping the loop.
	 */
	private static void serve(ServerSocket serverSocket, Session session) {
		Thread thread = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try (Socket socket = serverSocket.accept()) {
					session.run(socket);
				} catch (Exception e) {
					// the next connection is served
				}
			}
		});
		// A daemon thread does not keep the JVM alive if a socket is left open.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Reads "ZBXD", 1, the 8-byte little-endian length and the JSON; answers as a Zabbix server.
	 */
	private static void zabbixSession(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// The 13 bytes are the 4-byte "ZBXD" marker, a 1-byte flag and an 8-byte length.
		byte[] header = new byte[13];
		in.readFully(header);
		// A connection with any other header is closed unanswered and records nothing.
		if (!new String(header, 0, 4, StandardCharsets.US_ASCII).equals("ZBXD") || header[4] != 1) {
			return;
		}
		// The length is read little-endian and cast to int; a header ending in C8 00 00 00 00 00
		// 00 00 gives 200, so 200 bytes of JSON are read next.
		byte[] json = new byte[(int) ByteBuffer.wrap(header, 5, 8).order(ByteOrder.LITTLE_ENDIAN).getLong()];
		in.readFully(json);
		packets.add(new String(json, StandardCharsets.UTF_8));
		byte[] answer = "{\"response\":\"success\",\"info\":\"processed: 1; failed: 0; total: 1; seconds spent: 0.000100\"}".getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(new byte[] {'Z', 'B', 'X', 'D', 1});
		// The reply uses the same header layout: marker, flag, then the body length as 8
		// little-endian bytes.
		out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(answer.length).array());
		out.write(answer);
		out.flush();
	}

	/**
	 * A plain SMTP server that offers STARTTLS but refuses to start it.
	 */
	private static void smtpSession(Socket socket) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		StringBuilder mail = new StringBuilder();
		// SMTP servers speak first, and the client waits for this greeting before sending EHLO.
		out.print("220 localhost\r\n");
		out.flush();
		// While true, the lines belong to the message body and are only recorded until a line
		// holding just ".".
		boolean data = false;
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			// Commands and body lines both go into one transcript, so a single search can match
			// the RCPT TO command together with the Subject header and the attachment name.
			mail.append(line).append('\n');
			if (data) {
				if (line.equals(".")) {
					data = false;
					out.print("250 queued\r\n");
				}
			} else if (line.startsWith("EHLO")) {
				// "250-" marks a continued reply line and "250 " its last line, so STARTTLS is
				// advertised as an extension.
				out.print("250-localhost\r\n250 STARTTLS\r\n");
			} else if (line.startsWith("STARTTLS")) {
				// Code 454 refuses the upgrade; the TLS test only needs EHLO and STARTTLS to
				// appear in the transcript.
				out.print("454 TLS not available\r\n");
			} else if (line.startsWith("DATA")) {
				data = true;
				out.print("354 go on\r\n");
			} else if (line.startsWith("QUIT")) {
				out.print("221 bye\r\n");
				out.flush();
				break;
			} else {
				// Every other command, such as MAIL FROM or RCPT TO, is accepted with 250.
				out.print("250 ok\r\n");
			}
			out.flush();
		}
		// Reached after QUIT or when the client closes the connection; a session that throws
		// records nothing.
		mails.add(mail.toString());
	}

	/**
	 * @return the first caught packet or mail holding all the texts, waiting up to 10 s for it; null if none came
	 */
	private static String await(List<String> caught, String... texts) throws InterruptedException {
		// The result of the wait is not checked; searching again afterwards returns null when the
		// wait timed out.
		RunningServer.await(() -> find(caught, texts) != null, 10);
		return find(caught, texts);
	}

	private static String find(List<String> caught, String... texts) {
		// A plain substring match on each text; with no texts, the first caught entry is returned.
		return caught.stream().filter(m -> Arrays.stream(texts).allMatch(m::contains)).findFirst().orElse(null);
	}

	@Test
	void scheduledChecksGoToZabbixAndTheMailedReport() throws Exception {
		String packet = await(packets, "\"request\":\"sender data\"", "\"host\":\"diamant-test\"", "\"key\":\"percentUsed\"");
		assertNotNull(packet);
		// the sender protocol's clock is in seconds
		assertFalse(packet.matches(".*\"clock\":\\d{11}.*"), packet);
		// the external script's key=value lines
		assertNotNull(await(packets, "\"key\":\"cpu\"", "\"value\":\"5\""));

		// One mail must carry the recipient, the report subject, the attached report file and the
		// key=value pairs of the status script.
		assertNotNull(await(mails, "RCPT TO:<ops@localhost>", "Subject: diamant-test , Scheduled Report", "filename=report_", "<EventList ",
				"type=\"scheduledReport\"", "cpu=5;"));
		// the report file is written to the server log folder, mailed and deleted
		File logFolder = new File(server.dm().getLogger().getFileLogPath());
		// The wait is limited to 5 s because deletion follows mailing, which has already been
		// seen.
		assertTrue(RunningServer.await(() -> logFolder.list((dir, name) -> name.startsWith("report_")).length == 0, 5));

		StringBuilder status = new StringBuilder();
		// Reads the status without waiting, so the script section must already be stored after the
		// report that was caught above.
		server.dm().getServletManager().printHealthStatus(status);
		assertTrue(status.toString().contains("[diamant server report]\ncpu = 5\n"), status.toString());
	}

	@Test
	void appErrorIsMailedAndSentToZabbixAtOnce() throws Exception {
		// The last argument is key=value data; its did pair should reach Zabbix as its own key.
		server.dm().getServletManager().declareAppError("demo", "BACKEND_DOWN", true, "did=d42");

		assertNotNull(await(mails, "Subject: diamant-test , RealTime Report [severity: ERROR]", "BACKEND_DOWN", "type=\"realTimeReport\""));
		assertNotNull(await(packets, "\"key\":\"did\"", "\"value\":\"d42\""));
		StringBuilder events = new StringBuilder();
		server.dm().getServletManager().printEventViewer(events);
		assertTrue(events.toString().contains("BACKEND_DOWN"));
		// The summary is read right after this call with no wait, so the second error must be
		// recorded synchronously.
		server.dm().getServletManager().declareAppError("demo", "BACKEND_STILL_DOWN", true, "did=d44");
		assertTrue(server.dm().getServletManager().getHealthSummary("none").contains("BACKEND_STILL_DOWN"));
	}

	@Test
	void appErrorWithoutDataIsRecorded() {
		// Null data must still record the event rather than fail the call.
		server.dm().getServletManager().declareAppError("demo", "NO_DATA", true, null);
		StringBuilder events = new StringBuilder();
		server.dm().getServletManager().printEventViewer(events);
		assertTrue(events.toString().contains("NO_DATA"));
	}

	@Test
	void vxmlErrorOfTheLogEndpointIsSentToZabbixUnderItsDialogId() throws Exception {
		// A separate Jetty on an ephemeral loopback port with only the log servlet mapped, so the
		// VXML error path is tested without the webapp.
		Server jetty = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(LogServlet.class, "/log");
		jetty.setHandler(context);
		jetty.start();
		// sent just after a scheduled report, whose counter reset would otherwise drop it
		long reports = mails.stream().filter(m -> m.contains("Scheduled Report")).count();
		RunningServer.await(() -> mails.stream().filter(m -> m.contains("Scheduled Report")).count() > reports, 10);
		Thread.sleep(200);
		try {
			// The message has the form LEVEL_DID_<dialog id>_DID_<text>, here level ERROR, dialog
			// x9 and the text "page error".
			URI log = URI.create("http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/log?msg=ERROR_DID_x9_DID_page%20error");
			HttpClient.newHttpClient().send(HttpRequest.newBuilder(log).build(), HttpResponse.BodyHandlers.discarding());
		} finally {
			// Stopping in finally frees the port even if the request fails.
			jetty.stop();
		}

		assertNotNull(await(packets, "\"key\":\"dialogId\"", "\"value\":\"x9\""));
		// and counted under its category's key at the next check
		assertNotNull(await(packets, "\"key\":\"VXML_errors\""));
	}

	@Test
	void mailTlsSettingStartsTls() throws Exception {
		DialogManager dm = server.dm();
		// The platform logging config is read from the home on disk and tls="true" is added to the
		// Mail element in memory only; the file is not changed.
		String withTls = Files.readString(new File(dm.getConfigurationManager().getDiamantHomeFolder(), "diamant/DiaManT_Logging_Config.xml").toPath())
				.replace("from=\"diamant@localhost\"", "from=\"diamant@localhost\" tls=\"true\"");
		try {
			// Swaps in the edited configuration directly, then declares an error so that a
			// real-time mail is sent with it.
			dm.getHealthManager().reloadPlatformLoggingConfig(new PlatformLogConfigParser(new ByteArrayInputStream(withTls.getBytes(StandardCharsets.UTF_8))));
			dm.getServletManager().declareAppError("demo", "TLS_CHECK", true, "did=d43");

			assertNotNull(await(mails, "EHLO", "STARTTLS"));
		} finally {
			// Reloading from the unchanged file restores the plain-mail setting for the other
			// tests, even when the assertion fails.
			dm.getConfigurationManager().reloadPlatformLoggingConfig();
		}
	}
}
