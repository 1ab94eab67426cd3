package com.jalsator.diamant.dialog.components.activationconditions.group;

import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.activationconditions.ActivationConditionNode;
import com.jalsator.diamant.dialog.components.activationconditions.ActivationConditionTree;
import com.jalsator.diamant.dialog.components.activationconditions.Condition;
import com.jalsator.diamant.dialog.components.activationconditions.ConditionList;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.platformfields.IntentField;
import com.jalsator.diamant.dialog.components.targets.Target;
import com.jalsator.diamant.dialog.components.targets.TargetList;
import com.jalsator.diamant.parsers.GenericParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Activation conditions of a target, an action or a log entry: a &lt;ConditionGroup&gt; of
 * &lt;Condition&gt; elements (field + value/status, or target + status; see Parser.parseCondition)
 * and nested &lt;ConditionGroup&gt; elements.
 */
public class ConditionGroup extends ActivationConditionTree {

    public ConditionGroup(int depth, Class<ConditionGroup> groupClass, GenericParser parser) {
        super(depth, groupClass, parser);
    }

    @Override
    protected String getConditionElementName() {
        return "Condition";
    }

    @Override
    protected List<?> parseConditions(Node conditionElement, FieldsContainer fieldsContainer, TargetList targetList)
            throws ApplicationException {
        ConditionList conditionList = new ConditionList();
        parser.parseCondition(conditionElement, conditionList, fieldsContainer, targetList);
        return conditionList.list();
    }

    @Override
    protected String getConditionMatch(Object condition) {
        return ((Condition) condition).getGroupId();
    }

    @Override
    protected boolean isConditionApplicable(Object condition, Dialog dialog, Target target, Object stepData, Object context) {
        return ((Condition) condition).isApplicable(dialog.getFieldList(), target);
    }

    /**
     * The intents named by the non-negated value conditions on the Intent field, in any node.
     */
    public List<String> getConditionIntents() {
        List<String> intents = new ArrayList<>();
        for (Condition condition : intentConditions(node, new ArrayList<>())) {
            if (!condition.isNegated() && !intents.contains(condition.getValue())) {
                intents.add(condition.getValue());
            }
        }
        return intents;
    }

    /**
     * Whether any node holds a value condition on the Intent field.
     */
    public boolean hasIntentCondition() {
        return !intentConditions(node, new ArrayList<>()).isEmpty();
    }

    private static List<Condition> intentConditions(ActivationConditionNode treeNode, List<Condition> found) {
        for (Object object : treeNode.getConditions()) {
            Condition condition = (Condition) object;
            if (condition.getType() == Condition.ConditionType.FIELD_VALUE && IntentField.FIELD_NAME.equals(condition.getName())) {
                found.add(condition);
            }
        }
        treeNode.getChildren().forEach(child -> intentConditions(child, found));
        return found;
    }

    /**
     * The copy has its own nodes (so its evaluation state is its own) and shares the conditions.
     */
    public ConditionGroup getCopy() {
        ConditionGroup copy = new ConditionGroup(depth, ConditionGroup.class, parser);
        copy.node = node.getCopy();
        return copy;
    }
}
