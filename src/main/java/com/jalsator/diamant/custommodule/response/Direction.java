package com.jalsator.diamant.custommodule.response;

/**
 * Layout direction of the output messages of a data model. Parsed from the direction attribute
 * ("horizontal" or "vertical"); HORIZONTAL is the default.
 */
public enum Direction {
    HORIZONTAL,
    VERTICAL
}
