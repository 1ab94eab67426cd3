package com.jalsator.diamant.dialog.components.actions.action.backend;

import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.actions.ActionAttributes;
import com.jalsator.diamant.dialog.components.actions.ActionType;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.actions.prompts.Prompt;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptLevel;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptList;
import com.jalsator.diamant.dialog.components.activationconditions.group.ConditionGroup;
import com.jalsator.diamant.dialog.components.targets.tasks.TaskList;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls a custom-module function to fill its fields. Its prompts are the wait prompts played while
 * the call runs. It has no properties or step parameters of its own.
 */
public class BackendAction extends PromptAction {

    private final CustomModuleCall customModuleCall;

    public BackendAction(String name, ActionType actionType, Map<Locale, PromptList> prompts,
                         CustomModuleCall customModuleCall, TaskList taskList, ConditionGroup activationConditions,
                         List<LogEntry> logEntries) {
        super(name, actionType, new ActionAttributes.ActionAttributesBuilder().taskList(taskList).build(), prompts,
                new HashMap<>(), activationConditions, new HashMap<>(), logEntries, null);
        this.customModuleCall = customModuleCall;
    }

    private BackendAction(BackendAction other) {
        super(other);
        this.customModuleCall = other.customModuleCall;
    }

    @Override
    public BackendAction getCopy() {
        return new BackendAction(this);
    }

    /**
     * A backend action starts with its initial wait prompt, whatever the escalation level; the
     * additional wait prompt is asked for with preparePrompt(Dialog, PromptLevel).
     */
    @Override
    public Prompt preparePrompt(Dialog dialog) {
        return preparePrompt(dialog, PromptLevel.BACKEND_INITIAL_WAIT);
    }

    public CustomModuleCall getCustomModuleCall() {
        return customModuleCall;
    }
}
