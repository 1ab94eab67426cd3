/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.nlu.input.context.dialogcontext;

import lombok.Builder;

/**
 * The current intent of the dialog and its status.
 */
@Builder
public class ContextIntent {

    private String name;
    private String status;

    public static class ContextIntentBuilder {
        public ContextIntentBuilder() {
        }
    }
}
