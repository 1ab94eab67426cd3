/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.nlu.output;

import com.jalsator.nluengine.workflow.entities.Entity;
import com.jalsator.nluengine.workflow.intents.IntentRequestResult;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What was found in one n-best entry: its text, the entities by name and the recognised intent.
 */
@Getter
@AllArgsConstructor
public class SemanticResult {

    private String utterance;
    private Map<String, Entity> entities;
    private List<IntentRequestResult> intentRequestResults;
}
