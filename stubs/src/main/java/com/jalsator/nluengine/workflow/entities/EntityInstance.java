/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.workflow.entities;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * One occurrence of an entity: value, character offsets, confidence (0-100, or -1 when unknown),
 * covered text and features.
 */
@Builder
@Getter
public class EntityInstance {

    private String value;
    private int begin;
    private int end;
    private float confidence;
    private String coveredText;
    private Map<String, String> entityFeatures;

    public static class EntityInstanceBuilder {
        public EntityInstanceBuilder() {
        }

        /**
         * Sets the value; this engine keeps no separate normalised value.
         */
        public EntityInstanceBuilder bothValues(String value) {
            this.value = value;
            return this;
        }
    }
}
