/*
 * Runs the application manager of one server through start, stop, reload, update, delete, dynamic
 * properties and simulation files. The server is started once for the whole class. The tests check
 * both the manager's answers and the JSON reports that the recorder set as the Hubot host
 * receives. Before the server starts, setup copies the home into a JUnit temporary folder, adds
 * two intents to the demo NLU model and writes one dynamic property file. All tests share the
 * server, the home and the recorder, and JUnit fixes no order among them, so most tests start the
 * application they need first.
 */
package com.jalsator.diamant.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalsator.diamant.RunningServer;
import com.jalsator.diamant.api.requests.StartDialogRequest;
import com.jalsator.diamant.application.ApplicationManager.AppCmdRequestSource;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.hubot.exception.ApplicationApiException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The application lifecycle of a started server, as Hubot and the admin pages ask for it, with
 * the reports a Hubot server of the test receives. The demo application's NLU model has two
 * intents here, so its start writes the intent reports.
 */
class ApplicationManagerTest {

	@TempDir
	static File tmp;
	private static File home;
	private static RunningServer server;
	/**
	 * Records the HTTP requests the server sends to the Hubot host; tests await a request carrying
	 * all the given JSON fragments and expect a non-null result.
	 */
	private static RunningServer.HttpRecorder hubot;
	private static ApplicationManager applications;

	@BeforeAll
	static void start() throws Exception {
		hubot = new RunningServer.HttpRecorder();
		home = RunningServer.copyHome(new File(tmp, "home"));
		Path model = new File(home, "apps/demo/nlu/demo_en-US.json").toPath();
		// The model's first opening brace becomes a brace plus an intents member ahead of the
		// existing members. The brace is escaped because replaceFirst takes a regular expression,
		// and the trailing comma keeps the existing members separated.
		Files.writeString(model, Files.readString(model).replaceFirst("\\{", "{\"intents\": {"
				+ "\"book_appointment\": {\"phrases\": [\"book an appointment\"]},"
				+ "\"cancel_appointment\": {\"phrases\": [\"cancel my appointment\"]}},"));
		// Files.writeString does not create parent folders, so dprops must exist first.
		new File(home, "dprops").mkdirs();
		// One JSON object per line, in a file named after the application id; greeting is the
		// property the dynamic property test reads and deletes.
		Files.writeString(new File(home, "dprops/demo_dynamicProperties.conf").toPath(),
				"{\"@type\":\"StringProperty\",\"name\":\"greeting\",\"type\":\"STRING\",\"value\":\"hello\",\"user\":\"dev\",\"updateTime\":1}\n");
		// Sets the inactive session timeout and points Hubot at the recorder's host and port, so
		// every report lands in the recorder.
		server = RunningServer.start(home, "<InactiveSessionTimeout timeout=\"10m\" checkInterval=\"1m\"/>"
				+ "<Hubot host=\"" + hubot.hostAndPort() + "\"/>", "", 10240);
		applications = server.dm().getApplicationManager();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		hubot.close();
	}

	/**
	 * Builds the dialog directly, with a 32-character id from a random UUID without dashes; the
	 * simulation test relies on the dialog reading the simulation status when constructed.
	 */
	private static Dialog dialog(Application app) {
		StartDialogRequest request = new StartDialogRequest();
		request.setApplicationId(app.getId());
		request.setSource("chat");
		return new Dialog(UUID.randomUUID().toString().replace("-", ""), app, request);
	}

	@Test
	void stopAndStartAreReportedAndTheStartWritesTheIntentReports() throws Exception {
		// Starting first makes the stop below act on a running application whatever earlier tests
		// did. Deleting both reports and clearing the recorder leaves only what this stop and
		// start produce.
		applications.startApplication("demo", AppCmdRequestSource.ADMIN_REQUEST);
		File report = new File(home, "apps/demo/Report.xml");
		File missing = new File(home, "apps/demo/missingIntents.xml");
		report.delete();
		missing.delete();
		hubot.requests().clear();

		// The source passed here comes back as the report's source field.
		applications.stopApplication("demo", AppCmdRequestSource.HUBOT_REQUEST);
		assertFalse(applications.getAppIsStarted("demo"));
		assertNotNull(hubot.await("\"type\":\"APP_STOP\"", "\"appId\":\"demo\"", "\"source\":\"HUBOT_REQUEST\""));

		applications.startApplication("demo", AppCmdRequestSource.HUBOT_REQUEST);
		assertTrue(applications.getAppIsStarted("demo"));
		assertNotNull(hubot.await("\"type\":\"APP_START\"", "\"appId\":\"demo\"", "\"ok\":true"));
		assertTrue(report.exists());
		String missingIntents = Files.readString(missing.toPath());
		// missingIntents.xml names both intents added in setup; the file's text is the failure
		// message.
		assertTrue(missingIntents.contains("name=\"book_appointment\"") && missingIntents.contains("name=\"cancel_appointment\""), missingIntents);

		// An unknown id throws, and any exception type is accepted.
		assertThrows(Exception.class, () -> applications.startApplication("nope", AppCmdRequestSource.ADMIN_REQUEST));
	}

	@Test
	void reloadsKeepTheApplicationRunning() throws Exception {
		applications.startApplication("demo", AppCmdRequestSource.ADMIN_REQUEST);
		hubot.requests().clear();

		applications.reloadAppConfiguration("demo", true, AppCmdRequestSource.HUBOT_REQUEST);
		assertTrue(applications.getAppIsStarted("demo"));
		assertNotNull(hubot.await("\"type\":\"APP_RELOAD\"", "\"appId\":\"demo\"", "\"ok\":true"));

		applications.reloadAppLogsConfiguration("demo");
		// Scoring reload answers with a boolean, false for an unknown id instead of throwing.
		assertTrue(applications.reloadAppScoringConfiguration("demo"));
		assertFalse(applications.reloadAppScoringConfiguration("nope"));
		assertTrue(applications.getAppIsStarted("demo"));
	}

	@Test
	void updatedApplicationStartsWithTheNewUuid() throws Exception {
		// The uuid stored by updateApp is the one reported after the next start.
		applications.updateApp("demo", "uuid-3");
		applications.startApplication("demo", AppCmdRequestSource.ADMIN_REQUEST);

		assertTrue(applications.getAppIsStarted("demo"));
		assertEquals("uuid-3", applications.getAppConfigUuid("demo"));
	}

	@Test
	void dynamicPropertyIsRepliedAndDeleted() throws Exception {
		applications.startApplication("demo", AppCmdRequestSource.ADMIN_REQUEST);

		// The result is serialized with Jackson and only its success flag is checked; an unknown
		// id gives null, not an exception.
		assertTrue(new ObjectMapper().writeValueAsString(applications.getNewDynamicProperties("demo")).contains("\"success\":true"));
		assertNull(applications.getNewDynamicProperties("nope"));

		applications.deleteApplicationProperty("demo", "dynamic_property", "greeting", null);
		assertFalse(Files.readString(new File(home, "dprops/demo_dynamicProperties.conf").toPath()).contains("greeting"));
	}

	@Test
	void simulationsSetTheInitialValuesOfNewDialogs() throws Exception {
		Application demo = applications.getApplication("demo", AppCmdRequestSource.DIALOG_REQUEST);
		// A line InitialValue_ plus a field name sets that field's initial value, here department
		// to billing.
		applications.saveSimulationFile("demo", new ByteArrayInputStream("InitialValue_department=billing\n".getBytes(StandardCharsets.UTF_8)));

		// The status changes between the two constructions, so only the first dialog takes
		// billing.
		applications.setSimulationStatus("demo", true);
		Dialog simulated = dialog(demo);
		applications.setSimulationStatus("demo", false);
		Dialog plain = dialog(demo);

		assertEquals("billing", simulated.getFieldList().getField("department").getFieldInstanceValue());
		assertNotEquals("billing", plain.getFieldList().getField("department").getFieldInstanceValue());
		simulated.closeDialog();
		plain.closeDialog();
		assertTrue(new File(home, "dprops/demo_simulations.properties").exists());
		// An unknown id here throws ApplicationApiException, not ApplicationException.
		assertThrows(ApplicationApiException.class, () -> applications.setSimulationStatus("nope", true));
	}

	@Test
	void deleteRemovesTheApplicationFolderAndEntryOnly() throws Exception {
		File appFolder = new File(home, "apps/demo2");
		FileUtils.copyDirectory(new File(home, "apps/demo"), appFolder);
		// A same-named folder beside the home shows that delete removes only the application's own
		// folder.
		File sibling = new File(home.getParentFile(), "demo2");
		sibling.mkdirs();
		applications.setApplication("demo2", new File(appFolder, "DiaManT_App_Config.xml").getPath(), "uuid-2", 0);
		applications.startApplication("demo2", AppCmdRequestSource.ADMIN_REQUEST);
		String listed = Files.readString(new File(home, "applications.properties").toPath());
		// Each entry reads id = uuid followed by further values, hence the comma.
		assertTrue(listed.contains("demo2 = uuid-2,"), listed);

		applications.deleteApplication("demo2", AppCmdRequestSource.HUBOT_REQUEST);

		assertFalse(appFolder.exists());
		assertTrue(sibling.exists());
		assertFalse(applications.hasApplication("demo2"));
		assertFalse(Files.readString(new File(home, "applications.properties").toPath()).contains("demo2"));
		assertNotNull(hubot.await("\"type\":\"APP_DELETE\"", "\"appId\":\"demo2\"", "\"configUuid\":\"uuid-2\""));
	}

	@Test
	void reloadOfAnOmCtiConfigurationWithoutOptionsKeepsTheApplicationRunning() throws Exception {
		File appFolder = new File(home, "apps/demo3");
		FileUtils.copyDirectory(new File(home, "apps/demo"), appFolder);
		applications.setApplication("demo3", new File(appFolder, "DiaManT_App_Config.xml").getPath(), "uuid-3", 0);
		applications.startApplication("demo3", AppCmdRequestSource.ADMIN_REQUEST);
		Path system = new File(appFolder, "DiaManT_System_Config.xml").toPath();
		// The running demo3 gets an omCTI AttachedDataModule with no options, inserted before the
		// VxmlLocale element.
		Files.writeString(system, Files.readString(system).replace("<VxmlLocale", "<AttachedDataModule value=\"omCTI\"/><VxmlLocale"));

		// The reload refuses this configuration while the running application keeps going.
		assertThrows(ApplicationException.class, () -> applications.reloadAppConfiguration("demo3", true, AppCmdRequestSource.HUBOT_REQUEST));
		assertTrue(applications.getAppIsStarted("demo3"));
	}

	@Test
	void deletingAnUnknownApplicationIsRefused() {
		assertThrows(ApplicationException.class, () -> applications.deleteApplication("nope", AppCmdRequestSource.HUBOT_REQUEST));
	}
}
