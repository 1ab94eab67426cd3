/*
 * Gathers the configuration key names as constants, each a dotted string whose leading group (dm.,
 * nlu., asr., nlg., vxml.) says which part it belongs to. Two nested enums turn configured text
 * values into typed choices. Each enum pairs an exact-match validity test with a lookup that falls
 * back to a default, so callers that need to tell a real value from the fallback must call the
 * validity test first.
 */
package com.jalsator.diamant.application.appdata;

public class ApplicationProperty {
	
	// DM properties
	public static final String TURN_NO_INTERPRETATION_TO_NOMATCH = "dm.turnNoInterpretationToNoMatch"; 
	public static final String SAME_STATE_DETECTION = "dm.sameStateDetection";
	public static final String MAX_DIALOG_DURATION = "dm.maxDialogDuration";
	public static final String LOCALE = "dm.locale";
	public static final String ALLOW_DUPLICATED_EVENTS = "dm.allowDuplicatedEvents";
	public static final String SERVLET_FETCH_TIMEOUT = "dm.servletFetchTimeout";
	public static final String CLOSE_BARGE_IN_IF_ANY_PROMPT_HAS_FORCE_PLAY = "dm.closeBargeInIfAnyPromptHasForcePlay";
	/**
	 * The key text is "dm.allowTodayDate", spelled differently from the constant name; the string
	 * is what is matched in the properties map.
	 */
	public static final String ALLOW_TO_DAY_DATE = "dm.allowTodayDate";
	public static final String READ_ATTACHED_DATA_FIRST = "dm.readAttachedDataFirst";

	/**
	 * The remaining dm.* names share the prefix that groups them; ApplicationProperties has no
	 * filter for "dm.", so they are read one by one through getProperty.
	 */
	public static final String MAX_NO_INPUTS = "dm.maxNoInputs";
	public static final String MAX_NO_MATCHES = "dm.maxNoMatches";
	public static final String MAX_REJECTIONS = "dm.maxRejections";
	public static final String MAX_LOW_SCORINGS = "dm.maxLowScorings";
	public static final String MAX_SAME_STATES = "dm.maxSameStates";
	public static final String MAX_MIXED_ERRORS = "dm.maxMixedErrors";
	public static final String GLOBAL_ERRORS = "dm.globalErrors";
	
	public static final String DM_NBEST_PROCESSING = "dm.nbestProcessing";
	public static final String DM_MAX_NBEST = "dm.maxnbest";
	
	public static final String ERROR_RECOVERY_TARGET = "dm.errorRecoveryTarget";
	public static final String UTTERANCE_RECORDING = "dm.utteranceRecording";
	public static final String ATTACHED_DATA_SOURCE = "dm.attachedDataSource";
	
	// NLU properties
	public static final String IGNORE_OLD_ENTITIES = "nlu.ignoreOldEntities";
	
	/**
	 * Both NLU keys start with "nlu.", so getNluProperties returns them with the prefix kept.
	 */
	public static final String NLU_MAX_NBEST = "nlu.maxnbest";
	public static final String NLU_NBEST_PROCESSING = "nlu.nbestProcessing";
	
	 // ASR properties
	public static final String ASR_MAX_NBEST = "asr.maxnbest";
	/**
	 * These three keys start with "asr.", so getAsrProperties hands them out as "maxnbest",
	 * "timeout" and "confidencelevel".
	 */
	public static final String TIMEOUT = "asr.timeout";
	public static final String CONFIDENCE_LEVEL = "asr.confidencelevel";
	
	// NLG properties
	
	public static final String NLG_TTS_ENABLED = "nlg.ttsEnabled";
	public static final String NLG_TTS_EXCLUSIVE = "nlg.ttsExclusive";
	
	public static final String NLG_TTS_SERVER_URL = "nlg.ttsServerUrl"; 
	
	// VXML properties
	
	public static final String VXML_SESSION_TIMEOUT = "vxml.session.timeout";
	
	/**
	 * Both values here are bare prefixes ending in a separator, meant to be matched against the
	 * start of a string, not looked up as whole keys.
	 */
	public static final String CUSTOM_PROP_PREFIX = "custom.";
	
	public static final String VXML_EXPR_PREFIX = "vxml:";
	
	/**
	 * The private constructor blocks instantiation; the class only groups constants and enums.
	 */
	private ApplicationProperty() {}
	
	/**
	 * Each constant keeps its configuration spelling; FIRST_NBEST is written "firstBest" in
	 * configuration, not "firstNbest".
	 */
	public enum NBestProcessingType {
		
		UNTIL_VALID("untilValid"),
		FULL("full"),
		FIRST_NBEST("firstBest");
		
		private String configurationValue;
		
		private NBestProcessingType(String configurationValue) {
			this.configurationValue = configurationValue;
		}

		public String getConfigurationValue() {
			return configurationValue;
		}
		
		/**
		 * Matching is exact and case-sensitive: "full" passes, "Full" and null fail.
		 */
		public static boolean isConfigurationValueValid(String configurationValue) {
			return UNTIL_VALID.getConfigurationValue().equals(configurationValue) ||
					FULL.getConfigurationValue().equals(configurationValue) ||
					FIRST_NBEST.getConfigurationValue().equals(configurationValue);
		}
		
		/**
		 * Any value that matches none of the three constants, including null or "Full", maps to
		 * UNTIL_VALID, so this lookup alone cannot reveal a bad setting.
		 */
		public static NBestProcessingType getNBestProcessingType(String configurationValue) {
			if (UNTIL_VALID.getConfigurationValue().equals(configurationValue)) {
				return UNTIL_VALID;
			} else if (FULL.getConfigurationValue().equals(configurationValue)) {
				return FULL;
			} else if (FIRST_NBEST.getConfigurationValue().equals(configurationValue)) {
				return FIRST_NBEST;
			}
			return UNTIL_VALID;
		}
		
	};
	
	/**
	 * Uses the same pattern as NBestProcessingType but falls back to a different default.
	 */
	public enum AttachedDataSource {
		
		PLATFORM("platform"),
		CUSTOM("custom"),
		MERGE("merge");
		
		private String configurationValue;
		
		private AttachedDataSource(String configurationValue) {
			this.configurationValue = configurationValue;
		}

		public String getConfigurationValue() {
			return configurationValue;
		}
		
		/**
		 * Exact, case-sensitive matching: "merge" passes, "Merge" and null do not.
		 */
		public static boolean isConfigurationValueValid(String configurationValue) {
			return PLATFORM.getConfigurationValue().equals(configurationValue) ||
					CUSTOM.getConfigurationValue().equals(configurationValue) ||
					MERGE.getConfigurationValue().equals(configurationValue);
		}
		
		/**
		 * Any value that matches no constant, including null or "Platform", maps to MERGE, not to
		 * the first declared constant.
		 */
		public static AttachedDataSource getAttachedDataSource(String configurationValue) {
			if (MERGE.getConfigurationValue().equals(configurationValue)) {
				return MERGE;
			} else if (PLATFORM.getConfigurationValue().equals(configurationValue)) {
				return PLATFORM;
			} else if (CUSTOM.getConfigurationValue().equals(configurationValue)) {
				return CUSTOM;
			}
			return MERGE;
		}
	};
}
