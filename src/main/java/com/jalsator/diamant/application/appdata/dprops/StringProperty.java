/*
 * Dynamic property holding free text within a minimum length and an optional maximum length.
 * setValue enforces the lengths. resetOptionsAndCheck applies new limits, keeping the current text
 * when it still fits and otherwise falling back to a default.
 */
package com.jalsator.diamant.application.appdata.dprops;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalsator.diamant.managers.DialogManager;

@JsonTypeName("StringProperty")
public class StringProperty extends DynamicProperty {
    @JsonProperty("@type")
    private static final String typeName = "StringProperty";

    public static final String DEFAULT_VALUE = "";

    public static final int DEFAULT_MIN_LENGTH = 0;
    /**
     * A maximum of 0 means no upper limit.
     */
    public static final int DEFAULT_MAX_LENGTH = 0;

    @JsonProperty("minLength")
    private int minLength;

    @JsonProperty("maxLength")
    private int maxLength;

    public StringProperty() {
        ;
    }

    public StringProperty(String name, String defaultValue, int minLength, int maxLength, long updateTime) throws Exception {
        super(DynamicPropertyType.STRING, name);
        this.minLength = minLength;
        this.maxLength = maxLength;
        setValue(defaultValue, DEV_USERNAME, updateTime);
    }

    @Override
    public void setValue(String value, String user, long updateTime) throws Exception {
        // A null value is rejected even when minLength is 0.
        if (value == null || value.length() < minLength) {
            throw new Exception("Value of dynamic property '" + name + "' is invalid: " + value);
        }
        // Only a positive maxLength limits the text. With minLength 2 and maxLength 5, "abcdef" is
        // rejected and "ab" is accepted.
        if (maxLength > 0) {
            if (value.length() > maxLength) {
                throw new Exception("Value of dynamic property '" + name + "' is invalid: " + value);
            }
        }
        this.updateTime = updateTime;
        this.user = user;
        this.value = value;
    }

    /**
     * Acts only when either limit differs. Kept text is still re-set, so the user becomes
     * DEV_USERNAME and the time updates. A defaultVal that breaks the new limits makes setValue
     * throw.
     */
    public void resetOptionsAndCheck(String defaultVal, int minLength, int maxLength, long updateTime) throws Exception {
        if (this.minLength != minLength || this.maxLength != maxLength) {
            DialogManager.getInstance().logInfo("Spotted new lengths for prop '" + name + "'");
            this.minLength = minLength;
            this.maxLength = maxLength;
            if (this.value.length() >= minLength && (maxLength <= 0 || this.value.length() <= maxLength)) {
                setValue(this.value, DEV_USERNAME, updateTime);
            } else {
                setValue(defaultVal, DEV_USERNAME, updateTime);
            }
        }
    }
}
