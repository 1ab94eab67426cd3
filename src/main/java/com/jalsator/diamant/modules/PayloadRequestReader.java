/*
 * Holds the state for reading request parameters into NLU input and the result type of the turn.
 * The constructor keeps the application, logger and scoring parameters and starts resultType at
 * RESULTS_READY. setStepAttributes supplies the log mask and suppression flag before a parse. The
 * helpers build an NLUEntry from a prefix, a confidence string and word confidences. The
 * empty-utterance helper adds that entry and picks NO_MATCH or REPEAT from an application
 * property; callers read the choice through getResultType.
 */
package com.jalsator.diamant.modules;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.modules.nlu.scoring.ScoringParameters;
import com.jalsator.nluengine.nlu.input.entry.NLUEntry;
import com.jalsator.nluengine.nlu.input.entry.NLUInput;
import com.jalsator.nluengine.nlu.input.entry.WordConfidence;

import java.util.List;
import java.util.Map;

public class PayloadRequestReader {
    protected DialogLogger logger;
    protected Application application;
    protected ResultType resultType;
    protected ScoringParameters scoringParameters;
    protected String logMask;
    protected boolean suppressLogging;

    public PayloadRequestReader(Application app, DialogLogger logger, ScoringParameters scoringParameters) {
        this.logger = logger;
        this.application = app;
        this.resultType = ResultType.RESULTS_READY;
        this.scoringParameters = scoringParameters;
    }

    public NLUInput parseParameters(Map<String, String> params) {
        return null;
    }

    /**
     * The confidence string is parsed with Float.parseFloat, so null or non-numeric text throws
     * before the entry is added to the list. An empty word list still appends an entry with no
     * words.
     */
    protected void addNluEntry(List<NLUEntry> nluEntries, String nluEntryPrefix, String nluEntryConfidence, List<WordConfidence> confidenceWords) {
        NLUEntry nluEntry;
        nluEntry = NLUEntry.newInstance(nluEntryPrefix, false);
        nluEntry.setEntryConfidence(Float.parseFloat(nluEntryConfidence));
        for (WordConfidence wc : confidenceWords)
            nluEntry.addWord(wc.getWord(), wc.getConfidence());
        nluEntries.add(nluEntry);
    }

    protected void handleEmptyUtterance(String infoTag, NLUInput nluInput, List<NLUEntry> nluEntries, String nluEntryPrefix, String nluEntryConfidence, List<WordConfidence> confidenceWords) {
        // Boolean.parseBoolean is true only for "true" in any case, so a missing or misspelled
        // property gives false and the result becomes REPEAT rather than NO_MATCH.
        boolean turnNoInterpretationToNoMatch = Boolean.parseBoolean(application.getApplicationProperty("dm.turnNoInterpretationToNoMatch"));
        logger.logInfo(infoTag + ":> Empty utt parsed (turnNoIntToNoMatch:" + turnNoInterpretationToNoMatch + ")");
        addNluEntry(nluEntries, nluEntryPrefix, nluEntryConfidence, confidenceWords);
        nluInput.setNluEntries(nluEntries);
        resultType = turnNoInterpretationToNoMatch ? ResultType.NO_MATCH : ResultType.REPEAT;
    }

    public void setStepAttributes(boolean suppressLogging, String logMask) {
        this.suppressLogging = suppressLogging;
        this.logMask = logMask;
    }

    public ResultType getResultType() {
        return resultType;
    }

}
