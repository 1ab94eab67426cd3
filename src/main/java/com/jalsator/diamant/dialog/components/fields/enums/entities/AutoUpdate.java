/*
 * Auto-update modes of an entity, each tied to a string; getEnum maps such a string back to its
 * constant.
 */
package com.jalsator.diamant.dialog.components.fields.enums.entities;

import java.util.Arrays;

public enum AutoUpdate {

    ON("on"),
    OFF("off"),
    ON_ACTIVE("onActive"),
    ON_TARGET("onTarget"),
    ON_INTENT("onIntent");

    private String value;
    public static final String STRING_AUTO_UPDATE = "autoUpdate";

    AutoUpdate(String value) {
        this.value = value;
    }

    public static AutoUpdate getEnum(String value) {
        // Exact, case-sensitive match; any unknown or null string, such as "On", gives ON_INTENT
        // rather than failing.
        return Arrays.asList(AutoUpdate.values()).stream().filter(i -> i.value.equals(value)).findAny().orElse(ON_INTENT);
    }

}
