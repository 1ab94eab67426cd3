/*
 * On or off auto-resolution setting of a temporal entity, parsed back from its string form by
 * getEnum.
 */
package com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities;

import java.util.Arrays;

public enum AutoResolution {

    ON("on"),
    OFF("off"),
    UNSUPPORTED("unsupported");

    private String value;
    public static final String STRING_AUTO_RESOLUTION = "autoResolution";

    AutoResolution(String value) {
        this.value = value;
    }

    public static AutoResolution getEnum(String value) {
        // Exact, case-sensitive match; unknown or null strings, such as "ON", give UNSUPPORTED, as
        // does "unsupported" itself.
        return Arrays.asList(AutoResolution.values()).stream().filter(i -> i.value.equals(value)).findAny().orElse(UNSUPPORTED);
    }

}
