/*
 * Maps the integer codes returned by the IVR side to named outcomes. It offers a reverse lookup
 * from int to constant and a test that separates normal endings from errors.
 */
package com.jalsator.diamant.modules.ivr.omivr;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum OmIvrReturnCode {

    NORMAL_RETURN(0),
    NORMAL_EXIT(1),
    INTERRUPTED_EXIT(2),
    CMD_ARGUMENTS_ERROR(11),
    SYSTEM_MEMORY_ERROR(12),
    SYSTEM_ERROR_ON_ASR_CREATION(13),
    UNKNOWN_ASR_PROFILE_ERROR(14),
    ASR_OPEN_SESSION_ERROR(15),
    ASR_SET_PARAM_ERROR(16),
    GRAMMAR_TYPE_ERROR(17),
    ASR_DEFINE_GRAMMAR_ERROR(18),
    PROMPT_TYPE_ERROR(19),
    PROMPT_PLAY_ERROR(20),
    SYSTEM_ERROR_FF(21),
    ASR_RECOG_START_ERROR(22),
    ASR_GET_RECOG_RESULTS_ERROR(23),
    SYSTEM_DATA_STORE_ERROR(24),
    UNKNOWN_ERROR(10),
    UNKNOWN_RETURN_CODE(-1);

    int intCode;
    /**
     * Filled once in the static block after every constant exists; each code value is distinct, so
     * no entry is overwritten.
     */
    private static final Map<Integer, OmIvrReturnCode> codeLookup = new HashMap<>();

    static {
        for (OmIvrReturnCode code : EnumSet.allOf(OmIvrReturnCode.class)) {
            codeLookup.put(code.getIntCode(), code);
        }
    }

    private OmIvrReturnCode(int intCode) {
        this.intCode = intCode;
    }

    public int getIntCode() {
        return intCode;
    }

    /**
     * Unlisted codes map to UNKNOWN_RETURN_CODE, so both 99 and -1 give it, while 10 gives
     * UNKNOWN_ERROR.
     */
    public static OmIvrReturnCode getOmIvrReturnCode(int code) {
        OmIvrReturnCode retcode = codeLookup.get(code);
        if (retcode == null) {
            retcode = UNKNOWN_RETURN_CODE;
        }
        return retcode;
    }

    /**
     * Only the three normal endings count as success; UNKNOWN_RETURN_CODE and UNKNOWN_ERROR both
     * count as errors.
     */
    public boolean isError() {
        return !(this == NORMAL_EXIT || this == NORMAL_RETURN || this == INTERRUPTED_EXIT);
    }
}
