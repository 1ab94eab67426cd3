package com.jalsator.diamant.dialog.components.reactions;

/**
 * Type of error counter that a {@link ReactionCnt} uses to select its prompt.
 */
public enum  ReactionCountType {
    /**
     * Selects which counter ReactionCnt reads when choosing its prompt.
     */
    ALL_ERRORS,
    NO_MATCHES,
    NO_INPUTS,
    NO_MATCHES_ONLY
}
