/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.workflow.intents;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The selection entities an intent result matched. The name of this class is not known from the
 * callers.
 */
@Getter
@AllArgsConstructor
public class Constraint {

    private Collection<SelectionEntity> matchedSelectionEntities;
}
