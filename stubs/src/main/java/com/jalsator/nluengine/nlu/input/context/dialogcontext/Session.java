/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.nlu.input.context.dialogcontext;

import lombok.Builder;

/**
 * The call or chat session: application, DNIS, line and channel.
 */
@Builder
public class Session {

    private String appName;
    private String dnis;
    private String line;
    private String channel;

    public static class SessionBuilder {
        public SessionBuilder() {
        }
    }
}
