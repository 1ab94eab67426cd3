/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.nlu.components;

import com.jalsator.nluengine.nlu.components.nluapplication.NLUApplication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Process-wide registry of the loaded NLU applications, keyed by their full name.
 */
public final class NLUManager {

    private static final NLUManager INSTANCE = new NLUManager();

    private final Map<String, NLUApplication> applications = new ConcurrentHashMap<>();

    private NLUManager() {
    }

    public static NLUManager getNluManager(Logger logger) {
        return INSTANCE;
    }

    /**
     * Null when no application of that name was added.
     */
    public NLUApplication getNluApplication(String fullName) {
        return applications.get(fullName);
    }

    /**
     * Does nothing when the name is unknown.
     */
    public void deleteNLUApplication(String fullName, Logger logger) {
        if (applications.remove(fullName) != null) {
            logger.info("NLUManager:> NLU application {} deleted", fullName);
        }
    }

    /**
     * An application of the same name is replaced.
     */
    public void addNLUApplication(NLUApplication nluApplication) {
        applications.put(nluApplication.getName(), nluApplication);
    }
}
