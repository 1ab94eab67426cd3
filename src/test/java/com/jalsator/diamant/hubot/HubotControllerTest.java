/*
 * Sends a close report through HubotController and checks that it returns false when nothing
 * listens on the configured host, and that a failed main host makes it switch to the alternate
 * host. Before each test an HttpServer on a loopback port queues the body of every report posted
 * to the report path, and it is stopped after each test. The logger is set once on DialogManager
 * before any test runs.
 */
package com.jalsator.diamant.hubot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.LogOptions;
import com.jalsator.diamant.parsers.platformconfig.PlatformConfigParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HubotControllerTest {

	private HttpServer hubot;
	/**
	 * The server's handler adds report bodies here and the test takes them out; take blocks until
	 * a report has arrived.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	@BeforeAll
	static void logger() {
		GenericLogger logger = new GenericLogger(new LogOptions(), "Test");
		logger.initLogging();
		DialogManager.getInstance().setLogger(logger);
	}

	@BeforeEach
	void startHubot() throws Exception {
		// Port 0 lets the system choose a free port; hubotHost reads it back.
		hubot = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		hubot.createContext(HubotController.REPORT_PATH, exchange -> {
			received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 answers 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		hubot.start();
	}

	@AfterEach
	void stopHubot() {
		hubot.stop(0);
	}

	/**
	 * Wraps the Hubot element in a minimal platform configuration and parses it from memory.
	 */
	private static PlatformConfigParser config(String hubotElement) throws Exception {
		String xml = "<DiaManT><PlatformOptions>" + hubotElement + "</PlatformOptions></DiaManT>";
		PlatformConfigParser parser = new PlatformConfigParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true);
		parser.parseFile();
		return parser;
	}

	/**
	 * The port is bound and released at once, so nothing listens on it when the test connects.
	 */
	private static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private String hubotHost() {
		return "localhost:" + hubot.getAddress().getPort();
	}

	@Test
	void sendReportIsFalseWhenNoHubotListens() throws Exception {
		PlatformConfigParser config = config("<Hubot host=\"localhost:" + closedPort() + "\"/>");

		assertFalse(HubotController.INSTANCE.sendReport(HubotFactory.createCloseReport(), config));
	}

	@Test
	void failedMainHostSwitchesToAlternate() throws Exception {
		PlatformConfigParser config = config("<Hubot host=\"localhost:" + closedPort() + "\" alternateHost=\"" + hubotHost() + "\"/>");

		assertTrue(HubotController.INSTANCE.sendReport(HubotFactory.createCloseReport(), config));
		assertTrue(received.take().contains("\"type\":\"CLOSE\""));
		// After the switch the configuration reports the alternate as the Hubot host.
		assertEquals(hubotHost(), config.getHubotHost());
	}

}
