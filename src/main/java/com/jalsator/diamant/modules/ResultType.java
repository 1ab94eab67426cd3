/*
 * Outcome categories for a dialog turn. getValue returns the constant's name, except for
 * USER_HANGUP, RESULTS_READY and NO_RESPONSE, which override it; NO_RESPONSE returns an empty
 * string.
 */
package com.jalsator.diamant.modules;

public enum ResultType {

    USER_HANGUP { @Override public String getValue() { return "HUP"; } },
    ERROR,
    EXIT,
    THANKS_EXIT,
    SILENCE_EXIT,
    RESTART,
    RESULTS_READY { @Override public String getValue() { return "RECOGNITION"; } },
    NO_INPUT,
    NO_MATCH,
    LOW_CONFIDENCE,
    REPEAT,
    HELP,
    TRANSFER,
    TRANSFER_BACK,
    TRANSFER_BACK_FAILED,
    NO_RESPONSE { @Override public String getValue() { return ""; } }
    ;

    /**
     * Default string for every constant without its own override.
     */
    public String getValue() { return name(); }
}
