/*
 * Turns the key/value parameters an IVR platform posts into dialog state and recognition results.
 * handleSessionParams picks a per-platform extractor that pulls caller, called number, line and
 * connection ids out of request keys. Each extractor strips URI prefixes through parseUriUser, and
 * handleSessionParams writes only non-empty values into the dialog. parseParameters and
 * parseAttachedDataOnly turn event keys into a result type and keep attached data, error type,
 * start type and custom IVR variables as controller state, which the getters expose afterwards.
 * parseParameters also builds n-best semantic results through an IVRRequestPayloadReader, while
 * the static checks classify a request by key presence alone.
 */
package com.jalsator.diamant.modules.ivr.other;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.CustomIVRVariable;
import com.jalsator.diamant.application.appdata.Platform;
import com.jalsator.diamant.application.appdata.RecognitionResultType;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.fields.platformfields.AniField;
import com.jalsator.diamant.dialog.components.fields.platformfields.DnisField;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.modules.ResultType;
import com.jalsator.diamant.modules.nlu.InterpretationSlot;
import com.jalsator.diamant.modules.nlu.SemanticInterpretationDM;
import com.jalsator.diamant.modules.nlu.SemanticInterpreter;
import com.jalsator.diamant.modules.nlu.SemanticResultDM;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntityInstance;
import com.jalsator.diamant.modules.nlu.scoring.ScoringParameters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds state across calls: each parse overwrites resultType, while startType, attachedData,
 * errorType and the custom-variable flag keep their values until a later request sets them.
 */
public class GenericIVRController {

	/**
	 * Upper-case keys read by the default GVP branch; the SESSIONID value is taken only when the
	 * application's connection id type is 0.
	 */
	private static final String ANI_KEY = "ANI";
	private static final String DID_KEY = "DID";
	private static final String SESSION_ID_KEY = "SESSIONID";

	/**
	 * Read by GVP8 extraction: the remote URI gives the ANI, the local URI gives the DNIS and the
	 * uuid becomes the connection id.
	 */
	private static final String REMOTE_URI_KEY = "session.connection.remote.uri";
	private static final String LOCAL_URI_KEY = "session.connection.local.uri";
	private static final String CONNECTION_UUID_KEY = "session.connection.uuid";

	/**
	 * Read by Voxeo extraction: caller id gives the ANI, called id gives the DNIS, and the session
	 * id is taken only for connection id type 0.
	 */
	private static final String CALLER_ID_KEY = "session.callerid";
	private static final String CALLED_ID_KEY = "session.calledid";
	private static final String SESSION_ID_PROP_KEY = "session.sessionid";

	/**
	 * Both parseParameters and isIvrDtmfResult treat only the exact value "dtmf" under this key as
	 * DTMF input.
	 */
	private static final String INPUT_MODE_KEY = "application.lastresult$.inputmode";

	/**
	 * Lower-case keys shared by the IBM, Cisco, VXI and Convergys extractors.
	 */
	private static final String ANI_PARAM_KEY = "ani";
	private static final String DNIS_PARAM_KEY = "dnis";
	private static final String LINE_ID_KEY = "line_id";
	/**
	 * Marks where the slot name begins inside an n-best interpretation key.
	 */
	private static final String INTERPRETATION_SEPARATOR = ".interpretation.";

	private static final String ATTACHED_DATA_KEY = "attachedData";
	private static final String ERROR_TYPE_KEY = "errorType";
	private static final String SERIALIZED_RESULTS_KEY = "resultsSRLZD";

	/**
	 * Recognised by every extractor and by parseParameters; the last one read sets startType.
	 */
	private static final String START_TYPE_KEY = "STARTTYPE";

	private Application application;
	private DialogLogger logger;

	private String startType;
	/**
	 * Stays null until a parse method runs, since the constructor does not set it.
	 */
	private ResultType resultType;
	private String attachedData;
	/**
	 * Set true when any configured custom variable is matched; nothing in this class sets it back
	 * to false.
	 */
	private boolean customVariablesFound;
	/**
	 * Not reset by either parse method, so it keeps an earlier request's value when a later
	 * request lacks the errorType key.
	 */
	private String errorType;
	private SemanticInterpreter semanticInterpreter;

	private ScoringParameters scoringParameters;

	private String lastMarker;
	private boolean inputIsDtmf;

	public GenericIVRController(Application application, SemanticInterpreter semanticInterpreter, DialogLogger logger,
			ScoringParameters scoringParameters) {
		this.application = application;
		this.logger = logger;

		// String state starts as "" rather than null, so the getters return empty strings before
		// any parse; resultType and lastMarker stay null.
		this.attachedData = "";
		this.customVariablesFound = false;
		this.errorType = "";
		this.semanticInterpreter = semanticInterpreter;
		this.inputIsDtmf = false;
		this.scoringParameters = scoringParameters;
		this.startType = "";
	}

	/**
	 * Only IBM and the default GVP branch run with fewer than 3 params; Voxeo, Cisco, VXI,
	 * Convergys and GVP8 run only when numberOfParams is below 1. Extractors return "" for absent
	 * keys, and the length checks mean an empty value never overwrites what the dialog already
	 * holds.
	 */
	public void handleSessionParams(Dialog dialog, Map<String, String> requestParamMap, int numberOfParams) {
		String[] params;
		Platform platform = application.getPlatform();
		DnisField dialogDnisField = dialog.getFieldList().getDnisField();
		AniField dialogAniField = dialog.getFieldList().getAniField();
		if (platform == Platform.IBM) {
			// Parameters are taken from the request while the dialog still lacks them
			if (numberOfParams < 3 && (dialogDnisField.getFieldInstanceValues().isEmpty()
					|| StringUtils.isEmpty(dialog.getLineId()))) {
				// The IBM array is ordered line id, ANI, DNIS, connection id; an ani of
				// "sip:5551234@gw" is stored as "5551234".
				params = extractIbmSessionParams(requestParamMap);

				if (params[0].length() > 0) {
					dialog.setLineId(params[0]);
				}
				if (params[1].length() > 0) {
					dialogAniField.updateInstanceValue(params[1]);
				}
				if (params[2].length() > 0) {
					dialogDnisField.updateInstanceValue(params[2]);
				}
				if (params[3].length() > 0) {
					dialog.setConnectionID(params[3]);
				}
				logger.logInfo("GenericIVRController:> IBM platform: params parsed: line_id:'" + dialog.getLineId()
						+ "', ANI:'" + dialogAniField.getFieldInstanceValue() + "', DNIS:'"
						+ dialogDnisField.getFieldInstanceValue() + "', CCXML-session-id:'"
						+ dialog.getConnectionID() + "'");
			}
		} else if (platform == Platform.VOXEO) {
			if (numberOfParams < 1) {
				// The Voxeo array is ordered ANI, DNIS, session id.
				params = extractVoxeoSessionParams(requestParamMap);

				if (params[0].length() > 0) {
					dialogAniField.updateInstanceValue(params[0]);
				}
				if (params[1].length() > 0) {
					dialogDnisField.updateInstanceValue(params[1]);
				}
				if (params[2].length() > 0) {
					dialog.setConnectionID(params[2]);
				}
				logger.logInfo("GenericIVRController:> VOXEO platform: params parsed: ANI:'"
						+ dialogAniField.getFieldInstanceValue() + "', DNIS:'" + dialogDnisField.getFieldInstanceValue()
						+ "', session-id:'" + dialog.getConnectionID() + "'");
			}
		} else if (platform == Platform.CISCO) {
			if (numberOfParams < 1) {
				// Cisco, VXI and Convergys share this two-value extractor and set no connection
				// id.
				params = extractAniDnisParams(requestParamMap);
				if (params[0].length() > 0) {
					dialogAniField.updateInstanceValue(params[0]);
				}
				if (params[1].length() > 0) {
					dialogDnisField.updateInstanceValue(params[1]);
				}
				logger.logInfo("GenericIVRController:> CISCO platform: params parsed: ANI:'"
						+ dialogAniField.getFieldInstanceValue() + "', DNIS:'" + dialogDnisField.getFieldInstanceValue()
						+ "'");
			}
		} else if (platform == Platform.VXI) {
			if (numberOfParams < 1) {
				params = extractAniDnisParams(requestParamMap);
				if (params[0].length() > 0) {
					dialogAniField.updateInstanceValue(params[0]);
				}
				if (params[1].length() > 0) {
					dialogDnisField.updateInstanceValue(params[1]);
				}
				logger.logInfo("GenericIVRController:> VXI platform: params parsed: ANI:'"
						+ dialogAniField.getFieldInstanceValue() + "', DNIS:'" + dialogDnisField.getFieldInstanceValue()
						+ "'");
			}
		} else if (platform == Platform.CONVERGYS) {
			if (numberOfParams < 1) {
				params = extractAniDnisParams(requestParamMap);
				if (params[0].length() > 0) {
					dialogAniField.updateInstanceValue(params[0]);
				}
				if (params[1].length() > 0) {
					dialogDnisField.updateInstanceValue(params[1]);
				}
				logger.logInfo("GenericIVRController:> CONVERGYS platform: params parsed: ANI:'"
						+ dialogAniField.getFieldInstanceValue() + "', DNIS:'" + dialogDnisField.getFieldInstanceValue()
						+ "'");
			}
		} else if (platform == Platform.GVP8) {
			if (numberOfParams < 1) {
				// The GVP8 array is ordered ANI, DNIS, uuid.
				params = extractGvp8SessionParams(requestParamMap);

				if (params[0].length() > 0) {
					dialogAniField.updateInstanceValue(params[0]);
				}
				if (params[1].length() > 0) {
					dialogDnisField.updateInstanceValue(params[1]);
				}
				if (params[2].length() > 0) {
					dialog.setConnectionID(params[2]);
				}
				logger.logInfo("GenericIVRController:> GVP8 platform: params parsed: ani:'"
						+ dialogAniField.getFieldInstanceValue() + "', dnis:'"
						+ dialogDnisField.getFieldInstanceValue() + "', uuid:'" + dialog.getConnectionID() + "'");
			}
		} else {
			// The default branch is treated as GVP. It runs only while ANI is still empty, so a
			// request that repeats the session keys does not overwrite it. An empty ANI has no value
			// (getFieldInstanceValue gives "undefined" then).
			if (numberOfParams < 3 && dialogAniField.getFieldInstanceValues().isEmpty()) {
				// Ordered ANI, DNIS, session id, read from the ANI, DID and SESSIONID keys.
				params = extractGvpSessionParams(requestParamMap);
				if (params[0].length() > 0) {
					dialogAniField.updateInstanceValue(params[0]);
				}
				if (params[1].length() > 0) {
					dialogDnisField.updateInstanceValue(params[1]);
				}
				if (params[2].length() > 0) {
					dialog.setConnectionID(params[2]);
				}
				logger.logInfo("GenericIVRController:> GVP platform: params parsed: ANI:'"
						+ dialogAniField.getFieldInstanceValue() + "', DNIS:'" + dialogDnisField.getFieldInstanceValue()
						+ "', GVP-session-id:'" + dialog.getConnectionID() + "'");
			}
		}
	}

	/**
	 * Parses only the closing events, the attached data, the error type and the
	 * custom IVR variables of the request.
	 *
	 * @param requestParamMap
	 * @return ResultType RESULTS_READY by default
	 */
	public ResultType parseAttachedDataOnly(Map<String, String> requestParamMap) {

		// attachedData and resultType are reset on every call, but errorType and
		// customVariablesFound are not, so they can carry over from an earlier request.
		attachedData = "";
		// reset values
		resultType = ResultType.RESULTS_READY;

		logger.logGreen("GenericIVRController:> Parsing result for Attached Data only...");

		String key;

		// Only one event is recorded: the else-if order gives userHangUp priority over
		// noResourceError, then VXMLError; the "exit" key is not checked here, though
		// resultIsAClosingEvent counts it.
		if (requestParamMap.containsKey("userHangUp")) {
			resultType = ResultType.USER_HANGUP;
		} else if (requestParamMap.containsKey("noResourceError")) {
			logger.logError("GenericIVRController:>AD Parsed: NORESOURCE_ERROR_EVENT");
			resultType = ResultType.ERROR;
		} else if (requestParamMap.containsKey("VXMLError")) {
			logger.logError("GenericIVRController:>AD Parsed: VXML_ERROR_EVENT");
			resultType = ResultType.ERROR;
		}

		// parse the variables sent
		key = ATTACHED_DATA_KEY;
		if (requestParamMap.containsKey(key)) {
			attachedData = requestParamMap.get(key);
			logger.logInfo("GenericIVRController:> ATTACHED DATA FOUND : " + attachedData);
		}

		// check for CUSTOM IVR Variables
		if (application.getCustomIVRVariables() != null) {
			// Each configured variable whose name appears as a request key has its value written
			// into the variable object the application holds.
			for (CustomIVRVariable variable : application.getCustomIVRVariables().getCustomIVRVariableList()) {
				if (requestParamMap.containsKey(variable.getName())) {
					String value = requestParamMap.get(variable.getName());
					variable.setValue(value);
					logger.logInfo("GenericIVRController:> Custom IVR Variable '" + variable.getName()
							+ "' FOUND with value: " + value);
					customVariablesFound = true;
				}
			}
		}

		key = ERROR_TYPE_KEY;
		if (requestParamMap.containsKey(key)) {
			errorType = requestParamMap.get(key);
			logger.logError("GenericIVRController:> AD Parsed ErrorType: " + errorType);
		}

		return resultType;
	}

	/**
	 * Returns the n-best results for one request and, as side effects, records the last event in
	 * resultType and updates marker, attached data, start type, error type and custom variables.
	 */
	public SemanticInterpretationDM parseParameters(Map<String, String> requestParamMap, boolean parsingAttachedData) {

		Set<String> keySet = requestParamMap.keySet();

		String key;
		String value;

		// A fresh reader per call keeps results from different requests apart.
		IVRRequestPayloadReader reader = new IVRRequestPayloadReader(application, logger, scoringParameters);

		SemanticInterpretationDM results = new SemanticInterpretationDM();

		boolean parsedNLSML = false;

		// reset values
		resultType = ResultType.RESULTS_READY;

		// serialized results are parsed first, if sent
		if (application.hasSerializeResults()
				|| application.getRecResultsType() == RecognitionResultType.PARSE_NLSML) {
			// Serialized results are parsed before the loop, so the reader's result type is a
			// baseline that event keys in the loop can still override; the reader's return value
			// decides whether n-best keys are skipped later.
			key = SERIALIZED_RESULTS_KEY;
			if (requestParamMap.containsKey(key)) {

				value = requestParamMap.get(key);
				parsingAttachedData = parsingAttachedData
						|| application.checkValueForSensitiveData(value, logger);
				parsedNLSML = reader.parseSerializedResults(semanticInterpreter, results, value);
				resultType = reader.getResultType();

			}
		}

		// regular processing. loop through params
		for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
			key = iterator.next();

			value = requestParamMap.get(key);

			// The ignore check comes before every key test, so even an event key is dropped when
			// its value is on the configured ignore list.
			if (DialogManager.getInstance().getConfigurationManager().getFieldValuesToIgnore().contains(value))
				continue;

			// Events are matched by key name only; if a request carries several, the one iterated
			// last sets resultType, which depends on the map's iteration order.
			if ("userHangUp".equals(key)) {
				logger.logInfo("GenericIVRController:> Parsed: SUBMIT_USER_HANGUP_EVENT");
				resultType = ResultType.USER_HANGUP;
			} else if ("exit".equals(key)) {
				logger.logInfo("GenericIVRController:> Parsed: SUBMIT_EXIT_EVENT");
				resultType = ResultType.SILENCE_EXIT;
			} else if ("noResourceError".equals(key)) {
				logger.logError("GenericIVRController:> Parsed: NORESOURCE_ERROR_EVENT");
				resultType = ResultType.ERROR;
			} else if ("VXMLError".equals(key)) {
				logger.logError("GenericIVRController:> Parsed: VXML_ERROR_EVENT");
				resultType = ResultType.ERROR;
			} else if ("noInputEventC".equals(key)) {
				logger.logInfo("GenericIVRController:> Parsed: SUBMIT_NO_INPUT_EVENT");
				resultType = ResultType.NO_INPUT;
			} else if ("transferBack".equals(key)) {
				logger.logInfo("GenericIVRController:> Parsed: TRANSFER_BACK");
				resultType = ResultType.TRANSFER_BACK;
			} else if ("transferBackFailed".equals(key)) {
				logger.logInfo("GenericIVRController:> Parsed: TRANSFER_BACK_FAILED");
				resultType = ResultType.TRANSFER_BACK_FAILED;
			} else if ("noMatchEvent".equals(key)) {
				logger.logInfo("GenericIVRController:> Parsed: SUBMIT_NO_MATCH_EVENT");
				resultType = ResultType.NO_MATCH;
			} else if ("rePrompt".equals(key)) {
				logger.logInfo("GenericIVRController:> Parsed: SUBMIT_REPROMPT_REQUEST_EVENT");
				resultType = ResultType.REPEAT;
			} else if ("markerPassed".equals(key)) {
				logger.logInfo("GenericIVRController:> LAST MARKER PASSED = " + value);
				lastMarker = value;
			} else if (ATTACHED_DATA_KEY.equals(key)) {
				logger.logInfo("GenericIVRController:> ATTACHED DATA FOUND : " + value);
				attachedData = value;
			} else if (START_TYPE_KEY.equals(key)) {
				logger.log("GenericIVRController:> got startType : " + value);
				startType = value;
			} else if (ERROR_TYPE_KEY.equals(key)) {
				logger.logError("GenericIVRController:> ErrorType: " + value);
				errorType = value;
			} else if ("application.lastresult$[0].interpretation.AUX_command".equals(key)) { // make sure DIAMANT
																							// handles aux commands
																							// properly
				DiamantEntityInstance instance = new DiamantEntityInstance.DiamantEntityInstanceBuilder().value(value)
						.build();
				List<DiamantEntityInstance> currentSlotValueList = new ArrayList<DiamantEntityInstance>();
				currentSlotValueList.add(instance);
				semanticInterpreter.checkAUXCommandValue(currentSlotValueList);
				resultType = semanticInterpreter.getResultType();
				continue;
			} else if ("application.lastresult$.length".equals(key)) {
				// Integer.parseInt requires the value to be a plain integer.
				int numberOfResults = Integer.parseInt(value);
				results.setNumberOfSemanticResults(numberOfResults);
				continue;
			} else if (INPUT_MODE_KEY.equals(key)) {
				inputIsDtmf = value.equals("dtmf");
				continue;
			} else if (application.getRecResultsType() == RecognitionResultType.PARSE_NLSML
					&& "resultsNLSML".equals(key)) {
				logger.log("GenericIVRController:> parsing NLSML...");
				parsingAttachedData = parsingAttachedData
						|| application.checkValueForSensitiveData(value, logger);
				// parsedNLSML turns true only at this point, so interpretation keys iterated
				// before resultsNLSML were already added as slots and only later ones are skipped.
				results = reader.parseNLSML(results, value);
				parsedNLSML = true;
				continue;
			} else if (application.isReadNlsml() && application.getNlsmlVariable().equals(key)) {
				logger.log("GenericIVRController:> Got NLSML, parsing it for WordConfs...");
				parsingAttachedData = parsingAttachedData
						|| application.checkValueForSensitiveData(value, logger);
				// This NLSML is read for word confidences only and leaves parsedNLSML unchanged,
				// so the n-best keys are still parsed afterwards.
				results = reader.parseNLSML(results, value);
				continue;
			} else if (SERIALIZED_RESULTS_KEY.equals(key)) {
				// already handled before the loop
				continue;
			} else {

				// check for CUSTOM IVR Variables
				if (application.getCustomIVRVariables() != null) {
					for (CustomIVRVariable variable : application.getCustomIVRVariables().getCustomIVRVariableList()) {
						if (key.equals(variable.getName())) {
							variable.setValue(value);
							logger.logInfo("GenericIVRController:> Custom IVR Variable" + variable.getName()
									+ " FOUND with value: " + value);
							customVariablesFound = true;
						}
					}
				}
			}

			/*
			 * Once NLSML or serialized results were parsed, the n-best
			 * interpretation keys are skipped
			 */
			if (parsedNLSML) {
				// Keys handled above without a continue, such as events, marker, attached data,
				// start type, error type and custom variables, also reach this point and the
				// n-best loop, where they match no pattern.
				continue;
			}
			parsingAttachedData = parsingAttachedData || application.checkValueForSensitiveData(value,
					logger);

			// dm.maxnbest bounds the indexes read: with 3, only [0] to [2] are examined and keys
			// for [3] or higher are dropped. The property is read and parsed again on each pass.
			for (int i = 0; i < Integer.parseInt(application.getApplicationProperty("dm.maxnbest")); i++) {
				String INTERPRETATION_STRING = "application.lastresult$[" + i + "].interpretation.";

				// The prefix ends with "].interpretation.", so index 1 never matches a key written
				// for index 10.
				if (key.startsWith(INTERPRETATION_STRING)) {

					// filter confidence keys
					if (key.endsWith("CNF")) {
						String slot = key.substring(key.indexOf(INTERPRETATION_SEPARATOR)
								+ INTERPRETATION_SEPARATOR.length(), key.length() - "CNF".length());
						reader.addSlot(
								results,
								i,
								new InterpretationSlot(slot, null, null, 0, 0, Integer
										.parseInt(value)), SemanticResultDM.UPDATE_CONFIDENCE);
						break;
					}

					// The slot name is everything after the first ".interpretation.":
					// "application.lastresult$[0].interpretation.city" = "Paris" stores Paris
					// under slot city in result 0.
					String slot = key.substring(key.indexOf(INTERPRETATION_SEPARATOR)
							+ INTERPRETATION_SEPARATOR.length());

					parsingAttachedData = parsingAttachedData
							|| application.checkValueForSensitiveData(slot, logger);
					reader.addSlot(results, i, new InterpretationSlot(slot, value,
							null, 0, 0), SemanticResultDM.UPDATE_VALUE);
					break;
				} else if (key.equals("application.lastresult$[" + i + "].confidence")) {
					reader.setConfidenceText(results, i, value);
					break;
				} else if (key.equals("application.lastresult$[" + i + "].utterance")) {
					// The plain utterance passes false; the uttFTG variant below passes true to
					// the same reader method.
					reader.addUtterance(results, i, value, false);
					break;
				} else if (key.equals("application.lastresult$[" + i + "].uttFTG")) {
					reader.addUtterance(results, i, value, true);
					break;
				}
			}
		}

		return results;
	}

	/**
	 * Returns line id, ANI, DNIS and session id in that order, each "" when absent; the session id
	 * is read only when getConnIdType() is 0, and STARTTYPE is stored as a side effect.
	 */
	private String[] extractIbmSessionParams(Map<String, String> requestParamMap) {
		String key;
		String[] s = { "", "", "", "" };
		for (Iterator<String> iterator = requestParamMap.keySet().iterator(); iterator.hasNext();) {
			key = iterator.next();
			if (application.getConnIdType() == 0 && "sessionid".equals(key)) {
				s[3] = requestParamMap.get(key);
			} else if (LINE_ID_KEY.equals(key)) {
				s[0] = requestParamMap.get(key);
			} else if (ANI_PARAM_KEY.equals(key)) {
				s[1] = parseUriUser(requestParamMap.get(key));
			} else if (DNIS_PARAM_KEY.equals(key)) {
				s[2] = parseUriUser(requestParamMap.get(key));
			} else if (START_TYPE_KEY.equals(key)) {
				startType = requestParamMap.get(key);
				logger.log("GenericIVRController:> Got startType : " + startType);
			}

		}
		return s;
	}

	/**
	 * Returns ANI, DNIS and session id from the ANI, DID and SESSIONID keys, each "" when absent,
	 * and stores STARTTYPE as a side effect.
	 */
	private String[] extractGvpSessionParams(Map<String, String> requestParamMap) {
		String key;
		String[] s = { "", "", "" };
		for (Iterator<String> iterator = requestParamMap.keySet().iterator(); iterator.hasNext();) {
			key = iterator.next();

			if (application.getConnIdType() == 0 && SESSION_ID_KEY.equals(key)) {
				s[2] = requestParamMap.get(key);
			} else if (ANI_KEY.equals(key)) {
				s[0] = parseUriUser(requestParamMap.get(key));
			} else if (DID_KEY.equals(key)) {
				s[1] = parseUriUser(requestParamMap.get(key));
			} else if (START_TYPE_KEY.equals(key)) {
				startType = requestParamMap.get(key);
				logger.log("GenericIVRController:> Got startType : " + startType);
			}

		}
		return s;
	}

	/**
	 * Returns ANI, DNIS and uuid from the session connection keys, each "" when absent; the uuid
	 * is read only for connection id type 0.
	 */
	private String[] extractGvp8SessionParams(Map<String, String> requestParamMap) {
		String key;
		String[] s = { "", "", "" };
		for (Iterator<String> iterator = requestParamMap.keySet().iterator(); iterator.hasNext();) {
			key = iterator.next();
			if (application.getConnIdType() == 0 && CONNECTION_UUID_KEY.equals(key)) {
				s[2] = requestParamMap.get(key);
			} else if (REMOTE_URI_KEY.equals(key)) {
				s[0] = parseUriUser(requestParamMap.get(key));
			} else if (LOCAL_URI_KEY.equals(key)) {
				s[1] = parseUriUser(requestParamMap.get(key));
			} else if (START_TYPE_KEY.equals(key)) {
				startType = requestParamMap.get(key);
				logger.log("GenericIVRController:> Got startType : " + startType);
			}

		}
		return s;
	}

	/**
	 * Returns only ANI and DNIS, each "" when absent; these platforms supply no connection id
	 * here.
	 */
	private String[] extractAniDnisParams(Map<String, String> requestParamMap) {
		String key;
		String[] s = { "", "" };

		for (Iterator<String> iterator = requestParamMap.keySet().iterator(); iterator.hasNext();) {
			key = iterator.next();
			if (ANI_PARAM_KEY.equals(key)) {
				s[0] = parseUriUser(requestParamMap.get(key));
			} else if (DNIS_PARAM_KEY.equals(key)) {
				s[1] = parseUriUser(requestParamMap.get(key));
			} else if (START_TYPE_KEY.equals(key)) {
				startType = requestParamMap.get(key);
				logger.log("GenericIVRController:> Got startType : " + startType);
			}

		}
		return s;
	}

	/**
	 * Returns ANI, DNIS and session id from the caller id, called id and session id keys, each ""
	 * when absent.
	 */
	private String[] extractVoxeoSessionParams(Map<String, String> requestParamMap) {

		String key;
		String[] s = { "", "", "" };
		for (Iterator<String> iterator = requestParamMap.keySet().iterator(); iterator.hasNext();) {
			key = iterator.next();
			if (application.getConnIdType() == 0 && SESSION_ID_PROP_KEY.equals(key)) {
				s[2] = requestParamMap.get(key);
			} else if (CALLER_ID_KEY.equals(key)) {
				s[0] = parseUriUser(requestParamMap.get(key));
			} else if (CALLED_ID_KEY.equals(key)) {
				s[1] = parseUriUser(requestParamMap.get(key));
			} else if (START_TYPE_KEY.equals(key)) {
				startType = requestParamMap.get(key);
				logger.log("GenericIVRController:> Got startType : " + startType);
			}
		}
		return s;
	}

	/**
	 * The inputmode key wins when present, even if serialized results say otherwise; serialized
	 * results match only by the exact substring inputmode:'dtmf'.
	 */
	public boolean isIvrDtmfResult(Map<String, String> requestParamMap) {
		if (requestParamMap.containsKey(INPUT_MODE_KEY)) {
			return requestParamMap.get(INPUT_MODE_KEY).equals("dtmf");
		}
		// serialized results support
		else if (requestParamMap.containsKey(SERIALIZED_RESULTS_KEY)) {
			if (requestParamMap.get(SERIALIZED_RESULTS_KEY).contains("inputmode:'dtmf'"))
				return true;
			else
				return false;
		} else
			return false;
	}

	/**
	 * Keeps the text after the first colon and, for the sip scheme, the user part before @:
	 * "sip:5551234@host:5060" gives "5551234", "tel:+4412" gives "+4412", and text without a colon
	 * comes back unchanged.
	 */
	private String parseUriUser(String uri) {
		if (uri == null)
			return null;
		if (uri.contains(":")) {
			String[] userInfoAndDomain = uri.split(":");
			uri = userInfoAndDomain[1];
			if (userInfoAndDomain[0].equals("sip")) {
				// A sip URI with no user part, such as "sip:host", becomes "Unknown".
				if (uri.contains("@"))
					uri = uri.split("@")[0];
				else
					uri = "Unknown";
			}
		}
		return uri;
	}

	/**
	 * Key presence alone decides, and values are never read; unlike parseAttachedDataOnly, "exit"
	 * counts as closing here.
	 */
	public static boolean resultIsAClosingEvent(Map<String, String> requestParamMap) {
		return requestParamMap.containsKey("userHangUp") || requestParamMap.containsKey("exit")
				|| requestParamMap.containsKey("noResourceError") || requestParamMap.containsKey("VXMLError");
	}

	public static boolean resultIsTransferBackEvent(Map<String, String> requestParamMap) {
		return requestParamMap.containsKey("transferBack") || requestParamMap.containsKey("transferBackFailed");
	}

	public static boolean resultIsNoInputEvent(Map<String, String> requestParamMap) {
		return requestParamMap.containsKey("noInputEventC");
	}

	public String getStartType() {
		return startType;
	}

	public String getAttachedData() {
		return attachedData;
	}

	public String getErrorType() {
		return errorType;
	}

	public boolean hasCustomIVRVariables() {
		return customVariablesFound;
	}

	/**
	 * Returns null before either parse method has run.
	 */
	public ResultType getResultType() {
		return resultType;
	}

}
