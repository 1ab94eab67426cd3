/*
 * Key names looked up in the parameter map the controller receives with each RTSP notification,
 * grouped by purpose. The private constructor keeps this holder from being instantiated.
 */
package com.jalsator.diamant.modules.asr.parser.deepasr;

/**
 * Holder for the parameters contained in deepASR rtsp url.
 */
public class DeepAsrUrlParam {

    // Recognition timers parameters:
    public static final String REC_INPUT_MODE = "recInputMode";
    public static final String REC_POST_DELAY = "recPostDelay";

    // Recording Uri.
    public static final String REC_URI = "recUri";

    // Script latency - time offset.
    public static final String REC_LATENCY = "recLatency";

    // ASR time params.
    public static final String REC_PROCESS_TIME = "recProcessTime";
    public static final String TERM_CHAR_PRESSED = "termCharPressed";
    public static final String SPEECH_DURATION = "speechDuration";
    public static final String PROMPT_DURATION = "promptDuration";

    // MRCP service parameters.
    public static final String VAR_URI = "vadUri";
    public static final String BIO_URI = "bioUri";
    public static final String MRS_URI = "mrsUri";
    public static final String MRS_SESSION_ID = "mrcpSessionId";

    // MRCP results params.
    public static final String COMPLETION_CAUSE = "ccause";
    public static final String COMPLETION_TYPE = "cctype";
    public static final String BARGED_IN = "bargedIn";
    public static final String AUDIO_URL = "audiourl";
    public static final String PRUNNED = "prunned";
    public static final String RESULT = "result";
    /**
     * The controller compares this key's value with OmASR and deepASR to choose how to parse.
     */
    public static final String ASR_TYPE = "omrtsp";

    /**
     * Parsed as an int; values below 2 let the controller replace its stored session URIs.
     */
    public static final String STEP = "step";
    /**
     * The presence of this key, whatever its value, is what the controller treats as a teardown
     * notice.
     */
    public static final String TEARDOWN = "teardown";

    public static final String USER_NO_INPUT_TIME = "userNoInputTime";

    private DeepAsrUrlParam() {
    }
}
