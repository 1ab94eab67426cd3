/*
 * Units a temporal entity can be expressed in, each with a value string used for lookup and a tag.
 * The tag is empty for DAY_PERIOD, both PROPER_TIME kinds and UNSUPPORTED.
 */
package com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities;

import java.util.Arrays;

public enum UnitType {

    YEAR("Year", "year"),
    MONTH("Month", "month"),
    DAY("Day", "day"),
    DAY_OF_MONTH("DayOfMonth", "dayOfMonth"),
    DAY_OF_WEEK("DayOfWeek", "dayOfWeek"),
    DAY_PERIOD("DayPeriod", ""),
    /**
     * HOUR's tag is "time", not "hour".
     */
    HOUR("Hour", "time"),
    PROPER_TIME_INSTANT("ProperTimeInstant", ""),
    PROPER_TIME_INTERVAL("ProperTimeInterval", ""),
    DATE("Date", "date"),
    UNSUPPORTED("Unsupported", "");

    private final String value;
    private final String tag;
    public static final String STRING_UNIT_TYPE = "unitType";

    UnitType(String value, String tag) {
        this.value = value;
        this.tag = tag;
    }

    public static UnitType getEnum(String value) {
        // Lookup goes by value, never by tag: "DayOfMonth" gives DAY_OF_MONTH, while "dayOfMonth"
        // gives UNSUPPORTED, as does null.
        return Arrays.stream(UnitType.values()).filter(i -> i.value.equals(value)).findAny().orElse(UnitType.UNSUPPORTED);
    }

    public final String getValue() {
        return value;
    }

    public final String getTag() {
        return tag;
    }
}
