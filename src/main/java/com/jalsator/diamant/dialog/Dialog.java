package com.jalsator.diamant.dialog;

import com.jalsator.diamant.api.model.User;
import com.jalsator.diamant.api.requests.SendMessageRequest;
import com.jalsator.diamant.api.requests.StartDialogRequest;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.ApplicationProperty;
import com.jalsator.diamant.application.transfer.ADParam;
import com.jalsator.diamant.application.transfer.AttachedDataModule;
import com.jalsator.diamant.application.transfer.TransferModule;
import com.jalsator.diamant.application.transfer.TransferToOperator;
import com.jalsator.diamant.custommodule.CustomModule;
import com.jalsator.diamant.custommodule.CustomModuleAdaptor;
import com.jalsator.diamant.custommodule.CustomModuleHandler;
import com.jalsator.diamant.custommodule.DataPooler;
import com.jalsator.diamant.custommodule.response.BackendReponse;
import com.jalsator.diamant.custommodule.response.WebServiceStatus;
import com.jalsator.diamant.dialog.components.IntentPolicy;
import com.jalsator.diamant.dialog.components.actions.ActionAttributes;
import com.jalsator.diamant.dialog.components.actions.ActionList;
import com.jalsator.diamant.dialog.components.actions.ActionType;
import com.jalsator.diamant.dialog.components.actions.action.ConfirmAction;
import com.jalsator.diamant.dialog.components.actions.action.ExitAction;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.actions.action.TransferAction;
import com.jalsator.diamant.dialog.components.actions.action.backend.BackendAction;
import com.jalsator.diamant.dialog.components.actions.action.backend.CustomModuleCall;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptList;
import com.jalsator.diamant.dialog.components.eventtrackers.TrackerList;
import com.jalsator.diamant.dialog.components.fields.ApiField;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.platformfields.IntentField;
import com.jalsator.diamant.dialog.components.grammars.GrammarManager;
import com.jalsator.diamant.dialog.components.reactions.Reaction;
import com.jalsator.diamant.dialog.components.reactions.ReactionList;
import com.jalsator.diamant.dialog.components.targets.Target;
import com.jalsator.diamant.dialog.components.targets.TargetChange;
import com.jalsator.diamant.dialog.components.targets.TargetList;
import com.jalsator.diamant.dialog.components.targets.TargetStatus;
import com.jalsator.diamant.dialog.components.targets.tasks.Task;
import com.jalsator.diamant.dialog.dialogstate.DialogState;
import com.jalsator.diamant.dialog.eventlogger.EventLogger;
import com.jalsator.diamant.dialog.eventlogger.LogExitReason;
import com.jalsator.diamant.dialog.eventlogger.kvps.LogKvps;
import com.jalsator.diamant.dialog.eventlogger.logevent.LogEvent;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogEntry;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogTask;
import com.jalsator.diamant.dialog.exceptions.ResultError;
import com.jalsator.diamant.dialog.knowledgebase.Inference;
import com.jalsator.diamant.dialog.knowledgebase.KnowledgeBase;
import com.jalsator.diamant.dialog.output.DialogResponseFactory;
import com.jalsator.diamant.dialog.output.omcti.OmCtiService;
import com.jalsator.diamant.dialog.output.printers.DialogPrinter;
import com.jalsator.diamant.dialog.output.printers.DialogResponse;
import com.jalsator.diamant.dialog.output.printers.Printer;
import com.jalsator.diamant.dialog.output.printers.ivrs.OmIvrPrinter;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.logging.LoggingHandler;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.asr.AsrServer;
import com.jalsator.diamant.modules.ResultHandler;
import com.jalsator.diamant.modules.ResultType;
import com.jalsator.diamant.modules.asr.parser.deepasr.DeepAsrUrlParam;
import com.jalsator.diamant.modules.engines.dateengine.DateEngine;
import com.jalsator.diamant.modules.engines.monetaryengine.MonetaryEngine;
import com.jalsator.diamant.modules.ivr.omivr.OmIvrReturnCode;
import com.jalsator.diamant.modules.nlu.SemanticResultDM;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntity;
import com.jalsator.diamant.nlg.NlgEngine;
import com.jalsator.diamant.simulations.Simulations;
import com.jalsator.diamant.utils.DiaManTUtils;
import com.jalsator.diamant.utils.SensitiveDataMasker;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

/**
 * One call or chat of an application. It holds its own copies of the application's fields,
 * targets, actions, reactions, trackers and grammars, with its logger, state, intent policy,
 * engines, result handler and printer. Each step (mainDialogAlgorithm) takes the interpretation
 * the result handler produced, fills the fields and the intent, fires the trackers, lets the
 * targets pick the next action with its prompt, and ends in a prompt, a transfer or an exit, with
 * its response, events and DRT logging.
 */
public class Dialog {

    private static final String LOG_PREFIX = "Dialog:> ";
    /**
     * Bound on the targets and actions tried in one step (target changes, announcements and
     * backend calls go round again), so a configuration loop ends in a critical error.
     */
    private static final int MAX_SELECTIONS_PER_STEP = 10;
    /**
     * The channel variables an OmIVR recognition leaves, read as the deepASR parameters.
     */
    private static final String RECOG_COMPLETION_CAUSE = "RECOG_COMPLETION_CAUSE";
    private static final String RECOG_RESULT = "RECOG_RESULT";
    private static final String RECOG_INPUT_MODE = "RECOG_INPUT_MODE";
    private static final String RECOG_WAVEFORM_URI = "RECOG_WAVEFORM_URI";
    /**
     * The request parameter of the dialog servlet with the attached data the page read.
     */
    private static final String ATTACHED_DATA = "attachedData";

    /**
     * Guards a step, the close and the requests, which the platform may send from several threads.
     */
    private final Object lock = new Object();

    @Getter private final String dialogId;
    @Getter private final Application app;
    @Getter private final DialogLogger logger;
    @Getter private final Channel channel;
    @Getter private final long dialogTimestamp;
    /**
     * The creation time, printed.
     */
    @Getter private final String timestamp;
    @Getter private final FieldsContainer fieldList;
    @Getter private final DataPooler customModule;
    @Getter private final PromptLibrary promptLibrary;
    @Getter private final TrackerList trackers;
    @Getter private final GrammarManager grammarManager;
    @Getter private final List<Inference> inferences;
    @Getter private final DialogState dialogState;
    @Getter private final IntentPolicy intentPolicy;
    @Getter private final KnowledgeBase knowledgeBase;
    @Getter private final DateEngine dateEngine;
    @Getter private final MonetaryEngine monetaryEngine;
    @Getter private final ResultHandler resultHandler;
    @Getter private final AgiRequest agiRequest;
    @Getter private final AgiChannel agiChannel;
    private final TargetList targetList;
    private final ActionList actionList;
    private final ActionList announcements;
    private final ActionList confirmations;
    private final ActionList suggestions;
    private final ActionList disambiguations;
    private final ReactionList reactionList;
    private final NlgEngine nlgEngine;
    private final LoggingHandler loggingHandler;
    @Getter private final DialogPrinter dialogPrinter;
    @Getter private final String asrName;

    @Getter private Target target;
    @Getter @Setter private Reaction reaction;
    @Getter private SemanticResultDM semanticResults;
    @Getter @Setter private DialogResponse dialogResponse;
    /**
     * What the printer wrote for the last step.
     */
    @Getter private String printedOutput = "";

    @Getter @Setter private DialogEvent event;
    @Setter private String eventData;
    @Setter private String errorDescription;
    @Setter private int setupError;

    @Getter private int step;
    @Getter private long stepTimestamp;
    @Getter private long lastAccessedTime;
    @Getter private List<EventLogger> allEvents = new ArrayList<>();
    @Getter private List<EventLogger> stepEvents = new ArrayList<>();
    @Getter private List<LogKvps> stepKvps = new ArrayList<>();
    /**
     * Calls of each backend action so far, for the simulated values of its n-th call.
     */
    private final Map<String, Integer> backendCalls = new HashMap<>();

    @Getter private DeviceType deviceType = DeviceType.UNDEFINED;
    /**
     * The IBM platform's line id, posted by its first page.
     */
    @Getter @Setter private String lineId = "";
    @Getter @Setter private String connectionID = "";
    @Getter @Setter private boolean callOutbound;
    @Getter private boolean userProfileActive;
    @Setter private String userProfileId;
    @Getter @Setter private boolean profileRestored;
    @Getter @Setter private volatile boolean dialogLogged;
    @Getter @Setter private volatile boolean registeredToDrt;
    @Getter @Setter private boolean hupOnTransfer;
    @Getter private boolean userHangUp;
    @Getter private boolean sessionTimeout;
    /**
     * No teardown notice is read by the dialog itself, so it stays false.
     */
    @Getter private boolean teardown;
    /**
     * Set once the dialog ends: the step logged from then on also logs the close.
     */
    @Getter private boolean closeDialog;
    /**
     * Whether a step was logged with the close already.
     */
    private boolean closeLogged;
    @Getter private boolean closed;

    /**
     * A dialog of the dialogs API (the console, a chat): the request's source names the channel
     * and its user fills the user fields. The printer is JSON.
     */
    public Dialog(String dialogId, Application app, StartDialogRequest startDialogRequest) {
        this(dialogId, app, Channel.getChannel(startDialogRequest.getSource()), Printer.JSON, null, null);
        setUserFields(startDialogRequest.getUser());
    }

    /**
     * The dialog of an Asterisk call, printed as AGI commands on its channel.
     */
    public Dialog(String dialogId, Application app, AgiRequest agiRequest, AgiChannel agiChannel, String ani, String dnis) {
        this(dialogId, app, Channel.IVR, Printer.OMIVR, agiRequest, agiChannel);
        if (StringUtils.isNotEmpty(ani)) {
            fieldList.getAniField().updateInstanceValue(ani);
        }
        if (StringUtils.isNotEmpty(dnis)) {
            fieldList.getDnisField().updateInstanceValue(dnis);
        }
    }

    /**
     * A dialog of the application on the channel, printed by the printer of the given type for the
     * application's platform. The application must be initialized.
     */
    public Dialog(String dialogId, Application app, Channel channel, Printer printerType, AgiRequest agiRequest,
                  AgiChannel agiChannel) {
        this.dialogId = dialogId;
        this.app = app;
        this.channel = channel;
        this.agiRequest = agiRequest;
        this.agiChannel = agiChannel;
        this.dialogTimestamp = System.currentTimeMillis();
        this.stepTimestamp = dialogTimestamp;
        this.lastAccessedTime = dialogTimestamp;
        this.timestamp = DialogFactory.printDateTime(dialogTimestamp);
        this.event = DialogEvent.DIALOG_WELCOME_EVENT;

        this.logger = new DialogLogger(app.getId(), dialogTimestamp, app.getDialogLogOptions(), app.isLogDailyFolders(), dialogId);
        logger.initLogging();
        logger.logGreen(LOG_PREFIX + "Dialog '" + dialogId + "' of app '" + app.getId() + "' [version: " + app.getVersion() + "] created on channel " + channel.getValue() + ".");

        this.promptLibrary = app.getReadyPromptLibrary();
        this.fieldList = app.getFieldList();
        fieldList.setLogger(logger);
        this.customModule = app.getCustomModule();
        customModule.setLogger(logger);
        fieldList.setCustomModule(customModule);

        TrackerList trackerList = app.getTrackerList();
        this.trackers = trackerList != null ? trackerList : new TrackerList();
        fieldList.registerTrackers(trackers);

        this.targetList = app.getTargetList();
        this.actionList = app.getActionList();
        this.announcements = app.getAnnouncements();
        this.confirmations = app.getConfirmationActions();
        this.suggestions = app.getSuggestionActions();
        this.disambiguations = app.getDisambiguationActions();
        this.reactionList = app.getReactionList();
        reactionList.setInfoLogger(logger);
        this.grammarManager = app.getGrammarManager();

        this.inferences = new ArrayList<>();
        if (app.getInferenceList() != null) {
            for (Inference inference : app.getInferenceList()) {
                Inference copy = inference.getCopy();
                copy.setInputFields(fieldList);
                copy.setInferredFields(fieldList);
                inferences.add(copy);
            }
        }

        this.dialogState = new DialogState(fieldList, app.getProperties());
        this.intentPolicy = new IntentPolicy();
        this.knowledgeBase = new KnowledgeBase();
        knowledgeBase.setNBestValidationList(app.getNBestValidationList());
        this.dateEngine = new DateEngine(app, logger, fieldList);
        this.monetaryEngine = new MonetaryEngine(app, logger, fieldList);
        this.resultHandler = new ResultHandler(this, app, logger, app.getScoringParams());
        this.nlgEngine = new NlgEngine(promptLibrary);
        this.userProfileActive = app.hasUserProfiling();
        // The ASR server is picked before the printer, which sends its name with each recognition.
        this.asrName = requestAsrName();

        DialogManager dm = DialogManager.getInstance();
        this.loggingHandler = dm.hasDRTManager() ? dm.getDRTManager().getDRT(app, this, true) : null;
        this.dialogPrinter = DialogFactory.createPrinter(printerType, this);

        Simulations simulations = app.getSimulations();
        if (simulations.isSimulationsModeOn()) {
            if (customModule instanceof CustomModule) {
                ((CustomModule) customModule).setSimulations(simulations.getCopy());
            }
            simulations.simulateInitialValues(fieldList, logger);
        }
        if (customModule instanceof CustomModule) {
            ((CustomModule) customModule).setDialogEvents(allEvents);
        }
        try {
            CustomModuleHandler.initialize(customModule, fieldList);
        } catch (Exception e) {
            // The OmIVR server checks for this event before the first step.
            logger.logError(LOG_PREFIX + "Custom module failed at dialog start: " + DiaManTUtils.getStackTrace(e));
            event = DialogEvent.DIALOG_SETUP_ERROR;
            errorDescription = "Custom module failed at dialog start: " + e.getMessage();
        }
    }

    private void setUserFields(User user) {
        if (user == null) {
            return;
        }
        setFieldValue(fieldList.getUserId(), user.getUserId());
        setFieldValue(fieldList.getUserEmail(), user.getEmail());
        setFieldValue(fieldList.getUserFirstName(), user.getFirstName());
        setFieldValue(fieldList.getUserLastName(), user.getLastName());
        setFieldValue(fieldList.getUserPhoneNumber(), user.getPhoneNumber());
    }

    private void setFieldValue(Field field, String value) {
        if (field != null && StringUtils.isNotEmpty(value)) {
            field.updateInstanceValue(value);
        }
    }

    private String requestAsrName() {
        DialogManager dm = DialogManager.getInstance();
        AsrServer asrServer = dm.getAsrManager() != null ? dm.getAsrManager().requestServer() : null;
        return asrServer != null ? asrServer.getName() : null;
    }

    // ---------------------------------------------------------------- requests

    /**
     * The first step of a dialogs API dialog: the welcome.
     *
     * @return the response of the step, or null when the dialog is closed
     */
    public DialogResponse handleStartRequest(StartDialogRequest startDialogRequest) {
        synchronized (lock) {
            if (closed) {
                return null;
            }
            logger.logInfo(LOG_PREFIX + "Start request from source '" + startDialogRequest.getSource() + "'.");
            declareWelcomeEvent();
            resultHandler.setNoResponseResult();
            mainDialogAlgorithm();
            return dialogResponse;
        }
    }

    /**
     * One step of a VoiceXML browser or a text client of the dialog servlet, which prints its
     * answer. The first step reads the session parameters and attached data and answers the
     * welcome; each later one reads the results of the last action: the deepASR parameters, or
     * what GenericIVRController reads (events, lastresult fields, serialized or NLSML results), or
     * the utterance of a text client.
     */
    public void handleServletRequest(Map<String, String> params) {
        synchronized (lock) {
            try {
                readServletRequest(params);
            } catch (Exception e) {
                // As the OmIVR server does: the step is run again as a critical error, which ends the dialog.
                logger.logError(LOG_PREFIX + "Exception while reading the request: " + DiaManTUtils.getStackTrace(e));
                errorDescription = "Exception while reading the request: " + e;
                event = DialogEvent.DIALOG_CRITICAL_ERROR_EVENT;
                mainDialogAlgorithm();
            }
        }
    }

    private void readServletRequest(Map<String, String> params) {
        resultHandler.handleSessionParams(this, params, step);
        AttachedDataModule adModule = app.getAttachedDataModule();
        // The custom module and omCTI give the attached data themselves, not the platform.
        boolean dataFromModule = adModule == AttachedDataModule.CUSTOM_MODULE || adModule == AttachedDataModule.OM_CTI;

        if (step == 0) {
            handleADSimulations();
            if (dataFromModule) {
                parseAttachedData("", false);
            } else if (params.containsKey(ATTACHED_DATA)) {
                parseAttachedData(params.get(ATTACHED_DATA), true);
            }
            setLineTypeField();
            declareWelcomeEvent();
            // As the dialogs API start, the welcome has no result, unless the first request already
            // posts a hang-up or an error.
            if (resultHandler.parseAttachedDataOnly(params) == ResultType.RESULTS_READY) {
                resultHandler.setNoResponseResult();
            }
        } else {
            event = DialogEvent.DIALOG_STEP_EVENT;
            if (params.containsKey(DeepAsrUrlParam.ASR_TYPE)) {
                resultHandler.parseAsrResults(params, this);
            } else {
                resultHandler.parseParameters(params, this);
            }
            // The first page posts the attached data it read with its results.
            if (params.containsKey(ATTACHED_DATA) && !dataFromModule) {
                parseAttachedData(params.get(ATTACHED_DATA), true);
            }
        }
        mainDialogAlgorithm();
    }

    /**
     * The event of the first step: the welcome, declared to the trackers, unless the dialog
     * failed its setup.
     */
    private void declareWelcomeEvent() {
        if (event != DialogEvent.DIALOG_SETUP_ERROR) {
            event = DialogEvent.DIALOG_WELCOME_EVENT;
            trackers.declareDialogEvent(DialogEvent.DIALOG_WELCOME_EVENT, null);
        }
    }

    /**
     * One step of a dialogs API dialog with the request's utterance, read as a text result.
     *
     * @return the response of the step, or null when the dialog is closed
     */
    public DialogResponse handleMessageRequest(SendMessageRequest sendMessageRequest) {
        synchronized (lock) {
            if (closed) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            params.put("utt", sendMessageRequest.getUtterance());
            DialogUtils.logParameters(this, app, params);
            readStepResult(() -> resultHandler.parseParameters(params, this), "Utterance cannot be interpreted");
            mainDialogAlgorithm();
            return dialogResponse;
        }
    }

    /**
     * One step of an Asterisk call: reads the result of the last recognition from the channel,
     * runs the dialog and applies the next action on the channel.
     *
     * @return the action applied, or null when the dialog is already over
     * @throws AgiException when the channel fails, AgiHangupException when the caller hung up
     */
    public PromptAction handleOmIVRStep() throws AgiException {
        synchronized (lock) {
            if (closed || !(dialogPrinter instanceof OmIvrPrinter) || ((OmIvrPrinter) dialogPrinter).isDialogClosed()) {
                return null;
            }
            OmIvrPrinter printer = (OmIvrPrinter) dialogPrinter;
            Map<String, String> params = new HashMap<>();
            params.put(DeepAsrUrlParam.ASR_TYPE, "deepASR");
            params.put(DeepAsrUrlParam.STEP, Integer.toString(step));
            putChannelVariable(params, DeepAsrUrlParam.COMPLETION_CAUSE, RECOG_COMPLETION_CAUSE);
            putChannelVariable(params, DeepAsrUrlParam.RESULT, RECOG_RESULT);
            putChannelVariable(params, DeepAsrUrlParam.REC_INPUT_MODE, RECOG_INPUT_MODE);
            putChannelVariable(params, DeepAsrUrlParam.AUDIO_URL, RECOG_WAVEFORM_URI);
            DialogUtils.logParameters(this, app, params);
            readStepResult(() -> resultHandler.parseAsrResults(params, this), "Recognition result cannot be read");
            mainDialogAlgorithm();

            int returnCode = printer.applyAction();
            // As on the first step: -1 asks for the critical-error handling, -2 is a setup error.
            if (returnCode == -1 || returnCode == -2) {
                OmIvrReturnCode ivrErrorCode = printer.getIvrErrorCode();
                event = DialogEvent.DIALOG_CRITICAL_ERROR_EVENT;
                errorDescription = "IVR step error: " + ivrErrorCode;
                eventData = "errorType=IVRerror;ivrError=" + ivrErrorCode;
                mainDialogAlgorithm();
                printer.applyAction();
                if (returnCode == -2) {
                    setupError = 2;
                    handleDialogSetupError();
                }
            }
            return printer.getAppliedAction();
        }
    }

    /**
     * Reads the result of the last action into the result handler for a step; a result that
     * cannot be read ends the dialog as a critical error.
     */
    private void readStepResult(Runnable parse, String failure) {
        event = DialogEvent.DIALOG_STEP_EVENT;
        try {
            parse.run();
        } catch (RuntimeException e) {
            logger.logError(LOG_PREFIX + failure + ": " + DiaManTUtils.getStackTrace(e));
            event = DialogEvent.DIALOG_CRITICAL_ERROR_EVENT;
            errorDescription = failure + ": " + e;
        }
    }

    private void putChannelVariable(Map<String, String> params, String param, String variable) throws AgiException {
        String value = agiChannel.getVariable(variable);
        if (value != null) {
            params.put(param, value);
        }
    }

    // ---------------------------------------------------------------- the step

    /**
     * Runs one step of the dialog on the result the result handler holds and the current event:
     * the next action is chosen, its response built and printed, and the step logged. An exit or a
     * transfer closes the dialog.
     */
    public void mainDialogAlgorithm() {
        synchronized (lock) {
            if (closed) {
                logger.logWarning(LOG_PREFIX + "Step requested on a closed dialog. Ignored.");
                return;
            }
            step++;
            stepTimestamp = System.currentTimeMillis();
            lastAccessedTime = stepTimestamp;
            stepEvents = new ArrayList<>();
            stepKvps = new ArrayList<>();
            reaction = null;
            semanticResults = null;
            logger.logGreen(LOG_PREFIX + "----- Step " + step + " [event: " + event + "] -----");

            PromptAction action;
            try {
                action = runStep();
            } catch (Exception e) {
                logger.logError(LOG_PREFIX + "Exception in step " + step + ": " + DiaManTUtils.getStackTrace(e));
                errorDescription = "Exception in dialog step: " + e;
                action = criticalErrorAction();
            }
            finishStep(action);
        }
    }

    private PromptAction runStep() {
        if (event == DialogEvent.DIALOG_SETUP_ERROR || event == DialogEvent.DIALOG_CRITICAL_ERROR_EVENT) {
            return criticalErrorAction();
        }

        ResultError resultError = null;
        if (event != DialogEvent.DIALOG_WELCOME_EVENT) {
            try {
                semanticResults = resultHandler.scoreResults(this);
            } catch (ResultError e) {
                logger.logWarning(LOG_PREFIX + "Result rejected: " + e.getMessage());
                resultError = e;
            }
        }
        ResultType resultType = resultHandler.getResultType();
        // A repeat request wins over the scoring error: its command slot (AUX_rule) is never scored.
        resultError = resultType == ResultType.REPEAT ? null : resultError;
        dialogState.update(this, resultError);
        logger.log(LOG_PREFIX + "Result type: " + resultType + ". " + resultHandler);

        DialogEvent stepEvent = null;
        if (resultError != null) {
            stepEvent = DialogEvent.DIALOG_NO_MATCH_EVENT;
        } else {
            switch (resultType) {
                case USER_HANGUP:
                    userHangUp = true;
                    return closingAction(DialogEvent.DIALOG_CLOSE, LogExitReason.FAR);
                case EXIT:
                    return closingAction(DialogEvent.DIALOG_TERMINATION_EVENT, LogExitReason.NEAR);
                case SILENCE_EXIT:
                    return closingAction(DialogEvent.DIALOG_SILENT_TERMINATION_EVENT, LogExitReason.NEAR);
                case THANKS_EXIT:
                    return closingAction(DialogEvent.DIALOG_THANKS_TERMINATION_EVENT, LogExitReason.THANKS_EXIT);
                case TRANSFER:
                    return operatorTransferAction(DialogEvent.DIALOG_AGENT_TRANSFER_EVENT);
                case ERROR:
                    errorDescription = "Recognition error: " + resultHandler.getErrorType();
                    return criticalErrorAction();
                case NO_INPUT:
                    stepEvent = DialogEvent.DIALOG_NO_INPUT_EVENT;
                    break;
                case NO_MATCH:
                case LOW_CONFIDENCE:
                    stepEvent = DialogEvent.DIALOG_NO_MATCH_EVENT;
                    break;
                case REPEAT:
                    stepEvent = DialogEvent.DIALOG_REPROMPT_REQUEST_EVENT;
                    break;
                case HELP:
                    stepEvent = DialogEvent.DIALOG_HELP_REQUEST_EVENT;
                    break;
                case RESULTS_READY:
                    if (event != DialogEvent.DIALOG_WELCOME_EVENT) {
                        applyResults(semanticResults);
                    }
                    break;
                default:
                    break;
            }
        }

        if (dialogState.isMaxErrorsReached()) {
            logger.logWarning(LOG_PREFIX + "Maximum errors reached.");
            return maxErrorsAction();
        }

        if (stepEvent != null) {
            event = stepEvent;
            trackers.declareDialogEvent(stepEvent, eventData);
        }
        trackers.applyTrackers(this, targetList, dialogState.getLastAction());
        // The welcome, error and request events are answered with their reaction before the action.
        if (event != DialogEvent.DIALOG_STEP_EVENT) {
            Reaction eventReaction = reactionList.getReaction(event);
            if (eventReaction.getEventType() != null) {
                reaction = eventReaction;
            }
        }

        PromptAction action = selectAction();
        dialogState.setLastAction(action);
        if (dialogState.isMaxSameStatesReached()) {
            logger.logWarning(LOG_PREFIX + "Maximum same-state events reached with action '" + action.getName() + "'.");
            return maxErrorsAction();
        }
        return action;
    }

    /**
     * Fills the fields from the scored result: the answer to a confirmation first, then every
     * entity with a field of its name, then the implicit confirmations of the last action, and
     * last the intent.
     */
    private void applyResults(SemanticResultDM result) {
        if (result == null) {
            return;
        }
        PromptAction lastAction = dialogState.getLastAction();

        DiamantEntity confirmation = result.getEntityByName(app.getConfirmationSlot());
        if (confirmation != null && lastAction instanceof ConfirmAction) {
            String answer = confirmation.getFirstInstanceValue();
            FieldStatus status = null;
            if (app.getPositiveConfirmationValue().equals(answer)) {
                status = FieldStatus.EXPLICITLY_CONFIRMED;
            } else if (app.getNegativeConfirmationValue().equals(answer)) {
                status = FieldStatus.CONFIRMATION_FAILED;
            }
            if (status != null) {
                for (String fieldName : StringUtils.split(lastAction.getFieldsToElicit(), ", ")) {
                    Field field = fieldList.getField(fieldName);
                    if (field != null) {
                        logger.logInfo(LOG_PREFIX + "Field '" + fieldName + "' " + status.getExternalValue() + ".");
                        field.changeStatus(status);
                    }
                }
            }
            result.markEntity(app.getConfirmationSlot());
        }

        for (DiamantEntity entity : result.getUnHandledEntities()) {
            Field field = fieldList.getField(entity.getEntityName());
            // The intent is taken by the intent policy from the result's intents.
            if (field == null || field instanceof IntentField || CollectionUtils.isEmpty(entity.getDiamantEntityInstances())) {
                continue;
            }
            field.updateInstanceFromNLU(entity);
            entity.markAsHandled();
            logger.logInfo(LOG_PREFIX + "Field '" + field.getName() + "' = '" + field.maskInstanceValue(field.getFieldInstanceValue(), SensitiveDataMasker.FILE_LOG) + "'.");
        }

        if (lastAction != null) {
            for (String fieldName : lastAction.getImplicitlyConfirmedFields()) {
                Field field = fieldList.getField(fieldName);
                // A field answered again in this turn is not confirmed by it.
                if (field != null && field.isDefined() && !field.isValueFresh()) {
                    field.changeStatus(FieldStatus.IMPLICITLY_CONFIRMED);
                }
            }
        }

        intentPolicy.updateIntent(this, fieldList.getDialogAct(), target, fieldList);
    }

    /**
     * Lets the targets pick the next action. Target changes, announcements (played before the
     * action that follows) and backend calls go round again.
     */
    private PromptAction selectAction() {
        PromptID targetChangeMessage = new PromptID();
        PromptID announcement = null;
        boolean targetChanged = false;
        boolean isNewTarget = false;

        for (int i = 0; i < MAX_SELECTIONS_PER_STEP; i++) {
            Target selected = targetList.selectTarget(this);
            if (selected == null) {
                throw new IllegalStateException("No target applies and no default target is declared.");
            }
            if (target == null) {
                isNewTarget = true;
            } else if (!selected.equals(target)) {
                logger.logInfo(LOG_PREFIX + "Target changed from '" + target.getName() + "' to '" + selected.getName() + "'.");
                targetChanged = true;
            }
            target = selected;
            target.evaluateTasks(this, fieldList, logger);

            PromptAction action;
            try {
                action = target.getTargetStatus() == TargetStatus.COMPLETED
                        ? target.getTargetAction(this, requestIntentActions())
                        : findTaskAction(target.getApplicableTasks());
            } catch (TargetChange change) {
                logger.logInfo(LOG_PREFIX + "Target change requested by target '" + target.getName() + "'.");
                if (change.getMessagePID() != null) {
                    targetChangeMessage = change.getMessagePID();
                }
                if (StringUtils.isNotEmpty(change.getLogEvent())) {
                    addEvent(new LogEntry(new LogEvent.LogEventBuilder().event(change.getLogEvent()).build()));
                }
                continue;
            }
            if (action == null) {
                throw new IllegalStateException("No action for the tasks " + target.getApplicableTasks() + " of target '" + target.getName() + "'.");
            }
            if (action instanceof BackendAction) {
                callBackend((BackendAction) action);
                continue;
            }

            prepareAction(action, announcement, targetChangeMessage, targetChanged, isNewTarget);
            if (action.getActionType() == ActionType.ANNOUNCEMENT) {
                logger.logInfo(LOG_PREFIX + "Announcement '" + action.getName() + "' is played before the next action.");
                target.setLastAnnounceTaskAsCompleted(fieldList, action);
                dialogState.setLastAction(action);
                addActionEvents(action);
                announcement = action.getBoundPid();
                targetChangeMessage = new PromptID();
                targetChanged = false;
                isNewTarget = false;
                reaction = null;
                continue;
            }
            return action;
        }
        throw new IllegalStateException("No action found after " + MAX_SELECTIONS_PER_STEP + " target changes, announcements and backend calls.");
    }

    /**
     * The request-intent actions a completed target picks from: the target's own and those of the
     * action list.
     */
    private List<PromptAction> requestIntentActions() {
        List<PromptAction> actions = new ArrayList<>();
        if (target.hasTargetAction()) {
            actions.add(target.getTargetAction());
        }
        actions.addAll(actionList.list());
        return actions;
    }

    /**
     * The action for the applicable tasks of the target, all of one type: among the actions of
     * that type whose tasks are all applicable, whose field condition holds and whose activation
     * conditions apply, the one covering most tasks; on a tie the first in config order.
     */
    private PromptAction findTaskAction(List<Task> applicableTasks) {
        if (CollectionUtils.isEmpty(applicableTasks)) {
            return null;
        }
        ActionList candidates;
        switch (applicableTasks.get(0).getType()) {
            case EXPLICIT_CONFIRMATION:
                candidates = confirmations;
                break;
            case SUGGESTION:
                candidates = suggestions;
                break;
            case DISAMBIGUATION:
                candidates = disambiguations;
                break;
            case ANNOUNCEMENT:
                candidates = announcements;
                break;
            default:
                candidates = actionList;
                break;
        }
        PromptAction selected = null;
        int covered = 0;
        for (PromptAction action : candidates.list()) {
            List<Task> actionTasks = action.getActionTasks().list();
            if (actionTasks.isEmpty() || !applicableTasks.containsAll(actionTasks) || actionTasks.size() <= covered) {
                continue;
            }
            if (!isFieldConditionMet(action) || !isActivationConditionMet(action)) {
                continue;
            }
            selected = action;
            covered = actionTasks.size();
        }
        if (selected != null) {
            logger.logInfo(LOG_PREFIX + "Action '" + selected.getName() + "' selected for target '" + target.getName() + "'.");
        }
        return selected;
    }

    /**
     * The whenField/hasValue condition of the action: the field holds the value (or the value of
     * the referenced field).
     */
    private boolean isFieldConditionMet(PromptAction action) {
        String conditionSlot = action.getActionAttributes().getConditionSlot();
        if (StringUtils.isEmpty(conditionSlot)) {
            return true;
        }
        Field field = fieldList.getField(conditionSlot);
        String conditionValue = action.getActionAttributes().getConditionValue();
        if (field == null || conditionValue == null) {
            return field != null && field.isAnswered();
        }
        return DialogUtils.isFieldInstanceValueApplicable(field.getFieldInstances(), conditionValue, "any", fieldList);
    }

    private boolean isActivationConditionMet(PromptAction action) {
        if (action.getActivationConditionTree() == null) {
            return true;
        }
        boolean applicable = action.getActivationConditionTree().isConditionTreeApplicable(this, target, null, null);
        action.getActivationConditionTree().resetNodes();
        return applicable;
    }

    /**
     * Readies the action's prompt for the step: the announcement played before it, the pre-prompts
     * of the NLG engine (target change, target intro, reaction, nice-user reaction), then the
     * prompt of the escalation level, bound to the field values.
     */
    private void prepareAction(PromptAction action, PromptID announcement, PromptID targetChangeMessage,
                               boolean targetChanged, boolean isNewTarget) {
        action.clearPrePrompt();
        if (announcement != null) {
            action.setPrePromptMessage(announcement);
        }
        nlgEngine.addPrePromptMessagesToAction(this, action, targetChangeMessage, targetChanged, isNewTarget);
        nlgEngine.addNiceUserReactionPrompt(this, reactionList, action);
        action.preparePrompt(this);
        nlgEngine.getDynamicPrompt(action, fieldList, logger);
    }

    /**
     * Calls the custom-module function of a backend action (or its simulated values) and fills
     * its output fields.
     */
    private void callBackend(BackendAction action) {
        CustomModuleCall call = action.getCustomModuleCall();
        int callCount = backendCalls.merge(action.getName(), 1, Integer::sum);
        logger.logInfo(LOG_PREFIX + "Backend action '" + action.getName() + "' calls " + call);
        Map<String, ApiField> outputs;
        Simulations simulations = app.getSimulations();
        if (simulations.backEndActionHasSimulations(logger, action.getName())) {
            outputs = simulations.simulateBackendActionValues(logger, call.getOutputFieldNames(), action.getName(), callCount);
        } else {
            Map<String, ApiField> inputs = new HashMap<>();
            for (String fieldName : call.getInputFieldNames()) {
                Field field = fieldList.getField(fieldName);
                if (field != null) {
                    inputs.put(fieldName, ApiField.builder().name(fieldName).valueFresh(field.isValueFresh())
                            .droppedValue(field.getDroppedFieldInstance()).value(field.getFieldInstanceValue())
                            .values(field.getFieldInstanceValues()).status(field.getStatus()).build());
                }
            }
            BackendReponse response = ((CustomModule) customModule).applyCustomAction(call.getFunction(), inputs, call.getOutputFieldNames());
            outputs = response != null ? response.getOutputParams() : null;
        }
        for (String fieldName : call.getOutputFieldNames()) {
            Field field = fieldList.getField(fieldName);
            if (field != null) {
                field.updateInstanceFromBackendAction(outputs != null ? outputs.get(fieldName) : null);
            }
        }
        dialogState.setLastAction(action);
        addActionEvents(action);
    }

    /**
     * The action that ends the dialog on a closing result (hang-up, exit): the reaction of the event
     * is its prompt.
     */
    private PromptAction closingAction(DialogEvent closingEvent, LogExitReason exitReason) {
        event = closingEvent;
        addExitEvent(LogEvent.LogEventType.HUP, exitReason);
        ExitAction exitAction = new ExitAction(closingEvent.name(), new ActionAttributes.ActionAttributesBuilder().build(),
                reactionPrompts(closingEvent), new ArrayList<>(), null, null);
        prepareAction(exitAction, null, new PromptID(), false, false);
        return exitAction;
    }

    private PromptAction maxErrorsAction() {
        addExitEvent(LogEvent.LogEventType.MAX_ERRORS, LogExitReason.MAX_REJECTIONS);
        return operatorTransferAction(DialogEvent.DIALOG_MAX_ERRORS_EVENT);
    }

    /**
     * A critical error transfers to the operator when the application asks for it; otherwise the
     * dialog ends with the platform error prompt. Either way the error is declared to the health
     * manager.
     */
    private PromptAction criticalErrorAction() {
        DialogEvent errorEvent = event == DialogEvent.DIALOG_SETUP_ERROR ? DialogEvent.DIALOG_SETUP_ERROR : DialogEvent.DIALOG_CRITICAL_ERROR_EVENT;
        event = errorEvent;
        fieldList.getCriticalErrorField().updateInstanceValue("true");
        boolean transfer = app.transferOnCriticalErrorEnabled();
        String data = (errorEvent == DialogEvent.DIALOG_SETUP_ERROR ? "SETUP_ERROR " : "")
                + (eventData != null ? eventData : StringUtils.defaultString(errorDescription, "Critical error"));
        logger.logError(LOG_PREFIX + "Critical error: " + data);
        DialogManager dm = DialogManager.getInstance();
        if (dm.hasHealthManager()) {
            dm.getHealthManager().declareSystemError(app.getAppName(), data, transfer, "did=" + dialogId);
        }
        if (transfer) {
            return operatorTransferAction(errorEvent);
        }
        addExitEvent(LogEvent.LogEventType.HUP, LogExitReason.CRITICAL_ERROR);
        ExitAction exitAction = new ExitAction(errorEvent.name(), new ActionAttributes.ActionAttributesBuilder().build(),
                new EnumMap<>(Locale.class), new ArrayList<>(), null, null);
        exitAction.clearPrePrompt();
        if (promptLibrary != null && promptLibrary.getErrorPID() != null) {
            exitAction.setPrePromptMessage(promptLibrary.getErrorPID());
        }
        exitAction.preparePrompt(this);
        return exitAction;
    }

    /**
     * Transfers to the operator of the application's transfer-to-operator list for the reason of
     * the event; the reaction of the event is the transfer prompt.
     */
    private PromptAction operatorTransferAction(DialogEvent reason) {
        event = reason;
        TransferToOperator operator = app.getTransferToOperatorByReason(reason);
        String transferTarget = operator.getTarget();
        if (StringUtils.startsWith(transferTarget, "#F_")) {
            transferTarget = DialogUtils.getFirstDynamicFieldInstance(transferTarget, fieldList);
        }
        logger.logInfo(LOG_PREFIX + "Transfer to operator '" + transferTarget + "' [reason: " + operator.getReason() + "].");
        addEvent(new LogEntry(LogTask.newHandOffInstance(reason)));
        TransferAction transferAction = new TransferAction("TransferToOperator", new ActionAttributes.ActionAttributesBuilder().build(),
                reactionPrompts(reason), new ArrayList<>(), DialogUtils.getAttachedData(this, operator.getAttachedData()), operator.getId(), transferTarget,
                operator.getReason(), null);
        prepareAction(transferAction, null, new PromptID(), false, false);
        return transferAction;
    }

    /**
     * The prompts of the event's reaction, copied, for an action built by the dialog; none when the
     * event has no plain reaction.
     */
    private Map<Locale, PromptList> reactionPrompts(DialogEvent dialogEvent) {
        Map<Locale, PromptList> prompts = new EnumMap<>(Locale.class);
        Reaction eventReaction = reactionList.getReaction(dialogEvent);
        if (eventReaction.getEventType() != null && eventReaction.getPrompts() != null) {
            eventReaction.getPrompts().forEach((locale, promptList) -> prompts.put(locale, promptList.getCopy()));
        }
        // Its prompt is the action's own, so it is not added again as a pre-prompt.
        reaction = null;
        return prompts;
    }

    /**
     * Ends the step: the action becomes the last action, its response is built and printed, the
     * step is logged, and the dialog closes after an exit or a transfer.
     */
    private void finishStep(PromptAction action) {
        if (target == null) {
            // A step that failed before any target was chosen still reports one.
            target = targetList.getDefault();
        }
        if (dialogState.getLastAction() != action) {
            dialogState.setLastAction(action);
        }
        if (target != null) {
            target.updateCompletedTaskReferents(action, fieldList);
        }
        addActionEvents(action);

        WebServiceStatus status = customModule instanceof CustomModuleAdaptor ? ((CustomModuleAdaptor) customModule).getWebServiceStatus() : null;
        DialogResponse response = new DialogResponse();
        StringBuilder out = new StringBuilder();
        dialogResponse = response;
        try {
            DialogResponseFactory.setHeaderData(response, this);
            // The pre-prompt (reactions, intro, announcements) is played before the prompt and
            // reported apart from it.
            PromptID prePrompt = action.getPrePrompt();
            if (prePrompt != null && StringUtils.isNotBlank(prePrompt.getString())) {
                response.getReactions().add(prePrompt.isSensitive() ? "***"
                        : DialogUtils.normalizePrompt(promptLibrary.replaceAnnouncementPropertiesStr(prePrompt.getString(), logger)).trim());
            }
            dialogPrinter.printHeader(out);
            if (action instanceof TransferAction) {
                closeDialog = true;
                TransferAction transferAction = (TransferAction) action;
                DialogResponseFactory.setTransferDialogData(transferAction, response, this, transferAction.getTransferTarget(),
                        transferAction.getTransferReason(), status);
                TransferModule transferModule = app.getTransferModuleById(transferAction.getTransferModuleId(), logger);
                dialogPrinter.printTransferDialog(out, transferAction, new PromptID[]{transferAction.getBoundPid()}, transferModule,
                        app.getTelephonyProvider());
            } else if (action instanceof ExitAction) {
                closeDialog = true;
                ExitAction exitAction = (ExitAction) action;
                String attachedData = DialogUtils.getAttachedData(this, exitAction.getAttachedData());
                DialogResponseFactory.setExitDialogData(response, this, exitAction, attachedData, status);
                dialogPrinter.printTerminationDialog(exitAction, out, dialogId);
            } else {
                DialogResponseFactory.setActionData(response, this, action, grammarManager, status);
                dialogPrinter.printAction(out, dialogId, action, grammarManager);
            }
            dialogPrinter.printFooter(out);
        } catch (Exception e) {
            logger.logError(LOG_PREFIX + "Exception while printing step " + step + ": " + DiaManTUtils.getStackTrace(e));
            if (event != DialogEvent.DIALOG_CRITICAL_ERROR_EVENT && event != DialogEvent.DIALOG_SETUP_ERROR) {
                // The step ends as a critical error rather than with a partial response.
                errorDescription = "Exception while printing step: " + e;
                finishStep(criticalErrorAction());
                return;
            }
        }
        printedOutput = out.toString();
        logger.log(LOG_PREFIX + "Step " + step + " ends with action '" + action.getName() + "' (" + action.getActionType() + ").");
        logger.log(LOG_PREFIX + DialogUtils.getFieldsStatus(fieldList));

        if (loggingHandler != null) {
            closeLogged = closeDialog;
            loggingHandler.logDialogStep(response);
        }
        trackers.resetStep();
        fieldList.markNotFresh();
        inferences.forEach(inference -> inference.setCalledAtThisStep(false));
        event = DialogEvent.DIALOG_STEP_EVENT;
        eventData = null;

        if (closeDialog) {
            closeDialog();
        }
    }

    // ---------------------------------------------------------------- events

    /**
     * Adds the loggers of an applicable log entry to the events of the step and of the dialog;
     * key/value pairs go to the step's pairs.
     */
    public void addEvent(LogEntry logEntry) {
        if (logEntry == null || !logEntry.isApplicable(this)) {
            return;
        }
        boolean allowDuplicates = !"false".equals(app.getApplicationProperty(ApplicationProperty.ALLOW_DUPLICATED_EVENTS));
        for (EventLogger eventLogger : logEntry.getEventLoggers()) {
            EventLogger copy = eventLogger.copyInstance();
            if (copy instanceof LogKvps) {
                stepKvps.add((LogKvps) copy);
                continue;
            }
            if (!allowDuplicates && allEvents.contains(copy)) {
                continue;
            }
            copy.setIndex(allEvents.size());
            allEvents.add(copy);
            stepEvents.add(copy);
            logger.log(LOG_PREFIX + "Event: " + copy.format());
        }
    }

    private void addActionEvents(PromptAction action) {
        action.getLogEntries().forEach(this::addEvent);
    }

    /**
     * Adds the event that ends the dialog (a hang-up, maximum errors) with its exit reason.
     */
    private void addExitEvent(LogEvent.LogEventType type, LogExitReason exitReason) {
        addEvent(new LogEntry(new LogEvent.LogEventBuilder().event(type.getEventValue()).exitReason(exitReason.name()).build()));
    }

    // ---------------------------------------------------------------- closing

    /**
     * The platform closes the dialog (the caller hung up): the close is logged and the dialog ends.
     */
    public void handleCloseRequest() {
        synchronized (lock) {
            if (closed) {
                return;
            }
            logger.logInfo(LOG_PREFIX + "Close request received.");
            userHangUp = true;
            event = DialogEvent.DIALOG_CLOSE;
            addExitEvent(LogEvent.LogEventType.HUP, LogExitReason.FAR);
            resultHandler.parseAppEndResult();
            closeDialog();
        }
    }

    /**
     * The dialog has been inactive too long: it ends as a session timeout.
     */
    public void forceDialogTermination() {
        synchronized (lock) {
            if (closed) {
                return;
            }
            logger.logWarning(LOG_PREFIX + "Dialog inactive since " + DiaManTUtils.printDateTime(lastAccessedTime) + ". Forcing termination.");
            sessionTimeout = true;
            addExitEvent(LogEvent.LogEventType.HUP, LogExitReason.SESSION_TIMEOUT);
            closeDialog();
        }
    }

    /**
     * The call could not be set up: the error is declared and the dialog ends.
     */
    public void handleDialogSetupError() {
        synchronized (lock) {
            logger.logError(LOG_PREFIX + "Dialog setup error " + setupError + ": " + errorDescription);
            DialogManager dm = DialogManager.getInstance();
            if (dm.hasHealthManager()) {
                dm.getHealthManager().declareSystemError(app.getAppName(), "SETUP_ERROR " + StringUtils.defaultString(eventData, errorDescription), false,
                        "did=" + dialogId + ";setupError=" + setupError);
            }
            addEvent(new LogEntry(LogTask.newHandOffInstance(DialogEvent.DIALOG_SETUP_ERROR)));
            closeDialog();
        }
    }

    /**
     * Ends the dialog once: the custom module and the profile are closed, the last step is logged
     * with the close, the dialog leaves the active dialogs, and the log is closed. Later calls do
     * nothing.
     */
    public void closeDialog() {
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            closeDialog = true;
            logger.logInfo(LOG_PREFIX + "Closing dialog after " + step + " step(s).");
            try {
                CustomModuleHandler.close(customModule, fieldList, dialogId);
            } catch (Exception e) {
                logger.logError(LOG_PREFIX + "Custom module failed to close: " + e.getMessage());
            }
            if (userProfileActive && profileRestored && StringUtils.isNotEmpty(userProfileId)) {
                try {
                    app.saveProfile(userProfileId, fieldList, logger);
                } catch (Exception e) {
                    logger.logError(LOG_PREFIX + "Profile not saved: " + e.getMessage());
                }
            }
            if (loggingHandler != null) {
                if (!closeLogged && dialogResponse != null) {
                    // The last step is logged already; logged again, it only writes the close.
                    loggingHandler.close();
                    dialogResponse.setLogged(true);
                    closeLogged = true;
                    // The close's end type (hang-up, session timeout...) is filled before it is logged.
                    DialogResponseFactory.fillMetadata(dialogResponse, this, false, "");
                    loggingHandler.logDialogStep(dialogResponse);
                }
                loggingHandler.close();
            }
            DialogController dialogController = DialogManager.getInstance().getDialogController();
            if (dialogController != null) {
                dialogController.removeDialog(dialogId);
            }
            logger.logInfo(LOG_PREFIX + "Dialog closed. Events: " + allEvents.stream().map(EventLogger::format).collect(Collectors.joining(", ")));
            if (logger.getLogOptions().isOn()) {
                logger.closeLogger();
            }
        }
    }

    // ---------------------------------------------------------------- platform data

    /**
     * Reads attached data into the dialog. Data from the platform is taken as given; otherwise (or
     * when it is empty) the application's attached-data module is asked: the custom module or
     * omCTI. Each "key:value" (or key=value) pair, separated by ';', goes where the application's
     * attached-data parameter of its key says: the connection id, DNIS, ANI or a field.
     */
    public void parseAttachedData(String attachedData, boolean fromPlatform) {
        String data = attachedData;
        if (!fromPlatform || StringUtils.isEmpty(data)) {
            switch (app.getAttachedDataModule()) {
                case CUSTOM_MODULE:
                    if (customModule instanceof CustomModule) {
                        data = ((CustomModule) customModule).getIncomingAttachedData();
                    }
                    break;
                case OM_CTI:
                    OmCtiService omCtiService = app.getOmCtiService(logger);
                    if (omCtiService != null) {
                        data = omCtiService.getCallData(connectionID, logger);
                    }
                    break;
                default:
                    break;
            }
        }
        if (StringUtils.isEmpty(data)) {
            logger.log(LOG_PREFIX + "No attached data.");
            return;
        }
        if (app.hasLogAttachedData()) {
            logger.log(LOG_PREFIX + "Attached data: " + data);
        }
        customModule.setAttachedData(data);

        for (String pair : StringUtils.split(data, ";")) {
            int separator = StringUtils.indexOfAny(pair, ":=");
            if (separator < 1) {
                continue;
            }
            String key = pair.substring(0, separator).trim();
            String value = StringUtils.strip(pair.substring(separator + 1).trim(), "'\"");
            for (ADParam param : app.getAttachedDataParams()) {
                if (!key.equals(param.getKey())) {
                    continue;
                }
                if (app.getConnIdType() == Application.CONNID_FROM_ATTACHED_DATA && param.isToConnectionId()) {
                    connectionID = value;
                }
                if (param.isToDnis()) {
                    fieldList.getDnisField().updateInstanceValue(value);
                }
                if (param.isToAni()) {
                    fieldList.getAniField().updateInstanceValue(value);
                }
                if (param.getFieldName() != null) {
                    Field field = fieldList.getField(param.getFieldName());
                    if (field != null) {
                        field.updateInstanceValue(value);
                    } else {
                        logger.logError(LOG_PREFIX + "Attached data key '" + key + "' is linked to a missing field: " + param.getFieldName());
                    }
                }
            }
        }
    }

    /**
     * With the application's attached-data simulation on, the simulated values fill the fields.
     */
    public void handleADSimulations() {
        Simulations simulations = app.getSimulations();
        if (app.useAttachedDataSimulation() && simulations.isSimulationsModeOn()) {
            simulations.simulateAttachedData(logger, fieldList);
        }
    }

    /**
     * Sets the device type from the ANI and writes it to the line type field: unknown for an empty
     * ANI or one of the application's unknown ANI formats, mobile for an ANI with one of its mobile
     * prefixes, landline otherwise; undefined when the application declares no mobile prefixes.
     */
    public void setLineTypeField() {
        String ani = fieldList.getAniField().isDefined() ? fieldList.getAniField().getFieldInstanceValue() : "";
        if (StringUtils.isEmpty(ani) || StringUtils.equalsAny(ani, app.getUnknownANIFormats())) {
            deviceType = DeviceType.UNKNOWN;
        } else if (app.getMobilePrefixes().length == 0) {
            deviceType = DeviceType.UNDEFINED;
        } else if (StringUtils.startsWithAny(ani, app.getMobilePrefixes())) {
            deviceType = DeviceType.MOBILE;
        } else {
            deviceType = DeviceType.LANDLINE;
        }
        fieldList.getLineTypeField().updateInstanceValue(deviceType.getValue());
        logger.logInfo(LOG_PREFIX + "Line type: " + deviceType.getValue());
    }
}
