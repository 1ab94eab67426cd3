/*
 * Checks that acquiring a license throws LicenseException when the primary license server cannot
 * be reached and the secondary answers with a refusal, and when the configuration has no License
 * element at all. The secondary is LicenseServerStandIn serving a loopback socket on a daemon
 * thread, and config parses a minimal platform configuration from memory.
 */
package com.jalsator.diamant.license;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.LogOptions;
import com.jalsator.diamant.parsers.platformconfig.PlatformConfigParser;
import com.jalsator.stubs.license.LicenseServerStandIn;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LicenseServerTest {

	@BeforeAll
	static void logger() {
		GenericLogger logger = new GenericLogger(new LogOptions(), "Test");
		logger.initLogging();
		DialogManager.getInstance().setLogger(logger);
	}

	private static PlatformConfigParser config(String licenseElement) throws Exception {
		String xml = "<DiaManT><PlatformOptions>" + licenseElement + "</PlatformOptions></DiaManT>";
		PlatformConfigParser parser = new PlatformConfigParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true);
		parser.parseFile();
		return parser;
	}

	@Test
	void standInRefusesAfterUnreachablePrimary() throws Exception {
		int deadPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The socket is closed when the block ends, so this port has no listener.
			deadPort = socket.getLocalPort();
		}
		try (ServerSocket standIn = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// serve runs on its own daemon thread, so it cannot keep the JVM alive once the test
			// ends.
			Thread thread = new Thread(() -> LicenseServerStandIn.serve(standIn));
			thread.setDaemon(true);
			thread.start();
			PlatformConfigParser config = config("<License host=\"localhost\" port=\"" + deadPort
					+ "\" secondaryHost=\"localhost\" secondaryPort=\"" + standIn.getLocalPort() + "\"/>");

			LicenseException e = assertThrows(LicenseException.class, () -> LicenseServer.acquire(config.getLicenseServer(), "dialog-1"));
			// REFUSED in the message shows the secondary was reached after the primary failed.
			assertTrue(e.getMessage().contains("REFUSED"));
		}
	}

	@Test
	void refusedWithoutLicenseElement() throws Exception {
		// An empty element leaves the configuration with no License element.
		PlatformConfigParser config = config("");

		assertThrows(LicenseException.class, () -> LicenseServer.acquire(config.getLicenseServer(), "dialog-1"));
	}

}
