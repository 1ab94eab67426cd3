/*
 * Turns a recorded-action result from the request parameters into a finished semantic
 * interpretation rather than an NLUInput. parseParameters wraps the raw value in one semantic
 * result with a placeholder utterance and full confidence, keeps it in a field and marks the
 * inherited resultType as ready, so callers must read getSemanticInterpretation after parsing
 * instead of using the return value.
 */
package com.jalsator.diamant.modules.textinput;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.modules.PayloadRequestReader;
import com.jalsator.diamant.modules.ResultType;
import com.jalsator.diamant.modules.nlu.InterpretationSlot;
import com.jalsator.diamant.modules.nlu.SemanticInterpretationDM;
import com.jalsator.diamant.modules.nlu.SemanticResultDM;
import com.jalsator.diamant.modules.nlu.scoring.ScoringParameters;
import com.jalsator.diamant.modules.nlu.scoring.WordConfs;
import com.jalsator.nluengine.nlu.input.entry.NLUInput;

import java.util.Map;

public class RecordResultPayloadReader extends PayloadRequestReader {

    private SemanticInterpretationDM semanticInterpretation;

    public RecordResultPayloadReader(Application application, DialogLogger logger, ScoringParameters scoringParameters) {
        super(application, logger, scoringParameters);
    }

    @Override
    public NLUInput parseParameters(Map<String, String> map) {
        logger.log("SmartRequestPayloadReader:> Got slotValue result. Parsing it...");

        String slotValue = map.get("recordActionResult");

        // Once true, suppressLogging stays true for later calls; the flag is also handed to the
        // result and the interpretation below.
        suppressLogging = suppressLogging || application.checkValueForSensitiveData(slotValue, logger);

        // A new interpretation is built on every call and replaces the previous one.
        this.semanticInterpretation = new SemanticInterpretationDM();

        SemanticResultDM semanticResult = new SemanticResultDM(logger, scoringParameters, suppressLogging, application, logMask);
        semanticResult.setUtterance("[user message recorded]");
        semanticResult.setConfidence(100);
        semanticResult.setWordConfs(new WordConfs());

        // The raw value travels only in this single slot, tagged RECORDED with confidence 100; the
        // utterance above is a fixed placeholder.
        InterpretationSlot interpretationSlot = new InterpretationSlot(slotValue, "RECORDED", null, 0, 0, 100);
        semanticResult.addResultEntity(interpretationSlot, SemanticResultDM.UPDATE_VALUE_CONFIDENCE);

        semanticInterpretation.addSemanticResult(semanticResult);
        semanticInterpretation.setSemanticInterpretationAttr();

        semanticInterpretation.containsSensitiveData(suppressLogging);

        resultType = ResultType.RESULTS_READY;

        // The parsed result is delivered through getSemanticInterpretation, not through this
        // return value.
        return null;
    }

    /**
     * Null until parseParameters has run at least once.
     */
    public SemanticInterpretationDM getSemanticInterpretation() {
        return semanticInterpretation;
    }

}
