/*
 * Deploys the real webapp in an embedded Jetty on loopback and drives its servlets with
 * URL-encoded form POSTs from one shared client. New calls are refused, so most tests create
 * Dialog objects themselves and put them into the controller's active-dialog map. Posting with a
 * dialog's id then continues that dialog step by step. The DialogManager singleton and the example
 * home are shared with other test classes, so tests that need a changed configuration register
 * extra applications under their own ids rather than editing the demo. Assertions check both the
 * returned page or JSON and the dialog state held in memory.
 */
package com.jalsator.diamant.managers.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.DemoHome;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationManager;
import com.jalsator.diamant.dialog.Channel;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogController;
import com.jalsator.diamant.dialog.output.printers.Printer;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.LogOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web application (src/main/webapp with its web.xml) in an embedded Jetty on a loopback port,
 * started on the example home. The licence stand-in (or no licence server at all) refuses every
 * dialog, so the dialogs behind the check are built directly and registered as active, as the
 * controller would after a granted licence.
 */
class DialogServletTest {

	/**
	 * A single client serves all requests; it holds no cookies, so each POST is matched to its
	 * dialog only by the posted dialogId.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	private static String baseUrl;
	private static DialogController controller;
	private static Application demo;

	@BeforeAll
	static void startJetty() throws Exception {
		// The example home is set up before the webapp starts; the tests then use the
		// DialogManager singleton directly.
		DemoHome.start();
		QueuedThreadPool threads = new QueuedThreadPool();
		// The webapp is never undeployed here: its close would close the DialogManager singleton that
		// the other test classes of this JVM go on using. Daemon threads let the JVM end.
		threads.setDaemon(true);
		Server server = new Server(threads);
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 picks a free port; baseUrl is built from the port actually bound once the server
		// has started.
		connector.setPort(0);
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath("/");
		// A relative path, so the tests must run with the project root as the working directory.
		webapp.setResourceBase("src/main/webapp");
		// Parent-first class loading lets the webapp see the same DialogManager class, and thus
		// the same singleton, as getInstance in this test.
		webapp.setParentLoaderPriority(true);
		// A webapp that fails to start fails server.start here, instead of showing up later as
		// failed requests.
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		baseUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/";

		DialogManager dm = DialogManager.getInstance();
		controller = dm.getDialogController();
		// The demo application is looked up as a dialog request would look it up; it is shared by
		// most tests.
		demo = dm.getApplicationManager().getApplication("demo", ApplicationManager.AppCmdRequestSource.DIALOG_REQUEST);
	}

	/**
	 * Arguments alternate key and value and must come in pairs, since an odd count indexes past
	 * the end. Each part is URL-encoded, so ("utt", "good day") becomes "utt=good+day". The path
	 * may carry its own query string, and with no pairs the body is empty.
	 */
	private static HttpResponse<String> post(String path, String... keysAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(keysAndValues[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
		return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
	}

	private static Dialog activeDialog(Channel channel, Printer printer) {
		return activeDialog(demo, channel, printer);
	}

	private static Dialog activeDialog(Application app, Channel channel, Printer printer) {
		// substring(0, 32) of the 36-character UUID text keeps its first four hyphens and drops
		// the last four hex digits, giving a 32-character id.
		Dialog dialog = new Dialog(UUID.randomUUID().toString().substring(0, 32), app, channel, printer, null, null);
		// Putting the dialog into the map directly is what lets the servlet treat it as a running
		// dialog rather than a new call.
		controller.getActiveDialogs().put(dialog.getDialogId(), dialog);
		return dialog;
	}

	@Test
	void startRunsTheStatusThread() {
		// The start of the webapp is expected to have launched a live thread with this exact name.
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "DiaManT.Server".equals(t.getName()) && t.isAlive()));
		assertTrue(demo.isInitialized());
	}

	@Test
	void newCallIsAnsweredWithTheLicenceRefusal() throws Exception {
		int before = controller.getActiveDialogs().size();

		// No dialogId is posted, so this is a new call and goes through the licence check.
		HttpResponse<String> response = post("DialogServlet", "app", "demo", "ANI", "2101234567", "DID", "800", "SESSIONID", "s-1");

		assertEquals(503, response.statusCode());
		assertTrue(response.body().startsWith("No licence for dialog"), response.body());
		// A refused call must leave the active map unchanged.
		assertEquals(before, controller.getActiveDialogs().size());
	}

	@Test
	void voiceXmlStepsAnswerPagesUntilTheExitPageClosesTheDialog() throws Exception {
		// The first prompt gets a run-time audio file: its text is still spoken, with no tags.
		File wav = new File(DemoHome.start(), "department.wav");
		// 800 frames of 16-bit mono audio at 8000 Hz are 1600 bytes of zeros, which is 0.1 s of
		// silence, enough for a valid WAV file.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]), new AudioFormat(8000, 16, 1, true, false), 800),
				AudioFileFormat.Type.WAVE, wav);
		// The io servlet binds the audio file to the prompt text; the test expects the text still
		// to be spoken, without audio tags.
		HttpResponse<String> response = post("io", "app", "demo", "setAudioRT", wav.getAbsolutePath(), "user", "tester",
				"autext", "Which department would you like to see: sales, support or billing?");
		assertTrue(new JSONObject(response.body()).getBoolean("success"), response.body());
		Dialog dialog = activeDialog(Channel.IVR, Printer.VXML);

		// The first step posts the caller number, dialed number and session id; the test checks
		// that they end up in the dialog.
		response = post("DialogServlet", "app", "demo", "dialogId", dialog.getDialogId(),
				"ANI", "2101234567", "DID", "800", "SESSIONID", "s-2");

		assertEquals(200, response.statusCode());
		assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
		assertTrue(response.body().contains("<vxml"), response.body());
		assertTrue(response.body().contains("<var name=\"app\" expr=\"'demo'\"/>"), response.body());
		// The page joins prompt parts with runs of spaces, so the expected text includes them as
		// printed.
		assertTrue(response.body().contains("service.    Which department would you like to see"), response.body());
		// Checks that no tag is printed into the spoken text.
		assertFalse(response.body().contains("[1P]"), response.body());
		assertEquals("2101234567", dialog.getFieldList().getAniField().getFieldInstanceValue());
		assertEquals("s-2", dialog.getConnectionID());

		// The event name is sent as the query string while the dialog id is in the body.
		response = post("DialogServlet?noInputEventC", "app", "demo", "dialogId", dialog.getDialogId());
		assertTrue(response.body().contains("Sorry, I did not hear you."), response.body());
		// Only the no-match event is sent here; its page is not checked.
		post("DialogServlet?noMatchEvent", "app", "demo", "dialogId", dialog.getDialogId());

		// Recognition results are posted under the VoiceXML lastresult names, with a confidence
		// and one interpretation slot per field.
		response = post("DialogServlet", "app", "demo", "dialogId", dialog.getDialogId(), "application.lastresult$[0].confidence", "0.9",
				"application.lastresult$[0].interpretation.department", "billing");
		assertTrue(response.body().contains("Which day suits you"), response.body());
		response = post("DialogServlet", "app", "demo", "dialogId", dialog.getDialogId(), "application.lastresult$[0].confidence", "0.9",
				"application.lastresult$[0].interpretation.day", "tuesday");
		assertTrue(response.body().contains("<prompt>\nYou said    tuesday"), response.body());

		// An ASR server posts the recognition itself and runs the step; the page's nextPage submit gets its page.
		post("DialogServlet", "omrtsp", "deepASR", "dialogId", dialog.getDialogId(), "ccause", "000", "result", "<result><interpretation grammar=\"demo\""
				+ " confidence=\"90\"><input mode=\"speech\">yes</input><instance><SWI_literalTimings><alignment/></SWI_literalTimings></instance></interpretation></result>");
		// The nextPage submit fetches the page prepared by the ASR post, which is the exit page
		// for this dialog.
		response = post("DialogServlet", "app", "demo", "dialogId", dialog.getDialogId(), "nextPage", "1");
		assertTrue(response.body().contains("Your appointment with    billing    on    tuesday"), response.body());
		assertTrue(dialog.isClosed());
		// Closing removes the dialog from the active map.
		assertFalse(controller.getActiveDialogs().containsKey(dialog.getDialogId()));

		// A late hang-up of the closed dialog starts no new one (which would be refused).
		response = post("DialogServlet?userHangUp", "app", "demo", "dialogId", dialog.getDialogId());
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("<exit/>"), response.body());
	}

	@Test
	void asrPostWithoutCompletionCauseFillsNoField() throws Exception {
		Dialog dialog = activeDialog(Channel.IVR, Printer.VXML);
		post("DialogServlet", "app", "demo", "dialogId", dialog.getDialogId(), "ANI", "2101234567", "DID", "800", "SESSIONID", "s-7");

		// The same result as the ASR post above, but without a completion cause, must leave the
		// field unset.
		post("DialogServlet", "omrtsp", "deepASR", "dialogId", dialog.getDialogId(), "result", "<result><interpretation grammar=\"demo\""
				+ " confidence=\"90\"><input mode=\"speech\">billing</input><instance><SWI_literalTimings><alignment/></SWI_literalTimings></instance></interpretation></result>");

		assertFalse(dialog.getFieldList().getField("department").isDefined());
	}

	@Test
	void connectAnswersAPageThatTransfersToTheSubmittedNumber() throws Exception {
		// With no type, the transfer page bridges the call; the submitted number is written into a
		// VoiceXML variable.
		HttpResponse<String> response = post("connect", "ani", "2101234567", "sessionid", "s-5", "number", "1000");
		assertTrue(response.body().contains("<var name=\"number\" expr=\"'1000'\" />"), response.body());
		assertTrue(response.body().contains("<transfer name=\"dmtcall\" destexpr=\"number\" type=\"bridge\">"), response.body());

		// The type is sent in upper case and appears in lower case on the page.
		response = post("connect", "type", "CONSULTATION", "ani", "2101234567", "sessionid", "s-5", "number", "1000");
		assertTrue(response.body().contains("<transfer name=\"dmtcall\" destexpr=\"number\" type=\"consultation\">"), response.body());
	}

	@Test
	void textStepsAnswerJson() throws Exception {
		Dialog dialog = activeDialog(Channel.CHAT, Printer.JSON);

		// An empty utterance starts the chat dialog; the JSON reply echoes the dialog id.
		HttpResponse<String> response = post("DialogServlet", "app", "demo", "dialogId", dialog.getDialogId(), "utt", "");
		assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
		assertEquals(dialog.getDialogId(), new JSONObject(response.body()).getString("dialogId"));

		// A text utterance fills the department field directly, with no interpretation slots, and
		// the reply's prompt moves on to the day question.
		response = post("DialogServlet", "app", "demo", "dialogId", dialog.getDialogId(), "utt", "billing");

		JSONObject json = new JSONObject(response.body());
		assertEquals("Which day suits you, from Monday to Friday?", json.getString("prompt"));
		assertEquals("billing", dialog.getFieldList().getField("department").getFieldInstanceValue());
	}

	/**
	 * An active dialog of a copy of the demo whose system config also holds the given elements.
	 */
	private static Dialog demoCopyDialog(String appId, String systemElements) throws Exception {
		// Copies the whole demo folder under the new id, then inserts the extra elements just
		// before the closing tag of the system config, so they override or extend what the demo
		// holds.
		File home = DemoHome.start();
		File appFolder = new File(home, "apps/" + appId);
		FileUtils.copyDirectory(new File(home, "apps/demo"), appFolder);
		File system = new File(appFolder, "DiaManT_System_Config.xml");
		Files.writeString(system.toPath(), Files.readString(system.toPath()).replace("</SystemConfiguration>", systemElements + "</SystemConfiguration>"));
		ApplicationManager applicationManager = DialogManager.getInstance().getApplicationManager();
		// Registers the copy under the new id, so the shared demo application stays unchanged.
		applicationManager.setApplication(appId, new File(appFolder, "DiaManT_App_Config.xml").getPath(), UUID.randomUUID().toString(), 0);
		return activeDialog(applicationManager.getApplication(appId, ApplicationManager.AppCmdRequestSource.DIALOG_REQUEST), Channel.IVR, Printer.VXML);
	}

	@Test
	void consultationTransferPagePlaysTheTransferPrompt() throws Exception {
		// A consultation transfer module whose intent name Consult should appear as a page
		// parameter.
		Dialog dialog = demoCopyDialog("consult", "<Platform value=\"GENERIC\"/><TransferModules>"
				+ "<TransferModule name=\"STATE_TABLE_CONSULTATION\" type=\"Consult\" parameters=\"agent, 30\"/></TransferModules>");
		post("DialogServlet", "app", "consult", "dialogId", dialog.getDialogId(), "ANI", "2101234567", "DID", "800", "SESSIONID", "s-6");

		HttpResponse<String> response = post("DialogServlet", "app", "consult", "dialogId", dialog.getDialogId(),
				"application.lastresult$[0].interpretation.AUX_command", "RequestTransferCMD");

		String page = response.body();
		assertTrue(page.contains("<param name=\"setIntentName\" value=\"Consult\" />"), page);
		// The prompt must come after the busy-return branch of the page, not merely somewhere in
		// it.
		int busy = page.indexOf("transfercall.returnCode == '3'");
		assertTrue(busy > 0 && page.indexOf("Please hold, I am transferring you to an agent.", busy) > busy, page);
	}

	@Test
	void ibmLineIdOfTheFirstPageGoesToTheTransfer() throws Exception {
		// The IBM platform setting makes the first page read the line id from the platform's
		// parameters.
		Dialog dialog = demoCopyDialog("ibm", "<Platform value=\"IBM\"/>");
		HttpResponse<String> response = post("DialogServlet", "app", "ibm", "dialogId", dialog.getDialogId(), "SESSIONID", "s-8");
		assertTrue(response.body().contains("<assign name=\"line_id\" expr=\"lineIdObj.parms[0]\" />"), response.body());

		// The line id posted back with a transfer request must be passed on to the transfer page.
		response = post("DialogServlet", "app", "ibm", "dialogId", dialog.getDialogId(), "line_id", "12",
				"application.lastresult$[0].interpretation.AUX_command", "RequestTransferCMD");

		assertTrue(response.body().contains("<param name=\"setId\" expr=\"'12'\"/>"), response.body());
	}

	@Test
	void ioSetsADynamicProperty() throws Exception {
		// An application of its own, whose properties file is in place before it starts.
		File home = DemoHome.start();
		// The properties file is written before the application is registered, so the application
		// reads it at start.
		Files.writeString(new File(home, "dprops/iotest_dynamicProperties.conf").toPath(),
				"{\"@type\":\"StringProperty\",\"name\":\"greeting\",\"type\":\"STRING\",\"value\":\"hello\",\"user\":\"dev\",\"updateTime\":1}\n");
		ApplicationManager applicationManager = DialogManager.getInstance().getApplicationManager();
		// A new id reusing the demo's config, so its dynamic properties are kept in their own
		// file.
		applicationManager.setApplication("iotest", new File(home, "apps/demo/DiaManT_App_Config.xml").getPath(), UUID.randomUUID().toString(), 0);

		// updateTime is sent as 5, later than the stored value of 1; the test checks that the new
		// value is set.
		HttpResponse<String> response = post("io", "app", "iotest", "setDynamicProperty", "greeting", "value", "good morning",
				"user", "tester", "updateTime", "5");

		assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/json"));
		assertTrue(new JSONObject(response.body()).getBoolean("success"), response.body());
		Application app = applicationManager.getApplication("iotest", ApplicationManager.AppCmdRequestSource.DIALOG_REQUEST);
		assertEquals("good morning", app.getDynamicProperty("greeting"));
		// The new value must also be written back to the properties file.
		assertTrue(Files.readString(new File(home, "dprops/iotest_dynamicProperties.conf").toPath()).contains("good morning"));
	}

	@Test
	void logLinesGoToTheDialogLogOrTheVxmlLog() throws Exception {
		Dialog dialog = activeDialog(Channel.IVR, Printer.VXML);
		// Random suffixes make the two lines unique to this run, so old log content cannot satisfy
		// the checks.
		String dialogLine = "pageline" + UUID.randomUUID().toString().replace("-", "");
		String serverLine = "strayline" + UUID.randomUUID().toString().replace("-", "");

		// The whole message is in the query string and the form body is empty.
		HttpResponse<String> response = post("log?msg=INFO_DID_" + dialog.getDialogId() + "_DID_" + dialogLine);
		post("log?msg=WARNING_DID_unknown_DID_" + serverLine);

		assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
		// The log path and file name are joined by plain concatenation, as the logger gives them.
		File dialogLog = new File(dialog.getLogger().getFileLogPath() + dialog.getLogger().getFileName());
		assertTrue(Files.readString(dialogLog.toPath()).contains(dialogLine));
		LogOptions vxml = DialogManager.getInstance().getConfigurationManager().getVXMLLogOptions();
		File vxmlLog = new File(vxml.getFileLogPath() + vxml.getFileLogFilename());
		String vxmlText = Files.readString(vxmlLog.toPath());
		assertTrue(vxmlText.contains(serverLine));
		// A line with a known dialog id goes only to that dialog's log, not to the VXML log.
		assertFalse(vxmlText.contains(dialogLine));
	}
}
