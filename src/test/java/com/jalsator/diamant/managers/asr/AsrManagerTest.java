/*
 * Starts a full server in a temporary home, with an AsrManager section that points at ASR servers
 * run by the test, and checks which ASR name each new dialog gets. Each test server reads one
 * query line per connection, records it and answers with the current value of its AtomicReference,
 * so the test can change a server's status between dialogs. The second test removes every ASR
 * entry from the configuration on disk, reloads, and expects dialogs to get no ASR.
 */
package com.jalsator.diamant.managers.asr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.RunningServer;
import com.jalsator.diamant.api.requests.StartDialogRequest;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationManager;
import com.jalsator.diamant.dialog.Dialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ASR server selection of a started server with two ASR servers of the test on loopback ports,
 * each answering the status query with the status it is given.
 */
class AsrManagerTest {

	/**
	 * JUnit creates the directory before each test, and the server home is copied into it.
	 */
	@TempDir
	File tmp;
	/**
	 * Both server threads add queries, so the list must take concurrent writes.
	 */
	private final List<String> queries = new CopyOnWriteArrayList<>();

	private ServerSocket asr(AtomicReference<String> status) throws Exception {
		ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			// Once the test closes the socket, accept throws, and the loop ends.
			while (!serverSocket.isClosed()) {
				try (Socket socket = serverSocket.accept()) {
					// Only the first line of each query is recorded.
					queries.add(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
					// The writer flushes on println, so the status is sent before the socket
					// closes.
					out.println(status.get());
				} catch (Exception e) {
					// the next query is served
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return serverSocket;
	}

	private static String asrOfNewDialog(Application app) {
		StartDialogRequest request = new StartDialogRequest();
		request.setApplicationId(app.getId());
		request.setSource("chat");
		// The dialog is closed at once; only the name of the ASR it was given is used.
		Dialog dialog = new Dialog(UUID.randomUUID().toString().replace("-", ""), app, request);
		dialog.closeDialog();
		return dialog.getAsrName();
	}

	@Test
	void dialogsGetTheLeastLoadedWorkingAsr() throws Exception {
		// asr1 starts busy and asr2 quiet, so the first dialog should get asr2.
		AtomicReference<String> busy = new AtomicReference<>("HIGH_TRAFFIC#5");
		AtomicReference<String> quiet = new AtomicReference<>("LOW_TRAFFIC#1");
		try (ServerSocket first = asr(busy); ServerSocket second = asr(quiet)) {
			RunningServer server = RunningServer.start(RunningServer.copyHome(new File(tmp, "home")),
					"<InactiveSessionTimeout timeout=\"10m\" checkInterval=\"1m\"/>"
					+ "<AsrManager policy=\"LOAD_BALANCE\" checkPeriod=\"0s\">"
					+ "<ASR name=\"asr1\" host=\"localhost\" port=\"" + first.getLocalPort() + "\" connectionTimeout=\"2s\"/>"
					+ "<ASR name=\"asr2\" host=\"localhost\" port=\"" + second.getLocalPort() + "\" connectionTimeout=\"2s\"/>"
					+ "</AsrManager>", "", 10240);
			try {
				Application demo = server.dm().getApplicationManager().getApplication("demo", ApplicationManager.AppCmdRequestSource.DIALOG_REQUEST);

				assertEquals("asr2", asrOfNewDialog(demo));
				// The query line is the DMTCHECK_ prefix followed by the instance name of the
				// server.
				assertTrue(queries.contains("DMTCHECK_diamant-test"), queries.toString());

				// A FULL asr2 makes asr1 the choice.
				quiet.set("FULL#40");
				assertEquals("asr1", asrOfNewDialog(demo));

				// an unreachable server is not working any more
				quiet.set("LOW_TRAFFIC#1");
				assertEquals("asr2", asrOfNewDialog(demo));
				// Closing asr2's socket makes its connection fail, so it no longer counts as
				// working.
				second.close();
				assertEquals("asr1", asrOfNewDialog(demo));

				// With asr2 unreachable and asr1 NOT_WORKING, no ASR is handed out.
				busy.set("NOT_WORKING");
				assertNull(asrOfNewDialog(demo));
			} finally {
				server.stop();
			}
		}
	}

	@Test
	void aReloadThatLeavesNoServersHandsOutNone() throws Exception {
		File home = RunningServer.copyHome(new File(tmp, "home"));
		RunningServer server = RunningServer.start(home, "<InactiveSessionTimeout timeout=\"10m\" checkInterval=\"1m\"/>"
				+ "<AsrManager policy=\"ROUND_ROBIN\"><ASR name=\"asr1\"/><ASR name=\"asr2\"/></AsrManager>", "", 10240);
		try {
			Path config = new File(home, "diamant/DiaManT_Server_Config.xml").toPath();
			// The pattern removes every self-closing ASR element from the configuration file.
			Files.writeString(config, Files.readString(config).replaceAll("<ASR [^>]*/>", ""));
			// The reload reports false, yet after it no ASR is handed out at all.
			assertFalse(server.dm().getConfigurationManager().reloadPlatformConfig());

			Application demo = server.dm().getApplicationManager().getApplication("demo", ApplicationManager.AppCmdRequestSource.DIALOG_REQUEST);
			assertNull(asrOfNewDialog(demo));
		} finally {
			server.stop();
		}
	}
}
