package com.jalsator.diamant.dialog.components.activationconditions.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.parsers.GenericParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * Condition groups read by the parsers' condition code from a small ConditionGroup element and
 * evaluated against the dialog's fields.
 */
class ConditionGroupTest {

    private final FieldsContainer fields = new FieldsContainer();
    private final Dialog dialog = TestDialogs.withFields(fields);

    ConditionGroupTest() {
        for (String name : new String[] {"Intent", "amount", "account", "card"}) {
            fields.add(new Field(name, null, null, "None"));
        }
    }

    private ConditionGroup parse(String xml) throws Exception {
        Node element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        GenericParser parser = new GenericParser(null) {
            @Override
            public void parseElement(Node node) {
            }
        };
        ConditionGroup group = new ConditionGroup(0, ConditionGroup.class, parser);
        group.createConditionsTree(element, 0, group.getNode(), fields, null, null);
        return group;
    }

    private boolean applies(ConditionGroup group) {
        boolean applicable = group.isConditionTreeApplicable(dialog, null, null, null);
        group.resetNodes();
        return applicable;
    }

    @Test
    void fieldValueAndOneOfTheMatchedStatusesDecide() throws Exception {
        ConditionGroup group = parse("<ConditionGroup>"
                + "<Condition field=\"amount\" value=\"100\"/>"
                + "<Condition field=\"account\" status=\"Defined\" match=\"id\"/>"
                + "<Condition field=\"card\" status=\"Defined\" match=\"id\"/>"
                + "</ConditionGroup>");

        assertFalse(applies(group));
        fields.getField("amount").updateInstanceValue("100");
        assertFalse(applies(group), "neither account nor card is defined");
        fields.getField("card").updateInstanceValue("4242");
        assertTrue(applies(group));
        fields.getField("amount").updateInstanceValue("50");
        assertFalse(applies(group));
    }

    @Test
    void invertedConditionsAndGroupsNegate() throws Exception {
        ConditionGroup group = parse("<ConditionGroup>"
                + "<Condition field=\"account\" invertOperator=\"true\"/>"
                + "<ConditionGroup invertOperator=\"true\"><Condition field=\"amount\" value=\"0\"/></ConditionGroup>"
                + "</ConditionGroup>");

        fields.getField("amount").updateInstanceValue("100");
        assertTrue(applies(group));
        fields.getField("amount").updateInstanceValue("0");
        assertFalse(applies(group), "the nested group's inversion fails on amount 0");
        fields.getField("amount").updateInstanceValue("100");
        fields.getField("account").updateInstanceValue("7");
        assertFalse(applies(group), "an answered account fails the inverted status condition");
    }

    @Test
    void intentConditionsGiveTheTargetsIntents() throws Exception {
        ConditionGroup group = parse("<ConditionGroup>"
                + "<Condition field=\"Intent\" value=\"payBill\" match=\"i\"/>"
                + "<Condition field=\"Intent\" value=\"cancel\" invertOperator=\"true\"/>"
                + "<ConditionGroup match=\"i\"><Condition field=\"Intent\" value=\"topUp\"/></ConditionGroup>"
                + "</ConditionGroup>");

        assertTrue(group.hasIntentCondition());
        assertEquals(List.of("payBill", "topUp"), group.getConditionIntents());
        assertFalse(parse("<ConditionGroup><Condition field=\"amount\" value=\"1\"/></ConditionGroup>").hasIntentCondition());
    }

    @Test
    void undeclaredFieldIsRejected() {
        assertThrows(ApplicationException.class,
                () -> parse("<ConditionGroup><Condition field=\"pin\" value=\"1\"/></ConditionGroup>"));
    }
}
