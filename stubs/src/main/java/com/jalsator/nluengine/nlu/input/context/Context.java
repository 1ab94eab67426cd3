/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.nlu.input.context;

import com.jalsator.nluengine.nlu.input.context.dialogcontext.DialogContext;

import lombok.Builder;
import lombok.Getter;

/**
 * What the dialog tells the engine about the turn.
 */
@Builder
@Getter
public class Context {

    private DialogContext dialogContext;
}
