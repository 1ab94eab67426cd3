package com.jalsator.diamant.dialog.components.actions.action;

import com.jalsator.diamant.custommodule.response.OutputMessages;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.actions.ActionAttributes;
import com.jalsator.diamant.dialog.components.actions.ActionType;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptList;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ends the dialog after its prompt, handing the attached data back to the platform. It has no
 * properties, step parameters or activation conditions of its own.
 */
public class ExitAction extends PromptAction {

    private final String attachedData;

    public ExitAction(String name, ActionAttributes actionAttributes, Map<Locale, PromptList> prompts,
                      List<LogEntry> logEntries, String attachedData, OutputMessages outputMessages) {
        super(name, ActionType.EXIT, actionAttributes, prompts, new HashMap<>(), null, new HashMap<>(),
                logEntries, outputMessages);
        this.attachedData = attachedData;
    }

    private ExitAction(ExitAction other) {
        super(other);
        this.attachedData = other.attachedData;
    }

    @Override
    public ExitAction getCopy() {
        return new ExitAction(this);
    }

    /**
     * The AttachedData text of the config, or null without one.
     */
    public String getAttachedData() {
        return attachedData;
    }
}
