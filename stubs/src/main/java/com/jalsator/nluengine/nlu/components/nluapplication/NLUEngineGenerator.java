/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.nlu.components.nluapplication;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads an NLU model file and builds the engine from it.
 */
public final class NLUEngineGenerator {

    private NLUEngineGenerator() {
    }

    /**
     * Parses the JSON model file at the given path into a map.
     */
    public static Map loadNLUEngineMap(String srcFile) throws IOException {
        return new ObjectMapper().readValue(new File(srcFile), Map.class);
    }

    /**
     * Builds the engine from a model map. The application id and builder are not needed by this
     * engine. A model of the wrong shape throws IllegalArgumentException.
     */
    public static NLUEngine generateNluEngine(String appId, NLUApplication.NLUApplicationBuilder builder, Map engineMap) {
        return new NLUEngine(engineMap);
    }
}
