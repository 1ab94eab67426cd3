package com.jalsator.diamant.dialog.components.actions.prompts;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Levels of the prompts of an action. NORMAL, ERROR and UNRECOVERED follow the escalation level of
 * the dialog; the two wait levels belong to backend actions only. Each level names the level it
 * falls back to when a prompt list has no prompt of its own.
 */
public enum PromptLevel {
    NORMAL("normal", null),
    ERROR("error", NORMAL),
    UNRECOVERED("unrecovered", ERROR),
    BACKEND_INITIAL_WAIT("initialWait", null),
    BACKEND_ADDITIONAL_WAIT("additionalWait", BACKEND_INITIAL_WAIT);

    private final String value;
    private final PromptLevel fallback;

    /**
     * Maps the level attribute values of the app config to constants.
     */
    private static final Map<String, PromptLevel> VALUE_LOOKUP = new HashMap<>();

    static {
        for (PromptLevel promptLevel : EnumSet.allOf(PromptLevel.class)) {
            VALUE_LOOKUP.put(promptLevel.value, promptLevel);
        }
    }

    PromptLevel(String value, PromptLevel fallback) {
        this.value = value;
        this.fallback = fallback;
    }

    /**
     * Lookup is exact and case-sensitive. An unknown value or null gives null.
     */
    public static PromptLevel getValue(final String value) {
        return value == null ? null : VALUE_LOOKUP.get(value);
    }

    /**
     * The level used when no prompt of this level exists, or null for NORMAL and the initial wait.
     */
    public PromptLevel getFallback() {
        return fallback;
    }
}
