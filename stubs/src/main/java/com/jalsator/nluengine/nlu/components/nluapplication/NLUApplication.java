/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.nlu.components.nluapplication;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * One loaded NLU model under its full name, with the number of simultaneous analyzers per
 * workflow.
 */
public class NLUApplication {

    /**
     * Used for a workflow the configuration does not list.
     */
    private static final int DEFAULT_SIMULTANEOUS_ANALYZERS = 2;

    private final String name;
    private final Map<String, Integer> simultaneusAnalyzers;
    private final NLUEngine nluEngine;

    private NLUApplication(NLUApplicationBuilder builder) {
        this.name = builder.name;
        this.simultaneusAnalyzers = builder.simultaneusAnalyzers == null ? new HashMap<>() : builder.simultaneusAnalyzers;
        this.nluEngine = builder.nluEngine;
    }

    /**
     * Throws IllegalArgumentException when the builder has no name or no engine.
     */
    public static NLUApplication newInstance(NLUApplicationBuilder builder, Logger logger) {
        if (builder.name == null || builder.nluEngine == null) {
            throw new IllegalArgumentException("NLU application needs a name and an engine");
        }
        final NLUApplication nluApplication = new NLUApplication(builder);
        logger.info("NLUApplication:> {} created with {} intents", nluApplication.name, nluApplication.getIntentNames().size());
        return nluApplication;
    }

    public String getName() {
        return name;
    }

    public NLUEngine getNluEngine() {
        return nluEngine;
    }

    public int getSimultaneousAnalyzers(String workFlowId) {
        final Integer count = simultaneusAnalyzers.get(workFlowId);
        return count == null ? DEFAULT_SIMULTANEOUS_ANALYZERS : count;
    }

    /**
     * Names of all intents of the model.
     */
    public Collection<String> getIntentNames() {
        return nluEngine.getIntentNames();
    }

    /**
     * Entity names the intents of the model list, each once.
     */
    public Collection<String> getIntentRelatedEntities() {
        return nluEngine.getIntentRelatedEntities();
    }

    public static class NLUApplicationBuilder {

        private String name;
        private Map<String, Integer> simultaneusAnalyzers;
        private NLUEngine nluEngine;

        public NLUApplicationBuilder() {
        }

        public NLUApplicationBuilder name(String name) {
            this.name = name;
            return this;
        }

        public NLUApplicationBuilder simultaneusAnalyzers(Map<String, Integer> simultaneusAnalyzers) {
            this.simultaneusAnalyzers = simultaneusAnalyzers;
            return this;
        }

        public NLUApplicationBuilder nluEngine(NLUEngine nluEngine) {
            this.nluEngine = nluEngine;
            return this;
        }
    }
}
