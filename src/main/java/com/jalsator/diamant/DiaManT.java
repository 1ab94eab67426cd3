/*
 * Holds shared string constants: names used as submit events and transfer results, masking text,
 * field prefixes, directory aliases, folder and configuration file names, an environment variable
 * name and bracketed result markers, in a class that cannot be instantiated.
 */
package com.jalsator.diamant;

public class DiaManT {
	public static final String SERVER_NAME = "DiaManT";
	public static final String VALUE_UNDEFINED = "undefined";
	public static final String AUXILIARY_TAG_PREFIX = "AUX_";

	public static final String SUBMIT_EXIT_EVENT = "exit";
	public static final String SUBMIT_USER_HANGUP_EVENT = "userHangUp";
	public static final String SUBMIT_NO_RESOURCE_ERROR_EVENT = "noResourceError";
	public static final String SUBMIT_VXML_ERROR_EVENT = "VXMLError";
	public static final String SUBMIT_NO_INPUT_EVENT = "noInputEventC";
	public static final String SUBMIT_NO_MATCH_EVENT = "noMatchEvent";
	public static final String SUBMIT_REPROMPT_REQUEST_EVENT = "rePrompt";

	public static final String TRANSFER_BACK = "transferBack";
	public static final String TRANSFER_BACK_FAILED = "transferBackFailed";

	public static final String	CCXML_PARAMETER_SESSIONID = "sessionid";

	/**
	 * Masking strings: the longer one replaces a whole utterance, the shorter one replaces a
	 * single value.
	 */
	public static final String MASKED_UTT = "*** sensitive content protected ***";
	public static final String MASKED_VALUE = "***";
	public static final String DYNAMIC_FIELD_PREFIX = "#F_";

	public static final String DYN_P_PREFIX = "#P_";

	// Special directory aliases
	public static final String HOME_ALIAS = "$DIAMANT_HOME";
	/**
	 * Aliases begin with a dollar sign so they read like environment variables in path strings.
	 */
	public static final String APP_HOME_ALIAS = "$APP_HOME";


	// Names of some folders
	public static final String DIAMANT_LIB_FOLDER = "lib";
	
	// Names of configuration files
	public static final String APP_CONFIG_FILE = "DiaManT_App_Config.xml";
	public static final String APP_SYSTEM_CONFIG_FILE = "DiaManT_System_Config.xml";
	public static final String APP_AUDIO_CONFIG_FILE = "DiaManT_Audio_Config.xml";
	public static final String APP_LOGGING_CONFIG_FILE = "DiaManT_Logging_Config.xml";
	public static final String APP_SCORING_CONFIG_FILE = "DiaManT_Scoring_Config.xml";
	
	public static final String APPLICATIONS_HOME_FOLDER = "apps";
	
	public static final String DIALOGS_API_TOKEN_VARIABLE = "DIALOGS_API_TOKEN";

	/**
	 * Each marker is wrapped in square brackets.
	 */
	public static final String NO_INPUT = "[noinput]";
	public static final String NO_MATCH = "[nomatch]";
	public static final String HUNG_UP = "[hup]";
	public static final String ERROR = "[error]";
	
	/**
	 * The private constructor means only the static constants are used; no instance can be
	 * created.
	 */
	private DiaManT() {
	}
}
