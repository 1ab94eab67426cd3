/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.nlu.output;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The results of one session run, one per interpreted n-best entry, in entry order.
 */
@Getter
@AllArgsConstructor
public class SemanticInterpretation {

    private List<SemanticResult> semanticResults;
}
