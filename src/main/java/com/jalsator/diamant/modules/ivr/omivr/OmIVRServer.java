/*
 * Runs a FastAGI server that takes incoming calls and drives one dialog per call. The constructor
 * reads pool sizes and port from the platform configuration and starts the server thread at once;
 * shutdown stops it. For each call, service derives a dialog id from the SIP call id, creates the
 * dialog and loads initial values from channel variables and attached data. It then answers, runs
 * the first dialog step and loops over further steps until a transfer, an exit, a null action, a
 * hang-up or an error ends it, and finally closes the dialog.
 */
package com.jalsator.diamant.modules.ivr.omivr;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.ConnectionIdOptions;
import com.jalsator.diamant.application.transfer.ADParam;
import com.jalsator.diamant.application.transfer.AttachedDataModule;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogEvent;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.eventtrackers.TrackerList;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.platformfields.AniField;
import com.jalsator.diamant.dialog.components.fields.platformfields.DnisField;
import com.jalsator.diamant.dialog.output.printers.DialogPrinter;
import com.jalsator.diamant.dialog.output.printers.ivrs.OmIvrPrinter;
import com.jalsator.diamant.license.LicenseException;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.platformconfig.PlatformConfigParser;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiHangupException;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.fastagi.AgiServerThread;
import org.asteriskjava.fastagi.BaseAgiScript;
import org.asteriskjava.fastagi.DefaultAgiServer;

public class OmIVRServer extends BaseAgiScript {

    /**
     * Created and started by the constructor and stopped by shutdown; it is the only state this
     * object keeps across calls.
     */
    private AgiServerThread serverThread;

    public OmIVRServer() {

        serverThread = new AgiServerThread();
        // This object is the script the server calls for every connection, so service runs on pool
        // threads and keeps all per-call state in local variables.
        DefaultAgiServer server = new DefaultAgiServer(this);

        //Load the omIVR params from platformConfig
        OmIVRParams omIVRParams = DialogManager.getInstance().getConfigurationManager().getPlatformConfigurationParser().getOmIVRParams();
        // Values are read once here, so later changes to the platform configuration do not resize
        // or move a running server.
        server.setPoolSize(omIVRParams.getPoolSize());
        server.setMaximumPoolSize(omIVRParams.getMaxPoolSize());
        server.setPort(omIVRParams.getPort());

        serverThread.setAgiServer(server);
        // A non-daemon thread keeps the JVM alive while the server runs, until shutdown is called.
        serverThread.setDaemon(false);
        // Listening starts inside the constructor, so creating an instance opens the port.
        serverThread.startup();
        DialogManager.getInstance().log("OmIVRServer:> OmIVRServer started..");

    }

    public void shutdown() {
        DialogManager.getInstance().log("OmIVRServer:> Closing omIVR server...");
        this.serverThread.shutdown();
    }

    public void service(AgiRequest request, AgiChannel channel) throws AgiException {

        String ani, dnis, appName, dialogId, callId;
        DialogManager manager = DialogManager.getInstance();

        manager.log("OmIVRServer:> Call arrived on channel " + (channel.getName()));

        // The application to run comes from the "app" parameter of the AGI request; ANI, SIP call
        // id and dialled number come from channel variables.
        appName = request.getParameter("app");
        ani = channel.getFullVariable("${CALLERID(ani)}");
        callId = channel.getFullVariable("${SIPCALLID}");

        // Every call starts with the configured app-to-app variable set to "false" on its channel.
        channel.setVariable(DialogManager.getInstance().getConfigurationManager()
                .getPlatformConfigurationParser().getOmIVRParams().getApaToAppVariable(), "false"); // a4a flag
        manager.logInfo("OmIVRServer:> DialogID: " + callId);
        dnis = channel.getFullVariable("${CALLERID(dnid)}");

        // Only the part before the first '@' is kept, so "abc123@host" becomes "abc123".
        if (callId.contains("@")) {
            callId = callId.substring(0, callId.indexOf('@'));
        }

        PlatformConfigParser platformConfigurationParser = manager.getConfigurationManager().getPlatformConfigurationParser();
        int dialogIDSize = platformConfigurationParser.getDialogIDSize();
        String dialogIDPrefix = StringUtils.defaultString(platformConfigurationParser.getDialogIDPrefix());
        int prefixSize = 0;
        if (StringUtils.isNotEmpty(dialogIDPrefix)) {
            prefixSize = dialogIDPrefix.length();
        }
        if (callId.length() > dialogIDSize) {
            // keep the trailing characters of the call id so that prefix and id fit the configured size
            String sipCallId = callId.substring(callId.length() - dialogIDSize + prefixSize, callId.length());
            dialogId = dialogIDPrefix + sipCallId;
        } else {
            // use the whole call id if it is shorter than the room left after the prefix
            int tail = dialogIDSize - prefixSize;
            if (tail > callId.length()) {
                dialogId = dialogIDPrefix + callId;
            } else {
                String sipCallId = callId.substring(callId.length() - tail, callId.length());
                dialogId = dialogIDPrefix + sipCallId;
            }
        }

        manager.logInfo("OmIVRServer:> Call info app: " + appName + ", ani: " + ani + ", dnis:" + dnis + ", callId-dialogId: " + dialogId);

        Dialog dialog;
        try {
            // On a license failure no dialog exists, so the error goes to the Asterisk log through
            // the Log application and the call returns unanswered.
            dialog = manager.getDialogController().createOmIVRDialog(request, channel, dialogId, appName, ani, dnis);
        } catch (LicenseException ex) {
            String logString = "Cannot acquire license for dialogId '" + dialogId + "'. Reason: " + ExceptionUtils.getMessage(ex);
            manager.logError(logString);
            channel.exec("Log", new String[]{"ERROR", "Cannot acquire license for id '" + dialogId + "'.    "});
            return;
        }
        manager.log("OmIVRServer:>Dialog Initialized. Checking Initial Params.");

        try {
            // Both steps run before answering; handleAttachedData runs after the channel-variable
            // pass, so for a field both write, the attached data update comes last.
            initializeDialogParams(dialog, channel);

            manager.log("OmIVRServer:> Checking AttachedData");
            handleAttachedData(dialog, channel);
        } catch (AgiException ex) {
            dialog.getLogger().logError("OmIVRServer:> Caught exception before answering: " + ex);
            // An AGI failure here closes the dialog and rethrows, so the call is never answered
            // and the server receives the exception.
            dialog.closeDialog();
            throw ex;
        }

        manager.log("OmIVRServer:>Answering call... dialogId: " + dialogId);
        // Stays true only if answering and the initial request succeed; both catch blocks clear
        // it, so the step loop is skipped.
        boolean dialogRequired = true;
        try {
            channel.answer();

            manager.logInfo("OmIVRServer:> Channel answered. Handling initial dialog request... dialogId: " + dialogId);
            runInitialRequest(dialog);
        } catch (AgiHangupException ex) {
            dialogRequired = false;
            dialog.getLogger().logInfo("OmIVRServer:> Channel cannot be answered. User hang up.");
            dialog.handleCloseRequest();
        } catch (Exception ex) {
            // Any other failure, including a dialog printer that is not an OmIvrPrinter in
            // runInitialRequest, ends the call the same way as a hang-up but is logged as an
            // error.
            dialogRequired = false;
            dialog.getLogger().logError("OmIVRServer:> Caught exception: " + ex);
            manager.logError("OmIVRServer:> Exception: " + ex);
            dialog.handleCloseRequest();
        }

        // Each pass runs one dialog step; a TRANSFER or EXIT action, a null action, a hang-up or
        // an AGI error clears the flag.
        while (dialogRequired) {
            try {
                dialog.getLogger().logInfo("OmIVRServer:> Waiting for next channel status event...");
                // The status is only logged; this channel command and the step below are where a
                // hang-up surfaces as an AgiHangupException for the catch below.
                dialog.getLogger().logInfo("OmIVRServer:> Got channel status: " + channel.getChannelStatus() + ". Proceeding to next dialog step...");

                PromptAction promptAction = dialog.handleOmIVRStep();
                // A null action means there is no further prompt, so the dialog is closed and the
                // loop ends.
                if (promptAction == null) {
                    dialog.closeDialog();
                    dialogRequired = false;
                    continue;
                }
                // Other action types leave dialogRequired true, so the loop runs another step.
                switch (promptAction.getActionType()) {
                    case TRANSFER:
                    case EXIT:
                        dialogRequired = false;
                }

            } catch (AgiHangupException ex) {
                dialogRequired = false;
                dialog.getLogger().logInfo("OmIVRServer:> Caught user hung up.");
                dialog.handleCloseRequest();
            } catch (AgiException ex) {
                // Unlike a hang-up, other AGI errors skip handleCloseRequest; the closeDialog call
                // after the loop still runs.
                dialogRequired = false;
                dialog.getLogger().logError("OmIVRServer:> Caught exception: " + ex);
                manager.logError("OmIVRServer:> Exception: " + ex);
            }
        }
        // Runs on every path that reaches the loop's end, including those where the loop body
        // never ran.
        dialog.closeDialog();
        dialog.getLogger().logInfo("OmIVRServer:> Call with id '" + dialogId + "' has finished.");
    }

    /**
     * Initializes the params required for the dialog to run, for each new
     * connection. Gets the param values from the UserToUser information
     * and/or from the channel variables
     *
     * @param dialog - the current dialog, where the fields containers are
     * stored
     * @param channel - the current channel, where the connection parameters are
     * stored
     * @exception AgiException - throws AgiException
     */
    private void initializeDialogParams(Dialog dialog, AgiChannel channel) throws AgiException {
        dialog.setLineTypeField();

        Application app = dialog.getApp();
        DialogLogger logger = dialog.getLogger();
        // The ${dnis} channel variable replaces the DNIS field only when it is non-empty; the dnid
        // read in service is only logged and passed to dialog creation.
        String dnisVal = channel.getFullVariable("${dnis}");
        FieldsContainer fieldList = dialog.getFieldList();
        DnisField dnisField = fieldList.getDnisField();
        AniField aniField = fieldList.getAniField();

        if (StringUtils.isNotEmpty(dnisVal)) {
            dnisField.updateInstanceValue(dnisVal);
        }

        String callType = channel.getFullVariable("${callType}");
        // Only the exact value "outbound" marks the call as outbound; any other value leaves the
        // dialog flag as it was.
        if ("outbound".equals(callType)) {
            dialog.setCallOutbound(true);
            logger.logInfo("OmIVRServer:> Call is outbound");
        }

        // For an outbound call whose DNIS field holds "555" the profile key is "555"; an inbound
        // call, or an outbound one with an empty DNIS, uses the ANI field value.
        String userProfileID = dialog.isCallOutbound() && StringUtils.isNotEmpty(dnisField.getFieldInstanceValue()) ? dnisField.getFieldInstanceValue() : aniField.getFieldInstanceValue();

        // The profile is loaded at most once per dialog and only when profiles are active; the
        // flag set right after blocks a second load.
        if (!dialog.isProfileRestored() && dialog.isUserProfileActive()) {
            app.loadProfile(userProfileID, fieldList, logger);
            dialog.setProfileRestored(true);
            dialog.setUserProfileId(userProfileID);
        }

        // Each entry pairs a channel variable name with a field name, so ["acct", "account"]
        // copies ${acct} into the account field; unlike DNIS, the value is passed on without an
        // emptiness check, and unknown fields are only logged.
        for (String[] paramToField : app.getParamsToFields()) {
            String aniParamName = paramToField[0];
            String fieldName = paramToField[1];
            Field field = fieldList.getField(fieldName);
            if (field != null) {
                // get value from the channel variables
                String fieldInstanceValue = channel.getFullVariable("${" + aniParamName + "}");

                logger.logInfo("OmIVRServer:> Field: '" + fieldName + "' got value: '" + fieldInstanceValue + "' from parameter: " + aniParamName);
                field.updateInstanceValue(fieldInstanceValue);
            } else {
                logger.logWarning("OmIVRServer:> Could not find field: '" + fieldName + "' which was declared to take a url param value!");
            }
        }

        // The block below runs only when connection-id options exist and report themselves valid;
        // the channel variable they name must carry the UserToUser data.
        ConnectionIdOptions connIdOptions = app.getConnectionIdOptions();
        //If we have declared to get a connection id from an initial app parameter, get it from the channel variables
        if (connIdOptions != null && connIdOptions.isValid()) {
            // get UUI value from variables
            String uui = channel.getFullVariable("${" + connIdOptions.getUrlParam() + "}");
            if (StringUtils.isEmpty(uui)) {
                logger.logWarning("OmIVRServer:> Could not find agi param: '" + connIdOptions.getUrlParam() + "' which was supposed to provide the UserToUser info for the connection id!");
            } else {

                logger.log("OmIVRServer:> Parsing ucid from agi param " + connIdOptions.getUrlParam() + ": " + uui);
                String[] splitUUIs = ConnectionIdOptions.parseUcidFromUserToUser(uui);
                // A null result means parsing failed: the error is logged, a system warning is
                // raised if a health manager exists, and no connection id is set.
                if (splitUUIs == null) {
                    logger.logError("Failed to parse ucid from uui: " + uui);
                    if (DialogManager.getInstance().hasHealthManager()) {
                        DialogManager.getInstance().getHealthManager().declareSystemWarning(app.getAppName(), "Failed to parse ucid from uui", "errorType=uuiParsing;did=" + dialog.getDialogId());
                    }
                } else {
                    //we don't need FA, as Diamant uses always FB
                    if (splitUUIs.length == 2) {
                        // A two-part result uses the second part as the connection id; any other
                        // length uses the first part.
                        dialog.setConnectionID(splitUUIs[1]);
                        logger.logInfo("Parsed double ucids, FA: '" + splitUUIs[0] + "', FB: '" + splitUUIs[1] + "'. Ignoring FA, using FB as connectionId.");
                    } else {
                        dialog.setConnectionID(splitUUIs[0]);
                        logger.logInfo("Parsed ucid: " + dialog.getConnectionID() + ". Setting it as connectionId.");
                    }

                    // check if a field is declared to hold the connectionId, and if yes update this field
                    String connectionIDField = connIdOptions.getToField();
                    // The connection id is copied to a field only when a target field name is
                    // configured and that field exists.
                    if (StringUtils.isNotEmpty(connectionIDField)) {
                        Field field = fieldList.getField(connectionIDField);
                        if (field != null) {
                            field.updateInstanceValue(dialog.getConnectionID());
                            logger.logInfo("Field: '" + connectionIDField + "' got value: '" + dialog.getConnectionID() + "'");
                        } else {
                            logger.logWarning("Could not find field: '" + connectionIDField + "' which was declared to take the connectionId (ucid)!");
                        }
                    }
                }
            }
        }
        logger.logInfo("OmIVRServer:> Finished Initial Parameters handling");
    }

    /**
     * Handles the specific parameters that come with each incoming call
     * according to the type of AD feature enabled
     *
     * @param dialog - the current dialog instance
     * @param channel - the current channel
     * @throws AgiException - throws an AgiException if there is an error while
     * handling the channel connection
     */
    private void handleAttachedData(Dialog dialog, AgiChannel channel) throws AgiException {

        /**
         * Here we handle simulations of different AD types.
         */
        dialog.handleADSimulations();
        Application app = dialog.getApp();
        DialogLogger logger = dialog.getLogger();
        FieldsContainer fieldList = dialog.getFieldList();
        AttachedDataModule adModule = app.getAttachedDataModule();

        // CUSTOM_MODULE and OM_CTI both hand parsing to the dialog with the same arguments; only
        // other module types read SIP headers.
        if (adModule == AttachedDataModule.CUSTOM_MODULE) {
            dialog.parseAttachedData("", false);
        } else if (adModule == AttachedDataModule.OM_CTI) {
            dialog.parseAttachedData("", false);
        } else {
            for (ADParam param : app.getAttachedDataParams()) {
                // get value from the SIP headers
                String value = channel.getFullVariable("${SIP_HEADER(" + param.getKey() + ")}");
                // Each configured key is read from the SIP header of the same name on the channel.
                logger.log("OmIVRServe\tr:> Found attached data: key: '" + param.getKey() + "' with value: " + value);

                // A missing header skips every target of that key, leaving earlier values in
                // place.
                if (value == null) {
                    continue;
                }
                // The connection id is taken from attached data only when the connection id type
                // is 1.
                if (app.getConnIdType() == 1) {
                    if (param.isToConnectionId()) {
                        dialog.setConnectionID(value);
                        logger.log("OmIVRServer:> Setting key: '" + param.getKey() + "' as the connection id....");
                    }
                }
                // One key can feed several targets: a key flagged for DNIS that also names a field
                // updates both.
                if (param.isToDnis()) {
                    logger.log("OmIVRServer:> Setting key: '" + param.getKey() + "' as DNIS....");
                    fieldList.getDnisField().updateInstanceValue(value);
                }
                if (param.isToAni()) {
                    logger.log("OmIVRServer:> Setting key: '" + param.getKey() + "' as ANI....");
                    fieldList.getAniField().updateInstanceValue(value);
                }
                if (param.getFieldName() != null) {
                    Field field = fieldList.getField(param.getFieldName());
                    // A linked field that does not exist is logged as an error, and the value is
                    // dropped for that target.
                    if (field == null) {
                        logger.logError("OmIVRServer:> Attached data key '" + param.getKey() + "' is linked to a missing field: " + param.getFieldName());
                    } else {
                        field.updateInstanceValue(value);
                        logger.log("OmIVRServer:> Key: '" + param.getKey() + "' value to field: " + field.getName());
                    }
                }
            }
        }
    }

    /**
     * Execute the initial step of the dialog to handle the initial request
     *
     * @param dialog the current dialog
     */
    private void runInitialRequest(Dialog dialog) {
        int step = dialog.getStep();
        TrackerList trackerList = dialog.getTrackers();
        DialogPrinter dialogPrinter = dialog.getDialogPrinter();

        // A dialog already in setup error is handled and returns before the welcome event or the
        // dialog algorithm runs.
        if (dialog.getEvent() == DialogEvent.DIALOG_SETUP_ERROR) {
            dialog.handleDialogSetupError();
            return;
        }

        // initialize event
        if (step == 0) {
            // first step of the dialog
            dialog.setEvent(DialogEvent.DIALOG_WELCOME_EVENT);
            // Only a dialog at step 0 gets the welcome event, both on the dialog and in its
            // trackers.
            trackerList.declareDialogEvent(DialogEvent.DIALOG_WELCOME_EVENT, null);
        }

        // execute dialog algorithm
        dialog.mainDialogAlgorithm();

        int actionReturnCode;
        OmIvrReturnCode ivrErrorCode;

        try {
            DialogManager.getInstance().log("OmIVRServer:> Applying action...");
            // The dialog printer must be an OmIvrPrinter; applyAction applies the action the
            // algorithm just prepared and returns -1 or -2 on failure, and the IVR error code is
            // read right after.
            actionReturnCode = ((OmIvrPrinter) dialogPrinter).applyAction();
            ivrErrorCode = ((OmIvrPrinter) dialogPrinter).getIvrErrorCode();
            // -1 sets a critical error event carrying the IVR error code and reruns the algorithm
            // with that event.
            if (actionReturnCode == -1) {
                dialog.setEvent(DialogEvent.DIALOG_CRITICAL_ERROR_EVENT);
                dialog.setErrorDescription("IVR Start error: " + ivrErrorCode);
                dialog.setEventData("errorType=IVRerror;ivrError=" + ivrErrorCode);
                dialog.mainDialogAlgorithm();
            } else if (actionReturnCode == -2) {
                // -2 also records setup error 2; the event is then replaced by the critical error
                // event for the algorithm run, and handleDialogSetupError follows.
                dialog.setEvent(DialogEvent.DIALOG_SETUP_ERROR);
                dialog.setSetupError(2);
                dialog.setEvent(DialogEvent.DIALOG_CRITICAL_ERROR_EVENT);
                dialog.setErrorDescription("IVR Start error: " + ivrErrorCode);
                dialog.setEventData("errorType=IVRerror;ivrError=" + ivrErrorCode);
                dialog.mainDialogAlgorithm();
                dialog.handleDialogSetupError();
            }
        } catch (AgiHangupException ex) { //user hangup
            // A hang-up while applying the action only closes the dialog; no error event is
            // raised.
            DialogManager.getInstance().logInfo("OmIVRServer:> Caught user hung up on handling initial request.");
            dialog.handleCloseRequest();
        } catch (AgiException ex) {
            // Other AGI errors become a critical error event carrying the exception message, and
            // the algorithm reruns with it.
            DialogManager.getInstance().logError("OmIVRServer:> Caught exception on handling initial request: " + ex);
            dialog.setEvent(DialogEvent.DIALOG_CRITICAL_ERROR_EVENT);
            dialog.setErrorDescription("IVR Start error: " + ExceptionUtils.getMessage(ex));
            dialog.setEventData("errorType=IVRerror");
            dialog.mainDialogAlgorithm();
        }
    }

}
