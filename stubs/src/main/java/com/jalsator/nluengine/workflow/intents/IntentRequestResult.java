/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.workflow.intents;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The intent results of one request, best first.
 */
@Getter
@AllArgsConstructor
public class IntentRequestResult {

    private List<IntentResult> intentResults;
}
