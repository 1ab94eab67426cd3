/*
 * Runs whole calls from AsteriskStandIn against two FastAGI servers on free loopback ports, with
 * the demo application of the example home. One port serves a real OmIVRServer, which refuses the
 * call at its licence check. The other port serves runDialogBehindTheCheck, which builds the
 * Dialog itself and calls the server's private steps through reflection, so the recognition loop
 * runs to its end. startServers must run before any call, because both ports and the omIVRServer
 * instance are set there. Each test then reads the AGI commands the client recorded and, through
 * lastDialog, the dialog's final state.
 */
package com.jalsator.diamant.modules.ivr.omivr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.DemoHome;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationManager;
import com.jalsator.diamant.application.appdata.ConnectionIdOptions;
import com.jalsator.diamant.application.transfer.TransferToOperator;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogController;
import com.jalsator.diamant.dialog.DialogEvent;
import com.jalsator.diamant.dialog.components.actions.ActionType;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.output.printers.ivrs.OmIvrPrinter;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.stubs.asterisk.AsteriskStandIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiHangupException;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.fastagi.AgiServerThread;
import org.asteriskjava.fastagi.DefaultAgiServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls of the Asterisk stand-in to FastAGI servers on free loopback ports, with the example home.
 * The licence stand-in (or no licence server at all) refuses every dialog, so the OmIVR server
 * refuses every call; behind the check, a test AGI script builds the dialog directly and runs the
 * steps as the OmIVR server does after a granted licence.
 */
class OmIVRServerTest {

	/**
	 * Passed to every AsteriskStandIn so that whatever the client prints during a call is
	 * discarded.
	 */
	private static final PrintStream QUIET = new PrintStream(OutputStream.nullOutputStream());

	private static OmIVRServer omIVRServer;
	private static int omIVRPort;
	private static AgiServerThread dialogServer;
	private static int dialogPort;
	/**
	 * Written on the AGI server's worker thread and read by the test thread after the call
	 * returns, so the reference is atomic.
	 */
	private static final AtomicReference<Dialog> lastDialog = new AtomicReference<>();

	@BeforeAll
	static void startServers() throws Exception {
		DemoHome.start();
		DialogManager dm = DialogManager.getInstance();
		OmIVRParams params = dm.getConfigurationManager().getPlatformConfigurationParser().getOmIVRParams();
		assertTrue(params.isEnabled());
		assertEquals(OmIVRParams.DEFAULT_PORT, params.getPort());
		// Off the shared port 4573, the server that initialize starts too.
		params.setPort(freePort());
		// DialogManager is a singleton shared by every test class in the JVM, so it is initialized
		// only once.
		if (dm.getDialogController() == null) {
			dm.initialize();
		}
		omIVRPort = freePort();
		// Set again before the constructor, so the OmIVRServer made here is the one on omIVRPort,
		// which the refusal test calls.
		params.setPort(omIVRPort);
		omIVRServer = new OmIVRServer();

		// The method reference serves as the AGI script, so every connection to dialogPort runs
		// runDialogBehindTheCheck on the server's own thread.
		DefaultAgiServer server = new DefaultAgiServer(OmIVRServerTest::runDialogBehindTheCheck);
		dialogPort = freePort();
		server.setPort(dialogPort);
		dialogServer = new AgiServerThread(server);
		// As a daemon, the server thread cannot keep the JVM alive if shutdown is never reached.
		dialogServer.setDaemon(true);
		// startup returns before the socket is listening, which is why call retries refused
		// connections.
		dialogServer.startup();
	}

	@AfterAll
	static void stopServers() {
		omIVRServer.shutdown();
		dialogServer.shutdown();
	}

	/**
	 * What OmIVRServer.service does once the licence is granted: its own steps for the channel
	 * parameters, the attached data and the welcome step, then a step for each recognition until an
	 * exit or a transfer, or the caller hangs up.
	 */
	private static void runDialogBehindTheCheck(AgiRequest request, AgiChannel channel) {
		DialogManager dm = DialogManager.getInstance();
		// The application id comes from the request's "app" parameter, which AsteriskStandIn sends
		// as "demo".
		Application demo = dm.getApplicationManager().getApplication(request.getParameter("app"), ApplicationManager.AppCmdRequestSource.DIALOG_REQUEST);
		// The dialog id is a random UUID with its hyphens removed.
		Dialog dialog = new Dialog(UUID.randomUUID().toString().replace("-", ""), demo, request, channel,
				request.getCallerIdNumber(), request.getDnid());
		// Registered with the controller as an active dialog, so that closeDialog can be checked
		// to remove it again.
		dm.getDialogController().getActiveDialogs().put(dialog.getDialogId(), dialog);
		lastDialog.set(dialog);
		try {
			// The order follows the server: channel parameters and attached data are read first,
			// then the channel is answered, and only then does the welcome step play the first
			// prompt.
			serverStep("initializeDialogParams", dialog, channel);
			serverStep("handleAttachedData", dialog, channel);
			channel.answer();
			serverStep("runInitialRequest", dialog);
			PromptAction action;
			// Each turn first queries the channel status, so a caller who has hung up surfaces as
			// AgiHangupException and does not get another prompt. The loop stops once a step
			// returns null, a TRANSFER or an EXIT.
			do {
				channel.getChannelStatus();
				action = dialog.handleOmIVRStep();
			} while (action != null && action.getActionType() != ActionType.TRANSFER && action.getActionType() != ActionType.EXIT);
		} catch (AgiHangupException e) {
			// On a hangup the dialog is handled as a close request, which sets the user hang-up
			// state the last test checks.
			dialog.handleCloseRequest();
		} catch (Exception e) {
			// Any other failure is only logged, so closeDialog below still runs and the dialog
			// leaves the active list.
			dialog.getLogger().logError("OmIVRServerTest:> " + e);
		}
		dialog.closeDialog();
	}

	/**
	 * Runs a private step of the OmIVR server on the dialog.
	 */
	private static void serverStep(String name, Object... args) throws Exception {
		// runInitialRequest takes only the dialog, while the other two steps also take the
		// channel. The parameter types must match exactly, or getDeclaredMethod throws
		// NoSuchMethodException.
		Class<?>[] types = name.equals("runInitialRequest") ? new Class<?>[]{Dialog.class} : new Class<?>[]{Dialog.class, AgiChannel.class};
		Method step = OmIVRServer.class.getDeclaredMethod(name, types);
		// The steps are private in OmIVRServer.
		step.setAccessible(true);
		try {
			step.invoke(omIVRServer, args);
		} catch (InvocationTargetException e) {
			// Unwrapped so that an AgiHangupException raised inside a step reaches the hangup
			// branch of runDialogBehindTheCheck instead of arriving wrapped.
			throw (Exception) e.getCause();
		}
	}

	/**
	 * A call of the stand-in with the caller's answers; it is tried again while the server is not
	 * listening yet (the servers start in their own threads).
	 */
	private static List<String> call(int port, String... answers) throws Exception {
		// The answers are given one per line, in the order the dialog asks for them.
		BufferedReader answerReader = new BufferedReader(new StringReader(String.join("\n", answers)));
		AsteriskStandIn standIn = new AsteriskStandIn("demo", answerReader, false, QUIET);
		// Up to 50 attempts 100 ms apart, about five seconds in all; the ConnectException from the
		// 50th attempt is rethrown.
		for (int attempt = 1; ; attempt++) {
			try {
				return standIn.call("127.0.0.1", port);
			} catch (ConnectException e) {
				if (attempt == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/**
	 * True when any recorded command starts with the prefix and contains the text; an empty text
	 * therefore matches on the prefix alone.
	 */
	private static boolean sent(List<String> commands, String start, String text) {
		return commands.stream().anyMatch(command -> command.startsWith(start) && command.contains(text));
	}

	@Test
	void callIsRefusedWithoutLicenceAndNeverAnswered() throws Exception {
		DialogController controller = DialogManager.getInstance().getDialogController();
		int activeBefore = controller.getActiveDialogs().size();

		List<String> commands = call(omIVRPort, "billing");

		// The refusal shows only as a Log command. Nothing is answered or recognised, and no
		// dialog is left registered.
		assertTrue(sent(commands, "EXEC \"Log\" \"ERROR,Cannot acquire license for id", ""), commands.toString());
		assertFalse(commands.contains("ANSWER"), commands.toString());
		assertFalse(sent(commands, "EXEC \"SynthAndRecog\"", ""), commands.toString());
		assertEquals(activeBefore, controller.getActiveDialogs().size());
	}

	@Test
	void recognisedAnswersLeadToTheExitThatHangsUp() throws Exception {
		// The answers cover the department, silence at the day prompt (which triggers the no-input
		// reprompt), the day, and a "yes" to the confirmation.
		List<String> commands = call(dialogPort, "billing", AsteriskStandIn.NO_INPUT, "tuesday", "yes");

		assertTrue(commands.contains("ANSWER"), commands.toString());
		assertTrue(sent(commands, "EXEC \"SynthAndRecog\"", "Welcome to the demo appointment service.^Which department"), commands.toString());
		assertTrue(sent(commands, "EXEC \"SynthAndRecog\"", "Sorry, I did not hear you.^Which day"), commands.toString());
		// The "^" marks where the parts of a prompt are joined in the command's text.
		assertTrue(sent(commands, "EXEC \"SynthAndRecog\"", "You said^tuesday^. Is that right?"), commands.toString());
		assertTrue(sent(commands, "EXEC \"MRCPSynth\"", "Thank you. Your appointment with"), commands.toString());
		// The exit ends the loop and the call is hung up, unlike the transfer in the next test.
		assertTrue(commands.contains("HANGUP"), commands.toString());
		Dialog dialog = lastDialog.get();
		assertEquals("billing", dialog.getFieldList().getField("department").getFieldInstanceValue());
		assertEquals(FieldStatus.EXPLICITLY_CONFIRMED, dialog.getFieldList().getField("day").getStatus());
		assertTrue(dialog.isClosed());
		assertFalse(DialogManager.getInstance().getDialogController().getActiveDialogs().containsKey(dialog.getDialogId()));
	}

	@Test
	void agentRequestTransfersTheCall() throws Exception {
		List<String> commands = call(dialogPort, "an agent please");

		assertTrue(sent(commands, "EXEC \"MRCPSynth\"", "Please hold, I am transferring you to an agent."), commands.toString());
		// The agent transfer goes out as a Transfer to target 1000 and leaves the channel up, so
		// HANGUP is never sent.
		assertTrue(sent(commands, "EXEC \"Transfer\"", "1000"), commands.toString());
		assertFalse(commands.contains("HANGUP"), commands.toString());
		assertTrue(lastDialog.get().isClosed());
	}

	@Test
	void transferAttachedDataGoesOutExpandedAsSipHeaders() throws Exception {
		TransferToOperator agent = DialogManager.getInstance().getApplicationManager().getApplication("demo", ApplicationManager.AppCmdRequestSource.DIALOG_REQUEST)
				.getTransferToOperatorByReason(DialogEvent.DIALOG_AGENT_TRANSFER_EVENT);
		// the shipped demo attaches no data; this call gives its agent transfer some
		Field attachedData = TransferToOperator.class.getDeclaredField("attachedData");
		// attachedData is private in TransferToOperator; the shared application object is changed
		// for this call only.
		attachedData.setAccessible(true);
		Object shipped = attachedData.get(agent);
		// Once "billing" has filled the department field, #department# expands to "dept:billing",
		// which is sent as exactly one SIPAddHeader.
		attachedData.set(agent, "dept:#department#");
		try {
			List<String> commands = call(dialogPort, "billing", "an agent please");

			assertTrue(commands.contains("EXEC \"SIPAddHeader\" \"dept:billing\""), commands.toString());
			assertEquals(1, commands.stream().filter(command -> command.startsWith("EXEC \"SIPAddHeader\"")).count(), commands.toString());
		} finally {
			// Restored in finally, so the other tests on the same application see the shipped
			// value even when an assertion fails.
			attachedData.set(agent, shipped);
		}
	}

	@Test
	void ucidAtTheStartOfTheUserToUserValueIsParsed() {
		// A user-to-user value that begins with a UCID yields that one UCID as a one-element
		// array.
		assertArrayEquals(new String[]{"00001000023"}, ConnectionIdOptions.parseUcidFromUserToUser("FA080001000200000003"));
	}

	@Test
	void callerHangingUpClosesTheDialog() throws Exception {
		// With no answers, the client hangs up at the first prompt: exactly one SynthAndRecog is
		// sent, and no RECOG_ variable is ever read.
		List<String> commands = call(dialogPort);

		assertEquals(1, commands.stream().filter(command -> command.startsWith("EXEC \"SynthAndRecog\"")).count(), commands.toString());
		assertFalse(sent(commands, "GET VARIABLE", "RECOG_"), commands.toString());
		Dialog dialog = lastDialog.get();
		assertTrue(dialog.isUserHangUp());
		assertTrue(dialog.isClosed());
		// A closed dialog takes no further step and returns null.
		assertNull(dialog.handleOmIVRStep());
	}

	/**
	 * Port 0 lets the OS choose a free port; the socket is closed on return so that a server can
	 * bind that number.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
