/*
 * Log record for a named dialog event, created through its builder, that renders as a colon-joined
 * line and compares by content. The builder's fields default to empty strings, so format leaves
 * out any part that was not set. LogEventType supplies standard names for the event field.
 */
package com.jalsator.diamant.dialog.eventlogger.logevent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalsator.diamant.dialog.eventlogger.EventLogger;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class LogEvent extends EventLogger {

    private static final long serialVersionUID = -3308153888430733057L;
    @JsonProperty("event")
    private final String event;

    /**
     * Copies every builder field; index is not among them and stays 0.
     */
    public LogEvent(LogEventBuilder builder) {
        this.event = builder.event;
        this.exitReason = builder.exitReason;
        this.comment = builder.comment;
        this.logName = builder.logName;
        this.actionLog = builder.actionLog;
    }

    @Override
    public LogEvent copyInstance() {
        return new LogEventBuilder().event(event)
                .exitReason(exitReason)
                .comment(comment)
                .logName(logName)
                .isActionLog(actionLog)
                .build();
    }

    /**
     * Hashes the same four fields that equals compares, so neither actionLog nor index affects
     * equality or hashing.
     */
    @Override
    public int hashCode() {
        return Objects.hash(event, exitReason, logName, comment);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so an instance of a subclass never equals a plain
        // LogEvent.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LogEvent other = (LogEvent) obj;
        return Objects.equals(this.event, other.event)
                && Objects.equals(this.exitReason, other.exitReason)
                && Objects.equals(this.comment, other.comment)
                && Objects.equals(this.logName, other.logName);
    }

    /**
     * Starts from event, then appends ":" and each of logName, exitReason and comment that is
     * neither null nor empty, in that order. For example, event "HUP", logName "main", an empty
     * exitReason and comment "late" give "HUP:main:late".
     */
    @Override
    public String format() {
        String result = this.event;
        if (StringUtils.isNotEmpty(logName))
            result = result + ":" + logName;
        if (StringUtils.isNotEmpty(exitReason))
            result = result + ":" + exitReason;
        if (StringUtils.isNotEmpty(comment))
            result = result + ":" + comment;

        return result;
    }

    public String getEvent() {
        return event;
    }

    /**
     * Setters return the builder for chaining; any string left unset stays empty rather than null.
     */
    public static class LogEventBuilder {
        private String event = "";
        private String exitReason = "";
        private String logName = "";
        private String comment = "";
        private boolean actionLog = false;

        public LogEventBuilder() {
        }

        public LogEvent build() {
            return new LogEvent(this);
        }

        public LogEventBuilder event(String event) {
            this.event = event;
            return this;
        }

        public LogEventBuilder exitReason(String exitReason) {
            this.exitReason = exitReason;
            return this;
        }

        public LogEventBuilder logName(final String logName) {
            this.logName = logName;
            return this;
        }

        public LogEventBuilder comment(final String comment) {
            this.comment = comment;
            return this;
        }

        public LogEventBuilder isActionLog(boolean actionLog) {
            this.actionLog = actionLog;
            return this;
        }
    }

    /**
     * INTENT overrides getEventValue to return "Intent"; every other constant returns its own
     * name, so MAX_ERRORS gives "MAX_ERRORS".
     */
    public enum LogEventType {
        HUP, MAX_ERRORS, INTENT {
            @Override
            public String getEventValue() {
                return "Intent";
            }
        }, TRANSFER_BACK, TRANSFER_BACK_FAILED;

        public String getEventValue() {
            return name();
        }
    }
}
