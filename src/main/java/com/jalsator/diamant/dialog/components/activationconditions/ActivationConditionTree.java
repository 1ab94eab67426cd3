package com.jalsator.diamant.dialog.components.activationconditions;

import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.actions.ActionType;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.targets.Target;
import com.jalsator.diamant.dialog.components.targets.TargetList;
import com.jalsator.diamant.parsers.GenericParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A tree of activation conditions read from a group element (ConditionGroup, EventGroup or
 * PreconditionGroup). A group element holds condition elements and nested group elements of the
 * same name, e.g.
 * <pre>
 * &lt;ConditionGroup&gt;
 *     &lt;Condition field="Intent" value="payBill"/&gt;
 *     &lt;Condition field="amount" status="Defined" match="a"/&gt;
 *     &lt;Condition field="account" status="Defined" match="a"/&gt;
 *     &lt;ConditionGroup invertOperator="true"&gt; ... &lt;/ConditionGroup&gt;
 * &lt;/ConditionGroup&gt;
 * </pre>
 * A group holds when every member without a match id holds and, for each match id, at least one
 * of the members sharing it holds (members are conditions and sub-groups alike). An empty group
 * holds. invertOperator="true" on a group negates its result. Other child elements are ignored.
 * <p>
 * Results are kept in the nodes once evaluated, so callers reset the tree after each check.
 */
public abstract class ActivationConditionTree {
    private static final String ATTRIBUTE_INVERT = "invertOperator";

    protected final int depth;
    protected final Class<? extends ActivationConditionTree> groupClass;
    protected final GenericParser parser;
    protected ActivationConditionNode node;

    /**
     * @param depth      depth of the root node.
     * @param groupClass the group class, whose simple name is the name of the (nested) group elements.
     * @param parser     the parser that reads the condition elements.
     */
    protected ActivationConditionTree(int depth, Class<? extends ActivationConditionTree> groupClass, GenericParser parser) {
        this.depth = depth;
        this.groupClass = groupClass;
        this.parser = parser;
        this.node = new ActivationConditionNode(depth);
    }

    /**
     * Name of the condition elements of this kind of group.
     */
    protected abstract String getConditionElementName();

    /**
     * Parses one condition element; it may give several conditions.
     */
    protected abstract List<?> parseConditions(Node conditionElement, FieldsContainer fieldsContainer, TargetList targetList)
            throws ApplicationException;

    /**
     * The match id of a condition, "" when it has none.
     */
    protected abstract String getConditionMatch(Object condition);

    protected abstract boolean isConditionApplicable(Object condition, Dialog dialog, Target target, Object stepData, Object context);

    /**
     * Reads the group element into the given node and its sub-nodes.
     *
     * @param groupElement    the group element.
     * @param depth           depth of the node.
     * @param treeNode        the node to fill, the root node (getNode()) for the top element.
     * @param fieldsContainer the fields conditions may name.
     * @param targetList      the targets conditions may name, null to skip the check.
     * @param actionType      type of the action the group belongs to, null for targets, trackers and log entries; not
     *                        used by the tree.
     */
    public void createConditionsTree(Node groupElement, int depth, ActivationConditionNode treeNode, FieldsContainer fieldsContainer,
                                     TargetList targetList, ActionType actionType) throws ApplicationException {
        if (groupElement.getAttributes() != null) {
            Node match = groupElement.getAttributes().getNamedItem(GenericParser.ATTRIBUTE_MATCH);
            Node invert = groupElement.getAttributes().getNamedItem(ATTRIBUTE_INVERT);
            treeNode.setMatch(match != null ? match.getNodeValue() : "");
            treeNode.setInverted(invert != null && GenericParser.VALUE_TRUE.equalsIgnoreCase(invert.getNodeValue()));
        }

        NodeList children = groupElement.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (groupClass.getSimpleName().equals(child.getNodeName())) {
                ActivationConditionNode childNode = new ActivationConditionNode(depth + 1);
                createConditionsTree(child, depth + 1, childNode, fieldsContainer, targetList, actionType);
                treeNode.getChildren().add(childNode);
            } else if (getConditionElementName().equals(child.getNodeName())) {
                treeNode.getConditions().addAll(parseConditions(child, fieldsContainer, targetList));
            }
        }
    }

    /**
     * Evaluates the tree. The results stay in the nodes until resetNodes is called.
     *
     * @param dialog   the dialog whose fields are checked.
     * @param target   the target the conditions on a target refer to.
     * @param stepData what the conditions of the kind need besides the dialog (the events of the step for event groups,
     *                 the last action for precondition groups), null for condition groups.
     * @param context  not used, null.
     */
    public boolean isConditionTreeApplicable(Dialog dialog, Target target, Object stepData, Object context) {
        return evaluate(node, dialog, target, stepData, context);
    }

    private boolean evaluate(ActivationConditionNode treeNode, Dialog dialog, Target target, Object stepData, Object context) {
        if (treeNode.getResult() != null) {
            return treeNode.getResult();
        }
        boolean result = true;
        // match id -> whether one of its members holds
        Map<String, Boolean> alternatives = new HashMap<>();
        for (Object condition : treeNode.getConditions()) {
            boolean applicable = isConditionApplicable(condition, dialog, target, stepData, context);
            result &= combine(getConditionMatch(condition), applicable, alternatives);
        }
        for (ActivationConditionNode child : treeNode.getChildren()) {
            boolean applicable = evaluate(child, dialog, target, stepData, context);
            result &= combine(child.getMatch(), applicable, alternatives);
        }
        result = result && !alternatives.containsValue(false);
        result = treeNode.isInverted() != result;
        treeNode.setResult(result);
        return result;
    }

    /**
     * Returns the result for a member without match id; a member with one only counts in its
     * alternatives.
     */
    private static boolean combine(String match, boolean applicable, Map<String, Boolean> alternatives) {
        if (match == null || match.isEmpty()) {
            return applicable;
        }
        alternatives.merge(match, applicable, Boolean::logicalOr);
        return true;
    }

    /**
     * Clears the evaluation results of all nodes.
     */
    public void resetNodes() {
        node.reset();
    }

    public ActivationConditionNode getNode() {
        return node;
    }

    @Override
    public String toString() {
        return node.toString();
    }
}
