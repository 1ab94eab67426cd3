/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.nlu.input.context.dialogcontext;

import lombok.Builder;

/**
 * A field named in a system action, with its field type.
 */
@Builder
public class ContextField {

    private String name;
    private String type;
}
