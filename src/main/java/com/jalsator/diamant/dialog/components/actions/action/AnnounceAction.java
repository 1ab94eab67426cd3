/*
 * Fixes the type of a PromptAction to ANNOUNCEMENT and leaves prompts, step state and copying to
 * the base class. It adds no state or behaviour of its own.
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
 * An announcement: a message played without asking for anything, from the ActionList's AnnounceAction elements.
 */
public class AnnounceAction extends PromptAction {

    public AnnounceAction(String name, ActionAttributes actionAttributes, Map<Locale, PromptList> prompts,
            Map<String, String> actionProperties, ConditionGroup activationConditions,
            Map<String, String> dialogStepParameters, List<LogEntry> logEntries, OutputMessages outputMessages) {
        // The base constructor replaces null attributes, maps and lists with defaults or empty
        // ones, so a caller may leave them out.
        super(name, ActionType.ANNOUNCEMENT, actionAttributes, prompts, actionProperties, activationConditions,
                dialogStepParameters, logEntries, outputMessages);
    }

    private AnnounceAction(AnnounceAction other) {
        // The base copy constructor copies the configured parts and starts the step state afresh:
        // the prompt, pre-prompt, anchors and log mask.
        super(other);
    }

    /**
     * The covariant return type keeps the subclass when ActionList copies its actions one by one.
     */
    @Override
    public AnnounceAction getCopy() {
        return new AnnounceAction(this);
    }
}
