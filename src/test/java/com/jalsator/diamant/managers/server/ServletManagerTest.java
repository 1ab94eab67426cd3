/*
 * Starts one server whose dialogs expire after 3 s without activity, with a check every second.
 * Hubot is pointed at an HTTP recorder, and the health manager runs OmASR and OmServer checks.
 * Tests build dialogs from a StartDialogRequest, put them into the controller's active map and run
 * them with handleDialog. They then call ServletManager methods directly and check the returned
 * strings and printed status. Requests sent to Hubot and to the DRT viewer are recorded, and tests
 * wait on them by substring.
 */
package com.jalsator.diamant.managers.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.RunningServer;
import com.jalsator.diamant.api.requests.StartDialogRequest;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationManager;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogController;
import com.jalsator.diamant.dialog.output.printers.DialogResponse;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.healthmanager.events.Severity;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The status thread, the admin and monitoring calls and the DRT live view of a started server,
 * whose dialogs expire after 3 s of inactivity and are checked every second. Hubot and the DRT
 * viewer are HTTP servers of the test. The dialogs are built directly, as the controller builds
 * them after a granted licence.
 */
class ServletManagerTest {

	@TempDir
	static File tmp;
	private static RunningServer server;
	private static RunningServer.HttpRecorder hubot;
	private static RunningServer.HttpRecorder viewer;
	private static ServletManager servletManager;
	private static DialogController controller;
	private static Application demo;

	@BeforeAll
	static void start() throws Exception {
		// The recorders are created first because the Hubot address goes into the server
		// configuration.
		hubot = new RunningServer.HttpRecorder();
		viewer = new RunningServer.HttpRecorder();
		server = RunningServer.start(RunningServer.copyHome(new File(tmp, "home")),
				"<InactiveSessionTimeout timeout=\"3s\" checkInterval=\"1s\"/><Hubot host=\"" + hubot.hostAndPort() + "\"/>",
				"<HealthManager enabled=\"true\">"
				+ "<ScheduledCheck type=\"OmASR_REPORT\" enabled=\"true\"/><ScheduledCheck type=\"OmServer_REPORT\" enabled=\"true\"/>"
				+ "<RealTimeCheck type=\"OMASR_EVENTS\" enabled=\"true\" report=\"off\"/>"
				+ "<RealTimeCheck type=\"PLATFORM_EVENTS\" enabled=\"true\" report=\"off\"/></HealthManager>", 10240);
		DialogManager dm = server.dm();
		servletManager = dm.getServletManager();
		controller = dm.getDialogController();
		demo = dm.getApplicationManager().getApplication("demo", ApplicationManager.AppCmdRequestSource.DIALOG_REQUEST);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		hubot.close();
		viewer.close();
	}

	/**
	 * A new request on each call, always for the demo application from chat.
	 */
	private static StartDialogRequest startRequest() {
		StartDialogRequest request = new StartDialogRequest();
		request.setApplicationId("demo");
		request.setSource("chat");
		return request;
	}

	private static Dialog activeDialog() {
		// The UUID without hyphens gives a 32-character hex id.
		Dialog dialog = new Dialog(UUID.randomUUID().toString().replace("-", ""), demo, startRequest());
		controller.getActiveDialogs().put(dialog.getDialogId(), dialog);
		return dialog;
	}

	@Test
	void statusThreadClosesIdleDialogsChecksAndReportsToHubot() throws Exception {
		Dialog dialog = activeDialog();
		// One step makes the dialog active; after that it gets no more input, so the status thread
		// closes it.
		DialogResponse response = controller.handleDialog(dialog, startRequest());

		// the close is logged with the timeout as its end
		assertTrue(RunningServer.await(() -> "ERROR_SESSION_TIMEOUT".equals(response.getDialogMetadata().getEndType()), 10));
		assertTrue(dialog.isClosed());
		assertTrue(dialog.isSessionTimeout());
		assertFalse(controller.getActiveDialogs().containsKey(dialog.getDialogId()));
		// The status report to Hubot must carry the instance name from the configuration.
		assertNotNull(hubot.await("POST /diamant/report", "\"type\":\"STATUS\"", "\"instanceName\":\"diamant-test\""));
		// Registration may finish after the first report is sent, so it is awaited separately.
		assertTrue(RunningServer.await(server.dm()::isRegisteredToHubot, 5));
		StringBuilder status = new StringBuilder();
		servletManager.printHealthStatus(status);
		assertTrue(status.toString().contains("diamant.instanceName = diamant-test"), status.toString());
		assertTrue(status.toString().contains("diamant.usedMemoryPercent = "), status.toString());
	}

	@Test
	void adminCallsPrintStatusEventsAndHealth() {
		StringBuilder status = new StringBuilder();
		// The flag set to true includes the expired-session count line checked below.
		servletManager.printStatus(status, true);
		assertTrue(status.toString().contains("[OPEN DIALOGS: "), status.toString());
		assertTrue(status.toString().contains("Expired sessions found: "), status.toString());

		StringBuilder events = new StringBuilder();
		servletManager.printEventViewer(events);
		// The platform start event is recorded when the server starts, so it is present without
		// waiting.
		assertTrue(events.toString().contains("DIAMANT PLATFORM START"), events.toString());

		// The summary must contain the tab-separated "LC:" field.
		String summary = servletManager.getHealthSummary("none");
		assertTrue(summary.contains("\tLC:"), summary);
	}

	@Test
	void pushedAsrAndServerReportsShowInTheStatus() {
		// The report is semicolon-separated key=value pairs; startTime is the current time.
		assertEquals("OK: OmASR report event accepted", servletManager.pushDeepASRNotification(Severity.REPORT,
				"name=asr1;version=1.0;startTime=" + System.currentTimeMillis() + ";dt=60000;totalSessions=7", "report"));
		assertTrue(servletManager.pushOmServerNotification("srv1", "load=5;calls=2", "10m").startsWith("OK: server report event accepted"));
		// A report with no key=value pairs is refused with a FAIL answer.
		assertTrue(servletManager.pushOmServerNotification("srv2", "no pairs", "10m").startsWith("FAIL:"));

		StringBuilder status = new StringBuilder();
		servletManager.printStatus(status, false);
		assertTrue(status.toString().contains("deepASR report of: asr1"), status.toString());
		assertTrue(status.toString().contains("server report of: srv1"), status.toString());
		assertTrue(status.toString().contains("srv1.load"), status.toString());
	}

	@Test
	void drtViewerGetsTheStartStepsAndEndOfARegisteredDialog() throws Exception {
		// The viewer URL must be registered before any dialog can be registered for step views.
		assertTrue(servletManager.registerDRTViewer("http://" + viewer.hostAndPort() + "/viewer").startsWith("OK_"));
		Dialog dialog = activeDialog();
		// An id that is not in the active map is ignored.
		assertEquals("IGNORED_dialog_is_not_active", servletManager.registerDRTViewerForDialogSteps("no-such-dialog"));
		assertEquals("OK_drtviewer_registered_for_dialog", servletManager.registerDRTViewerForDialogSteps(dialog.getDialogId()));

		controller.handleDialog(dialog, startRequest());
		// Closing the dialog produces the dialogEnded call expected below.
		dialog.handleCloseRequest();

		String did = "did=" + dialog.getDialogId();
		// Each event reaches the viewer as a GET with the event in d and the dialog id in did; the
		// step call also carries the step number and the application.
		assertNotNull(viewer.await("GET /viewer?d=dialogStarted&" + did));
		assertNotNull(viewer.await("GET /viewer?d=dialogStep&" + did + "&step=1&app=demo"));
		assertNotNull(viewer.await("GET /viewer?d=dialogEnded&" + did));
		// the default logging service writes each step as JSON to the dialog log
		File dialogLog = new File(dialog.getLogger().getFileLogPath() + dialog.getLogger().getFileName());
		// The log holds the step JSON with its quotes HTML-escaped.
		assertTrue(Files.readString(dialogLog.toPath()).contains("&quot;dialogId&quot; : &quot;" + dialog.getDialogId()));

		assertEquals("OK_drtLiveView_Deactivated", servletManager.unregisterDRTViewer());
		Dialog unseen = activeDialog();
		controller.handleDialog(unseen, startRequest());
		unseen.handleCloseRequest();
		// After unregistering, no request may name a dialog run later.
		assertTrue(viewer.requests().stream().noneMatch(r -> r.contains(unseen.getDialogId())));
	}
}
