/*
 * Lists the states a field's value can be in, and pairs each state with an external string name. A
 * static map built when the class loads resolves an external name back to its constant.
 */
package com.jalsator.diamant.dialog.components.fields;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum FieldStatus {
    UNDEFINED("Undefined"),
    INFERRED("Inferred"),
    /**
     * The external name "AlternativeSelective" differs from the constant name, so a lookup must
     * use exactly this string.
     */
    ALTERNATIVE_SELECTED("AlternativeSelective"),
    REJECTED("Rejected"),
    DROPPED("Dropped"),
    DEFINED("Defined"),
    IMPLICITLY_CONFIRMED("Implicitly-Confirmed"),
    EXPLICITLY_CONFIRMED("Explicitly-Confirmed"),
    CONFIRMATION_FAILED("Confirmation-Failed"),
    AMBIGUOUS("Ambiguous"),
    FULFILLED("Fulfilled"),
    OPTIONED("Optioned"),
    REFERENCED("Referenced");

    private String externalValue;
    private static final Map<String, FieldStatus> fieldStatusByExternalValue= new HashMap<>();

    static {
        for (FieldStatus fieldStatus : EnumSet.allOf(FieldStatus.class)) {
            fieldStatusByExternalValue.put(fieldStatus.externalValue, fieldStatus);
        }
    }

    FieldStatus(String externalValue) {
        this.externalValue = externalValue;
    }

    public String getExternalValue() {
        return externalValue;
    }

    /**
     * Case-sensitive exact match; returns null for an unknown name or for null.
     */
    public static FieldStatus getFieldStatusFromExternalValue(String fieldStatusExternalValue) {
        return fieldStatusByExternalValue.get(fieldStatusExternalValue);
    }
}
