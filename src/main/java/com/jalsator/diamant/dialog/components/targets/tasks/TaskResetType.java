/*
 * Lists when a task may be reset (never, on an intent, or when a referent field changes) and maps
 * external strings such as "onReferent" back to the constants.
 */
package com.jalsator.diamant.dialog.components.targets.tasks;

import com.jalsator.diamant.application.exception.ApplicationException;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TaskResetType {
    NEVER("never"), ON_INTENT("onIntent"), ON_REFERENT("onReferent");

    private String value;

    private static final Map<String, TaskResetType> VALUE_LOOKUP = new HashMap<>();

    static {
        // Filled once at class initialisation, after all constants exist.
        for (TaskResetType taskResetType : EnumSet.allOf(TaskResetType.class)) {
            VALUE_LOOKUP.put(taskResetType.value, taskResetType);
        }
    }

    TaskResetType(String value) {
        this.value = value;
    }

    public static TaskResetType getTaskResetTypeFromValue(final String value) throws ApplicationException {
        // The lookup is case-sensitive, so "onreferent" is unknown and, like null, ends in
        // ApplicationException.
        final TaskResetType taskResetType = VALUE_LOOKUP.get(value);
        if (taskResetType == null) {
            throw new ApplicationException("Unknown task reset type " + value);
        }
        return taskResetType;
    }

}
