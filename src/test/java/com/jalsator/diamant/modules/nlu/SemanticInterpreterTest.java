/*
 * Sets up an application "nlutest" copied from the demo, whose NLU model file is replaced by the
 * nlu-test-model.json resource, and runs one chat dialog on it up to its first prompt. Each test
 * then passes typed utterances through TextInputRequestPayloadReader and into the shared
 * SemanticInterpreter. It checks the entities, intents and n-best results that come back, and the
 * interpreter's result type. That result type describes the most recent interpret call only, so
 * each check on it comes straight after its own call.
 */
package com.jalsator.diamant.modules.nlu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalsator.diamant.DemoHome;
import com.jalsator.diamant.DiaManT;
import com.jalsator.diamant.api.requests.StartDialogRequest;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationManager;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.modules.ResultType;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntityInstance;
import com.jalsator.diamant.modules.nlu.entity.Intent;
import com.jalsator.diamant.modules.textinput.TextInputRequestPayloadReader;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A copy of the demo application of the example home, with a small test model
 * (nlu-test-model.json) as its NLU model, interprets typed utterances after the dialog's first
 * prompt.
 */
class SemanticInterpreterTest {

    private static Application app;
    private static Dialog dialog;
    private static SemanticInterpreter interpreter;

    @BeforeAll
    static void startTestAppWithTestModel() throws Exception {
        DemoHome.start();
        DialogManager dm = DialogManager.getInstance();
        if (dm.getDialogController() == null) {
            dm.initialize();
        }
        // a copy of the demo application, under its own id, with the test model as its NLU model
        File appFolder = new File(dm.getAppsHomeFolder(), "nlutest");
        // The copy goes into the apps home folder under the new id, so the demo application itself
        // keeps its own model.
        FileUtils.copyDirectory(new File(dm.getAppsHomeFolder(), "demo"), appFolder);
        try (InputStream model = SemanticInterpreterTest.class.getResourceAsStream("nlu-test-model.json")) {
            // REPLACE_EXISTING is needed, because the copied folder already holds a
            // demo_en-US.json.
            Files.copy(model, new File(appFolder, "nlu/demo_en-US.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ApplicationManager applicationManager = dm.getApplicationManager();
        // Registers the copied configuration under the id "nlutest", so getApplication below can
        // find it.
        applicationManager.setApplication("nlutest", new File(appFolder, DiaManT.APP_CONFIG_FILE).getPath(), UUID.randomUUID().toString(), 0);
        app = applicationManager.getApplication("nlutest", ApplicationManager.AppCmdRequestSource.DIALOG_REQUEST);

        // built directly, behind the licence check; the first step leaves a last prompt
        StartDialogRequest start = new StartDialogRequest();
        start.setApplicationId("nlutest");
        start.setSource("chat");
        dialog = new Dialog("nlu-test", app, start);
        // handleDialog runs the dialog's first step, which leaves the last prompt that the
        // interpretation is made against.
        dm.getDialogController().handleDialog(dialog, start);
        interpreter = new SemanticInterpreter(dialog.getLogger(), app);
    }

    /**
     * The utterance goes in as the "utt" parameter. The reader turns it into an n-best list, and
     * the interpreter then reads that list in the context of the dialog.
     */
    private static SemanticInterpretationDM interpret(String utt) {
        TextInputRequestPayloadReader reader = new TextInputRequestPayloadReader(app, dialog.getLogger(), app.getScoringParams());
        return interpreter.interpret(reader.parseParameters(Map.of("utt", utt)), dialog, "", false);
    }

    /**
     * Only for entities the result holds, since getEntityByName returns null for the others.
     */
    private static DiamantEntityInstance first(SemanticResultDM result, String entity) {
        return result.getEntityByName(entity).getDiamantEntityInstances().get(0);
    }

    @Test
    void intentComesWithTheEntitiesItSelects() {
        // "Technical Support" and "Fri" come out as the normalised values support and friday, and
        // the intent selects exactly those two fields.
        SemanticResultDM result = interpret("Could I book an appointment with Technical Support on Fri").getSemanticResults().get(0);

        assertEquals("book_appointment", first(result, "Intent").getValue());
        Intent intent = result.getIntents().get(0);
        assertEquals("book_appointment", intent.getIntentName());
        assertEquals(Map.of("department", "support", "day", "friday"), intent.getSelectionFields());
        assertEquals(ResultType.RESULTS_READY, interpreter.getResultType());
    }

    @Test
    void commandsYesNoAndNothingFoundSetTheResultType() {
        SemanticResultDM command = interpret("a human please").getSemanticResults().get(0);
        // A transfer command shows up as an AUX_rule entity and switches the result type to
        // TRANSFER.
        assertEquals("RequestTransferCMD", first(command, "AUX_rule").getValue());
        assertEquals(ResultType.TRANSFER, interpreter.getResultType());

        SemanticResultDM answer = interpret("nope").getSemanticResults().get(0);
        // "nope" fills the application's confirmation slot with "no".
        assertEquals("no", first(answer, app.getConfirmationSlot()).getValue());
        assertEquals(ResultType.RESULTS_READY, interpreter.getResultType());

        SemanticInterpretationDM nothing = interpret("the weather is nice");
        assertFalse(nothing.hasInterpretation());
        assertEquals(ResultType.NO_MATCH, interpreter.getResultType());
    }

    @Test
    void nBestEntriesGiveResultsInOrderUntilOneIsValid() {
        // the demo's nlu.nbestProcessing is untilValid: the third entry is not interpreted
        List<SemanticResultDM> results = interpret("hmm;sales on monday;support").getSemanticResults();

        assertEquals(2, results.size());
        assertEquals("hmm", results.get(0).getUtterance(true, 0));
        assertNull(results.get(0).getEntityByName("department"));
        assertEquals("sales on monday", results.get(1).getUtterance(true, 0));
        assertEquals("sales", first(results.get(1), "department").getValue());
        assertEquals("monday", first(results.get(1), "day").getValue());
        // This entry fills department and day but carries no intent.
        assertEquals(Collections.emptyList(), results.get(1).getIntents());
    }
}
