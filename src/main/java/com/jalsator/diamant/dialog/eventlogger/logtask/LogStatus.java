/*
 * Task log statuses, each with a lowercase text value. getLogStatus maps a text value back to its
 * constant through a lookup built once when the enum loads.
 */
package com.jalsator.diamant.dialog.eventlogger.logtask;

import com.jalsator.diamant.application.exception.ApplicationException;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public enum LogStatus {
    INITIATED("initiated"),
    COMPLETED("completed"),
    FAILED("failed"),
    /**
     * NONE's empty value means that getLogStatus("") returns NONE.
     */
    NONE("");

    private String value;
    private static final Map<String, LogStatus> valueLookup = new HashMap<>();

    static {
        for (LogStatus type : EnumSet.allOf(LogStatus.class)) {
            valueLookup.put(type.value, type);
        }
    }

    LogStatus(String value) {
        this.value = value;
    }

    public static LogStatus getLogStatus(String status) throws ApplicationException {
        LogStatus result = valueLookup.get(status);
        // Unknown or null text throws. The message joins every value with ", ", so the list ends
        // with "failed, " followed by NONE's empty value.
        if (result == null) {
            throw new ApplicationException("'" + status + "' is not a valid task! One of " +
                    Arrays.stream(LogStatus.values())
                            .map(LogStatus::getValue)
                            .collect(Collectors.joining(", ")) +
                    " is accepted.");
        }
        return result;
    }

    public String getValue() {
        return this.value;
    }
}
