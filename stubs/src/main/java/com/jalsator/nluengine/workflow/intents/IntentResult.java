/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.workflow.intents;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A recognised intent and the selection entities it matched.
 */
@Getter
@AllArgsConstructor
public class IntentResult {

    private String name;
    private Constraint constraint;
}
