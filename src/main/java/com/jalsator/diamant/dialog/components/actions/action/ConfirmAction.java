/*
 * Fixes the action type to CONFIRMATION and hands the base class an empty map of step parameters.
 * A new ConfirmAction therefore has no ASR properties of its own, and hasActionParameters gives
 * false.
 */
package com.jalsator.diamant.dialog.components.actions.action;

import com.jalsator.diamant.custommodule.response.OutputMessages;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.actions.ActionAttributes;
import com.jalsator.diamant.dialog.components.actions.ActionType;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptList;
import com.jalsator.diamant.dialog.components.activationconditions.group.ConditionGroup;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the user to confirm the values of its fields explicitly. It has no step parameters of its own.
 */
public class ConfirmAction extends PromptAction {

    public ConfirmAction(String name, ActionAttributes actionAttributes, Map<Locale, PromptList> prompts,
            Map<String, String> actionProperties, ConditionGroup activationConditions,
            List<LogEntry> logEntries, OutputMessages outputMessages) {
        // Each instance gets its own empty map, which later copies duplicate with new HashMap.
        super(name, ActionType.CONFIRMATION, actionAttributes, prompts, actionProperties, activationConditions,
                new HashMap<>(), logEntries, outputMessages);
    }

    private ConfirmAction(ConfirmAction other) {
        // Copying keeps a copy of the source's parameter map and resets the step state, such as
        // the prompt and pre-prompt.
        super(other);
    }

    /**
     * Returning ConfirmAction lets ActionList copies keep the subclass.
     */
    @Override
    public ConfirmAction getCopy() {
        return new ConfirmAction(this);
    }
}
