/*
 * Pairs one or more loggers with an optional condition group that decides, for each dialog,
 * whether the entry applies. Lombok's @Data adds accessors, equals, hashCode and toString over
 * both fields.
 */
package com.jalsator.diamant.dialog.eventlogger.logtask;

import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.activationconditions.group.ConditionGroup;
import com.jalsator.diamant.dialog.eventlogger.EventLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class LogEntry {
    private List<EventLogger> eventLoggers;
    private ConditionGroup conditionGroup;

    public LogEntry(EventLogger logger) {
        this.eventLoggers = new ArrayList<>();
        this.eventLoggers.add(logger);
    }

    public LogEntry(List<EventLogger> loggers) {
        this(loggers, null);
    }

    /**
     * The list is stored as passed, not copied, while the condition group is copied so that this
     * entry owns its own instance.
     */
    public LogEntry(List<EventLogger> eventLoggers, ConditionGroup conditionGroup) {
        this.eventLoggers = eventLoggers;
        this.conditionGroup = conditionGroup != null ? conditionGroup.getCopy() : null;
    }

    /**
     * With no group the entry always applies. Otherwise the tree is evaluated against the dialog
     * and its target, and the group is reset before returning on either outcome.
     */
    public boolean isApplicable(final Dialog dialog) {
        if (this.conditionGroup == null)
            return true;
        if (this.conditionGroup.isConditionTreeApplicable(dialog, dialog.getTarget(), null, null)) {
            this.conditionGroup.resetNodes();
            return true;
        }
        this.conditionGroup.resetNodes();
        return false;
    }

    /**
     * Makes a deep copy: each logger through copyInstance and the group through getCopy.
     */
    public LogEntry getCopy() {
        return new LogEntry(
                this.eventLoggers.stream().map(EventLogger::copyInstance).collect(Collectors.toList()),
                this.conditionGroup != null ? this.conditionGroup.getCopy() : null
        );
    }
}
