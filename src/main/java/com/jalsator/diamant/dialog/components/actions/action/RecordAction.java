package com.jalsator.diamant.dialog.components.actions.action;

import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.actions.ActionAttributes;
import com.jalsator.diamant.dialog.components.actions.ActionType;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptList;
import com.jalsator.diamant.dialog.components.activationconditions.group.ConditionGroup;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogEntry;

import java.util.List;
import java.util.Map;

/**
 * Plays its prompt and records what the user says into an audio file. Each recording gets a file
 * of its own: once the action is marked applied, the next recording is named anew.
 */
public class RecordAction extends PromptAction {

    private String recFilename;

    public RecordAction(String name, ActionType actionType, ActionAttributes actionAttributes,
                        Map<Locale, PromptList> prompts, Map<String, String> actionProperties,
                        ConditionGroup activationConditions, Map<String, String> dialogStepParameters,
                        List<LogEntry> logEntries) {
        super(name, actionType, actionAttributes, prompts, actionProperties, activationConditions,
                dialogStepParameters, logEntries, null);
    }

    private RecordAction(RecordAction other) {
        super(other);
    }

    @Override
    public RecordAction getCopy() {
        return new RecordAction(this);
    }

    /**
     * The file name, without folder or extension, of the pending recording: the action name and
     * the time the name was first asked for, e.g. "recordName_1700000000000".
     */
    public String getRecFilename() {
        if (recFilename == null) {
            recFilename = name + "_" + System.currentTimeMillis();
        }
        return recFilename;
    }

    /**
     * The pending recording is done; a later recording gets a new file name.
     */
    public void markAsApplied() {
        recFilename = null;
    }
}
