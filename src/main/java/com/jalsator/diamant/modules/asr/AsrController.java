/*
 * Keeps per-dialog state for the latest speech recognition turn. parseAsrResults takes the
 * key/value map sent with an RTSP notification. For the OmASR or deepASR types it stores timing
 * and session values into a DeepAsrRecognitionData snapshot; for any other type it only logs them.
 * It then returns EXIT on a teardown key, or unmarshals the result XML into a DeepAsrResult and
 * maps the completion cause to a ResultType. Afterwards getNLUInput turns the unmarshalled
 * interpretations into NLU entries, and the getters expose the snapshot, the last prompt anchor
 * reached and the session URIs. clearResults resets the per-turn state but keeps the session
 * values.
 */
package com.jalsator.diamant.modules.asr;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.modules.ResultType;
import com.jalsator.diamant.modules.asr.parser.deepasr.DeepAsrInterpretation;
import com.jalsator.diamant.modules.asr.parser.deepasr.DeepAsrRecognitionData;
import com.jalsator.diamant.modules.asr.parser.deepasr.DeepAsrResult;
import com.jalsator.diamant.modules.asr.parser.deepasr.DeepAsrUrlParam;
import com.jalsator.diamant.modules.asr.parser.deepasr.Word;
import com.jalsator.diamant.utils.DiaManTUtils;
import com.jalsator.nluengine.nlu.input.entry.NLUEntry;
import com.jalsator.nluengine.nlu.input.entry.NLUInput;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName: ASRController This is used to store the ASR parameters. Each time
 *             the dialog receives the positive result from ASR on herd, the
 *             RtspUrl parameters are send and those parameters should be parsed
 *             and saved while the rest of the asr call is being performed.
 *
 *                Basic deep asr parameters description:
 *
 *             rtsp:
 *             203.0.113.10/aspeech?[omrtsp=OmASR][nlu=false][action=play][fillerSentence=false][getMarkerPassed=true][recordAudio=true][preferredLanguage=el-GR][wavefileOut=false][recOnBargeIn=wsi][lattice=false][endpoint=dummy][dialogverb=invite][dialogsession=11111618-a92c-4642-aadb-d25e5173d0bf][ncsSessionId=7139744feb5f41af][speechDuration=5450][pid=2305][promptDuration=1400][userNoInputTime=4054][bargedIn=no][step=0][voicechar=CWCwbmuF][audiourl=http%3X%X%P%P203.0.113.14%X8090%Vasr%P4000002-4000004-11111618-a92c-4642-aadb-d25e5173d0bf-1620242583393000.au][version=21.13.0][stype=wsi][env=WWW][LC=][nVER=3.0][sVER=2000.1][silenceTimeout=10000, silenceDetectTimeout=0, maxSilence=isf_par, noMatchErrorCode=isf_par, noInputErrorCode=isf_par, unmatchedEventTimeout=15000][varUri=4000002][bioUri=4000003][mrsUri=4000004][mrcpSessionId=11111618-a92c-4642-aadb-d25e5173d0bf][recUri=][recInputMode=131136][recDuration=8000][recPostDelay=1902][recProcessTime=416][recLatency=91][termCharPressed=none]
 */
public class AsrController {

    /**
     * Logger and application are taken from the dialog once, in the constructor.
     */
    private DialogLogger logger;
    private Application app;

    /**
     * Name of the last prompt anchor reached, with any ANCHOR_ prefix removed, or UNREACHED. It is
     * empty until a deepASR turn with an anchored prompt is parsed, and again after clearResults.
     */
    private String markerPassed;
    /**
     * Session identifiers for the MRCP services. They are overwritten only when a notification's
     * step is below 2, so later steps keep the values from the first ones. A missing or unparsable
     * step reads as 0 and so also overwrites them.
     */
    private String mrcpSessionId;
    private String vadUri, mrsUri, bioUri, recUri;

    /**
     * Unmarshalled XML of the last recognition. It is null before any result is parsed and after
     * clearResults, and an empty result text leaves it unchanged.
     */
    private DeepAsrResult deepAsrResult;
    /**
     * Set from the first interpretation of deepAsrResult by unmarshalResult, and false until then
     * or after clearResults.
     */
    private boolean dtmfInput;
    private boolean speechInput;

    /**
     * Built once in the constructor and reused by every call to unmarshalResult.
     */
    private JAXBContext jaxbContext;
    /**
     * Snapshot of the parameters from the last deepASR or OmASR notification. The constructor,
     * clearResults and storeDeepAsrParams all assign a built instance, so within this class it is
     * not null and getters can read it before any result arrives.
     */
    private DeepAsrRecognitionData recognitionData;

    public AsrController(Dialog dialog) {
        this.logger = dialog.getLogger();
        this.app = dialog.getApp();
        this.markerPassed = "";
        this.deepAsrResult = null;
        this.mrcpSessionId = "";
        this.vadUri = "";
        this.mrsUri = "";
        this.bioUri = "";
        this.recUri = "";
        // An unset builder gives empty strings for completion cause, audio URL, result, input mode
        // and term char, and 0 for every number.
        this.recognitionData = new DeepAsrRecognitionData.DeepAsrRecognitionDataBuilder().build();
        try {
            jaxbContext = JAXBContext.newInstance(DeepAsrResult.class);
        } catch (JAXBException e) {
            logger.logError(DiaManTUtils.getStackTrace(e));
        }
    }

    /**
     * Clears the results of the last recognition and replaces the recognition
     * data with an empty object.
     */
    public void clearResults() {
        // Only per-turn state is reset. The MRCP session id and URIs survive, so later turns of
        // the same session can still read them.
        this.markerPassed = "";
        this.dtmfInput = false;
        this.speechInput = false;
        this.deepAsrResult = null;
        this.recognitionData = new DeepAsrRecognitionData.DeepAsrRecognitionDataBuilder()
                .build();
    }

    /**
     * Parse nlu results coming from deepASR or OmASR.
     */
    public ResultType parseAsrResults(Map<String, String> rtspParameters, PromptAction completedPrompt, PromptLibrary promptLibrary) {
        // The omrtsp key selects the path. OmASR and deepASR values are fully stored; any other
        // value, or a missing key, is only logged, which leaves recognitionData as it was.
        String asrType = rtspParameters.get(DeepAsrUrlParam.ASR_TYPE);
        if ("OmASR".equals(asrType) || "deepASR".equals(asrType)) {
            storeDeepAsrParams(rtspParameters, completedPrompt, promptLibrary);
        } else {
            logOmRtspParams(rtspParameters);
        }
        // Teardown is checked after storing, so the parameters of the final notification are still
        // recorded and logged. EXIT is returned without any unmarshalling.
        if (rtspParameters.get(DeepAsrUrlParam.TEARDOWN) != null) {
            logger.logInfo("ASRController:> RTSP params got teardown notice!");
            return ResultType.EXIT;
        }
        // Unmarshal......
        try {
            // recognitionData.getResult() is the URL-decoded result stored above. XML stream
            // errors arrive rewrapped as JAXBException, so both kinds of failure end up as ERROR
            // here.
            unmarshalResult(recognitionData.getResult(), asrType);
        } catch (JAXBException e) {
            logger.logError("ASRController:> " + DiaManTUtils.getStackTrace(e));
            return ResultType.ERROR;
        }
        // Complete result
        return recognitionData != null ? recognitionData.getResultFlag(logger) : ResultType.NO_INPUT;
    }

    /**
     * stores the deepASR parameters.
     */
    private void storeDeepAsrParams(Map<String, String> rtspParameters, PromptAction completedPrompt, PromptLibrary promptLibrary) {
        // Fills recognitionData for one notification and, when the completed prompt has anchors,
        // records the last anchor reached.
        logger.logGreen("ASRController:> Parsing deepASR results sent to dialog...");

        // General.
        String ccause = rtspParameters.get(DeepAsrUrlParam.COMPLETION_CAUSE);
        String audioUrl = rtspParameters.get(DeepAsrUrlParam.AUDIO_URL);
        String resultUtt = rtspParameters.get(DeepAsrUrlParam.RESULT);
        // A missing or non-numeric step becomes 0.
        int step = parseIntParam(DeepAsrUrlParam.STEP, rtspParameters.get(DeepAsrUrlParam.STEP));
        // Store session parameters:
        if (step < 2) {
            // A key absent from the map stores null here, replacing the previous value.
            this.mrcpSessionId = rtspParameters.get(DeepAsrUrlParam.MRS_SESSION_ID);
            this.vadUri = rtspParameters.get(DeepAsrUrlParam.VAR_URI);
            this.recUri = rtspParameters.get(DeepAsrUrlParam.REC_URI);
            this.mrsUri = rtspParameters.get(DeepAsrUrlParam.MRS_URI);
            this.bioUri = rtspParameters.get(DeepAsrUrlParam.BIO_URI);
        }

        // Update anchors before getting parameters.
        if (completedPrompt != null) {
            // Anchors are refreshed from the ready prompt library before findTheLastAnchor is used
            // further down.
            completedPrompt.manageAnchors(app.getReadyPromptLibrary());
        }

        try {
            // Only the result is URL-decoded on this path; the audio URL and completion cause are
            // stored as received. If decoding throws, the raw result is kept.
            resultUtt = resultUtt != null ? URLDecoder.decode(resultUtt, StandardCharsets.UTF_8.name()) : null;
        } catch (UnsupportedEncodingException e) {
            logger.logError("ASRController:> UnsupportedEncodingException while decoding ASR params!!!");
        }

        // ASR input mode and time params.
        int recLatency = parseIntParam(DeepAsrUrlParam.REC_LATENCY, rtspParameters.get(DeepAsrUrlParam.REC_LATENCY));
        int recPostDelay = parseIntParam(DeepAsrUrlParam.REC_POST_DELAY, rtspParameters.get(DeepAsrUrlParam.REC_POST_DELAY));
        int recProcTime = parseIntParam(DeepAsrUrlParam.REC_PROCESS_TIME, rtspParameters.get(DeepAsrUrlParam.REC_PROCESS_TIME));
        String inputMode = rtspParameters.get(DeepAsrUrlParam.REC_INPUT_MODE);
        int systemPromptDuration = parseIntParam(DeepAsrUrlParam.PROMPT_DURATION, rtspParameters.get(DeepAsrUrlParam.PROMPT_DURATION));
        int speechDuration = parseIntParam(DeepAsrUrlParam.SPEECH_DURATION, rtspParameters.get(DeepAsrUrlParam.SPEECH_DURATION));
        int userNoInputTime = parseIntParam(DeepAsrUrlParam.USER_NO_INPUT_TIME, rtspParameters.get(DeepAsrUrlParam.USER_NO_INPUT_TIME));
        // recDuration is the user no-input time plus the reported prompt duration. For example,
        // 4054 plus 1400 gives 5454. Missing values count as 0.
        int recDuration = userNoInputTime + systemPromptDuration;
        String prunned = rtspParameters.get(DeepAsrUrlParam.PRUNNED);
        String bargedIn = rtspParameters.get(DeepAsrUrlParam.BARGED_IN);
        String completionType = rtspParameters.get(DeepAsrUrlParam.COMPLETION_TYPE);
        String termCharPressed = rtspParameters.get(DeepAsrUrlParam.TERM_CHAR_PRESSED);
        // Recognition interval.
        long promptDuration = completedPrompt != null ? completedPrompt.getPromptDuration(promptLibrary) : -1;
        // recStart is 0 when bargedIn is exactly "yes". Otherwise it is the locally computed
        // prompt duration, which is -1 when no completed prompt was passed.
        int recStart = "yes".equals(bargedIn) ? 0 : (int) promptDuration;
        // For example, with recDuration 5454 and a local promptDuration of 1500, no barge-in gives
        // 5454 - 1500 + 1500 = 5454. A barge-in gives 5454 - 1500 + 0 = 3954.
        int speechStart = recDuration - (int) promptDuration + recStart;

        // Compute rtf.
        float rtf = 0;
        // rtf is processing time over speech duration. It stays 0 unless both are positive, which
        // also keeps the division away from zero.
        if (recProcTime > 0 && speechDuration > 0) rtf = (float) recProcTime / speechDuration;
        // Rounded to two decimals: 416 / 5450 ≈ 0.0763, times 100 is 7.63, which rounds to 8 and
        // gives 0.08.
        float roundRtf = Math.round(rtf * 100f) / 100f;

        // Create recognition object.
        recognitionData = new DeepAsrRecognitionData.DeepAsrRecognitionDataBuilder()
                .audioUrl(audioUrl)
                .completionCause(ccause)
                .result(resultUtt)
                .recProcessTime(recProcTime)
                .recLatency(recLatency)
                .recPostDelay(recPostDelay)
                .recInputMode(inputMode)
                .recDuration(recDuration)
                .rtf(roundRtf)
                .completionType(completionType)
                .systemPromptDuration(systemPromptDuration)
                .speechDuration(speechDuration)
                .bargedIn(bargedIn)
                .step(step)
                .prunned(prunned)
                .userNoInputTime(userNoInputTime)
                .promptDuration((int) promptDuration)
                .recStart(recStart)
                .speechStart(speechStart)
                .termCharPressed(termCharPressed)
                .build();

        // Logging
        logger.log("ASRController:> " + recognitionData.toString());

        // Get last reached anchor
        if (completedPrompt != null && completedPrompt.hasAnchors()) {
            // The anchor search gets the system-reported prompt duration, not the locally computed
            // promptDuration.
            String markerPassed = completedPrompt.findTheLastAnchor(systemPromptDuration);
            // A missing anchor is recorded as UNREACHED, so getMarkerPassed still returns a value
            // for this turn.
            if (markerPassed == null) {
                markerPassed = "UNREACHED";
                logger.logWarning("ASRController:> Anchor not reached. Prompt has been interupted to soon..");
            } else if (markerPassed.contains("ANCHOR_")){
                markerPassed = markerPassed.replace("ANCHOR_", "");
                completedPrompt.addAnchorParam(markerPassed);
                logger.logInfo("ASRController:> Added anchor parameter to the interpreter.");
            }
            logger.logInfo("Last Anchor: " + markerPassed);
            // When the prompt is null or has no anchors, markerPassed keeps its earlier value
            // unless clearResults ran in between.
            this.markerPassed = markerPassed;
        }
    }

    /**
     * Logs parameters of the OmRTSP url.
     */
    private void logOmRtspParams(Map<String, String> rtspParameters) {
        // Gathers the result, completion cause and audio URL only for logging; nothing is stored
        // in this class's fields.
        long recFinishDelta = 0;

        // General
        String resultUtt = rtspParameters.get(DeepAsrUrlParam.RESULT);
        String ccause = rtspParameters.get(DeepAsrUrlParam.COMPLETION_CAUSE);
        String audioUrl = rtspParameters.get(DeepAsrUrlParam.AUDIO_URL);

        try {
            // Unlike the deepASR path, all three values are decoded here. If one decode throws, it
            // and the ones after it stay raw.
            ccause = ccause != null ? URLDecoder.decode(ccause, StandardCharsets.UTF_8.name()) : null;
            resultUtt = resultUtt != null ? URLDecoder.decode(resultUtt, StandardCharsets.UTF_8.name()) : null;
            audioUrl = audioUrl != null ? URLDecoder.decode(audioUrl, StandardCharsets.UTF_8.name()) : null;
        } catch (UnsupportedEncodingException e) {
            logger.logError("ASRController:> UnsupportedEncodingException while decoding ASR params!!!");
        }

        // Only the length of the result is logged, not its text.
        int resultLength = resultUtt != null ? resultUtt.length() : 0;

        logger.logGreen(
                "ASRController:> Parsing OmRTSP results sent to the dialog...");
        logger.log(
                "ASRController:> RTSP params: [step: " + rtspParameters.get(DeepAsrUrlParam.STEP) + "] "
                        + "[recFinish-delta: " + recFinishDelta + "] "
                        + "[completion cause: " + ccause + "] "
                        + "[results.length: " + resultLength + "] "
                        + "[audioUrl: " + audioUrl + "]");
    }

    /**
     * Parse the teardown info to the given rtsp params. Once teardown is found
     * it returns true otherwise false. A log warning is sent from this class in
     * case of false return.
     */
    public boolean parseTeardown(Map<String, String> rtspParameters) {
        logger.logGreen("ASRController:> Parsing ASR teardown notice sent to the dialog...");
        // A teardown key with any value, even an empty string, counts as present.
        String teardown = rtspParameters.get(DeepAsrUrlParam.TEARDOWN);
        logger.log("ASRController:> ASR params: " + "[step: " + rtspParameters.get(DeepAsrUrlParam.STEP) + "] "
                + "[teardown: " + teardown + "]");
        if (teardown != null) {
            logger.logInfo("ASRController:> ASR params contain teardown notice!");
            return true;
        }
        logger.logWarning("ASRController:> teardown notice not parsed correctly!!!");
        return false;
    }

    /**
     * Parsing params into integer.
     *
     * @param param parameter name
     * @param par   parameter value
     * @return integer if parsing succeeded, 0 otherwise
     */
    private int parseIntParam(String param, String par) {
        // Null gives 0 without a warning. Text such as "12a" or "" is logged and also gives 0, so
        // callers cannot tell a missing value from a real 0.
        if (par == null) return 0;
        try {
            return Integer.parseInt(par);
        } catch (NumberFormatException e) {
            logger.logWarning("ASRController: > '" + param + "' value '" + par + "' cannot be parsed to int");
        }
        return 0;
    }

    /**
     * Unmarshal the result of asr
     */
    private void unmarshalResult(String result, String asrType) throws JAXBException {
        // A null or empty result returns early and leaves deepAsrResult, dtmfInput and speechInput
        // as they were.
        if (StringUtils.isEmpty(result)) return;

        if ("OmASR".equals(asrType) || "deepASR".equals(asrType)) {
            StringReader reader = new StringReader(result);
            // Parse without DTDs and external entities.
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // DTD support and external entities are turned off on the StAX factory, so
            // declarations inside the result XML are not resolved.
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            try {
                XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(reader);
                // The cast expects the root element to be result, which DeepAsrResult is bound to
                // in the context.
                deepAsrResult = (DeepAsrResult) jaxbContext.createUnmarshaller().unmarshal(xmlReader);
            } catch (XMLStreamException e) {
                throw new JAXBException(e);
            }
            // Both flags follow only the first interpretation, and both are false when there are
            // none.
            dtmfInput = deepAsrResult != null && deepAsrResult.isDTMF();
            speechInput = deepAsrResult != null && deepAsrResult.isSpeech();
        }
    }

    /**
     * Retrieves the nlu input object from the results of the asr.
     */
    public NLUInput getNLUInput() {
        // Builds one NLU entry per interpretation, in document order. Without a parsed result, the
        // returned input gets no entry list.
        NLUInput nluInput = new NLUInput();
        ArrayList<NLUEntry> nluEntries = new ArrayList<>();
        if (deepAsrResult != null) {
            for (DeepAsrInterpretation deepAsrInterpretation : deepAsrResult.getInterpretation()) {

                String utterance = deepAsrInterpretation.getInput().getUtterarce();
                NLUEntry nluEntry = NLUEntry.newInstance(utterance, false);
                // Each interpretation needs an instance with SWI_literalTimings and alignment. The
                // word list itself is empty, not null, when no word elements were bound.
                ArrayList<Word> wordList = deepAsrInterpretation.getInstance().getSwiLiteralTimings().getAlignment()
                        .getWordList();
                for (Word word : wordList) {
                    // Confidence attributes are text, so a word with confidence "0.85" is added
                    // with 0.85f.
                    nluEntry.addWord(word.getWord(), Float.parseFloat(word.getConfidence()));
                }

                nluEntry.setUtteranceText(utterance);
                // The entry's overall confidence comes from the interpretation's own confidence,
                // separate from the per-word values.
                nluEntry.setEntryConfidence(Float.parseFloat(deepAsrInterpretation.getConfidence()));
                nluEntry.setGrammar(deepAsrInterpretation.getGrammar());
                nluEntries.add(nluEntry);
            }
            nluInput.setNluEntries(nluEntries);
        }
        return nluInput;
    }

    /**
     * Check if the asr returned an audio url.
     *
     * @return true if a non-empty audio url is found, false otherwise
     */
    public boolean hasAudio() {
        // True only for a non-null, non-empty URL. The empty default set by the constructor and
        // clearResults gives false.
        return StringUtils.isNotEmpty(recognitionData.getAudioUrl());
    }

    /**
     * Get audio url.
     */
    public String getAudioUrl() {
        return recognitionData != null ? recognitionData.getAudioUrl() : null;
    }

    /**
     * Getter for last anchor passed.
     */
    public String getMarkerPassed() {
        return markerPassed;
    }

    /**
     * Gets {@link #dtmfInput}.
     */
    public boolean isDTMFInput() {
        return dtmfInput;
    }

    /**
     * Gets {@link #speechInput}.
     */
    public boolean isSpeechInput() {
        return speechInput;
    }

    /**
     * Check if there was any term char pressed.
     */
    public String getTermCharPressed() {
        // Returns the stored value, which is an empty string for a snapshot built without a term
        // char.
        return recognitionData != null ? recognitionData.getTermCharPressed() : "none";
    }

    /**
     * get {@link #recognitionData}
     */
    public DeepAsrRecognitionData getDeepAsrRecognitionData() {
        return recognitionData;
    }

    /**
     * get {@link #mrcpSessionId}.
     */
    public String getMrcpSessionId() {
        return mrcpSessionId;
    }

    /**
     * get {@link #recUri}.
     */
    public String getRecUri() {
        return recUri;
    }

    /**
     * get {@link #vadUri}.
     */
    public String getVadUri() {
        return vadUri;
    }

    /**
     * @return {@link #mrsUri}.
     */
    public String getMrsUri() {
        return mrsUri;
    }

    /**
     * @return {@link #bioUri}.
     */
    public String getBioUri() {
        return bioUri;
    }
}
