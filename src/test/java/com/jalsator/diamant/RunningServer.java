package com.jalsator.diamant;

import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.ManagerType;
import com.sun.net.httpserver.HttpServer;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.slf4j.LoggerFactory;

/**
 * Test fixture: a DiaManT server started as the web application's listener starts it
 * (DialogManager.initialize(), then the SERVLET manager with its status thread), on a copy of the
 * example home whose two server files are written by the test. While it runs it is the
 * DialogManager singleton; stop() ends its status thread and log recycling timer and puts back the
 * singleton of the other test classes of this JVM.
 */
public final class RunningServer {

	private static final String SERVER_LOGGER = "DiaManT.DiaManTServerLogger";

	private final DialogManager dm;
	private final DialogManager previous;
	private final String previousHome;
	private final List<Appender<ILoggingEvent>> appendersBefore;

	private RunningServer(DialogManager dm, DialogManager previous, String previousHome, List<Appender<ILoggingEvent>> appendersBefore) {
		this.dm = dm;
		this.previous = previous;
		this.previousHome = previousHome;
		this.appendersBefore = appendersBefore;
	}

	/**
	 * Copies the example home (home/ of the project) to the given folder.
	 */
	public static File copyHome(File home) throws IOException {
		FileUtils.copyDirectory(new File("home"), home);
		return home;
	}

	/**
	 * Writes the server config (an instance name, the OmIVR server off, then the given
	 * PlatformOptions children) and the server logging config (server and VXML logs under the home,
	 * the server log rolling at serverLogKb, then the given HealthManager element), and starts the
	 * server on the home.
	 */
	public static RunningServer start(File home, String platformOptions, String healthManager, int serverLogKb) throws Exception {
		Files.writeString(new File(home, "diamant/DiaManT_Server_Config.xml").toPath(),
				"<DiaManT><PlatformOptions>\n<InstanceName value=\"diamant-test\" url=\"http://localhost/\"/>\n"
				+ "<OmIVRServer enabled=\"false\" appToAppVariable=\"A2A\"/>\n" + platformOptions
				+ "\n</PlatformOptions></DiaManT>\n", StandardCharsets.UTF_8);
		Files.writeString(new File(home, "diamant/DiaManT_Logging_Config.xml").toPath(),
				"<LoggingConfiguration>\n"
				+ "<LogOptions logTarget=\"Servlet\" level=\"DEBUG\" enabled=\"true\">"
				+ "<FileLogs level=\"DEBUG\" path=\"$DIAMANT_HOME/logs/server\" filename=\"DiaManT_Server.html\" sizeLimit=\"" + serverLogKb + "\" count=\"3\"/>"
				+ "<ConsoleLogs level=\"WARN\"/></LogOptions>\n"
				+ "<LogOptions logTarget=\"VXML\" level=\"INFO\" enabled=\"true\">"
				+ "<FileLogs level=\"INFO\" path=\"$DIAMANT_HOME/logs/vxml\" filename=\"DiaManT_VXML.html\" sizeLimit=\"10240\" count=\"3\"/>"
				+ "<ConsoleLogs level=\"WARN\"/></LogOptions>\n"
				+ healthManager + "\n</LoggingConfiguration>\n", StandardCharsets.UTF_8);

		Field instance = DialogManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		DialogManager previous = (DialogManager) instance.get(null);
		instance.set(null, null);
		String previousHome = System.getProperty("DIAMANT_HOME");
		List<Appender<ILoggingEvent>> appendersBefore = appenders();
		System.setProperty("DIAMANT_HOME", home.getAbsolutePath());

		DialogManager dm = DialogManager.getInstance();
		RunningServer server = new RunningServer(dm, previous, previousHome, appendersBefore);
		try {
			dm.initialize();
			dm.createManager(ManagerType.SERVLET);
		} catch (Exception | Error e) {
			server.stop();
			throw e;
		}
		return server;
	}

	public DialogManager dm() {
		return dm;
	}

	public void stop() throws Exception {
		if (dm.getServletManager() != null) {
			dm.getServletManager().close();
		}
		Logger logger = (Logger) LoggerFactory.getLogger(SERVER_LOGGER);
		for (Appender<ILoggingEvent> appender : appenders()) {
			if (!appendersBefore.contains(appender)) {
				logger.detachAppender(appender);
				appender.stop();
			}
		}
		Field instance = DialogManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, previous);
		if (previousHome == null) {
			System.clearProperty("DIAMANT_HOME");
		} else {
			System.setProperty("DIAMANT_HOME", previousHome);
		}
	}

	private static List<Appender<ILoggingEvent>> appenders() {
		List<Appender<ILoggingEvent>> list = new ArrayList<>();
		for (Iterator<Appender<ILoggingEvent>> it = ((Logger) LoggerFactory.getLogger(SERVER_LOGGER)).iteratorForAppenders(); it.hasNext();) {
			list.add(it.next());
		}
		return list;
	}

	/**
	 * Waits up to the given seconds for the condition.
	 */
	public static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	/**
	 * An HTTP server on a loopback port that answers 200 to every request and keeps each as
	 * "METHOD /path?query" plus a new line and the body.
	 */
	public static final class HttpRecorder {
		private final HttpServer server;
		private final List<String> requests = new CopyOnWriteArrayList<>();

		public HttpRecorder() throws IOException {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
						+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				exchange.sendResponseHeaders(200, 2);
				exchange.getResponseBody().write("OK".getBytes(StandardCharsets.UTF_8));
				exchange.close();
			});
			server.start();
		}

		public String hostAndPort() {
			return "localhost:" + server.getAddress().getPort();
		}

		public List<String> requests() {
			return requests;
		}

		/**
		 * @return the first request holding all the texts, waiting up to 10 s for it; null if none came
		 */
		public String await(String... texts) throws InterruptedException {
			RunningServer.await(() -> find(texts) != null, 10);
			return find(texts);
		}

		private String find(String... texts) {
			return requests.stream().filter(r -> Arrays.stream(texts).allMatch(r::contains)).findFirst().orElse(null);
		}

		public void close() {
			server.stop(0);
		}
	}
}
