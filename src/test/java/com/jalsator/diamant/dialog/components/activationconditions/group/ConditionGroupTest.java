/*
 * Builds ConditionGroup trees from small XML elements and evaluates them against the fields of a
 * new demo dialog. Tests set the department and day fields between evaluations of the same group
 * and reset its nodes after each one.
 */
package com.jalsator.diamant.dialog.components.activationconditions.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.DemoDialogs;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.parsers.GenericParser;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * Condition groups read through the parsers' condition code from a small ConditionGroup element
 * and evaluated against the fields of a demo dialog.
 */
class ConditionGroupTest {

    private Dialog dialog;
    private FieldsContainer fields;

    @BeforeEach
    void newDialog() throws Exception {
        dialog = DemoDialogs.newDialog();
        fields = dialog.getFieldList();
    }

    private ConditionGroup parse(String xml) throws Exception {
        // Only the parser's condition code is used, so parseElement is left empty.
        GenericParser parser = new GenericParser(dialog.getApp()) {
            @Override
            public void parseElement(Node node) {
            }
        };
        ConditionGroup group = new ConditionGroup(0, ConditionGroup.class, parser);
        // Field names are checked against the dialog's fields here, which is where an undeclared
        // field is caught.
        group.createConditionsTree(DemoDialogs.element(xml), 0, group.getNode(), fields, null, null);
        return group;
    }

    /**
     * The three extra arguments are null; the nodes are reset because each test evaluates the same
     * group again.
     */
    private boolean applies(ConditionGroup group) {
        boolean applicable = group.isConditionTreeApplicable(dialog, null, null, null);
        group.resetNodes();
        return applicable;
    }

    @Test
    void fieldValueAndOneOfTheMatchedStatusesDecide() throws Exception {
        // Conditions sharing a match name are alternatives: the day passes when either status
        // holds, and that must hold together with department billing. Trace: billing with no day
        // fails, monday makes the day Defined and passes, Explicitly-Confirmed passes too, sales
        // fails.
        ConditionGroup group = parse("<ConditionGroup>"
                + "<Condition field=\"department\" value=\"billing\"/>"
                + "<Condition field=\"day\" status=\"Defined\" match=\"day\"/>"
                + "<Condition field=\"day\" status=\"Explicitly-Confirmed\" match=\"day\"/>"
                + "</ConditionGroup>");

        fields.getField("department").updateInstanceValue("billing");
        assertFalse(applies(group), "the day has neither status");
        fields.getField("day").updateInstanceValue("monday");
        assertTrue(applies(group));
        fields.getField("day").changeStatus(FieldStatus.EXPLICITLY_CONFIRMED);
        assertTrue(applies(group));
        fields.getField("department").updateInstanceValue("sales");
        assertFalse(applies(group));
    }

    @Test
    void invertedConditionsAndGroupsNegate() throws Exception {
        // The inverted condition without a value holds while the day is unanswered, and the
        // inverted group holds unless department is sales; both must hold. Trace: billing with no
        // day passes, sales fails, billing with monday fails.
        ConditionGroup group = parse("<ConditionGroup>"
                + "<Condition field=\"day\" invertOperator=\"true\"/>"
                + "<ConditionGroup invertOperator=\"true\"><Condition field=\"department\" value=\"sales\"/></ConditionGroup>"
                + "</ConditionGroup>");

        fields.getField("department").updateInstanceValue("billing");
        assertTrue(applies(group));
        fields.getField("department").updateInstanceValue("sales");
        assertFalse(applies(group), "the nested group's inversion fails on sales");
        fields.getField("department").updateInstanceValue("billing");
        fields.getField("day").updateInstanceValue("monday");
        assertFalse(applies(group), "an answered day fails the inverted condition");
    }

    @Test
    void intentConditionsGiveTheIntentsToFulfil() throws Exception {
        // Only conditions that require an intent count, so book and move come back in document
        // order and the inverted cancel is left out.
        ConditionGroup group = parse("<ConditionGroup>"
                + "<Condition field=\"Intent\" value=\"book\" match=\"i\"/>"
                + "<Condition field=\"Intent\" value=\"cancel\" invertOperator=\"true\"/>"
                + "<ConditionGroup match=\"i\"><Condition field=\"Intent\" value=\"move\"/></ConditionGroup>"
                + "</ConditionGroup>");

        assertTrue(group.hasIntentCondition());
        assertEquals(List.of("book", "move"), group.getConditionIntents());
        assertFalse(parse("<ConditionGroup><Condition field=\"day\" value=\"monday\"/></ConditionGroup>").hasIntentCondition());
    }

    @Test
    void undeclaredFieldIsRejected() {
        // pin is not a field of the demo dialog, so building the tree throws.
        assertThrows(ApplicationException.class,
                () -> parse("<ConditionGroup><Condition field=\"pin\" value=\"1\"/></ConditionGroup>"));
    }
}
