/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.nlu.input.entry;

import lombok.Builder;
import lombok.Getter;

/**
 * One recognised word with its confidence (0-1) and word positions.
 */
@Builder
public class WordConfidence {

    @Getter
    private String word;
    @Getter
    private float confidence;
    private int startIndex;
    private int endIndex;
}
