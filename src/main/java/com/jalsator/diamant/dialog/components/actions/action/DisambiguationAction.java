/*
 * Fixes the action type to DISAMBIGUATION and passes the rest of the configuration, step
 * parameters included, through to PromptAction. PromptAction holds all of its state and behaviour.
 */
package com.jalsator.diamant.dialog.components.actions.action;

import com.jalsator.diamant.custommodule.response.OutputMessages;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.actions.ActionAttributes;
import com.jalsator.diamant.dialog.components.actions.ActionType;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptList;
import com.jalsator.diamant.dialog.components.activationconditions.group.ConditionGroup;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogEntry;

import java.util.List;
import java.util.Map;

/**
 * Asks the user to choose among the ambiguous values of its fields.
 */
public class DisambiguationAction extends PromptAction {

    public DisambiguationAction(String name, ActionAttributes actionAttributes, Map<Locale, PromptList> prompts,
            Map<String, String> actionProperties, ConditionGroup activationConditions,
            Map<String, String> dialogStepParameters, List<LogEntry> logEntries, OutputMessages outputMessages) {
        // Unlike ConfirmAction, this class takes its step parameters from the caller. The base
        // constructor turns a null map into an empty one.
        super(name, ActionType.DISAMBIGUATION, actionAttributes, prompts, actionProperties, activationConditions,
                dialogStepParameters, logEntries, outputMessages);
    }

    private DisambiguationAction(DisambiguationAction other) {
        // Copies the configuration through the base copy constructor; the prompt, pre-prompt,
        // anchors and log mask start afresh.
        super(other);
    }

    /**
     * The override keeps the copy a DisambiguationAction, so ActionList copies keep their
     * subclasses.
     */
    @Override
    public DisambiguationAction getCopy() {
        return new DisambiguationAction(this);
    }
}
