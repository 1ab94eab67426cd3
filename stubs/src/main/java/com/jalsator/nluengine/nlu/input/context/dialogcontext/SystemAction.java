/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.nlu.input.context.dialogcontext;

import java.util.List;

import lombok.Builder;

/**
 * A system action the user answers: its kind, escalation level, fields asked for and fields to
 * confirm, and tags.
 */
@Builder
public class SystemAction {

    private String name;
    private String type;
    private String subType;
    private String level;
    private List<ContextField> fieldsToElicit;
    private List<ContextField> fieldsToConfirm;
    private String tag;

    public static class SystemActionBuilder {
        public SystemActionBuilder() {
        }
    }
}
