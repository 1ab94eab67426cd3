/*
 * Direction in which a temporal entity is resolved, forward or backward, parsed back from its
 * string form by getEnum.
 */
package com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities;

import java.util.Arrays;

public enum ResolutionDirection {

    FORWARD("forward"),
    BACKWARD("backward"),
    UNSUPPORTED("unsupported");

    private String value;
    public static final String STRING_RESOLUTION_DIRECTION = "resolutionDirection";

    ResolutionDirection(String value) {
        this.value = value;
    }

    public static ResolutionDirection getEnum(String value) {
        // Exact, case-sensitive match; unknown or null strings, such as "Forward", give
        // UNSUPPORTED, as does "unsupported" itself.
        return Arrays.asList(ResolutionDirection.values()).stream().filter(i -> i.value.equals(value)).findAny().orElse(UNSUPPORTED);

    }

}
