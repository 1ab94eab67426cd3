package com.jalsator.diamant.dialog.components.activationconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * One group element of an activation-condition tree: the conditions read directly under it and
 * its sub-groups. The node also keeps its own match id (alternatives shared with its siblings) and
 * inversion, and the result of its last evaluation until the tree is reset.
 */
public class ActivationConditionNode {
    private final int depth;
    private String match;
    private boolean inverted;
    private final List<Object> conditions;
    private final List<ActivationConditionNode> children;
    private Boolean result;

    public ActivationConditionNode(int depth) {
        this.depth = depth;
        this.match = "";
        this.conditions = new ArrayList<>();
        this.children = new ArrayList<>();
    }

    /**
     * Conditions are immutable and shared with the copy; the sub-groups are copied. The copy starts
     * without an evaluation result.
     */
    public ActivationConditionNode getCopy() {
        ActivationConditionNode copy = new ActivationConditionNode(depth);
        copy.match = match;
        copy.inverted = inverted;
        copy.conditions.addAll(conditions);
        for (ActivationConditionNode child : children) {
            copy.children.add(child.getCopy());
        }
        return copy;
    }

    void reset() {
        result = null;
        children.forEach(ActivationConditionNode::reset);
    }

    public String getMatch() {
        return match;
    }

    public boolean isInverted() {
        return inverted;
    }

    public List<Object> getConditions() {
        return conditions;
    }

    public List<ActivationConditionNode> getChildren() {
        return children;
    }

    Boolean getResult() {
        return result;
    }

    void setMatch(String match) {
        this.match = match;
    }

    void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    void setResult(Boolean result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return (inverted ? "NOT " : "") + "group(depth " + depth + (match.isEmpty() ? "" : ", match " + match) + "): "
                + conditions + (children.isEmpty() ? "" : " " + children);
    }
}
