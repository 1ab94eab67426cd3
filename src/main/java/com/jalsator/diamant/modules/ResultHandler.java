/*
 * Collects one dialog turn's recognition outcome from whichever channel sent it and exposes it to
 * the dialog. Each parse entry point first calls resetState, then fills resultType and
 * semanticInterpretation from the ASR controller, the text-input or record-result readers, the IVR
 * controller or the channel context's semantics. scoreResults then scores that interpretation only
 * for some result types, and may turn the type into REPEAT. The getters delegate to the
 * controllers or fall back to defaults when no interpretation is held, so they are meaningful only
 * after a parse.
 */
package com.jalsator.diamant.modules;

import com.jalsator.diamant.api.model.NBestResult;
import com.jalsator.diamant.api.requests.ChannelContext;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.exceptions.ResultError;
import com.jalsator.diamant.dialog.output.printers.json.JsonPrinter;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.modules.asr.AsrController;
import com.jalsator.diamant.modules.asr.parser.deepasr.DeepAsrRecognitionData;
import com.jalsator.diamant.modules.ivr.other.GenericIVRController;
import com.jalsator.diamant.modules.nlu.SemanticInterpretationDM;
import com.jalsator.diamant.modules.nlu.SemanticInterpreter;
import com.jalsator.diamant.modules.nlu.SemanticResultDM;
import com.jalsator.diamant.modules.nlu.scoring.ScoringParameters;
import com.jalsator.diamant.modules.textinput.RecordResultPayloadReader;
import com.jalsator.diamant.modules.textinput.TextInputRequestPayloadReader;
import com.jalsator.nluengine.nlu.input.entry.NLUInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ResultHandler {

    /**
     * Replaced on every parse and set to null by parseAppEndResult, which is why each getter below
     * checks it for null.
     */
    private SemanticInterpretationDM semanticInterpretation;

    /**
     * Stays NO_RESPONSE until the first parse; resetState moves it to RESULTS_READY, and each
     * parse path then overwrites it with the outcome of its reader or controller.
     */
    private ResultType resultType;

    private AsrController asrController;
    private GenericIVRController ivrController;
    private SemanticInterpreter semanticInterpreter;
    private DialogLogger logger;
    private Application application;
    private TextInputRequestPayloadReader textInputReader;
    private RecordResultPayloadReader recordResultReader;
    /**
     * True when the dialog's last prompt action has a log suppression level above 0, or for JSON
     * input when the application flags the utterance. It is passed to the readers and the
     * interpreter so they can hold back utterances and slots from logs.
     */
    private boolean sensitiveData;

    /**
     * The same SemanticInterpreter is handed to the IVR controller, so its result type is shared
     * state between the two.
     */
    public ResultHandler(Dialog dm, Application app, DialogLogger logger, ScoringParameters scoringParameters) {
        this.application = app;
        this.logger = logger;
        asrController = new AsrController(dm);
        semanticInterpreter = new SemanticInterpreter(logger, app);
        ivrController = new GenericIVRController(app, semanticInterpreter, logger, scoringParameters);
        textInputReader = new TextInputRequestPayloadReader(app, logger, scoringParameters);
        recordResultReader = new RecordResultPayloadReader(app, logger, scoringParameters);
        resultType = ResultType.NO_RESPONSE;  // Init result type with NO_RESPONSE
        semanticInterpretation = new SemanticInterpretationDM();
    }

    /**
     * Every parse path except parseAttachedDataOnly calls this first, so audio, ASR results, the
     * sensitivity flag and old semantic results from the previous turn cannot leak into the new
     * one. The IVR controller is not touched here.
     */
    private void resetState() {
        resultType = ResultType.RESULTS_READY;  // Init result type
        // The interpreter's too: scoring reads it, and the IVR results are not interpreted.
        semanticInterpreter.resetResultType();
        sensitiveData = false;
        asrController.clearResults();
        // A new empty interpretation rather than the previous one, so a path that assigns none,
        // such as NO_INPUT from the context parser, reports zero results.
        semanticInterpretation = new SemanticInterpretationDM();
    }

    /**
     * Resets first and then overrides RESULTS_READY, so scoreResults returns null for this turn
     * without calling the interpreter.
     */
    public void setNoResponseResult(){
        resetState();

        resultType=ResultType.NO_RESPONSE;
        logger.logGreen("Result:> Result type set to: " + resultType);
    }

    public boolean parseAsrTeardown(Map<String, String> params) {
        return asrController.parseTeardown(params);
    }

    public void parseAsrResults(Map<String, String> params,Dialog dm) {
        resetState();
        PromptAction lastAction = dm.getDialogState().getLastAction();
        // The suppression level of the prompt that asked the question decides whether this
        // answer's utterance may be logged; with no last action the data counts as not sensitive.
        sensitiveData = (lastAction != null) && (lastAction.getLogSuppressionLevel() > 0);
        if (lastAction != null && lastAction.getLogSuppressionLevel() > 0) {
            logger.logInfo("ResultHandler:> LastAction is related with suppressedLogging fields. Utt and suppressedSlots will not get logged...");
        }
        // The ASR controller's own verdict comes first; interpretation runs only on RESULTS_READY.
        // Any other verdict, for example NO_INPUT, is kept with an empty interpretation.
        resultType = asrController.parseAsrResults(params, lastAction, dm.getPromptLibrary());
        if (resultType == ResultType.RESULTS_READY)
            resultType = interpretInput(asrController.getNLUInput(), dm);
    }

    /**
     * Picks one reader in a fixed order: a JSON printer always takes the text-input path, whatever
     * the parameters hold. Otherwise a "recordActionResult" key selects the record reader, and
     * anything else goes to the IVR controller.
     */
    public void parseParameters(Map<String, String> params, Dialog dm) {
        resetState();
        PromptAction lastAction = dm.getDialogState().getLastAction();
        sensitiveData = (lastAction != null) && (lastAction.getLogSuppressionLevel() > 0);
        // "None" is sent to the readers as the log mask when there is no last action.
        String currentLogMask = (lastAction != null) ? lastAction.getLogMask() : "None";
        if (sensitiveData) {
            logger.logInfo("ResultHandler:> LastAction is related with suppressedLogging fields. Utt and suppressedSlots will not get logged...");
        }
        logger.logGreen("ResultHandler:> Parsing the result sent to the dialog...");
        if (dm.getDialogPrinter() instanceof JsonPrinter) {
            // Short-circuit: when the last action already made the data sensitive, the utterance
            // is not checked by the application.
            sensitiveData = sensitiveData || application.checkValueForSensitiveData(params.get("utt"), logger);
            // Attributes are set before parseParameters so the reader applies this turn's mask and
            // flag instead of those left from the previous call.
            textInputReader.setStepAttributes(sensitiveData, currentLogMask);
            NLUInput nluInput = textInputReader.parseParameters(params);
            resultType = textInputReader.getResultType();
            if (resultType == ResultType.RESULTS_READY)
                resultType = interpretInput(nluInput, dm);
        } else if (params.containsKey("recordActionResult")) {
            recordResultReader.setStepAttributes(sensitiveData, currentLogMask);
            recordResultReader.parseParameters(params);
            resultType = recordResultReader.getResultType();
            semanticInterpretation = recordResultReader.getSemanticInterpretation();
        } else {
            // The IVR controller returns the interpretation itself, so interpretInput is not run
            // on this path and the transcription field is not updated.
            semanticInterpretation = ivrController.parseParameters(params, sensitiveData);
            resultType = ivrController.getResultType();
        }
    }
    
    public void parseSemanticInterprationFromContext(Dialog dm, ChannelContext channelRequestContext) {
        resetState();
        // A null context or one with no semantics gives NO_INPUT without calling the interpreter,
        // and sensitivity stays false from the reset.
        if(!(channelRequestContext==null || MapUtils.isEmpty(channelRequestContext.getSemantics()))) {
        	PromptAction lastAction = dm.getDialogState().getLastAction();
        	sensitiveData = (lastAction != null) && (lastAction.getLogSuppressionLevel() > 0);
            String currentLogMask = (lastAction != null) ? lastAction.getLogMask() : "None";
            if (sensitiveData) {
                logger.logInfo("ResultHandler:> LastAction is related with suppressedLogging fields. Utt and suppressedSlots will not get logged...");
            }
        	semanticInterpretation = semanticInterpreter.interpret(dm,channelRequestContext,currentLogMask,sensitiveData);
        	resultType = semanticInterpreter.getResultType();
        }else {
        	resultType = ResultType.NO_INPUT;
        }
    }

    /**
     * Interprets with the marker and DTMF flag held by the ASR controller. It then writes the
     * first result's utterance, without head silence, into the transcription field, and returns
     * the interpreter's result type as the new result type.
     */
    private ResultType interpretInput(NLUInput nluInput, Dialog dm) {
        semanticInterpretation = semanticInterpreter.interpret(nluInput, dm, asrController.getMarkerPassed(), asrController.isDTMFInput());
        dm.getFieldList().getTranscriptionField().updateInstanceValue(getUtterance(false, 0));
        return semanticInterpreter.getResultType();
    }

    public void handleSessionParams(Dialog dm, Map<String, String> params, int dialogCount) {
        ivrController.handleSessionParams(dm, params, dialogCount);
    }

    /**
     * Only RESULTS_READY and REPEAT are scored; any other type returns null with resultType
     * unchanged. For example, RESULTS_READY with a repeat-request result becomes REPEAT, while
     * NO_MATCH returns null. A ResultError propagates before resultType is changed.
     */
    public SemanticResultDM scoreResults(Dialog dm) throws ResultError {
        SemanticResultDM result = null;
        if (resultType == ResultType.RESULTS_READY || resultType == ResultType.REPEAT) {
            result = semanticInterpreter.scoreResults(dm, semanticInterpretation);
            resultType = (result != null && result.isRepeatRequest()) ? ResultType.REPEAT : resultType;
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append((isInputModeDTMF() ? " Input mode is DTMF. " : "")).append((isInputModeSpeech() ? " Input mode is Speech. " : ""));
        // After parseAppEndResult the interpretation is null, so the text reports zero results;
        // results are numbered from 1.
        List<SemanticResultDM> results = semanticInterpretation != null ? semanticInterpretation.getSemanticResults() : new ArrayList<>();
        sb.append("Number of semantic results found : ").append(results.size());
        for (int i = 0; i < results.size(); i++) {
            sb.append("\n\t").append(" Semantic Result : ").append(Integer.toString(i + 1)).append(results.get(i).toString());
        }
        // Marker, attached data and custom IVR variables are appended only when present, so a
        // plain recognition prints just the mode and results.
        if (StringUtils.isNotEmpty(asrController.getMarkerPassed())) {
            sb.append("\n\t").append(" Last Marker Passed: '").append(asrController.getMarkerPassed()).append("'");
        }
        if (StringUtils.isNotEmpty(ivrController.getAttachedData())) {
            sb.append("\n\t").append(" Result contains Attached Data.");
        }
        if (ivrController.hasCustomIVRVariables()) {
            sb.append("\n\t").append(" Result contains Custom IVR Varialbe Data.");
        }
        return sb.toString();
    }

    /**
     * The reset leaves resultType at RESULTS_READY; nulling the interpretation makes the getters
     * fall back to 0, an empty list and "".
     */
    public void parseAppEndResult() {
        resetState();
        logger.logGreen("Result:> App End results parsed.");
        semanticInterpretation = null;
    }

    public List<NBestResult> getResultSetsForDRTLogs(boolean printResults,int dialogCount){

        List<NBestResult> nBestResults = new ArrayList<>();

        // With no interpretation held, an empty list is returned rather than null.
        if(semanticInterpretation!=null){
            nBestResults = semanticInterpretation.getResultSetsForDRTLogs(printResults,dialogCount);
        }

        return nBestResults;
    }

    /**
     * Does not call resetState, so the interpretation, sensitivity flag and ASR state of the
     * earlier parse are kept and only resultType is replaced.
     */
    public ResultType parseAttachedDataOnly(Map<String, String> params) {
        resultType = ivrController.parseAttachedDataOnly(params);
        return resultType;
    }

    /**
     * These ASR getters report what the controller holds from the last parseAsrResults; every
     * other parse path clears it through resetState.
     */
    public boolean hasAudio() {
        return asrController.hasAudio();
    }

    public String getAudioUrl() {
        return asrController.getAudioUrl();
    }

    public DeepAsrRecognitionData getDeepAsrRecognitionData() {
        return asrController.getDeepAsrRecognitionData();
    }

    public String getRecUri() {
        return asrController.getRecUri();
    }

    public String getMrsUri() {
        return asrController.getMrsUri();
    }

    public String getVadUri() {
        return asrController.getVadUri();
    }

    public String getMrcpSessionId() {
        return asrController.getMrcpSessionId();
    }

    public String getBioUri() {
        return asrController.getBioUri();
    }

    /**
     * 0 when no interpretation is held, for example after parseAppEndResult.
     */
    public float getHighestConfidence() {
        float highestConf = 0;
        if (semanticInterpretation != null) {
            highestConf = semanticInterpretation.getHighestConfidence();
        }
        return highestConf;
    }

    public int getNumberOfResults() {
        int numberOfSemanticResults = 0;
        if (semanticInterpretation != null) {
            numberOfSemanticResults = semanticInterpretation.getNumberOfSemanticResults();
        }
        return numberOfSemanticResults;
    }

    /**
     * IVR values are never cleared by resetState, so they reflect the IVR controller's most recent
     * parse even after other turn types.
     */
    public String getStartType() {
        return ivrController.getStartType();
    }

    /**
     * Reset to false by every parse except parseAttachedDataOnly, which keeps the previous turn's
     * value.
     */
    public boolean containsSensitiveData() {
        return sensitiveData;
    }

    public List<SemanticResultDM> getNBestResults() {
        List<SemanticResultDM> results = new ArrayList<>();
        if (semanticInterpretation != null) {
            results = semanticInterpretation.getSemanticResults();
        }
        return results;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public String getErrorType() {
        return ivrController.getErrorType();
    }

    public String getAttachedData() {
        return ivrController.getAttachedData();
    }

    public boolean hasCustomIVRVariables() {
        return ivrController.hasCustomIVRVariables();
    }

    /**
     * Returns "" when no interpretation is held; interpretInput uses index 0 for the transcription
     * field.
     */
    public String getUtterance(boolean includeHeadSilence, int semResultNumber) {
        String utt = "";
        if (semanticInterpretation != null) {
            utt = semanticInterpretation.getUtterance(includeHeadSilence,semResultNumber);
        }
        return utt;
    }

    public boolean isInputModeDTMF() {
        return asrController.isDTMFInput();
    }

    public boolean isInputModeSpeech() {
        return asrController.isSpeechInput();
    }

    public String getTermCharPressed() {
        return asrController.getTermCharPressed();
    }

    public boolean isIvrDtmfResult(Map<String, String> params) {
        return ivrController.isIvrDtmfResult(params);
    }

}
