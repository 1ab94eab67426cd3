/*
 * Defines a TRANSFER prompt action that carries four strings: attached data, module id, target and
 * reason. The constructor fixes the type and gives PromptAction empty maps and null activation
 * conditions. getCopy carries the four strings across through a private constructor, and toString
 * adds the target.
 */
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

import lombok.Getter;

/**
 * Transfers the call to its target (an extension or address, aliases already resolved) after its
 * prompt, with the attached data, the transfer module and the reason. It has no properties, step
 * parameters or activation conditions of its own.
 */
@Getter
public class TransferAction extends PromptAction {

    private final String attachedData;
    private final String transferModuleId;
    private final String transferTarget;
    private final String transferReason;

    public TransferAction(String name, ActionAttributes actionAttributes, Map<Locale, PromptList> prompts,
                          List<LogEntry> logEntries, String attachedData, String transferModuleId,
                          String transferTarget, String transferReason, OutputMessages outputMessages) {
        // Fresh HashMaps give each action its own empty property and step-parameter maps, and the
        // null argument means this constructor attaches no ConditionGroup.
        super(name, ActionType.TRANSFER, actionAttributes, prompts, new HashMap<>(), null, new HashMap<>(),
                logEntries, outputMessages);
        this.attachedData = attachedData;
        this.transferModuleId = transferModuleId;
        this.transferTarget = transferTarget;
        this.transferReason = transferReason;
    }

    private TransferAction(TransferAction other) {
        super(other);
        // Strings are immutable, so the copy can share them with the source; the superclass
        // constructor handles the inherited state.
        this.attachedData = other.attachedData;
        this.transferModuleId = other.transferModuleId;
        this.transferTarget = other.transferTarget;
        this.transferReason = other.transferReason;
    }

    @Override
    public TransferAction getCopy() {
        return new TransferAction(this);
    }

    @Override
    public String toString() {
        // For example, a target of 1234 prints the superclass text followed by " to 1234", and a
        // null target prints " to null".
        return super.toString() + " to " + transferTarget;
    }
}
