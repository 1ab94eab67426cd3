package com.jalsator.diamant.dialog.eventlogger.logtask;

import com.jalsator.diamant.application.exception.ApplicationException;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Kind of a logged task: the value is the task attribute of a Log element and the second field of
 * LogTask.format().
 */
public enum LogTaskType {
    SELF_SERVE("selfServe"),
    HAND_OFF("handOff");

    private String value;
    private static final Map<String, LogTaskType> valueLookup = new HashMap<>();

    static {
        for (LogTaskType type : EnumSet.allOf(LogTaskType.class)) {
            valueLookup.put(type.value, type);
        }
    }

    LogTaskType(String value) {
        this.value = value;
    }

    /**
     * Exact, case-sensitive match on the value. An unknown or null task throws.
     */
    public static LogTaskType getLogTask(String task) throws ApplicationException {
        LogTaskType result = valueLookup.get(task);
        if (result == null) {
            throw new ApplicationException("'" + task + "' is not a valid task! One of " +
                    Arrays.stream(LogTaskType.values())
                            .map(LogTaskType::getValue)
                            .collect(Collectors.joining(", ")) +
                    " is accepted.");
        }
        return result;
    }

    public String getValue() {
        return this.value;
    }
}
