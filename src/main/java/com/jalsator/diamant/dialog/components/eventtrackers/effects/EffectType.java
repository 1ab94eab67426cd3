package com.jalsator.diamant.dialog.components.eventtrackers.effects;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Kinds of tracker effects, with the name used in the type attribute of an Effect element.
 */
public enum EffectType {
    /**
     * Sets the value of the field (item).
     */
    SET_FIELD_VALUE("setFieldValue"),
    /**
     * Sets the status of the field (item).
     */
    SET_FIELD_STATUS("setFieldStatus"),
    /**
     * Drops the intent at the queue position (only when it is the item, if one is given) and its fields.
     */
    DROP_INTENT("dropIntent"),
    /**
     * Sets the tasks of a target (the current one when none is named) as completed or not.
     */
    RESET_TASK("resetTask"),
    /**
     * Adds the effect's applicable log entries to the dialog's events.
     */
    LOG_EVENT("logEvent");

    private final String value;
    private static final Map<String, EffectType> effectTypeByValue = new HashMap<>();

    static {
        for (EffectType effectType : EnumSet.allOf(EffectType.class)) {
            effectTypeByValue.put(effectType.value, effectType);
        }
    }

    EffectType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match on the value; unknown or null input returns null.
     */
    public static EffectType getEffectTypeFromValue(String value) {
        return effectTypeByValue.get(value);
    }
}
