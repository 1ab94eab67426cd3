/*
 * Reads the server config file shipped in the example home through PlatformConfigParser, and
 * checks a few of the values it yields. It also checks that a document with a different root
 * element is rejected with an InitializationException.
 */
package com.jalsator.diamant.parsers.platformconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.DemoHome;
import com.jalsator.diamant.exceptions.InitializationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The first thing the start does: reading the server config of the example home.
 */
class PlatformConfigParserTest {

	@Test
	void readsTheShippedServerConfig() throws Exception {
		File home = DemoHome.start();
		byte[] xml = Files.readAllBytes(new File(home, "diamant/DiaManT_Server_Config.xml").toPath());
		// The parser reads from a stream, so the file's bytes are loaded first and wrapped in one.
		PlatformConfigParser parser = new PlatformConfigParser(new ByteArrayInputStream(xml), false);
		parser.parseFile();

		assertEquals("diamant-demo", parser.getDiamantInstanceName());
		assertTrue(parser.getOmIVRParams().isEnabled());
		assertNotNull(parser.getLicenseServer());
		assertEquals(600000L, parser.getInactiveSessionTimeout());
	}

	@Test
	void refusesAConfigWithAnotherRoot() throws Exception {
		DemoHome.start();
		byte[] xml = "<Server><PlatformOptions/></Server>".getBytes(StandardCharsets.UTF_8);
		PlatformConfigParser parser = new PlatformConfigParser(new ByteArrayInputStream(xml), false);
		// The error comes from parseFile and not from the constructor.
		assertThrows(InitializationException.class, parser::parseFile);
	}
}
