/*
 * Static helpers around an application's configuration: they log what the config parser produced,
 * check and fill in the application property map, turn a version string into a number and look up
 * per-intent reporting data. validateApplicationProperties changes the map it is given in place.
 * It fills boolean defaults first, then checks rules between properties and the locale, then fills
 * the TTS URL, numeric, attached-data-source and n-best defaults and checks them. The first bad
 * value ends the run with an ApplicationException. The three intent lookups share one guard path,
 * so a missing intent, reporting object or intent list gives false or an empty string.
 */
package com.jalsator.diamant.application;

import com.jalsator.diamant.application.appdata.ApplicationProperty;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.application.reporting.IntentReport;
import com.jalsator.diamant.application.reporting.Reporting;
import com.jalsator.diamant.application.transfer.TransferModule;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.reactions.ReactionList;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.parsers.appconfig.AppConfigParser;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ApplicationUtils {

	/**
	 * The private constructor keeps this class from being instantiated, since every member is
	 * static.
	 */
	private ApplicationUtils() {
	}


	/**
	 * Writes one log entry per configuration section, each prefixed with the application id. The
	 * transfer modules get a header entry followed by one entry per module, in list order.
	 */
	static void logConfiguration(GenericLogger logger, Application application, AppConfigParser parser) {
		  ReactionList reactionList = parser.getReactionList();
	      FieldsContainer fieldList = parser.getFieldList();
	      logger.log("Application:> " + application.getId() + ":> FIELDS: \n" + fieldList.toString());
	      logger.log("Application:> " + application.getId() + ":> FIELDS WITH NBEST VALIDATION: " + describeNBestValidation(parser));
	      logger.log("Application:> " + application.getId() + ":> FIELD AMBIGUITIES LIST: \n" + parser.getAmbiguitiesList());
	      logger.log("Application:> " + application.getId() + ":> TRACKERS: \n" + parser.getTrackerList());
	      logger.log("Application:> " + application.getId() + ":> ACTIONS: \n" + parser.getActionList());
	      logger.log("Application:> " + application.getId() + ":> REACTIONS: \n" + reactionList);
	      logger.log("Application:> " + application.getId() + ":> TARGETS: \n" + parser.getTargetList());
	      logger.log("Application:> " + application.getId() + ":> GRAMMAR MANAGER: \n" + parser.getGrammarManager());
	      logger.log("Application:> " + application.getId() + ":> SCORING PARAMETERS: \n" + application.getScoringParams());
	      logger.log("Application:> " + application.getId() + ":> REALIZERS: \n" + parser.getRealizerList().toString());
	      List<TransferModule> transferModuleList = parser.getTransferModuleList();
	      logger.log("Application:> " + application.getId() + ":>TRANSFER MODULE: \n ");
	       for (TransferModule transferModule : transferModuleList) {
	    	   logger.log(transferModule.toString() + "\n");
	       }
	}

	/**
	 * Builds one line per n-best validation entry, using element 0 as the field and element 1 as
	 * the method. A null or empty list gives the text "none".
	 */
	private static String describeNBestValidation(final AppConfigParser parser) {
		StringBuilder nbestFields = new StringBuilder();
		List<String[]> nbestValidationList = parser.getNBestValidationList();
		if (CollectionUtils.isNotEmpty(nbestValidationList)) {
			for (String[] nbestvalid : nbestValidationList) {
				nbestFields.append("\n Field: ").append(nbestvalid[0]).append(", method: ").append(nbestvalid[1]);
			}
		} else {
			nbestFields.append("none");
		}
		return nbestFields.toString();
	}


	/**
	 * It is used to validate the Application's version number.
	 * 
	 * @param appVersion  The Application's version number.
	 * 
	 * @throws ApplicationException  It is thrown if the Application's version number is wrong.
	 */
	public static void validateApplicatioVersion(final String appVersion) throws ApplicationException {
		// Null and "" are rejected here, before any splitting or parsing.
		if (StringUtils.isEmpty(appVersion)) {
			throw new ApplicationException("Application:> Application's version is missing!");
		}
		final String[] versionParts = StringUtils.split(appVersion, ".");
		// Digits are checked on the whole string with the dots removed, so "1.2.3" passes and
		// "1.2b" fails before any Integer.parseInt call. Each part is then bounded: major 50,
		// minor 100, patch 999. For example, "51.0" fails on the major and "2.101" fails on the
		// minor.
		if (!StringUtils.isNumeric(appVersion.replaceAll("\\.", ""))) {
			throw new ApplicationException("Application:> Application's version must have numeric values!");
		}
		if (Integer.parseInt(versionParts[0]) > 50) {
			throw new ApplicationException("Application:> Application's major version max value is 50");
		}
		if (versionParts.length > 1 && Integer.parseInt(versionParts[1]) > 100) {
			throw new ApplicationException("Application:> Application's minor version max value is 100");
		}
		if (versionParts.length > 2 && Integer.parseInt(versionParts[2]) > 999) {
			throw new ApplicationException("Application:> Application's patch version max value is 999");
		}
	}

	/**
	 * The version parts are concatenated into one digit string. Example "2.5.13": minor "5" has
	 * length 1, so the pad is "0" and it becomes "005"; patch "13" has length 2, so the pad is
	 * "00" and it becomes "013"; the result is 2005013. Missing parts fall back to "000", so "1"
	 * gives 1000000. Higher versions therefore map to larger longs only while minor and patch stay
	 * within three digits.
	 */
	public static long getAppVerionLongValue(final Application app) {
		String applicationVersion = app.getVersion();
		// The counter numbers the parts 0, 1, 2 in stream order, so toMap never sees the same key
		// twice.
		AtomicInteger nElement = new AtomicInteger(0);
		final Map<Integer, String> versionParts = Arrays.stream(StringUtils.split(applicationVersion, "."))
				.collect(Collectors.toMap(s -> nElement.getAndAdd(1), Function.identity()));
		final String major = versionParts.getOrDefault(0, "0");
		final String minor = versionParts.getOrDefault(1, "000");
		final String patch = versionParts.getOrDefault(2, "000");
		// Minor and patch are left padded with zeros to three digits each and appended to the major.
		final String longValue = StringUtils
				.leftPad(minor, 3, "000".substring(0, minor.length() % 3))
				.concat(StringUtils.leftPad(patch, 3, "000".substring(0, patch.length() % 3)));

		return Long.parseLong(major + longValue);
	}


	/**
	 * The validation of the properties given by the Application configuration. Throws exception if there
	 * is a contradiction among the properties or a property is given a wrong value.
	 * 
	 * @param appProps  The Application properties given by the Application configuration.
	 * 
	 * @throws ApplicationException  It is thrown if a Application property is invalid.
	 */
	public static void validateApplicationProperties(GenericLogger logger, final Map<String, String> appProps) throws ApplicationException {
		//Check Boolean properties.
		setBooleanDefaults(logger, appProps);
		// These reads must come after setBooleanDefaults. Otherwise a missing key would reach
		// Boolean.parseBoolean as null and count as false instead of the default "true".
		boolean turnNoInterpretationToNoMatch = Boolean
				.parseBoolean(appProps.get("dm.turnNoInterpretationToNoMatch"));
		boolean sameStateDetection = Boolean.parseBoolean(appProps.get("dm.sameStateDetection"));
		// When both keys are absent, they default to true, so the rule passes. It fails only when
		// same-state detection is true and turnNoInterpretationToNoMatch was explicitly set to
		// "false".
		if (sameStateDetection && !turnNoInterpretationToNoMatch) {
			logger.logError(
					"AppConfigParser:> SystemConfigParser:> AppOptions Error: You cannot have SameStateDetection without "
							+ "TurnNoInterpretationToNoMatch. Throwing exception...");
			throw new ApplicationException("SameStateDetection is enabled, but TurnNoInterpretationToNoMatch was disabled. "
					+ "You cannot have SameStateDetection without TurnNoInterpretationToNoMatch!");
		}

		// dm.locale gets no default in this class, so the value checked is exactly what the
		// configuration supplied.
		final String appLocale = appProps.get("dm.locale");
		if (!Locale.isValidLocale(appLocale)) {
			throw new ApplicationException("Unknown Application option Locale value '" + appLocale + "'.");
		}

		boolean ttsEnabled = Boolean.parseBoolean(appProps.get("nlg.ttsEnabled"));
		boolean ttsExclusive = Boolean.parseBoolean(appProps.get("nlg.ttsExclusive"));
		// Both TTS flags default to "false", so this fails only when ttsExclusive was explicitly
		// set to "true" without ttsEnabled.
		if (ttsExclusive && !ttsEnabled) {
			logger.logError(
					"AppConfigParser:> SystemConfigParser:> AppOptions Error: You cannot have nlg.ttsExclusive enabled "
							+ "without nlg.ttsEnabled. Throwing exception...");
			throw new ApplicationException(
					"nlg.ttsExclusive is enabled, but nlg.ttsEnabled is not. You need to enable tts usage!");
		}

		// The remaining steps only fill missing keys or reject bad ones, and they run after the
		// cross-checks above. A bad numeric value is therefore reported only once the boolean and
		// locale rules pass.
		setDefaultTtsServerUrl(logger, appProps);
		//Check Numeric properties.
		setNumericDefaults(logger, appProps);
		//Check attached data source.
		ensureAttachedDataSource(logger, appProps);
		//Check nbest processing.
		ensureNBestProcessing(logger, appProps);

	}

	/**
	 * Scans every entry but checks only four keys and ignores all others. Unlike the defaulting
	 * methods, it adds nothing to the map, so an absent key passes.
	 */
	public static void validateComponetsProperties(final Map<String, String> appProps) throws ApplicationException {


		for (Map.Entry<String, String> entry : appProps.entrySet()) {
			if ("nlu.maxnbest".equals(entry.getKey())
					|| "dm.maxnbest".equals(entry.getKey())) {
				// StringUtils.isNumeric accepts only Unicode digits, so "-1", "2.5" and " 5" are
				// all rejected.
				if (!StringUtils.isNumeric(entry.getValue())) {
					throw new ApplicationException("Application:> "
							+ "Application option '" + entry.getKey() + "' must have a numeric value.");
				}
			} else if ("nlu.nbestProcessing".equals(entry.getKey())
					|| "dm.nbestProcessing".equals(entry.getKey())) {
				if (!ApplicationProperty.NBestProcessingType.isConfigurationValueValid(entry.getValue())) {
					throw new ApplicationException("Application option '" + entry.getKey() + "' can be either '"
							+ ApplicationProperty.NBestProcessingType.FULL.getConfigurationValue() + "' or '"
							+ ApplicationProperty.NBestProcessingType.UNTIL_VALID.getConfigurationValue() + "' or '"
							+ ApplicationProperty.NBestProcessingType.FIRST_NBEST.getConfigurationValue() + ".");
				}
			}
		}

	}


	/**
	 * It is used to set default value to the TtsServerUrl option if it is null.
	 *
	 * @param appProps The Application properties given by the Application configuration.
	 */
	private static void setDefaultTtsServerUrl(GenericLogger logger, final Map<String, String> appProps) {
		// Only an absent key is filled with an empty string. A value that is already present, even
		// blank, is left unchanged.
		String prop = appProps.get("nlg.ttsServerUrl");
		ensureEmptyProperty(logger, appProps, "nlg.ttsServerUrl", prop);
	}


	/**
	 * A key that maps to null is treated the same as an absent key and replaced with "".
	 */
	private static void ensureEmptyProperty(GenericLogger logger, Map<String, String> appProps, String propName, String propValue) {
		if (propValue == null) {
			appProps.put(propName, "");
			logger.logInfo("Application:> "
					+ "Added Default Property: "
					+ propName + " = ");
		}
	}

	/**
	 * It is used for the properties that could only have an integer value.
	 * 
	 * @param appProps  The Application properties given by the Application configuration.
	 * 
	 * @throws ApplicationException  It is thrown if a Application property is invalid.
	 */
	private static void setNumericDefaults(GenericLogger logger, final Map<String, String> appProps) throws ApplicationException {
		//dm.maxNoInputs
		String prop = appProps.get("dm.maxNoInputs");
		// Each limit below defaults to "3" when missing. The n-best sizes default to "5".
		ensureNumericProperty(logger, appProps, "dm.maxNoInputs", prop, "3");
		//dm.maxNoMatches
		prop = appProps.get("dm.maxNoMatches");
		ensureNumericProperty(logger, appProps, "dm.maxNoMatches", prop, "3");
		//dm.maxRejections
		prop = appProps.get("dm.maxRejections");
		ensureNumericProperty(logger, appProps, "dm.maxRejections", prop, "3");
		//dm.maxLowScorings
		prop = appProps.get("dm.maxLowScorings");
		ensureNumericProperty(logger, appProps, "dm.maxLowScorings", prop, "3");
		//dm.maxSameStates
		prop = appProps.get("dm.maxSameStates");
		ensureNumericProperty(logger, appProps, "dm.maxSameStates", prop, "3");
		//dm.maxMixedErrors
		prop = appProps.get("dm.maxMixedErrors");
		ensureNumericProperty(logger, appProps, "dm.maxMixedErrors", prop, "3");
		//dm.globalErrors
		prop = appProps.get("dm.globalErrors");
		// "-1" is stored as the default without going through the numeric check. The same text
		// given in the configuration would be rejected, because isNumeric does not accept a minus
		// sign.
		ensureNumericProperty(logger, appProps, "dm.globalErrors", prop, "-1");
		//nlu.maxnbest
		prop = appProps.get("nlu.maxnbest");
		ensureNumericProperty(logger, appProps, "nlu.maxnbest", prop, "5");
		//asr.maxnbest
		prop = appProps.get("asr.maxnbest");
		ensureNumericProperty(logger, appProps, "asr.maxnbest", prop, "5");
		//dm.maxnbest
		prop = appProps.get("dm.maxnbest");
		ensureNumericProperty(logger, appProps, "dm.maxnbest", prop, "5");
		//vxml.session.timeout
		prop = appProps.get("vxml.session.timeout");
		// The session timeout defaults to an empty string, which is also stored without the
		// numeric check.
		ensureNumericProperty(logger, appProps, "vxml.session.timeout", prop, "");
	}


	/**
	 * The default value is written without validation. Only a value that came from the
	 * configuration is checked with isNumeric.
	 */
	private static void ensureNumericProperty(GenericLogger logger, Map<String, String> appProps, String propName, String propValue, String defaultValue) throws ApplicationException {
		if (propValue == null) {
			//Set the default values.
			appProps.put(propName, defaultValue);
			logger.logInfo("Application:> "
					+ "Added Default Property: "
					+ propName + " = "
					+ defaultValue);
		} else if (!StringUtils.isNumeric(propValue)) {
			throw new ApplicationException("Application option '" + propName
					+ "' must have a numeric value.");
		}
	}


	/**
	 * It is used for the properties that could only have either true or false as value.
	 * 
	 * @param appProps  The Application properties given by the Application configuration.
	 * 
	 * @throws ApplicationException  It is thrown if a Application property is invalid.
	 */
	private static void setBooleanDefaults(GenericLogger logger, final Map<String, String> appProps) throws ApplicationException {
		//dm.turnNoInterpretationToNoMatch
		String prop = appProps.get("dm.turnNoInterpretationToNoMatch");
		// The first three flags default to "true" and the rest to "false".
		// validateApplicationProperties relies on these defaults for its sameStateDetection and
		// TTS rules.
		ensureBooleanProperty(logger, appProps, "dm.turnNoInterpretationToNoMatch", prop, "true");
		//dm.sameStateDetection
		prop = appProps.get("dm.sameStateDetection");
		ensureBooleanProperty(logger, appProps, "dm.sameStateDetection", prop, "true");
		//dm.allowDuplicatedEvents
		prop = appProps.get("dm.allowDuplicatedEvents");
		ensureBooleanProperty(logger, appProps, "dm.allowDuplicatedEvents", prop, "true");
		//dm.closeBargeInIfAnyPromptHasForcePlay
		prop = appProps.get("dm.closeBargeInIfAnyPromptHasForcePlay");
		ensureBooleanProperty(logger, appProps, "dm.closeBargeInIfAnyPromptHasForcePlay", prop, "false");
		//dm.allowTodayDate
		prop = appProps.get("dm.allowTodayDate");
		ensureBooleanProperty(logger, appProps, "dm.allowTodayDate", prop, "false");
		//nlg.ttsEnabled
		prop = appProps.get("nlg.ttsEnabled");
		ensureBooleanProperty(logger, appProps, "nlg.ttsEnabled", prop, "false");
		//nlg.ttsExclusive
		prop = appProps.get("nlg.ttsExclusive");
		ensureBooleanProperty(logger, appProps, "nlg.ttsExclusive", prop, "false");
		//nlu.ignoreOldEntities
		prop = appProps.get("nlu.ignoreOldEntities");
		ensureBooleanProperty(logger, appProps, "nlu.ignoreOldEntities", prop, "false");
	}


	private static void ensureBooleanProperty(GenericLogger logger, Map<String, String> appProps, String propName, String propValue, String defaultValue) throws ApplicationException {
		if (propValue == null) {
			//Set the default values.
			appProps.put(propName, defaultValue);
			logger.logInfo("Application:> "
					+ "Added Default Property: "
					+ propName + " = "
					+ defaultValue);
		} else if (!"true".equals(propValue) && !"false".equals(propValue)) {
			throw new ApplicationException("Application option '" + propName
					+ "' must have a boolean value.");
		}
	}

	/**
	 * A missing data source defaults to "merge". Only merge, custom and platform are accepted.
	 */
	private static void ensureAttachedDataSource(GenericLogger logger, Map<String, String> appProps) throws ApplicationException {
		String prop = appProps.get("dm.attachedDataSource");
		if (prop == null) {
			appProps.put("dm.attachedDataSource", "merge"); //Set default value
			logger.logInfo("Application:> "
					+ "Added Default Property: "
					+ "dm.attachedDataSource" + " = "
					+ "merge");
		}
		// The value is read back from the map rather than from prop, so the default written above
		// is also checked against the allowed values.
		if (!ApplicationProperty.AttachedDataSource.isConfigurationValueValid(appProps.get("dm.attachedDataSource"))) {
			throw new ApplicationException("Application option '" + "dm.attachedDataSource"
					+ "' can be either '" + ApplicationProperty.AttachedDataSource.MERGE.getConfigurationValue()
					+ "' or '" + ApplicationProperty.AttachedDataSource.CUSTOM.getConfigurationValue()
					+ "' or '" + ApplicationProperty.AttachedDataSource.PLATFORM.getConfigurationValue() + "'.");
		}
	}

	/**
	 * Both n-best keys are read before either default is written, and each missing key becomes
	 * "untilValid" on its own.
	 */
	private static void ensureNBestProcessing(GenericLogger logger, Map<String, String> appProps) throws ApplicationException {
		final String nlunbest = appProps.get("nlu.nbestProcessing");
		final String dmnbest = appProps.get("dm.nbestProcessing");
		if (nlunbest == null) {
			appProps.put("nlu.nbestProcessing", "untilValid"); //Set default value
			logger.logInfo("Application:> "
					+ "Added Default Property: "
					+ "nlu.nbestProcessing" + " = "
					+ "untilValid");
		}
		if (dmnbest == null) {
			appProps.put("dm.nbestProcessing", "untilValid"); //Set default value
			logger.logInfo("Application:> " + "Added Default Property: "
					+ "dm.nbestProcessing"
					+ " = " + "untilValid");
		}
		// Validation reads the map again, so an explicit value and a filled default are checked
		// the same way.
		if (!ApplicationProperty.NBestProcessingType.isConfigurationValueValid(appProps.get("nlu.nbestProcessing"))) {
			throw new ApplicationException("Application:> Application option '" + "nlu.nbestProcessing"
					+ "' can be either '" + ApplicationProperty.NBestProcessingType.FULL.getConfigurationValue()
					+ "' or '" + ApplicationProperty.NBestProcessingType.UNTIL_VALID.getConfigurationValue()
					+ "' or '" + ApplicationProperty.NBestProcessingType.FIRST_NBEST.getConfigurationValue() + "'.");
		}
		if (!ApplicationProperty.NBestProcessingType.isConfigurationValueValid(appProps.get("dm.nbestProcessing"))) {
			throw new ApplicationException("Application:> Application option '" + "dm.nbestProcessing"
					+ "' can be either '" + ApplicationProperty.NBestProcessingType.FULL.getConfigurationValue()
					+ "' or '" + ApplicationProperty.NBestProcessingType.UNTIL_VALID.getConfigurationValue()
					+ "' or '" + ApplicationProperty.NBestProcessingType.FIRST_NBEST.getConfigurationValue() + "'.");
		}
	}

	/**
	 * The null checks come first, so a missing intent or reporting object returns false before the
	 * report list is touched.
	 */
	public static boolean isSelfServiceIntent(final Application app, final String intentValue ) {
		final Reporting reporting = app.getReporting();
		if (intentValue == null) {
			return false;
		}
		if (reporting == null) {
			return false;
		}
		final List<IntentReport> intentsReport = reporting.getReport().getIntents();
		if (CollectionUtils.isEmpty(intentsReport)) {
			return false;
		}
		// Intent names are matched exactly and null-safely with StringUtils.equals. If several
		// reports share a name, findAny does not fix which one supplies the flag. No match gives
		// false.
		return intentsReport
				.stream().filter(e -> StringUtils.equals(intentValue, e.getName()))
				.map(IntentReport::isSelfService)
				.findAny()
				.orElse(Boolean.FALSE);
	}

	/**
	 * Unlike isSelfServiceIntent, an empty intent string also returns "" here, not only null.
	 */
	public static String getIntentLogName(final Application app, final String intentValue ) {
		final Reporting reporting = app.getReporting();
		if (StringUtils.isEmpty(intentValue)) {
			return StringUtils.EMPTY;
		}
		if (reporting == null) {
			return StringUtils.EMPTY;
		}
		final List<IntentReport> intentsReport = reporting.getReport().getIntents();
		if (CollectionUtils.isEmpty(intentsReport)) {
			return StringUtils.EMPTY;
		}
		// No matching report gives "". A report that matches but has a null log name yields an
		// empty Optional through map, so it also falls back to "".
		return intentsReport
				.stream().filter(e -> StringUtils.equals(intentValue, e.getName()))
				.map(IntentReport::getLogName)
				.findAny()
				.orElse(StringUtils.EMPTY);
	}

	/**
	 * Uses the same guards and matching as getIntentLogName but returns the intent's group. Any
	 * missing piece, or a name with no matching report, returns "".
	 */
	public static String getIntentGroup(final Application app, final String intentValue ) {
		final Reporting reporting = app.getReporting();
		if (StringUtils.isEmpty(intentValue)) {
			return StringUtils.EMPTY;
		}
		if (reporting == null) {
			return StringUtils.EMPTY;
		}
		final List<IntentReport> intentsReport = reporting.getReport().getIntents();
		if (CollectionUtils.isEmpty(intentsReport)) {
			return StringUtils.EMPTY;
		}
		// A matching report whose group is null also ends in "", because map drops null results
		// before orElse.
		return intentsReport
				.stream().filter(e -> StringUtils.equals(intentValue, e.getName()))
				.map(IntentReport::getGroup)
				.findAny()
				.orElse(StringUtils.EMPTY);
	}

}
