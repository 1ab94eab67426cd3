package com.jalsator.diamant.dialog.components.eventtrackers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogEvent;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.targets.TargetList;
import com.jalsator.diamant.parsers.appconfig.trackers.TrackerParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

/**
 * Trackers read by the TrackerParser from a small EventTrackers element, fired on the events the
 * dialog's fields and the dialog declare.
 */
class TrackerListTest {

    private static final String TRACKERS = "<EventTrackers>"
            + "<Tracker name=\"confirmAmount\">"
            + "<Event type=\"fieldValue\" items=\"amount\"/>"
            + "<Precondition type=\"fieldStatus\" items=\"account\" status=\"Defined\"/>"
            + "<Effect type=\"setFieldStatus\" items=\"amount\" status=\"Explicitly-Confirmed\"/>"
            + "</Tracker>"
            + "<Tracker name=\"greet\" eventsTrigger=\"any\">"
            + "<Event type=\"dialogEvent\" items=\"DIALOG_WELCOME_EVENT,DIALOG_HELP_REQUEST_EVENT\"/>"
            + "<Effect type=\"setFieldValue\" items=\"account\" value=\"guest\"/>"
            + "</Tracker>"
            + "</EventTrackers>";

    private final FieldsContainer fields = new FieldsContainer();
    private final Dialog dialog = TestDialogs.withFields(fields);
    private final TargetList targets = new TargetList();

    TrackerListTest() {
        fields.add(new Field("amount", null, null, "None"));
        fields.add(new Field("account", null, null, "None"));
    }

    private TrackerList parse(String xml) throws Exception {
        TrackerParser parser = new TrackerParser(null, fields, targets);
        parser.parseElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
        TrackerList trackers = parser.getTrackerList().getCopy(null);
        fields.registerTrackers(trackers);
        return trackers;
    }

    private static List<String> fired(TrackerList trackers) {
        return trackers.getTrackersPerStep().stream().map(Tracker::getName).collect(Collectors.toList());
    }

    @Test
    void eventAndPreconditionLeadToTheEffect() throws Exception {
        TrackerList trackers = parse(TRACKERS);
        fields.getField("account").updateInstanceValue("12");
        fields.getField("amount").updateInstanceValue("100");

        trackers.applyTrackers(dialog, targets, null);

        assertEquals(List.of("confirmAmount"), fired(trackers));
        assertEquals(FieldStatus.EXPLICITLY_CONFIRMED, fields.getField("amount").getStatus());
        assertTrue(trackers.someFieldChangedFromUndefined());
        assertTrue(trackers.someFieldExplConfirmed());
    }

    @Test
    void failedPreconditionOrMissingEventKeepsTheTrackerQuiet() throws Exception {
        TrackerList trackers = parse(TRACKERS);
        fields.getField("amount").updateInstanceValue("100");
        trackers.applyTrackers(dialog, targets, null);
        assertEquals(List.of(), fired(trackers), "account is not defined");

        trackers.resetStep();
        fields.getField("account").updateInstanceValue("12");
        trackers.applyTrackers(dialog, targets, null);
        assertEquals(List.of(), fired(trackers), "amount did not change in this step");
        assertEquals(FieldStatus.DEFINED, fields.getField("amount").getStatus());
    }

    @Test
    void dialogEventFiresItsTrackerOncePerStep() throws Exception {
        TrackerList trackers = parse(TRACKERS);
        fields.getField("amount").updateInstanceValue("100");
        trackers.resetStep();
        trackers.declareDialogEvent(DialogEvent.DIALOG_WELCOME_EVENT, null);

        trackers.applyTrackers(dialog, targets, null);
        trackers.applyTrackers(dialog, targets, null);

        assertEquals(List.of("greet"), fired(trackers));
        assertEquals("guest", fields.getField("account").getFieldInstanceValue());
        assertFalse(trackers.someFieldExplConfirmed());
    }

    @Test
    void unknownDialogEventIsRejected() {
        assertThrows(ApplicationException.class, () -> parse("<EventTrackers><Tracker name=\"t\">"
                + "<Event type=\"dialogEvent\" items=\"WELCOME\"/>"
                + "<Effect type=\"setFieldValue\" items=\"account\" value=\"x\"/>"
                + "</Tracker></EventTrackers>"));
    }
}
