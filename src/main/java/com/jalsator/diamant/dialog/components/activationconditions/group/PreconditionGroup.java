/*
 * Plugs preconditions into the generic activation-condition tree: the tree reads each
 * <Precondition> element through the TrackerParser and tests each parsed Precondition against the
 * dialog and the PromptAction it receives as stepData. Tracker.isTriggered evaluates this group
 * with the dialog's last action only after the flat precondition list holds, then calls
 * resetNodes, and getCopy gives each tracker copy its own node state.
 */
package com.jalsator.diamant.dialog.components.activationconditions.group;

import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.activationconditions.ActivationConditionTree;
import com.jalsator.diamant.dialog.components.eventtrackers.preconditions.Precondition;
import com.jalsator.diamant.dialog.components.eventtrackers.preconditions.PreconditionList;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.targets.Target;
import com.jalsator.diamant.dialog.components.targets.TargetList;
import com.jalsator.diamant.parsers.GenericParser;
import com.jalsator.diamant.parsers.appconfig.trackers.TrackerParser;

import java.util.List;

import org.w3c.dom.Node;

/**
 * The preconditions of a tracker as a tree: a &lt;PreconditionGroup&gt; of &lt;Precondition&gt;
 * elements (read by TrackerParser.parsePrecondition) and nested &lt;PreconditionGroup&gt; elements.
 * The dialog's last action is passed as stepData.
 */
public class PreconditionGroup extends ActivationConditionTree {

    public PreconditionGroup(int depth, Class<PreconditionGroup> groupClass, GenericParser parser) {
        super(depth, groupClass, parser);
    }

    @Override
    protected String getConditionElementName() {
        return "Precondition";
    }

    @Override
    protected List<?> parseConditions(Node conditionElement, FieldsContainer fieldsContainer, TargetList targetList)
            throws ApplicationException {
        // A fresh list per element, so each call returns only that element's preconditions; the
        // parser must be a TrackerParser or the cast throws ClassCastException.
        PreconditionList preconditionList = new PreconditionList();
        ((TrackerParser) parser).parsePrecondition(conditionElement, preconditionList);
        return preconditionList.list();
    }

    @Override
    protected String getConditionMatch(Object condition) {
        return ((Precondition) condition).getMatch();
    }

    @Override
    protected boolean isConditionApplicable(Object condition, Dialog dialog, Target target, Object stepData, Object context) {
        // stepData must be a PromptAction or null; Tracker passes its lastAction, which may be
        // null, and a null reference casts without error and goes on to isApplicable.
        return ((Precondition) condition).isApplicable(dialog, (PromptAction) stepData);
    }

    /**
     * The copy has its own nodes (so its evaluation state is its own) and shares the preconditions.
     */
    public PreconditionGroup getCopy() {
        PreconditionGroup copy = new PreconditionGroup(depth, PreconditionGroup.class, parser);
        // Without node.getCopy, copies would share the evaluation state that
        // isConditionTreeApplicable and resetNodes work on.
        copy.node = node.getCopy();
        return copy;
    }
}
