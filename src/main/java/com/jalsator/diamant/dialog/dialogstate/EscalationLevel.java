package com.jalsator.diamant.dialog.dialogstate;

/**
 * How far the dialog has escalated after errors, as returned by DialogState.getEscalationLevel().
 * DialogUtils maps it onto the level of the prompts to play; getValue() is the level sent to the
 * NLU context.
 */
public enum EscalationLevel {

    /**
     * No error since the last recognised turn.
     */
    NORMAL("normal"),
    /**
     * One error since the last recognised turn; the normal prompts are still played.
     */
    MINIMUM("minimum"),
    /**
     * Two or more errors in a row.
     */
    ERROR("error"),
    /**
     * An error limit of the application is reached.
     */
    UNRECOVERED("unrecovered");

    private final String value;

    EscalationLevel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
