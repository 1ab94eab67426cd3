/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.nlu.input.context.dialogcontext;

import lombok.Builder;

/**
 * The current dialog target and its status.
 */
@Builder
public class Target {

    private String name;
    private String status;

    public static class TargetBuilder {
        public TargetBuilder() {
        }
    }
}
