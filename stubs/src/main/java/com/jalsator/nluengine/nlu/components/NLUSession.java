/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.nlu.components;

import com.jalsator.nluengine.nlu.components.modes.Modes;
import com.jalsator.nluengine.nlu.components.nluapplication.NLUApplication;
import com.jalsator.nluengine.nlu.input.context.Context;
import com.jalsator.nluengine.nlu.input.context.dialogcontext.DialogContext;
import com.jalsator.nluengine.nlu.input.entry.NLUEntry;
import com.jalsator.nluengine.nlu.input.entry.NLUInput;
import com.jalsator.nluengine.nlu.output.SemanticInterpretation;
import com.jalsator.nluengine.nlu.output.SemanticResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Interprets the n-best entries of one turn with an NLU application and keeps the statistics of
 * that run.
 */
public class NLUSession {

    private final NLUApplication nluApplication;
    private final Logger logger;

    private int simultaneousAnalyzers;
    private long processingTime;
    private int numOfNBest;

    private NLUSession(NLUSessionBuilder builder) {
        this.nluApplication = builder.nluApplication;
        this.logger = builder.logger;
    }

    /**
     * Gives one result per interpreted entry, in entry order; an entry with nothing found gives an
     * empty result. The context picks the entries: FIRST_NBEST takes the first only, FULL all,
     * UNTIL_VALID (also when no mode is given) stops after the first result with entities; a
     * maxNBest above 0 caps the number of entries.
     */
    public SemanticInterpretation run(String workFlowId, NLUInput nluInput, Context context) {
        final long start = System.nanoTime();
        final DialogContext dialogContext = context == null ? null : context.getDialogContext();
        final Modes mode = dialogContext == null || dialogContext.getNbest() == null ? Modes.UNTIL_VALID : dialogContext.getNbest();
        final List<NLUEntry> entries = nluInput == null || nluInput.getNluEntries() == null ? Collections.emptyList() : nluInput.getNluEntries();

        int limit = entries.size();
        if (dialogContext != null && dialogContext.getMaxNBest() > 0) {
            limit = Math.min(limit, dialogContext.getMaxNBest());
        }
        if (mode == Modes.FIRST_NBEST) {
            limit = Math.min(limit, 1);
        }

        final List<SemanticResult> results = new ArrayList<>();
        for (int i = 0; i < limit; i++) {
            final NLUEntry entry = entries.get(i);
            final SemanticResult result = nluApplication.getNluEngine().interpret(workFlowId, entry == null ? null : entry.getUtteranceText(), dialogContext);
            results.add(result);
            if (mode == Modes.UNTIL_VALID && !result.getEntities().isEmpty()) {
                break;
            }
        }

        numOfNBest = results.size();
        simultaneousAnalyzers = nluApplication.getSimultaneousAnalyzers(workFlowId);
        processingTime = (System.nanoTime() - start) / 1_000_000L;
        if (logger != null) {
            logger.debug("NLUSession:> {} interpreted {} of {} entries in {} ms (mode {})", nluApplication.getName(), numOfNBest, entries.size(), processingTime, mode);
        }
        return new SemanticInterpretation(results);
    }

    public int getSimultaneousAnalyzers() {
        return simultaneousAnalyzers;
    }

    /**
     * Duration of the last run, in milliseconds.
     */
    public long getProcessingTime() {
        return processingTime;
    }

    /**
     * Number of entries the last run interpreted.
     */
    public int getNumOfNBest() {
        return numOfNBest;
    }

    public static class NLUSessionBuilder {

        private NLUApplication nluApplication;
        private Logger logger;

        public NLUSessionBuilder() {
        }

        public NLUSessionBuilder nluApplication(NLUApplication nluApplication) {
            this.nluApplication = nluApplication;
            return this;
        }

        public NLUSessionBuilder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public NLUSession build() {
            return new NLUSession(this);
        }
    }
}
