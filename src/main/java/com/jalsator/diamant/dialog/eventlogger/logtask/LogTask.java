/*
 * Task-level log record with a task type, status, active intent and task id; the constructor is
 * private, so records are built only through the builder. newHandOffInstance turns a dialog event
 * into a hand-off record with a matching exit reason. format always produces a fixed six-field
 * colon line. equals and hashCode compare content but leave out taskId, index and actionLog.
 */
package com.jalsator.diamant.dialog.eventlogger.logtask;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalsator.diamant.dialog.DialogEvent;
import com.jalsator.diamant.dialog.eventlogger.EventLogger;
import com.jalsator.diamant.dialog.eventlogger.LogExitReason;

import java.util.Objects;

public class LogTask extends EventLogger {

    private static final long serialVersionUID = -8580112197275133949L;
    /**
     * The six slots are filled in this order: active intent, task value, log name, status value,
     * exit reason, comment.
     */
    private static final String formatPattern = "%s:%s:%s:%s:%s:%s";
    @JsonProperty("task")
    private final LogTaskType task;
    @JsonProperty("status")
    private final LogStatus status;
    /**
     * Unlike task and status, activeIntent and taskId can still be changed through setters after
     * building.
     */
    @JsonProperty("active-intent")
    private String activeIntent;
    @JsonProperty("task-id")
    private String taskId;

    private LogTask(final LogTaskBuilder builder) {
        this.task = builder.task;
        this.logName = builder.logName;
        this.status = builder.status;
        this.exitReason = builder.exitReason;
        this.comment = builder.comment;
        this.actionLog = builder.actionLog;
        this.activeIntent = builder.activeIntent;
        this.taskId = builder.taskId;
    }

    @Override
    public LogTask copyInstance() {
        // The builder's name setter fills logName. Index is not carried over, so the copy's index
        // is 0.
        return new LogTaskBuilder().task(task)
                .name(logName)
                .status(status)
                .exitReason(exitReason)
                .comment(comment)
                .activeIntent(activeIntent)
                .taskId(taskId)
                .isActionLog(actionLog)
                .build();
    }

    /**
     * Only the three listed events get a specific reason, and any other DialogEvent falls through
     * to UNKNOWN. Each result sets only task and exit reason, so status is NONE and the other
     * strings are empty. For example, DIALOG_SETUP_ERROR gives exitReason "SETUP_ERROR".
     */
    public static LogTask newHandOffInstance(final DialogEvent reason) {
        switch (reason) {
            case DIALOG_CRITICAL_ERROR_EVENT:
                return new LogTaskBuilder().task(LogTaskType.HAND_OFF)
                        .exitReason(LogExitReason.CRITICAL_ERROR.name())
                        .build();
            case DIALOG_AGENT_TRANSFER_EVENT:
                return new LogTaskBuilder().task(LogTaskType.HAND_OFF)
                        .exitReason(LogExitReason.USER_TRANSFER_REQUEST.name())
                        .build();
            case DIALOG_SETUP_ERROR:
                return new LogTaskBuilder().task(LogTaskType.HAND_OFF)
                        .exitReason(LogExitReason.SETUP_ERROR.name())
                        .build();
            default:
                return new LogTaskBuilder().task(LogTaskType.HAND_OFF)
                        .exitReason(LogExitReason.UNKNOWN.name())
                        .build();
        }
    }

    /**
     * Leaves out task, which equals includes. Records that are equal still hash the same, because
     * every hashed field is also compared by equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(logName, status, exitReason, comment, activeIntent);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LogTask other = (LogTask) obj;
        return Objects.equals(this.task, other.task)
                && Objects.equals(this.logName, other.logName)
                && Objects.equals(this.status, other.status)
                && Objects.equals(this.exitReason, other.exitReason)
                && Objects.equals(this.activeIntent, other.activeIntent)
                && Objects.equals(this.comment, other.comment);
    }

    /**
     * Every slot is always printed, even when empty. With activeIntent "Billing", logName "pay",
     * status COMPLETED and an empty exit reason and comment, the result is "Billing:<task
     * value>:pay:completed::". A task must be set before calling this, since its value is read.
     */
    @Override
    public String format() {
        return String.format(formatPattern, activeIntent, task.getValue(), logName, status.getValue(), exitReason, comment);
    }

    public LogTaskType getTask() {
        return task;
    }

    public LogStatus getStatus() {
        return status;
    }

    public String getActiveIntent() {
        return activeIntent;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setActiveIntent(final String activeIntent) {
        this.activeIntent = activeIntent;
    }

    public void setTaskId(final String taskId) {
        this.taskId = taskId;
    }

    /**
     * Defaults: task is null, status is NONE, all strings are empty and actionLog is false.
     */
    public static class LogTaskBuilder {
        private LogTaskType task;
        private String logName = "";
        private LogStatus status = LogStatus.NONE;
        private String exitReason = "";
        private String comment = "";
        private String activeIntent = "";
        private String taskId = "";
        private boolean actionLog = false;

        public LogTaskBuilder() {
        }

        public LogTask build() {
            return new LogTask(this);
        }

        public LogTaskBuilder task(LogTaskType task) {
            this.task = task;
            return this;
        }

        public LogTaskBuilder name(final String logName) {
            this.logName = logName;
            return this;
        }

        public LogTaskBuilder status(final LogStatus status) {
            this.status = status;
            return this;
        }

        public LogTaskBuilder exitReason(final String exitReason) {
            this.exitReason = exitReason;
            return this;
        }

        public LogTaskBuilder comment(final String comment) {
            this.comment = comment;
            return this;
        }

        public LogTaskBuilder isActionLog(boolean actionLog) {
            this.actionLog = actionLog;
            return this;
        }

        public LogTaskBuilder activeIntent(final String activeIntent) {
            this.activeIntent = activeIntent;
            return this;
        }

        public LogTaskBuilder taskId(final String taskId) {
            this.taskId = taskId;
            return this;
        }
    }
}
