/*
 * Dynamic property holding a number as text within optional minimum and maximum bounds. setValue
 * parses the text, checks the bounds and rewrites the text in the form the property type calls
 * for. resetOptionsAndCheck compares a new type and new bounds with the stored ones. On any change
 * it applies all of them and re-validates the current value, falling back to the default when it
 * no longer fits.
 */
package com.jalsator.diamant.application.appdata.dprops;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalsator.diamant.managers.DialogManager;

import java.math.BigDecimal;

@JsonTypeName("NumericProperty")
public class NumericProperty extends DynamicProperty {
    @JsonProperty("@type")
    private static final String typeName = "NumericProperty";

    public static final BigDecimal DEFAULT_VALUE = new BigDecimal("0");

    /**
     * A null bound means no limit on that side.
     */
    @JsonProperty("minValue")
    private BigDecimal minValue;

    @JsonProperty("maxValue")
    private BigDecimal maxValue;

    public NumericProperty() {
        ;
    }

    public NumericProperty(DynamicPropertyType type, String name, BigDecimal defaultValue,
            BigDecimal minValue, BigDecimal maxValue, long updateTime) throws Exception {
        super(type, name);
        this.minValue = minValue;
        this.maxValue = maxValue;
        // The default goes through setValue, so it is bounds-checked and normalized. A null
        // default becomes the text "null" and is rejected as invalid.
        setValue(defaultValue + "", DEV_USERNAME, updateTime);
    }

    @Override
    public void setValue(String value, String user, long updateTime) throws Exception {
        if (value == null || value.isEmpty()) {
            throw new Exception(
                    "Value of dynamic property '" + name + "' is invalid: " + value);
        }
        try {
            BigDecimal val = new BigDecimal(value);
            // Bounds are compared as double values, not as exact decimals.
            if ((minValue != null) && (val.doubleValue() < minValue.doubleValue())) {
                // This exception is not a NumberFormatException, so it passes the catch below
                // unchanged.
                throw new Exception(
                        "Value of dynamic property '" + name + "' is less than minimum allowed: " + value);
            }

            if ((maxValue != null) && (val.doubleValue() > maxValue.doubleValue())) {
                throw new Exception(
                        "Value of dynamic property '" + name + "' is more than maximum allowed: " + value);
            }

            // INT truncates ("3.7" becomes "3"), FLOAT adds a fraction ("2" becomes "2.0"), and
            // any other type keeps the whole part as a long ("12.9" becomes "12").
            if (type == DynamicPropertyType.INT) {
                this.value = Integer.toString(val.intValue());
            } else if (type == DynamicPropertyType.FLOAT) {
                this.value = Float.toString(val.floatValue());
            } else {
                this.value = Long.toString(val.longValue());
            }
        } catch (NumberFormatException e) {
            throw new Exception(
                    "Value of dynamic property '" + name + "' is invalid: " + value);
        }
        // User and time change only after parsing and the bounds checks succeed.
        this.updateTime = updateTime;
        this.user = user;
    }

    @Override
    public String toString() {
        return "[" + type + "] " + name + " : " + value + "";
    }

    /**
     * Checks the type, then the minimum, then the maximum, and stops at the first difference, so
     * only that one is logged. BigDecimal.equals also compares scale, so 1 and 1.0 count as
     * different bounds.
     */
    public void resetOptionsAndCheck(DynamicPropertyType type, BigDecimal defaultValue, BigDecimal minValue,
            BigDecimal maxValue, long updateTime) throws Exception {
        boolean isChanged = (this.type != type);
        if (isChanged) {
            DialogManager.getInstance().logInfo("Spotted new type for prop '" + name + "': " + type);
        } else {
            isChanged = this.minValue == null ? minValue != null : !this.minValue.equals(minValue);
            if (isChanged) {
                DialogManager.getInstance().logInfo("Spotted new minValue for prop '" + name + "': " + minValue);
            }
        }
        if (!isChanged) {
            isChanged = this.maxValue == null ? maxValue != null : !this.maxValue.equals(maxValue);
            if (isChanged) {
                DialogManager.getInstance().logInfo("Spotted new maxValue for prop '" + name + "': " + maxValue);
            }
        }
        // All three settings are replaced together. A current value outside the new bounds is
        // swapped for defaultValue, e.g. value "4" with a new minimum of 10 falls back to the
        // default. setValue then re-normalizes for the new type, so "5" becomes "5.0" after a
        // change to FLOAT.
        if (isChanged) {
            this.type = type;
            this.minValue = minValue;
            this.maxValue = maxValue;
            BigDecimal val = new BigDecimal(this.value);
            if ((this.minValue != null) && (val.doubleValue() < this.minValue.doubleValue())) {
                val = defaultValue;
            }

            if ((this.maxValue != null) && (val.doubleValue() > this.maxValue.doubleValue())) {
                val = defaultValue;
            }
            setValue(val + "", DEV_USERNAME, updateTime);
        }
    }
}
