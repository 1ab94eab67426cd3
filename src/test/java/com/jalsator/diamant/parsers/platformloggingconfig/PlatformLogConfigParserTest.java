/*
 * Checks the logging configuration that the example home sets up through DemoHome.start. It reads
 * the result back from the DialogManager's ConfigurationManager: the server and VXML log options,
 * the timezone setting and the health-manager checks. It also checks that a log target name the
 * parser does not know is rejected when a PlatformLogConfigParser is constructed.
 */
package com.jalsator.diamant.parsers.platformloggingconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.DemoHome;
import com.jalsator.diamant.exceptions.InitializationException;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.configuration.ConfigurationManager;
import com.jalsator.diamant.managers.healthmanager.events.HealthOptions;
import com.jalsator.diamant.managers.healthmanager.events.RealTimeCheck;
import com.jalsator.diamant.managers.healthmanager.events.RealTimeCheckType;
import com.jalsator.diamant.managers.healthmanager.events.ScheduledCheck;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlatformLogConfigParserTest {

	private static File home;

	@BeforeAll
	static void startConfiguration() throws Exception {
		// Kept so that the expected log path can be built from the same home folder.
		home = DemoHome.start();
	}

	@Test
	void serverLoggingStartsFromTheShippedFile() {
		ConfigurationManager configuration = DialogManager.getInstance().getConfigurationManager();

		// The server log path is the home's logs/server folder, ending with a separator.
		assertEquals(home.getPath() + File.separator + "logs" + File.separator + "server" + File.separator,
				configuration.getServerLogOptions().getFileLogPath());
		// Starting the home has already created the server's HTML log file.
		assertTrue(new File(home, "logs/server/DiaManT_Server.html").exists());
		assertEquals("WARN", configuration.getVXMLLogOptions().getConfigConsoleLogLevel());
		assertFalse(configuration.useTimezone());

		HealthOptions health = configuration.getPlatformLogConfigParser().getHealthOptions();
		assertTrue(health.isHealthManagerEnabled());
		// The first scheduled check is the memory check, which reports an error at 90.
		assertEquals(ScheduledCheck.MEMORY_CHECK, health.getScheduledChecks().get(0).getType());
		assertEquals(90, health.getScheduledChecks().get(0).getErrorThreshold());
		assertEquals(RealTimeCheck.REPORT_ALWAYS, health.getRealTimeChecks().get(RealTimeCheckType.APP_EVENTS).getReportPolicy());
		assertEquals("localhost", health.getZabbixSettings().getHost());
	}

	@Test
	void anUnknownLogTargetIsRefused() {
		// "Dialog" is not a log target the parser knows.
		String xml = "<LoggingConfiguration><LogOptions logTarget=\"Dialog\" level=\"INFO\"/></LoggingConfiguration>";

		// The document is parsed in the constructor, so the exception comes from the constructor.
		assertThrows(InitializationException.class,
				() -> new PlatformLogConfigParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
	}
}
