/*
 * Holds the parameters of one recognition, filled only through its builder and read through
 * getters, with no setters. getResultFlag maps the completion cause to a ResultType by its first
 * three characters, and toString puts every field on one log line. The builder starts completion
 * cause, audio URL, result, input mode and term char as empty strings, the other strings as null
 * and all numbers at 0, so an unset builder yields an empty snapshot.
 */
package com.jalsator.diamant.modules.asr.parser.deepasr;

import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.modules.ResultType;

/**
 * An object of this class contains deepASR parameters.
 */
public class DeepAsrRecognitionData {

    /**
     * Status code from the recognizer; only its leading three characters decide the result flag.
     */
    private String completionCause;
    private String audioUrl;
    private String result;
    private String bargedIn;
    private String recInputMode;
    private String termCharPressed;
    private String prunned;
    private String completionType;
    private int speechDuration;
    private int systemPromptDuration;
    /**
     * Derived by the controller as recDuration - promptDuration + recStart.
     */
    private int speechStart;
    /**
     * Derived by the controller as userNoInputTime plus systemPromptDuration.
     */
    private int recDuration;
    private int recProcessTime;
    private int recLatency;
    private int recPostDelay;
    /**
     * 0 when the caller barged in; otherwise the locally computed prompt duration.
     */
    private int recStart;
    /**
     * Prompt duration computed locally from the prompt library, or -1 when there was no prompt.
     * systemPromptDuration, by contrast, is the value reported in the notification.
     */
    private int promptDuration;
    /**
     * Processing time divided by speech duration, rounded to two decimals, or 0 when either value
     * was not positive.
     */
    private float rtf;
    private int step;
    private int userNoInputTime;

    /**
     * Private, so instances come only from the builder. Every field is copied once, so changing
     * the builder afterwards does not alter a snapshot already built.
     */
    private DeepAsrRecognitionData(DeepAsrRecognitionDataBuilder builder) {
        this.recInputMode = builder.recInputMode;
        this.recProcessTime = builder.recProcessTime;
        this.recPostDelay = builder.recPostDelay;
        this.recLatency = builder.recLatency;
        this.recDuration = builder.recDuration;
        this.recStart = builder.recStart;
        this.bargedIn = builder.bargedIn;
        this.completionCause = builder.completionCause;
        this.audioUrl = builder.audioUrl;
        this.systemPromptDuration = builder.systemPromptDuration;
        this.speechDuration = builder.speechDuration;
        this.promptDuration = builder.promptDuration;
        this.speechStart = builder.speechStart;
        this.rtf = builder.rtf;
        this.step = builder.step;
        this.result = builder.result;
        this.prunned = builder.prunned;
        this.userNoInputTime = builder.userNoInputTime;
        this.completionType = builder.completionType;
        this.termCharPressed = builder.termCharPressed;
    }

    /**
     * Produce result flag - {@link ResultType}
     */
    public ResultType getResultFlag(DialogLogger logger) {
        // Codes are matched by prefix, so "002" and "002 no-input-timeout" both map to NO_INPUT.
        // 000 gives RESULTS_READY, and 001 and 003 give NO_MATCH.
        ResultType resultFlag = ResultType.RESULTS_READY;
        if (completionCause != null && completionCause.startsWith("001")) {
            resultFlag = ResultType.NO_MATCH;
        } else if (this.completionCause != null && this.completionCause.startsWith("002")) {
            resultFlag = ResultType.NO_INPUT;
        } else if (this.completionCause != null && this.completionCause.startsWith("000")) {
            resultFlag = ResultType.RESULTS_READY;
        } else if (this.completionCause != null && this.completionCause.startsWith("003")) {
            resultFlag = ResultType.NO_MATCH; // The behaviour is the same as in
            // no match
        } else if (this.completionCause != null) {
            logger.logError("ASRController:> Unknown completion cause found: " + this.completionCause);
            resultFlag = ResultType.ERROR;
        } else {
            // Reached only when the completion cause is null, as when the notification had no
            // ccause key.
            logger.logError("ASRController:> completion cause not found!");
            resultFlag = ResultType.ERROR;
        }
        return resultFlag;
    }

    @Override
    public String toString() {
        // The first promptDuration label prints systemPromptDuration; the later one prints the
        // locally computed promptDuration.
        return "deepAsr Recognition Metadata: \n" + "[completionCause: '" + completionCause + "']" +
                "[completionType: '" + completionType + "']" +
                "[audioUrl: '" + audioUrl + "']" +
                "[promptDuration: '" + systemPromptDuration + "']" +
                "[speechDuration: '" + speechDuration + "']" +
                "[recProcessTime: '" + recProcessTime + "']" +
                "[recPostDelay: '" + recPostDelay + "']" +
                "[recLatency: '" + recLatency + "']" +
                "[recInputMode: '" + recInputMode + "']" +
                "[recDuration: '" + recDuration + "']" +
                "[recStart: '" + recStart + "']" +
                "[speechStart: '" + speechStart + "']" +
                "[promptDuration: '" + promptDuration + "']" +
                "[rtf: '" + rtf + "']" +
                "[userNoInputTime: '" + userNoInputTime + "']" +
                "[prunned: '" + prunned + "']" +
                "[bargedIn: '" + bargedIn + "']" +
                "[termCharPressed: '" + termCharPressed + "']" +
                "[step: '" + step + "']";
    }

    public String getCompletionCause() {
        return completionCause;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getResult() {
        return result;
    }

    public String getBargedIn() {
        return bargedIn;
    }

    public String getRecInputMode() {
        return recInputMode;
    }

    public String getTermCharPressed() {
        return termCharPressed;
    }

    public String getPrunned() {
        return prunned;
    }

    public String getCompletionType() {
        return completionType;
    }

    public int getSpeechDuration() {
        return speechDuration;
    }

    public int getSystemPromptDuration() {
        return systemPromptDuration;
    }

    public int getSpeechStart() {
        return speechStart;
    }

    public int getRecDuration() {
        return recDuration;
    }

    public int getRecProcessTime() {
        return recProcessTime;
    }

    public int getRecLatency() {
        return recLatency;
    }

    public int getRecPostDelay() {
        return recPostDelay;
    }

    public int getRecStart() {
        return recStart;
    }

    public int getPromptDuration() {
        return promptDuration;
    }

    public float getRtf() {
        return rtf;
    }

    public int getStep() {
        return step;
    }

    public int getUserNoInputTime() {
        return userNoInputTime;
    }

    /**
     * Builder class for {@link DeepAsrRecognitionData}.
     */
    public static class DeepAsrRecognitionDataBuilder {

        /**
         * These five strings start empty, while prunned, bargedIn and completionType start null.
         */
        private String completionCause = "";
        private String audioUrl = "";
        private String result = "";
        private String prunned;
        private String bargedIn;
        private String completionType;
        private String recInputMode = "";
        private String termCharPressed = "";
        private int systemPromptDuration;
        private int speechDuration;
        private int speechStart;
        private int promptDuration;
        private int recProcessTime;
        private int recPostDelay;
        private int recLatency;
        private int recDuration;
        private int recStart;
        private int userNoInputTime;
        private float rtf;
        private int step;

        /**
         * Can be called more than once; each call creates a new snapshot from the builder's
         * current values.
         */
        public DeepAsrRecognitionData build() {
            return new DeepAsrRecognitionData(this);
        }

        /**
         * Each setter stores its value and returns the same builder, so calls chain in any order.
         * A value set twice keeps the last one.
         */
        public DeepAsrRecognitionDataBuilder completionCause(String completionCause) {
            this.completionCause = completionCause;
            return this;
        }

        public DeepAsrRecognitionDataBuilder bargedIn(String bargedIn) {
            this.bargedIn = bargedIn;
            return this;
        }

        public DeepAsrRecognitionDataBuilder completionType(String completionType) {
            this.completionType = completionType;
            return this;
        }

        public DeepAsrRecognitionDataBuilder audioUrl(String audioUrl) {
            this.audioUrl = audioUrl;
            return this;
        }

        public DeepAsrRecognitionDataBuilder recLatency(int recLatency) {
            this.recLatency = recLatency;
            return this;
        }

        public DeepAsrRecognitionDataBuilder systemPromptDuration(int systemPromptDuration) {
            this.systemPromptDuration = systemPromptDuration;
            return this;
        }

        public DeepAsrRecognitionDataBuilder speechDuration(int speechDuration) {
            this.speechDuration = speechDuration;
            return this;
        }

        public DeepAsrRecognitionDataBuilder recProcessTime(int recProcessTime) {
            this.recProcessTime = recProcessTime;
            return this;
        }

        public DeepAsrRecognitionDataBuilder recDuration(int recDuration) {
            this.recDuration = recDuration;
            return this;
        }

        public DeepAsrRecognitionDataBuilder rtf(float rtf) {
            this.rtf = rtf;
            return this;
        }

        public DeepAsrRecognitionDataBuilder speechStart(int speechStart) {
            this.speechStart = speechStart;
            return this;
        }

        public DeepAsrRecognitionDataBuilder recStart(int recStart) {
            this.recStart = recStart;
            return this;
        }

        public DeepAsrRecognitionDataBuilder promptDuration(int promptDuration) {
            this.promptDuration = promptDuration;
            return this;
        }

        public DeepAsrRecognitionDataBuilder recPostDelay(int recPostDelay) {
            this.recPostDelay = recPostDelay;
            return this;
        }

        public DeepAsrRecognitionDataBuilder userNoInputTime(int userNoInputTime) {
            this.userNoInputTime = userNoInputTime;
            return this;
        }

        public DeepAsrRecognitionDataBuilder recInputMode(String recInputMode) {
            this.recInputMode = recInputMode;
            return this;
        }

        public DeepAsrRecognitionDataBuilder step(int step) {
            this.step = step;
            return this;
        }

        public DeepAsrRecognitionDataBuilder prunned(String prunned) {
            this.prunned = prunned;
            return this;
        }

        public DeepAsrRecognitionDataBuilder result(String result) {
            this.result = result;
            return this;
        }

        public DeepAsrRecognitionDataBuilder termCharPressed(String termCharPressed) {
            this.termCharPressed = termCharPressed;
            return this;
        }
    }
}
