package com.jalsator.diamant.dialog.components.grammars.rules;

/**
 * Length of a built-in DTMF digits grammar: an exact length, or a low-high range. -1 marks the form
 * that is not used.
 */
public class DtmfLength {

    private final String field;
    private final int exact;
    private final int low;
    private final int high;

    public DtmfLength(String field, int exact, int low, int high) {
        this.field = field;
        this.exact = exact;
        this.low = low;
        this.high = high;
    }

    /**
     * For example "builtin:dtmf/digits?length=4" or "builtin:dtmf/digits?minlength=3;maxlength=5".
     */
    public String getBuiltinGrammar() {
        if (exact > -1) {
            return "builtin:dtmf/digits?length=" + exact;
        }
        return "builtin:dtmf/digits?minlength=" + low + ";maxlength=" + high;
    }

    /**
     * The field the digits fill.
     */
    public String getField() {
        return field;
    }
}
