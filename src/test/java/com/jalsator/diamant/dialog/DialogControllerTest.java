/*
 * Plays the demo dialog turn by turn through DialogController.handleDialog. The first turn passes
 * the StartDialogRequest itself and gets the welcome reaction and the department prompt. Each
 * later turn passes a SendMessageRequest holding one utterance. The tests follow the department
 * and day questions, confirmation, repeat, error escalation, transfer and the NLU event counters.
 * Every test builds its own dialog but shares the singleton DialogManager, its controller, the
 * active dialog map and the event counters.
 */
package com.jalsator.diamant.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.DemoHome;
import com.jalsator.diamant.api.requests.SendMessageRequest;
import com.jalsator.diamant.api.requests.StartDialogRequest;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationManager;
import com.jalsator.diamant.dialog.components.actions.ActionType;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.output.printers.DialogResponse;
import com.jalsator.diamant.managers.DialogManager;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Dialogs of the demo application of the example home, run through the controller as the console
 * runs them. The licence stand-in refuses every dialog, so these dialogs are built directly and
 * registered as active, as createDialog would after a granted licence.
 */
class DialogControllerTest {

    private static DialogController controller;
    private static Application demo;

    @BeforeAll
    static void startServer() throws Exception {
        DemoHome.start();
        DialogManager dm = DialogManager.getInstance();
        // Another test class in the same JVM may already have initialized the singleton, so
        // initialize runs only when there is no controller yet.
        if (dm.getDialogController() == null) {
            dm.initialize();
        }
        controller = dm.getDialogController();
        demo = dm.getApplicationManager().getApplication("demo", ApplicationManager.AppCmdRequestSource.DIALOG_REQUEST);
        assertTrue(demo.isInitialized());
    }

    private static StartDialogRequest startRequest() {
        StartDialogRequest request = new StartDialogRequest();
        request.setApplicationId("demo");
        request.setSource("chat");
        return request;
    }

    private static Dialog startedDialog() {
        // Putting the dialog in the active map matches createDialog; the exit test checks that
        // closing removes it.
        Dialog dialog = new Dialog(UUID.randomUUID().toString(), demo, startRequest());
        controller.getActiveDialogs().put(dialog.getDialogId(), dialog);
        return dialog;
    }

    /**
     * One later turn; for a closed dialog the controller answers null, as the end of the first
     * test shows.
     */
    private static DialogResponse say(Dialog dialog, String utterance) {
        SendMessageRequest request = new SendMessageRequest();
        request.setUtterance(utterance);
        return controller.handleDialog(dialog, request);
    }

    @Test
    void demoDialogAsksConfirmsAndEnds() {
        Dialog dialog = startedDialog();

        DialogResponse response = controller.handleDialog(dialog, startRequest());
        assertEquals("Which department would you like to see: sales, support or billing?", response.getPrompt());
        assertEquals("[Welcome to the demo appointment service.]", response.getReactions().toString());

        // billing fills the department field, so the next prompt asks for the day.
        response = say(dialog, "billing");
        assertEquals("billing", dialog.getFieldList().getField("department").getFieldInstanceValue());
        assertEquals("Which day suits you, from Monday to Friday?", response.getPrompt());

        // The first no-match keeps the normal prompt after its reaction; the second escalates.
        response = say(dialog, "purple elephants");
        assertEquals("[Sorry, I did not understand.]", response.getReactions().toString());
        assertEquals("Which day suits you, from Monday to Friday?", response.getPrompt());
        response = say(dialog, "purple elephants");
        assertEquals("Please say a day from Monday to Friday.", response.getPrompt());

        // The day is taken out of a longer utterance and read back for confirmation.
        response = say(dialog, "tuesday please");
        assertTrue(response.getPrompt().startsWith("You said tuesday"), response.getPrompt());

        // yes confirms the day; the dialog exits with a prompt naming both values, is closed,
        // leaves the active map and answers any further turn with null.
        response = say(dialog, "yes");
        assertEquals(FieldStatus.EXPLICITLY_CONFIRMED, dialog.getFieldList().getField("day").getStatus());
        assertEquals(ActionType.EXIT, response.getAction().getType());
        assertTrue(response.getPrompt().contains("with billing on tuesday"), response.getPrompt());
        assertTrue(dialog.isClosed());
        assertFalse(controller.getActiveDialogs().containsKey(dialog.getDialogId()));
        assertNull(say(dialog, "hello"));
    }

    @Test
    void deniedConfirmationAsksForTheDayAgain() {
        Dialog dialog = startedDialog();
        controller.handleDialog(dialog, startRequest());
        say(dialog, "sales");
        say(dialog, "monday");

        // no marks the day CONFIRMATION_FAILED and asks the normal day prompt again without
        // closing the dialog.
        DialogResponse response = say(dialog, "no");

        assertEquals(FieldStatus.CONFIRMATION_FAILED, dialog.getFieldList().getField("day").getStatus());
        assertEquals("Which day suits you, from Monday to Friday?", response.getPrompt());
        assertFalse(dialog.isClosed());
    }

    @Test
    void repeatAsksTheDayAgainWithNoErrorCounted() {
        Dialog dialog = startedDialog();
        controller.handleDialog(dialog, startRequest());
        say(dialog, "billing");

        // Unlike a no-match, repeat gives no reaction and leaves the errors field at 0.
        DialogResponse response = say(dialog, "repeat");

        assertTrue(response.getReactions().isEmpty(), response.getReactions().toString());
        assertEquals("Which day suits you, from Monday to Friday?", response.getPrompt());
        assertEquals("0", dialog.getFieldList().getErrorsField().getFieldInstanceValue());
    }

    @Test
    void agentRequestTransfersToTheOperator() {
        Dialog dialog = startedDialog();
        controller.handleDialog(dialog, startRequest());

        // The agent request closes the dialog with a transfer to target 1000.
        DialogResponse response = say(dialog, "an agent please");

        assertEquals(ActionType.TRANSFER, response.getAction().getType());
        assertEquals("Please hold, I am transferring you to an agent.", response.getPrompt());
        assertEquals("1000", response.getHandOffData().getTarget());
        assertTrue(dialog.isClosed());
    }

    @Test
    void thirdNoMatchInARowTransfersToTheOperator() {
        Dialog dialog = startedDialog();
        controller.handleDialog(dialog, startRequest());
        say(dialog, "purple elephants");
        say(dialog, "purple elephants");

        // After two no-matches the third transfers with reason Errors and closes the dialog.
        DialogResponse response = say(dialog, "purple elephants");

        assertEquals(ActionType.TRANSFER, response.getAction().getType());
        assertEquals("Errors", response.getHandOffData().getReason());
        assertTrue(dialog.isClosed());
    }

    @Test
    void nluRunsAreReportedOncePerStatusPeriod() {
        // Resetting first drops earlier tests' counts, so the next read covers only this dialog.
        controller.getEventsAndReset();
        Dialog dialog = startedDialog();
        controller.handleDialog(dialog, startRequest());
        say(dialog, "billing");

        // Both formats count one NLU run, runs:1.0 and nlu.all.runs=1.0; the start turn adds none
        // and billing adds one.
        String[] events = controller.getEventsAndReset();

        assertTrue(events[0].contains("runs:1.0"), events[0]);
        assertTrue(events[1].contains("nlu.all.runs=1.0;"), events[1]);
        // A read right after a reset shows 0.0, so each read covers one status period.
        assertTrue(controller.getEventsAndReset()[1].startsWith("nlu.all.runs=0.0;"));
    }
}
