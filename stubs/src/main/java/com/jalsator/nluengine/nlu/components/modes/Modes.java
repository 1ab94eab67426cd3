/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.nlu.components.modes;

/**
 * How many n-best entries a session interprets: only the first, all of them, or in order until
 * one yields entities.
 */
public enum Modes {
    FIRST_NBEST,
    FULL,
    UNTIL_VALID
}
