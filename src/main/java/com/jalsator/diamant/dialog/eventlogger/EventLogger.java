/*
 * Abstract base for dialog log records; the event, task and key-value subclasses fill these
 * protected fields from their builders. Jackson picks the concrete type from an "@class" property
 * whose names map to the three subclasses, and it skips unknown JSON properties. Each subclass
 * supplies a copy and a one-line text form.
 */
package com.jalsator.diamant.dialog.eventlogger;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.jalsator.diamant.dialog.eventlogger.kvps.LogKvps;
import com.jalsator.diamant.dialog.eventlogger.logevent.LogEvent;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogTask;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@class")
@JsonSubTypes({
        // The key-value type's JSON name is "kvps", not its class name, so its serialized records
        // carry "kvps" in @class.
        @JsonSubTypes.Type(value = LogEvent.class, name = "LogEvent"),
        @JsonSubTypes.Type(value = LogTask.class, name = "LogTask"),
        @JsonSubTypes.Type(value = LogKvps.class, name = "kvps")
})
public abstract class EventLogger implements Serializable{

    private static final long serialVersionUID = 2674851296568274323L;
    @JsonProperty("exitReason")
    protected String exitReason;
    @JsonProperty("comment")
    protected String comment;
    @JsonProperty("logName")
    protected String logName;
    // No subclass constructor or copy sets this, so it stays 0 until setIndex is called.
    @JsonProperty("index")
    protected int index = 0;
    // Jackson neither writes nor reads this flag; subclasses set it only from their builders.
    @JsonIgnore
    protected boolean actionLog = false;

    abstract public EventLogger copyInstance();

    abstract public String format();

    public String getExitReason() {
        return exitReason;
    }

    public String getComment() {
        return comment;
    }

    public String getLogName() {
        return logName;
    }

    public int getIndex(){
        return index;
    }

    public boolean isActionLog() {
        return actionLog;
    }

    public void setLogName(final String logName) {
        this.logName = logName;
    }

    public void setIndex(final int index) {
        this.index = index;
    }
}
