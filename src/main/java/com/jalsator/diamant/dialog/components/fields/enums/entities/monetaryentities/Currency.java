/*
 * Currencies an entity can carry, each with the string that names it and a tag, which is empty for
 * every constant here.
 */
package com.jalsator.diamant.dialog.components.fields.enums.entities.monetaryentities;

import java.util.Arrays;

public enum Currency {

    USD("USD", ""),
    EUR("EUR", ""),
    UNSUPPORTED("Unsupported", "");

    public static final String STRING_CURRENCY = "currency";

    private final String value;
    private final String tag;

    Currency(String value, String tag) {
        this.value = value;
        this.tag = tag;
    }

    public static Currency getEnum(String value) {
        // Exact, case-sensitive match on value; anything else, including null or "usd", gives
        // UNSUPPORTED.
        return Arrays.stream(Currency.values()).filter(i -> i.value.equals(value)).findAny().orElse(Currency.UNSUPPORTED);
    }

    public final String getValue() {
        return value;
    }

    public final String getTag() {
        return tag;
    }
}
