/*
 * Fills a DialogResponse with the data of one dialog step and stamps the step's web service status
 * with the dialog's identity. setHeaderData creates the response's DialogMetadata. One of
 * setActionData, setTransferDialogData or setExitDialogData then adds the step content. The
 * transfer and exit setters finish with fillMetadata, which writes into the metadata object
 * setHeaderData created, so setHeaderData has to run first. All three setters go through
 * fillActionResponse, which copies the prompt, action, fields, intent, target, events, ASR data
 * and semantic interpretation, then marks sensitivity and encrypts as its last step.
 */
package com.jalsator.diamant.dialog.output;

import com.jalsator.diamant.api.model.AsrData;
import com.jalsator.diamant.api.model.DialogMetadata;
import com.jalsator.diamant.api.model.Entity;
import com.jalsator.diamant.api.model.Grammars;
import com.jalsator.diamant.api.model.HandOffData;
import com.jalsator.diamant.api.model.Intent;
import com.jalsator.diamant.api.model.NBestResult;
import com.jalsator.diamant.api.model.SemanticInterpretationResponse;
import com.jalsator.diamant.api.model.Target;
import com.jalsator.diamant.api.model.action.Action;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationUtils;
import com.jalsator.diamant.custommodule.CustomModule;
import com.jalsator.diamant.custommodule.response.WebServiceStatus;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogEvent;
import com.jalsator.diamant.dialog.DialogUtils;
import com.jalsator.diamant.dialog.components.actions.action.ExitAction;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.actions.action.TransferAction;
import com.jalsator.diamant.dialog.components.eventtrackers.Tracker;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.platformfields.IntentField;
import com.jalsator.diamant.dialog.components.grammars.GrammarManager;
import com.jalsator.diamant.dialog.output.printers.DialogResponse;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.modules.ResultHandler;
import com.jalsator.diamant.modules.ResultType;
import com.jalsator.diamant.modules.asr.parser.deepasr.DeepAsrRecognitionData;
import com.jalsator.diamant.modules.nlu.SemanticResultDM;
import com.jalsator.diamant.security.Encrypter;
import com.jalsator.diamant.security.SecurityService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Only static methods; the private constructor keeps the class from being instantiated.
 */
public class DialogResponseFactory {


    private DialogResponseFactory() {
                                    }

	/**
	 * Copies the dialog id, step and dialog timestamp into the status so it can be matched to this
	 * step; a null status is skipped.
	 */
	private static void applyDialogInfo(Dialog dialog, WebServiceStatus status) {
		if (status == null)
			return;

		status.setDialogId(dialog.getDialogId());
		status.setStep(dialog.getStep());
		status.setDialogTimestamp(dialog.getDialogTimestamp());
	}

	/**
	 * Picks a sensitivity level from the n-best results, then encrypts the response with the
	 * encrypter the security service returns for that level and the custom module.
	 */
	private static void encryptResponse(DialogResponse response, List<SemanticResultDM> nBestResultsDM, DialogLogger logger, CustomModule customModule) {
		SemanticInterpretationResponse semanticInterpretationResponse;

		long t0;
		long t1;
		long dt;
		// Starting from "None" means the check inside the loop only takes the log mask of the
		// first sensitive result. With results A (no sensitive entities), B (mask X) and C (mask
		// Y), the sensitivity becomes X and C cannot replace it.
		response.setSensitivity("None");

		semanticInterpretationResponse = response.getSemanticInterpretation();
		for (SemanticResultDM semanticResultDM : nBestResultsDM) {
			if (semanticResultDM != null && semanticResultDM.hasSensitiveEntities()) {
				String sensitivity = semanticResultDM.getLogMask();
				if (response.getSensitivity().equals("None"))
					response.setSensitivity(sensitivity);
				// Once the chosen sensitivity requires encryption, the response is flagged and the
				// loop stops early; otherwise it keeps scanning, but the sensitivity no longer
				// changes.
				if (response.mustBeEncrypted()) {
					response.setHasEncryptedData(true);
					break;
				}
			}
		}

		// Encrypt data
		SecurityService securityService = DialogManager.getInstance().getSecurityService();
		try {
			Encrypter encrypter = securityService.getEncrypter(response.getSensitivity(), customModule);
			// A null encrypter means this sensitivity needs no encryption, and the response is
			// left as built.
			if (encrypter != null) {
				logger.log("Starting encryption");
					t0 = System.currentTimeMillis();
				// Reads the n-best list from the semantic interpretation, so it must already be on
				// the response, as fillActionResponse ensures.
				encrypter.encrypt(response, semanticInterpretationResponse.getNBestResults(), logger);
					t1 = System.currentTimeMillis();
					dt = t1 - t0;
					logger.log("Encryption took: " + dt + "ms.");
					// Records the elapsed milliseconds with the dialog controller for this step.
					DialogManager.getInstance().getDialogController().setDRTEncryptionProcessTime(dt);
			}
		} catch (Exception e) {
			// Any failure in looking up or running the encrypter falls back to fully masking the
			// data, so a response is still produced for the step.
			securityService.fullMaskData(response, semanticInterpretationResponse.getNBestResults(), logger);
			logger.logError("Exception on Dialog Step Encryption. Data will be fully masked : " + ExceptionUtils.getStackTrace(e));
		}
	}

	/**
	 * Summarises the result handler's output: its n-best list, result type value, highest
	 * confidence and result count.
	 */
	private static SemanticInterpretationResponse buildSemanticInterpretation(ResultHandler resultHandler) {
		List<NBestResult> nBestResults = resultHandler.getResultSetsForDRTLogs(false, 1);
		String resultType = resultHandler.getResultType().getValue();
		float confidence = resultHandler.getHighestConfidence();
		int numberOfResults = resultHandler.getNumberOfResults();

		return SemanticInterpretationResponse.builder()
				.nBestResults(nBestResults)
				.confidence(confidence)
				.resultType(resultType)
				.numberOfResults(numberOfResults)
				.build();
	}
	
	/**
	 * A null intent field yields an Intent with no values set.
	 */
	private static Intent buildIntent(IntentField intentField, Application app) {
		Intent intent;
		
		if (intentField == null) {
			intent = Intent.builder()
					.build();
		} else {
			// The log name is looked up with an empty name when the field is undefined, while the
			// name itself always takes the field's raw value.
			String intentName = intentField.isUndefined() ? "" : intentField.getFieldInstanceValue();
			
			intent = Intent.builder()
					.name(intentField.getFieldInstanceValue())
					.logName(ApplicationUtils.getIntentLogName(app, intentName))
					.status(intentField.getStatus().getExternalValue())
					.group(intentField.getIntentGroupName())
					.build();
		}
		
		return intent;
	}

	/**
	 * Derives call direction, error counters, duration and end type, and writes them into the
	 * metadata created by setHeaderData.
	 */
	public static void fillMetadata(DialogResponse diamantResponse, Dialog dialog, boolean transfer, String exitAttachedData) {
		DialogMetadata metadata = diamantResponse.getDialogMetadata();
        String dialogDirection = dialog.isCallOutbound() ? "outbound" : "inbound";
        // The counters are held as strings in dialog fields; a non-numeric value makes parseInt
        // throw a NumberFormatException.
        int noMatchCnt = Integer.parseInt(dialog.getFieldList().getNoMatchesField().getFieldInstanceValue());
        int noInputCnt = Integer.parseInt(dialog.getFieldList().getNoInputsField().getFieldInstanceValue());
        int rejCnt = Integer.parseInt(dialog.getFieldList().getLowConfRejectionsField().getFieldInstanceValue());
        // Duration is the time in milliseconds from the dialog start to now.
        long dialogDuration = System.currentTimeMillis() - dialog.getDialogTimestamp();
        SemanticInterpretationResponse semanticResponse = diamantResponse.getSemanticInterpretation();
        // Without a semantic interpretation the result type is empty, so the hang-up test relies
        // on the dialog's own flags.
        String resultType = (semanticResponse != null) ? semanticResponse.getResultType() : "";
        String endType;

		// The checks run in priority order and the first match wins. For example, a transfer on a
		// dialog also marked as teardown ends as TRANSFER.
		if (transfer) {
			endType = "TRANSFER";
		} else if (dialog.isTeardown()) { // Teardown
			endType = "TEARDOWN";
		} else if (dialog.isSessionTimeout()) {
			endType = "ERROR_SESSION_TIMEOUT";
		}  else if (ResultType.USER_HANGUP.getValue().equals(resultType) || dialog.isUserHangUp() || dialog.isHupOnTransfer()) { // Far-HUP
			endType = "FAR_HUP";
		} else if (DialogEvent.DIALOG_CRITICAL_ERROR_EVENT == dialog.getEvent()) {
			endType = "SYSTEM_ERROR";
		} else { // Assume nearHUP
			endType = "NEAR_HUP";
		}

        metadata.setDuration(dialogDuration);
        metadata.setDialogDirection(dialogDirection);
        metadata.setNoMatchCnt(noMatchCnt);
        metadata.setNoInputCnt(noInputCnt);
        metadata.setRejectionsCnt(rejCnt);
        metadata.setExitAttachedData(exitAttachedData);
        metadata.setEndType(endType);
        diamantResponse.setAllEvents(dialog.getAllEvents());
	}

	/**
	 * A null result gives an empty list; otherwise each entity is converted with
	 * Entity.newInstance.
	 */
	private static List<Entity> toEntities(SemanticResultDM semanticResultDM) {
		if (semanticResultDM == null)
			return new ArrayList<>();
		return semanticResultDM.getDiamantEntities().stream().map(Entity::newInstance).collect(Collectors.toList());
	}


	private static AsrData buildAsrData(ResultHandler resultHandler, PromptAction action, DialogLogger logger) {
		AsrData asrData = new AsrData();

		final DeepAsrRecognitionData deepAsrRecognitionData = resultHandler.getDeepAsrRecognitionData();
		// Without deep ASR data, the recognition and speech timing fields stay unset.
		if (deepAsrRecognitionData != null) {
			asrData.setRecStart(deepAsrRecognitionData.getRecStart());
			asrData.setSpeechStart(deepAsrRecognitionData.getSpeechStart());
			asrData.setSpeechDuration(deepAsrRecognitionData.getSpeechDuration());
		}

		asrData.setMrcpSessionId(resultHandler.getMrcpSessionId());

		asrData.setVadUri(resultHandler.getVadUri());
		asrData.setMrsUri(resultHandler.getMrsUri());
		asrData.setRecUri(resultHandler.getRecUri());
		asrData.setBioUri(resultHandler.getBioUri());

		// The audio URL is stored first because fetchAudio reads it back from asrData.
		if (resultHandler.hasAudio()) {
			asrData.setAudioUri(resultHandler.getAudioUrl());
			asrData.setAudio(fetchAudio(asrData, logger));
		}

		asrData.setPromptTimeout(action.getAsrPromptTimeout());
		return asrData;
	}

	/**
	 * Downloads the step audio from the stored URL. Returns null when the URL is empty or the
	 * download fails.
	 */
	private static byte[] fetchAudio(AsrData asrData, DialogLogger logger) {
		if (StringUtils.isEmpty(asrData.getAudioUri()))
			return null;

		// Only a warning; any audio already present is replaced by the download.
		if (asrData.getAudio() != null) {
			logger.logWarning("step audio is already in place!");
		}

		logger.log("fetching step audio from url...");
		byte[] audio = null;
		// Reads the stream in 1024-byte chunks. A 2500-byte file arrives as 1024, 1024 and 452
		// bytes, so totalBytes ends at 2500.
		byte[] buffer = new byte[1024];
		int totalBytes = 0;

		try {
			try (InputStream inputStream = new URL(asrData.getAudioUri()).openStream()) {
				try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
					int readBytes;
					// The loop ends when read returns -1 at end of stream, or 0.
					while ((readBytes = inputStream.read(buffer)) > 0) {
						totalBytes += readBytes;
						output.write(buffer, 0, readBytes);
					}
					logger.logInfo("Step audio bytes fetched. total bytes: " + totalBytes);
					audio = output.toByteArray();
				}
			}

		} catch (Exception ex) {
			//catch exception and do not let it disrupt the decision action generation
			logger.logError("Exception while fetching audio: " + ex + " from url: " + asrData.getAudioUri());
			logger.logError("Exception StackTrace: " + ExceptionUtils.getStackTrace(ex));
		}
		// Stays null if an exception stopped the download.
		return audio;
	}

	/**
	 * Builds the shared step content. Encryption is the last step, so it sees every value set
	 * before it.
	 */
	private static void fillActionResponse(DialogResponse diamantResponse, Dialog dialog, PromptAction action,
			WebServiceStatus status) {
		ResultHandler resultHandler = dialog.getResultHandler();
		StringBuilder grammarShortLog = new StringBuilder();

		// Looks up the grammar for the current target, action and locale.
		dialog.getGrammarManager().printAndFindGrammar(grammarShortLog, dialog.getTarget().getName(), action, false, dialog.getFieldList().getLocale().getFieldInstanceValue());

		// Prompt pieces are joined with no separator. Sensitive pieces become "***"; the others
		// get announcement properties replaced, are normalised and trimmed. For example, "Hello ",
		// a sensitive piece and " bye" give "Hello***bye".
		String promptAsString =
				action
						.getPrompt()
						.getListOfPrompts()
						.stream()
						.map(promptId -> promptId.isSensitive() ? "***"
								: DialogUtils.normalizePrompt(dialog.getPromptLibrary().replaceAnnouncementPropertiesStr(promptId.getString(), dialog.getLogger())).trim()
						)
						.collect(Collectors.joining());
		diamantResponse.setPrompt(promptAsString);
		dialog.getLogger().logGreen("Prompt is: " + promptAsString);

		diamantResponse.setAction(Action.newInstance(action, dialog));
		// The prompt duration is cast to int, which drops any fraction.
		diamantResponse.setPromptDuration((int) action.getPromptDuration(dialog.getPromptLibrary()));
		diamantResponse.setUtterance(resultHandler.getUtterance(false, 0));
		FieldsContainer fieldList = dialog.getFieldList();
		diamantResponse.setFields(fieldList.getDefinedFields());
		diamantResponse.setIntent(buildIntent(fieldList.getIntent(), dialog.getApp()));
		diamantResponse.setTarget(
				Target.builder()
					.name(dialog.getTarget().getName())
					.status(dialog.getTarget().getTargetStatus())
					.build()
				);
		diamantResponse.setDialogEventsPerStep(dialog.getStepEvents());
		diamantResponse.setStepKvps(dialog.getStepKvps());
		diamantResponse.setAnnotations(toEntities(dialog.getSemanticResults()));
		diamantResponse.setStepTimestamp(dialog.getStepTimestamp());
		diamantResponse.setTrackers(dialog.getTrackers().getTrackersPerStep().stream().map(Tracker::getName).collect(Collectors.toList()));
		diamantResponse.setAsrData(buildAsrData(resultHandler, action, dialog.getLogger()));
		// Must be set before encryptResponse below, which reads the n-best results from it.
		diamantResponse.setSemanticInterpretation(buildSemanticInterpretation(resultHandler));
		diamantResponse.setLocale(fieldList.getLocale().getFieldInstanceValue());
		diamantResponse.setInputModality(fieldList.getInputModeField().getFieldInstanceValue());
		applyDialogInfo(dialog, status);
		diamantResponse.setWebServiceStatus(status);
		// Flags a database error whenever the DB connection error field holds a value.
		diamantResponse.setDatabaseError(!fieldList.getDBConnectionErrorField().isUndefined());
		encryptResponse(diamantResponse, resultHandler.getNBestResults(), dialog.getLogger(), (CustomModule) dialog.getCustomModule());
	}

	/**
	 * Builds a new DialogMetadata, replacing any earlier one on the response.
	 */
	public static void setHeaderData(DialogResponse diamantResponse, Dialog dialog) {
		diamantResponse.setDialogId(dialog.getDialogId());
		diamantResponse.setStep(dialog.getStep());
		// The ANI is stored both raw and hashed.
		String aniValue = dialog.getFieldList().getAniField().getFieldInstanceValue();
		String hashedAni = DialogUtils.hash(dialog.getLogger(), aniValue);
		diamantResponse.setDialogMetadata(
				DialogMetadata.builder()
					.connectionId(dialog.getConnectionID())
					.destinationUri(dialog.getFieldList().getDnisField().getFieldInstanceValue())
					.originUri(aniValue)
					.hashedOriginUri(hashedAni)
					.channel(dialog.getChannel().getValue())
					.deviceType(dialog.getDeviceType().getValue())
					.app(dialog.getApp().getId())
					.appVersion(ApplicationUtils.getAppVerionLongValue(dialog.getApp()))
					.dialogTimestamp(dialog.getDialogTimestamp())
					.diamantInstance(DialogManager.getInstance().getConfigurationManager().getPlatformConfigurationParser().getDiamantInstanceName())
					.diamantVersion(DialogManager.getInstance().getVersion())
					.build()
				);
	}

	/**
	 * Grammars are added after fillActionResponse, so encryption has already run when they are
	 * set.
	 */
	public static void setActionData(DialogResponse diamantResponse, Dialog dialog, PromptAction action, GrammarManager grammarManager,
			WebServiceStatus status) {
		fillActionResponse(diamantResponse, dialog, action, status);
		diamantResponse.setGrammars(Grammars.newInstance(grammarManager));
	}

	/**
	 * Adds hand-off data, then metadata with the end type forced to TRANSFER and no exit data.
	 */
	public static void setTransferDialogData(TransferAction action, DialogResponse diamantResponse, Dialog dialog, String destination, String company,
			WebServiceStatus status) {
		fillActionResponse(diamantResponse, dialog, action, status);
		diamantResponse.setHandOffData(HandOffData.newInstance(company, destination));
		fillMetadata(diamantResponse, dialog, true, "");
	}
	
	/**
	 * Passes transfer as false, so the end type is taken from the dialog's own state, along with
	 * the caller's attached data.
	 */
	public static void setExitDialogData(DialogResponse diamantResponse, Dialog dialog, ExitAction exitAction, String attachedData, WebServiceStatus status) {
		fillActionResponse(diamantResponse, dialog, exitAction, status);
		fillMetadata(diamantResponse, dialog, false, attachedData);
	}
}
