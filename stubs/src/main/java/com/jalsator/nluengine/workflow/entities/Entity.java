/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.workflow.entities;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * A named entity with its instances.
 */
@Builder
public class Entity {

    @Getter
    private String name;
    @Getter
    private List<EntityInstance> entityInstances;
    private boolean isSensitive;
}
