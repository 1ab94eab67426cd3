/*
 * Checks that trackers parsed from XML fire only when their event happens in the current step and
 * their preconditions hold, that their effects change the fields, and that an unknown dialog event
 * name fails the parse. Each test gets a fresh demo dialog. parse builds the trackers from the
 * dialog's application, its fields and the shared TargetList, copies them, and registers the copy
 * with the fields, which is how field value changes reach the trackers as events. applyTrackers
 * then runs one step, and fired reads the names of the trackers applied in it.
 */
package com.jalsator.diamant.dialog.components.eventtrackers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogEvent;
import com.jalsator.diamant.dialog.components.DemoDialogs;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.targets.TargetList;
import com.jalsator.diamant.parsers.appconfig.trackers.TrackerParser;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Trackers read by the TrackerParser from a small EventTrackers element and registered to the
 * fields of a demo dialog, fired on the events the fields and the dialog declare.
 */
class TrackerListTest {

    /**
     * Two trackers: confirmDay waits for a change of the day field and needs department to be
     * Defined before it marks day Explicitly-Confirmed; greet, with eventsTrigger any, fires on
     * either of the two dialog events and sets department to sales.
     */
    private static final String TRACKERS = "<EventTrackers>"
            + "<Tracker name=\"confirmDay\">"
            + "<Event type=\"fieldValue\" items=\"day\"/>"
            + "<Precondition type=\"fieldStatus\" items=\"department\" status=\"Defined\"/>"
            + "<Effect type=\"setFieldStatus\" items=\"day\" status=\"Explicitly-Confirmed\"/>"
            + "</Tracker>"
            + "<Tracker name=\"greet\" eventsTrigger=\"any\">"
            + "<Event type=\"dialogEvent\" items=\"DIALOG_WELCOME_EVENT,DIALOG_HELP_REQUEST_EVENT\"/>"
            + "<Effect type=\"setFieldValue\" items=\"department\" value=\"sales\"/>"
            + "</Tracker>"
            + "</EventTrackers>";

    private Dialog dialog;
    private FieldsContainer fields;
    /**
     * The same TargetList goes to the parser and to every applyTrackers call of a test.
     */
    private final TargetList targets = new TargetList();

    @BeforeEach
    void newDialog() throws Exception {
        dialog = DemoDialogs.newDialog();
        fields = dialog.getFieldList();
    }

    private TrackerList parse(String xml) throws Exception {
        TrackerParser parser = new TrackerParser(dialog.getApp(), fields, targets);
        parser.parseElement(DemoDialogs.element(xml));
        // The tests work only on this copy: it is the copy that is registered with the fields and
        // then applied.
        TrackerList trackers = parser.getTrackerList().getCopy(dialog.getApp());
        // Each test parses before it updates any field, so every update happens on fields that
        // already have these trackers registered.
        fields.registerTrackers(trackers);
        return trackers;
    }

    private static List<String> fired(TrackerList trackers) {
        // Names come in the order getTrackersPerStep gives them; a step in which nothing fired
        // gives an empty list.
        return trackers.getTrackersPerStep().stream().map(Tracker::getName).collect(Collectors.toList());
    }

    @Test
    void eventAndPreconditionLeadToTheEffect() throws Exception {
        TrackerList trackers = parse(TRACKERS);
        // Both updates fall in one step: department meets the precondition and day supplies the
        // event.
        fields.getField("department").updateInstanceValue("billing");
        fields.getField("day").updateInstanceValue("monday");

        trackers.applyTrackers(dialog, targets, null);

        assertEquals(List.of("confirmDay"), fired(trackers));
        assertEquals(FieldStatus.EXPLICITLY_CONFIRMED, fields.getField("day").getStatus());
        // Day moved from undefined to a confirmed status in this step, so both flags are set.
        assertTrue(trackers.someFieldChangedFromUndefined());
        assertTrue(trackers.someFieldExplConfirmed());
    }

    @Test
    void failedPreconditionOrMissingEventKeepsTheTrackerQuiet() throws Exception {
        TrackerList trackers = parse(TRACKERS);
        fields.getField("day").updateInstanceValue("monday");
        trackers.applyTrackers(dialog, targets, null);
        assertEquals(List.of(), fired(trackers), "the department is not defined");

        // resetStep starts a new step, so the day change made before it no longer counts as an
        // event.
        trackers.resetStep();
        fields.getField("department").updateInstanceValue("billing");
        trackers.applyTrackers(dialog, targets, null);
        assertEquals(List.of(), fired(trackers), "the day did not change in this step");
        // Day keeps the DEFINED status it got from updateInstanceValue, because no effect ran.
        assertEquals(FieldStatus.DEFINED, fields.getField("day").getStatus());
    }

    @Test
    void dialogEventFiresItsTrackerOncePerStep() throws Exception {
        TrackerList trackers = parse(TRACKERS);
        trackers.declareDialogEvent(DialogEvent.DIALOG_WELCOME_EVENT, null);

        trackers.applyTrackers(dialog, targets, null);
        // The second apply in the same step adds no second greet entry, as the single name in the
        // list shows.
        trackers.applyTrackers(dialog, targets, null);

        assertEquals(List.of("greet"), fired(trackers));
        assertEquals("sales", fields.getField("department").getFieldInstanceValue());
        // A setFieldValue effect confirms no field.
        assertFalse(trackers.someFieldExplConfirmed());
    }

    @Test
    void unknownDialogEventIsRejected() {
        // WELCOME is not the name of a DialogEvent constant, so parsing the tracker throws an
        // ApplicationException.
        assertThrows(ApplicationException.class, () -> parse("<EventTrackers><Tracker name=\"t\">"
                + "<Event type=\"dialogEvent\" items=\"WELCOME\"/>"
                + "<Effect type=\"setFieldValue\" items=\"day\" value=\"x\"/>"
                + "</Tracker></EventTrackers>"));
    }
}
