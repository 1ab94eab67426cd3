/*
 * Defines a prompt action whose type is always SUGGESTION and that adds no state of its own, so
 * both construction and copying are left entirely to PromptAction.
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
 * Suggests the optioned values of its fields to the user.
 */
public class SuggestAction extends PromptAction {

    public SuggestAction(String name, ActionAttributes actionAttributes, Map<Locale, PromptList> prompts,
            Map<String, String> actionProperties, ConditionGroup activationConditions,
            Map<String, String> dialogStepParameters, List<LogEntry> logEntries, OutputMessages outputMessages) {
        // The type is fixed here rather than taken as an argument, so every instance built through
        // this constructor reports ActionType.SUGGESTION.
        super(name, ActionType.SUGGESTION, actionAttributes, prompts, actionProperties, activationConditions,
                dialogStepParameters, logEntries, outputMessages);
    }

    private SuggestAction(SuggestAction other) {
        super(other);
    }

    @Override
    public SuggestAction getCopy() {
        // Copies go through the private constructor, so PromptAction's copy constructor decides
        // what gets duplicated.
        return new SuggestAction(this);
    }
}
