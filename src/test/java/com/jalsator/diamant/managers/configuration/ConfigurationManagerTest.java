/*
 * Checks platform reloads on one server started for the whole class, whose home sits in a
 * directory named "diamant.home". The tests edit the configuration files inside that home, then
 * call the reloads and check that new parser objects hold the edited values and that the logging
 * reload is recorded as a platform event. The last test writes to the server log until it rolls
 * over and checks where the rolled file ends up.
 */
package com.jalsator.diamant.managers.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.RunningServer;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.platformconfig.PlatformConfigParser;
import com.jalsator.diamant.parsers.platformloggingconfig.PlatformLogConfigParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The platform reloads of a started server whose home path holds a dot, and whose server log rolls
 * every kilobyte.
 */
class ConfigurationManagerTest {

	@TempDir
	static File tmp;
	private static File home;
	private static RunningServer server;

	@BeforeAll
	static void start() throws Exception {
		home = RunningServer.copyHome(new File(tmp, "diamant.home"));
		// The PLATFORM_EVENTS check is enabled here so that the event viewer later shows the
		// reload.
		server = RunningServer.start(home, "<InactiveSessionTimeout timeout=\"10m\" checkInterval=\"1m\"/>",
				"<HealthManager enabled=\"true\"><RealTimeCheck type=\"PLATFORM_EVENTS\" enabled=\"true\" report=\"off\"/></HealthManager>", 1);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void platformConfigReloadParsesAgainAndReloadsTheManagers() throws Exception {
		DialogManager dm = server.dm();
		ConfigurationManager cm = dm.getConfigurationManager();
		PlatformConfigParser before = cm.getPlatformConfigurationParser();
		Path config = new File(home, "diamant/DiaManT_Server_Config.xml").toPath();
		// The check interval goes from one minute to two.
		Files.writeString(config, Files.readString(config).replace("checkInterval=\"1m\"", "checkInterval=\"2m\""));

		dm.reloadPlatformConfig();
		// The reload on the configuration manager reports true after the file was edited.
		assertTrue(cm.reloadPlatformConfig());

		assertNotSame(before, cm.getPlatformConfigurationParser());
		assertEquals("diamant-test", cm.getPlatformConfigurationParser().getDiamantInstanceName());
		// Two minutes is 120,000 milliseconds.
		assertEquals(120_000, cm.getInactiveSessionCheckInterval());
		// the OmIVR server and printer read these settings on every call
		assertEquals("A2A", cm.getPlatformConfigurationParser().getOmIVRParams().getApaToAppVariable());
	}

	@Test
	void loggingConfigReloadKeepsTheParserAndDeclaresTheReload() throws Exception {
		ConfigurationManager cm = server.dm().getConfigurationManager();
		PlatformLogConfigParser before = cm.getPlatformLogConfigParser();
		Path config = new File(home, "diamant/DiaManT_Logging_Config.xml").toPath();
		// Adds a Zabbix element just before the closing HealthManager tag.
		Files.writeString(config, Files.readString(config).replace("</HealthManager>",
				"<Zabbix enabled=\"false\" host=\"localhost\" port=\"10051\" monitorHost=\"diamant-edited\"/></HealthManager>"));

		cm.reloadPlatformLoggingConfig();

		assertNotSame(before, cm.getPlatformLogConfigParser());
		assertEquals("diamant-edited", cm.getPlatformLogConfigParser().getHealthOptions().getZabbixSettings().getMonitorHost());
		StringBuilder events = new StringBuilder();
		server.dm().getHealthManager().printEventViewer(events);
		assertTrue(events.toString().contains("DIAMANT PLATFORM RELOAD"), events.toString());
	}

	@Test
	void serverLogRollsInsideTheHomeEvenWithADotInItsPath() throws Exception {
		// 200 lines with short pauses push the log past its size limit.
		for (int i = 0; i < 200; i++) {
			server.dm().log("filler line " + i + " to make the server log roll over its size limit");
			Thread.sleep(5);
		}

		// The rolled file is numbered and written in the home's logs/server directory.
		assertTrue(new File(home, "logs/server/DiaManT_Server_1.html").exists());
		// A rolled name built by inserting the index before the first dot of the whole path would
		// give "diamant_1.home" in the temp directory; this assert checks that no such file was
		// made.
		assertFalse(new File(tmp, "diamant_1.home").exists());
	}
}
