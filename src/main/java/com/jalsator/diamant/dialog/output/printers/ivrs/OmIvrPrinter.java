/*
 * Runs one dialog step at a time on an Asterisk AGI channel. One of printAction,
 * printTransferDialog or printTerminationDialog first stores the pending action in currentAction.
 * applyAction then runs it: a recording, a hangup, a transfer, or a combined prompt-and-recognize
 * command whose result code it turns into 0, -1 or -2. Hangups and transfers set dialogClosed, so
 * later record and prompt steps return 0 without sending any command. stepCount rises only on
 * record and prompt steps, and it decides whether a failure counts as a first-step setup error.
 */
package com.jalsator.diamant.dialog.output.printers.ivrs;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.dprops.AnnouncementProperty;
import com.jalsator.diamant.application.transfer.TelephonyProvider;
import com.jalsator.diamant.application.transfer.TransferModule;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogUtils;
import com.jalsator.diamant.dialog.components.actions.action.ExitAction;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.actions.action.RecordAction;
import com.jalsator.diamant.dialog.components.actions.action.TransferAction;
import com.jalsator.diamant.dialog.components.grammars.GrammarManager;
import com.jalsator.diamant.dialog.output.printers.AbstractDialogPrinter;
import com.jalsator.diamant.dialog.promptlibrary.AudioElement;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.modules.ivr.omivr.OmIvrReturnCode;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiHangupException;
import org.asteriskjava.fastagi.AgiRequest;

public class OmIvrPrinter extends AbstractDialogPrinter {

    /**
     * printTransferDialog, printTerminationDialog and applyAction synchronize on this, so an
     * action cannot be swapped while it is being applied; printAction does not take it.
     */
    private final Object lock = new Object();

    /**
     * Dialplan application run for every prompt step that is neither a record, exit nor transfer;
     * its single argument is built in applyAction.
     */
    private final static String synthAndRecogCommand = "SynthAndRecog";
    private final static String mrcpSynthCommand = "MRCPSynth";
    private final static String argumentSeparator = "&";
    /**
     * Put in front of the speech grammar and, when present, the DTMF grammar in the recognition
     * argument, e.g. "deepASR#g1,deepASR#g2".
     */
    private final static String deepAsrPrefix = "deepASR#";
    /**
     * Used as the pa= value when the dialog supplies no ASR name.
     */
    private final static String defaultAsrName = "dalton";

    /**
     * Set only by printTransferDialog and read by applyTransfer, so a transfer must be printed
     * before it is applied.
     */
    private TransferModule transferModule;
    private TelephonyProvider telephonyProvider;
    private AgiRequest agiRequest;
    private AgiChannel agiChannel;
    private PromptAction currentAction;
    /**
     * The action most recently taken by applyAction, whatever its kind; null until the first call.
     */
    private PromptAction appliedAction;
    private GrammarManager grammarManager;
    /**
     * Passed to the grammar manager when a prompt step resolves its grammars.
     */
    private String currentDialogId;

    private String asrName;
    /**
     * Holds the last error code returned by the recognition command; a later successful step does
     * not reset it.
     */
    private OmIvrReturnCode ivrErrorCode;
    /**
     * Once true, applyRecord and prompt steps return 0 without talking to the IVR; applyHangup and
     * applyTransfer set it.
     */
    private boolean dialogClosed;
    /**
     * When true, every prompt is synthesized even if an audio file exists.
     */
    private boolean ttsExclusive;

    /**
     * Keys for the key=value options of the recognition command; applyAction uses only PA, B, NIT,
     * DBUILD, APP, DMT, DID and DSTEP.
     */
    public enum CommandArguments {

        P("p"),
        I("i"),
        F("f"),
        T("t"),
        B("b"),
        GD("gd"),
        CT("ct"),
        SL("sl"),
        SVA("sva"),
        NB("nb"),
        NIT("nit"),
        SIT("sit"),
        SCT("sct"),
        SINT("sint"),
        DIT("dit"),
        DTT("dtt"),
        DTTC("dttc"),
        SW("sw"),
        NAC("nac"),
        SPL("spl"),
        RM("rm"),
        HMAXD("hmaxd"),
        HMIND("hmind"),
        CDB("cdb"),
        ENM("enm"),
        IWU("iwu"),
        MT("mt"),
        EPE("epe"),
        UER("uer"),
        DBUILD("dbuild"),
        APP("app"),
        DMT("dmt"),
        DID("did"),
        DSTEP("dstep"),
        CS("cs"),
        PA("pa"),
        PT("pt");

        CommandArguments(String command) {
            this.command = command;
        }

        private String command;

        public String getCommand() {
            return command;
        }
    }

    public OmIvrPrinter(Dialog theDialog) {
        super(theDialog, theDialog.getPromptLibrary(), theDialog.getLogger(), theDialog.getApp(), false);

        agiChannel = theDialog.getAgiChannel();
        agiRequest = theDialog.getAgiRequest();
        dialogClosed = false;

        // Falls back to the default ASR name only when the dialog returns null; an empty name is
        // kept as it is.
        asrName = theDialog.getAsrName() != null ? theDialog.getAsrName() : defaultAsrName;
        // Boolean.parseBoolean gives false for a missing property or any value other than "true"
        // in any case.
        ttsExclusive = Boolean.parseBoolean(application.getApplicationProperty("nlg.ttsExclusive"));
    }

    /**
     * Joins the buffered TTS parts with single spaces, e.g. ["Hello", "world"] gives "Hello
     * world", then empties the list so the next group starts from nothing.
     */
    private String joinAndClear(ArrayList<String> aggSSML) {
        String temp = StringUtils.join(aggSSML, " ");

        aggSSML.clear();
        return temp;
    }

    private int applyRecord() throws AgiException {
        // The step counter rises even when the dialog is already closed, so later steps keep
        // counting.
        stepCount++;
        int result = 0;
        if (dialogClosed) {
            return result;
        }
        final PromptID boundPid = currentAction.getBoundPid();
        final RecordAction recordAction = (RecordAction) currentAction;

        final String recFileName = recordAction.getRecFilename();
        String fullPathPromptName = promptLibrary.getFullPath(recFileName);

        // ".wav" is appended so extractPromptName strips it and keeps only the last folder, e.g.
        // "/var/prompts/rec/abc" becomes "rec/abc", which Record gets as "rec/abc:wav".
        String promptName = extractPromptName(fullPathPromptName + ".wav");

        logger.logGreen("OmIVRPrinter:> RecordAction: going to make a recording on file: " + promptName + " (.wav)");

        // The bound prompts are played in full before Record starts, so the caller hears the
        // instruction first.
        playPrompts(boundPid, true);
        logger.logInfo("OmIVRPrinter:> Stream finished. Reading channel status...");
        logger.logInfo("OmIVRPrinter:> channel status is: " + agiChannel.getChannelStatus() + ". Proceeding to Record command...");

        recordAction.markAsApplied();

        long st = System.currentTimeMillis();
        result = agiChannel.exec("Record", new String[]{promptName + ":wav"});
        final long et = System.currentTimeMillis();
        logger.logGreen("OmIVRPrinter:> Back from Record after " + (et - st) + "ms with result: " + result);

        // A -1 from Record on the very first step, with setup failures declared as actions,
        // becomes -2 (setup error); otherwise -1 is returned and handled as a critical error.
        if (result == -1) {
            if ((stepCount == 1) && (application.getSetupFailureAction() == Application.SetupFailureAction.DECLARE_ACTION)) {
                logger.logError("OmIVRPrinter:> Record cannot be applied at the first step. Spawn a DIALOG_SETUP_ERROR event.");
                result = -2;   //dialog setup error
            } else {
                logger.logError("OmIVRPrinter:> Record cmd cannot be applied. Proceed to CRITICAL_ERROR_TRANFER");
            }
        }
        return result;
    }

    /**
     * Plays the bound prompts, then hangs up; any AGI failure, even while playing, is only logged,
     * and the dialog is marked closed and 0 returned in every case.
     */
    private int applyHangup() {
        try {
            playPrompts(currentAction.getBoundPid(), true);
            logger.logInfo("OmIVRPrinter:> Performing Hanging up");
            agiChannel.hangup();
        } catch (AgiException e) {
            logger.logError("OmIVRPrinter:> Exception on hanging up the call.");
        }
        dialogClosed = true;
        return 0;
    }

    private int applyTransfer() {
        final TransferAction transferAction = (TransferAction) currentAction;
        final String originalExtension = transferAction.getTransferTarget();
        final String transferTarget;
        final String transferTargetReverted = transferAction.getTransferTarget();
        final String aspOutput = transferAction.getAttachedData();

        // ANI and DNIS are read before any branch because the whisper transfer sends them on the
        // channel.
        final String ani = dialog.getFieldList().getAniField().getFieldInstanceValue();
        final String dnis = dialog.getFieldList().getDnisField().getFieldInstanceValue();

        // With a trunkName AGI parameter the target is prefix + extension + "@" + trunk, e.g.
        // "SIP/" + "1234" + "@t1" gives "SIP/1234@t1"; otherwise the provider's first cooked
        // string is used.
        if (agiRequest.getParameter("trunkName") != null) {
            final String trunk = agiRequest.getParameter("trunkName");
            transferTarget = telephonyProvider.getPrefix() + originalExtension + "@" + trunk;
        } else {
            transferTarget = telephonyProvider.cookExtension(originalExtension, "", dialog.getFieldList())[0];
        }
        logger.logInfo("OmIVRPrinter:> TelephonyProvider cooked extension to: " + transferTarget);

        final String transferModuleName = transferModule.getName();

        logger.log("OmIVRPrinter:> TransferDialog form is using module with the following options: " + transferModule.toString());

        // The dialog is closed before any command is sent, so it stays closed even if the transfer
        // fails.
        dialogClosed = true;

        logger.logInfo("OmIVRPrinter:> Into transfer mechanism");
        try {

            playPrompts(transferAction.getBoundPid(), true);

            // The module name is matched without regard to case; any name not listed takes the
            // generic path below.
            if (transferModuleName.equalsIgnoreCase("TROMBONE")) {
                dialWithMonitor(transferModule, transferTarget);
            } else if (transferModuleName.equalsIgnoreCase("WHISPER_TRANSFER")) {
                whisperTransfer(ani, dnis, transferTarget);
            } else if (transferModuleName.equalsIgnoreCase("OMIVR_FAR_HUP")) {
                hangUpCall();
            } else if (transferModuleName.equalsIgnoreCase("APP_TO_APP_TRANSFER")) {
                passAppToAppData(aspOutput, transferTargetReverted);
            } else {
                // Attached data is added as SIP headers before the transfer command so they go out
                // with the outgoing call.
                if (StringUtils.isNotEmpty(aspOutput)) {
                    passAttachedDataHeaders(transferModule, aspOutput);
                }
                final String transferArguments = transferTarget;
                logger.logInfo("OmIVRPrinter:> Transferring with arguments: " + transferArguments);
                // The dialplan application name is the enum constant name of the module's transfer
                // type, run with the target as its only argument.
                String transferCommand = transferModule.getOmIVRTransferType().name();
                logger.logInfo("OmIVRPrinter:> OmIVR Transfer type is: " + transferCommand);
                final int result = agiChannel.exec(transferCommand, new String[]{transferArguments});
                logger.logInfo("Transfer Result: " + result);
            }

        } catch (AgiHangupException e) {
            dialog.getLogger().logInfo("Caught user hung up while transferring.");
            dialog.setHupOnTransfer(true);
        } catch (AgiException e) {
            dialog.getLogger().logInfo("OmIVRServer:> Exception caught.");
            logger.logError(DiaManTUtils.getStackTrace(e));
        }

        return 0;
    }

    /**
     * Sets the "app" variable to the raw transfer target and sets the platform's configured
     * app-to-app variable to "true". The attached "name:value" pairs are parsed here but only
     * written to the log when attached-data logging is on.
     */
    private void passAppToAppData(String aspOutput, String transferTargetReverted) throws AgiException {
        String[] pairs = StringUtils.split(aspOutput, ";");

        final String notifToken = transferTargetReverted;

        agiChannel.setVariable("app", notifToken);

        final String apaToApp = DialogManager.getInstance().getConfigurationManager().getPlatformConfigurationParser().getOmIVRParams().getApaToAppVariable();
        agiChannel.setVariable(apaToApp, "true");

        String pairName;
        String pairValue;

        for (String s : pairs) {
            // StringUtils.split drops empty tokens, so "a:b:c" yields three parts and an empty
            // value, while "ID:42" yields name "ID" and value "42".
            String[] X = StringUtils.split(s.trim(), ":");
            if (X != null) {
                if ((X[0] != null) && !X[0].isEmpty()) {
                    pairName = X[0].trim();
                } else {
                    pairName = "";
                }

                if (X.length == 2) {
                    pairValue = X[1].trim();
                } else {
                    pairValue = "";
                }

                //replace semicolon
                pairValue = pairValue.replace("%3B", ";");

                if (application.hasLogAttachedData()) {
                    dialog.getLogger().log("Successfully passed attached data pair: " + pairName + ":" + pairValue);
                }
            }
        }
        logger.log("OmIVRPrinter:>Issuing App to App Transfer");
    }

    /**
     * Sends each "name:value" pair from the attached data as one SIPAddHeader call, in order.
     */
    private void passAttachedDataHeaders(TransferModule transferModule, String aspOutput) throws AgiException {
        logger.logInfo("OmIVRPrinter:> Into Passing Attached Data Mechanism.");

        // The custom prefix is put before every header name, e.g. prefix "X-" and pair "ID:42"
        // give the header "X-ID:42".
        final String customHeaderPrefix = StringUtils.isNotEmpty(transferModule.getCustomSIPHeaderPrefix()) ? transferModule.getCustomSIPHeaderPrefix() : "";

        String[] pairs = StringUtils.split(aspOutput, ";");

        for (String s : pairs) {
            String[] X = StringUtils.split(s.trim(), ":");
            if (X != null) {
                final String pairName, pairValue;
                if ((X[0] != null) && !X[0].isEmpty()) {
                    pairName = X[0].trim();
                } else {
                    pairName = "";
                }

                if (X.length == 2) {
                    pairValue = X[1].trim();
                } else {
                    pairValue = "";
                }

                //replace semicolon
                final String pairValueTemp = pairValue.replace("%3B", ";");

                // A -1 result is only logged, and only when attached-data logging is on; the
                // remaining pairs are still sent.
                int result = agiChannel.exec("SIPAddHeader", new String[]{customHeaderPrefix + pairName + ":" + pairValueTemp});
                if (application.hasLogAttachedData()) {
                    if (result == -1) {
                        dialog.getLogger().logError("Could not pass attached data pair: " + pairName + ":" + pairValueTemp);
                    } else {
                        dialog.getLogger().log("Successfully passed attached data pair: " + pairName + ":" + pairValueTemp);
                    }
                }
            }
        }
    }

    /**
     * Optionally starts call recording, then dials the target on the same channel.
     */
    private void dialWithMonitor(TransferModule transferModule, String transferTarget) throws AgiException {
        if (transferModule.hasMonitorTransferCall()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS");
            Date d = new Date();
            String dateTime = dateFormat.format(d);
            String ani = dialog.getFieldList().getAniField().getFieldInstanceValue();

            // The recording name is "<timestamp>_<ani>_<dialogId>" in wav format with the "b"
            // option, e.g. "wav,2020-01-01-10:00:00.000_555_77,b".
            final String monitorArguments = "wav," + dateTime + "_" + ani + "_" + dialogId + ",b";
            logger.logInfo("OmIVRPrinter:> Monitoring with arguments: " + monitorArguments);
            int result = agiChannel.exec("Monitor", new String[]{monitorArguments});
            logger.logInfo("Monitor Result: " + result);

            // A failed Monitor does not stop the Dial below; the call just goes unrecorded.
            if (result == -1) {
                logger.logInfo("Monitor command failed. The call will not be recorded.");
            }
        }
        final String transferArguments = transferTarget;
        logger.logInfo("OmIVRPrinter:> Transfering with arguments: " + transferArguments);
        final int result = agiChannel.exec("Dial", new String[]{transferArguments});
        logger.logInfo("Transfer Result: " + result);
    }

    private void whisperTransfer(final String ani, final String dnis, final String transferTarget) throws AgiException {

        // The caller's SIP call id, ANI and DNIS are set with a single leading underscore so
        // Asterisk copies them onto the channel that Dial creates.
        String incomingCallId = agiChannel.getFullVariable("${SIPCALLID}");
        //Pass the incoming callid on in the inherited variable INCOMING_CALLID.
        agiChannel.exec("Set", new String[]{"_INCOMING_CALLID=" + incomingCallId});
        agiChannel.exec("Set", new String[]{"_ANI=" + ani});
        agiChannel.exec("Set", new String[]{"_DNID=" + dnis});

        String app = "Dial";
        // The DNIS is used as the host part of the SIP dial string, e.g. target "1234" and DNIS
        // "5000" give "SIP/1234@5000,,G(break,1)".
        String appData = "SIP/" + transferTarget + "@" + dnis + ",,G(break,1)";

        agiChannel.exec(app, new String[]{appData});
    }

    private void hangUpCall() throws AgiException {
        logger.logInfo("OmIVRPrinter:> Hanging up");
        agiChannel.hangup();
    }

    /**
     * Two modes: with play=true each piece is synthesized or streamed at once and "" is returned;
     * with play=false nothing is sent and a "^"-separated list of TTS texts and "audio:<name>"
     * entries is returned. Consecutive "middle" TTS parts are buffered; an "ending" part joins the
     * buffer into one synthesis, e.g. middle "A", middle "B", ending "C" give "A B C". Any other
     * TTS part or audio file first flushes the buffer as its own piece.
     */
    private String playPrompts(final PromptID promptID, final boolean play) throws AgiException {
        if (play) {
            logger.logGreen("OmIVRPrinter:> playPrompts: Going to play prompt: " + promptID.getString());
        } else {
            logger.logGreen("OmIVRPrinter:> playPrompts: Going to create prompt list for: " + promptID.getString());
        }

        //A stack to keep temporary tts prompts that are part of a single message
        ArrayList<String> aggSSML = new ArrayList<>();
        String text = "";
        int ttsPromptCount = 0;
        int audioFileCount = 0;

        // The summed duration is used only in the play=false log line.
        long totalDuration = promptID.getListOfIDs().stream()
                .map(promptLibrary::getAudio)
                .mapToLong(promptLibrary::getPromptDuration)
                .sum();

        for (String promptId : promptID.getListOfIDs()) {

            AudioElement audio = promptLibrary.getAudio(promptId);
            // The file URL is cut down to "folder/name" when it ends with ".wav"; an empty result
            // sends the prompt to TTS.
            String prompt = extractPromptName(audio.getFileUrl());

            //use TTS when there is no audio file or TTS is required
            if ((prompt == null) || prompt.isEmpty() || ttsExclusive || audio.isTTS()) {

                // With TTS disabled, a prompt that has no usable audio file is dropped with a
                // warning.
                if (ttsEnabled) {
                    String promptRef = audio.getPrompt();

                    logger.log("OmIVRPrinter:> Using TTS for prompt: id: " + promptId + ", prompt: '" + promptRef + "'");

                    // TTS elements are rendered as SSML; "[MSG:" references are replaced by the
                    // announcement's tagged transcription when one is found, otherwise the
                    // reference text is kept.
                    if (audio.isTTS()) {
                        StringBuilder sb = new StringBuilder();
                        audio.printSSML(sb);
                        promptRef = sb.toString();
                        logger.log("OmIVRPrinter:> TTS Prompt will use SSML (escaped): " + DialogUtils.escapeXML(promptRef));
                    } else if (promptRef.startsWith("[MSG:")) {
                        final String messageId = AnnouncementProperty.extractMessageId(promptRef);
                        if (messageId != null) {
                            AnnouncementProperty messageProperty = application.getAnnouncementProperty(messageId);
                            if (messageProperty != null) {
                                promptRef = messageProperty.getTaggedTranscription();
                                logger.log("OmIVRPrinter:> Replaced announcement property text with: '" + promptRef + "'");
                            }
                        }
                    }

                    String clearedPrompt = PromptLibrary.clearTags(promptRef);

                    // A prompt that is empty after tags are removed is skipped without flushing
                    // the buffer, so buffered middle parts can still join the next ending part.
                    if (clearedPrompt.isEmpty()) {
                        logger.log("OmIVRPrinter:> Prompt id: " + promptId + " is empty! (removed from final prompt)");
                    } else if (promptLibrary.isMiddlePrompt(promptRef)) {
                        logger.log("OmIVRPrinter:> partial TTS prompt is kept in stack...");
                        aggSSML.add(clearedPrompt);
                    } else if (promptLibrary.isEndingPrompt(promptRef)) {
                        if (!aggSSML.isEmpty()) {
                            String aggSSMLRef = joinAndClear(aggSSML);
                            clearedPrompt = aggSSMLRef + " " + clearedPrompt;
                        }
                        logger.log("OmIVRPrinter:> Adding TTS prompt [stack complete]: " + clearedPrompt);
                        text += synthPrompt(clearedPrompt, play);
                        ttsPromptCount++;
                    } else {
                        if (!aggSSML.isEmpty()) {
                            String aggSSMLRef = joinAndClear(aggSSML);
                            logger.log("OmIVRPrinter:> Adding TTS prompt [stack cleared - cannot combine]: " + aggSSMLRef);
                            text += synthPrompt(aggSSMLRef, play);
                            ttsPromptCount++;
                        }
                        logger.log("OmIVRPrinter:> Adding TTS prompt: " + clearedPrompt);
                        text += synthPrompt(clearedPrompt, play);
                        ttsPromptCount++;
                    }
                } else {
                    logger.logWarning("OmIVRPrinter:> Prompt audio missing id: " + promptId + ", prompt: '" + audio.getPrompt() + "' (removed from final prompt)");
                }

            } else {
                // Buffered TTS is flushed before the audio file so the original order of playback
                // is kept.
                if (!aggSSML.isEmpty()) {
                    String aggSSMLRef = joinAndClear(aggSSML);
                    logger.log("OmIVRPrinter:> Adding TTS prompt [stack emptied]: " + aggSSMLRef);
                    text += synthPrompt(aggSSMLRef, play);
                    ttsPromptCount++;
                }
                String audioName = extractPromptName(prompt);
                text += streamAudioFile(audioName, play);
                audioFileCount++;
            }
        }

        //If at end the stack is not empty, play with synth the stack.
        if (!aggSSML.isEmpty()) {
            String aggSSMLRef = joinAndClear(aggSSML);
            logger.log("OmIVRPrinter:> Adding TTS prompt [stack cleared - prompt end]: " + aggSSMLRef);
            text += synthPrompt(aggSSMLRef, play);
            ttsPromptCount++;
        }

        // Every piece ends in "^", so only the last separator is removed, e.g.
        // "hello^audio:rec/abc^" becomes "hello^audio:rec/abc".
        if (text.endsWith("^")) {
            text = text.substring(0, text.length() - 1);
        }

        if (!play) {
            StringBuilder sb = new StringBuilder();
            sb.append("OmIVRPrinter:> playPrompts: prompt list ready : ");
            if (audioFileCount > 0) {
                sb.append(" [audio files used: ").append(audioFileCount).append("]");
            }
            if (ttsPromptCount > 0) {
                sb.append(" [TTS prompt parts used: ").append(ttsPromptCount).append("]");
            }
            if (ttsExclusive) {
                sb.append(" [audio played exclusive by TTS]");
            }
            // The duration is added only when the sum is zero or more.
            if (totalDuration > -1) {
                sb.append(" [total prompt duration: ").append(totalDuration).append("]");
            }
            logger.logInfo(sb.toString());
            return text;
        }
        return "";
    }

    /**
     * Sends the text as one quoted argument; a -1 result is only logged and does not stop the
     * remaining prompts. The returned "text^" is what play=false builds its list from.
     */
    private String synthPrompt(String prompt, final boolean play) throws AgiException {
        if (play) {
            logger.logGreen("OmIVRPrinter:>Printing Synth command to IVR for text: " + prompt);

            long st = System.currentTimeMillis();
            int result = agiChannel.exec(mrcpSynthCommand, new String[]{"\"" + prompt + "\""});
            long et = System.currentTimeMillis();

            logger.logInfo("OmIVRPrinter:> Back from Synth command on IVR after " + (et - st) + "ms with result: " + result);
            if (result == -1) {
                logger.logWarning("OmIVRPrinter:> SYNTH_IVR cmd failed to apply!");
            }
        }
        return prompt + "^";
    }

    /**
     * A hangup is rethrown so playback stops at once; other streaming errors are logged and the
     * remaining prompts continue.
     */
    private String streamAudioFile(String audio, final boolean play) throws AgiException {
        if (play) {
            logger.log("OmIVRPrinter:> Streaming audioFile: " + audio + " ...");
            try {

                agiChannel.streamFile(audio);

            } catch (AgiHangupException e) {
                logger.logInfo("OmIVRPrinter:> Hup caught while streaming audio...");
                throw e;
            } catch (AgiException e) {
                logger.logError("OmIVRPrinter:> Exception while streaming the audio file: " + audio + ": " + e);
            }
        }

        // The "audio:" marker tells the IVR that this list entry is a file rather than text to
        // synthesize.
        return "audio:" + audio + "^";
    }

    // keeps the last folder and the file name without the ".wav" extension
    private String extractPromptName(final String fullPathPromptName) {
        String promptName = fullPathPromptName;

        ArrayList<Integer> listSlashes = new ArrayList<>();
        int positSlashes = promptName.indexOf('/');
        while (positSlashes >= 0) {
            listSlashes.add(positSlashes);
            positSlashes = promptName.indexOf('/', positSlashes + 1);
        }

        int startPosition = -1;
        if (listSlashes.size() > 1) {
            startPosition = listSlashes.get(listSlashes.size() - 2);
        }

        if (promptName.endsWith(".wav")) {
            promptName = promptName.substring(startPosition + 1, promptName.indexOf(".wav"));
        }

        return promptName;
    }

    @Override
    public void printAction(StringBuilder sb, String theDialogId, PromptAction action, GrammarManager gm) {
        grammarManager = gm;
        currentAction = action;
        currentDialogId = theDialogId;

        logger.logInfo("OmIVRPrinter:> Action " + action.getName() + " is ready to be applied.");
    }

    @Override
    public boolean printTransferDialog(StringBuilder sb, TransferAction transferAction, PromptID[] promptIDs, TransferModule tm, TelephonyProvider tp) {
        synchronized (lock) {
            currentAction = transferAction;
            telephonyProvider = tp;
            transferModule = tm;
        }
        return true;
    }

    @Override
    public void printTerminationDialog(ExitAction exitAction, StringBuilder sb, String terminationCode) {
        synchronized (lock) {
            currentAction = exitAction;
            logger.logInfo("OmIVRPrinter:> Exit Action " + currentAction.getName() + " is ready to be applied.");
        }
    }

    /**
     * Record, exit and transfer actions are checked first, in that order, and handled by their own
     * methods; every other action becomes one prompt-and-recognize command. Returns 0 on success,
     * -1 for a critical error and -2 for a first-step setup error.
     */
    public int applyAction() throws AgiException {
        synchronized (lock) {
            appliedAction = currentAction;
            if (currentAction instanceof RecordAction) {
                return applyRecord();
            }
            if (currentAction instanceof ExitAction) {
                return applyHangup();
            }
            if (currentAction instanceof TransferAction) {
                return applyTransfer();
            }

            stepCount++;
            if (dialogClosed) {
                return 0;
            }

            // Grammars are resolved for the dialog's current locale before both grammar strings
            // are read.
            grammarManager.printAndFindGrammar(new StringBuilder(), currentDialogId, currentAction, false, dialog.getFieldList().getLocale().getFieldInstanceValue());
            String speechGrammar = grammarManager.getSpeechGrammar();

            // Only the text after the first '#' is kept, e.g. "abc#def" becomes "def", before the
            // "deepASR#" prefix is added back below.
            if ((speechGrammar != null) && !speechGrammar.isEmpty() && speechGrammar.contains("#")) {
                speechGrammar = speechGrammar.substring(speechGrammar.indexOf('#') + 1);
            }

            // The sensitive flag is added only when the grammar is not empty, so an empty grammar
            // never becomes "?sensitive=true" alone.
            if ((currentAction != null) && StringUtils.isNotEmpty(speechGrammar) && currentAction.addSensitiveDataGramParam()) {
                speechGrammar += "?sensitive=true";
            }

            String DTMFgrammar = grammarManager.getDTMFGrammar();

            if ((currentAction != null) && StringUtils.isNotEmpty(DTMFgrammar) && currentAction.addSensitiveDataGramParam()) {
                DTMFgrammar += "?sensitive=true";
            }

            final String applicationId = application.getId();
            final PromptID pid = currentAction.getBoundPid();
            final List<String> promptIDs = pid.getListOfIDs();

            // if one prompt ID has forcePlay - all the prompts should be printed as interruptible
            boolean printAsInterruptible = false;
            boolean actionForcePlay = false;

            if (currentAction.getForcePlay()) {
                logger.log("OmIVRPrinter:> Action has a forcePlay = true setting. This will be true for all of the action's prompts.");
                actionForcePlay = true;
            }

            // Once the flag is true it stays true, so a single force-play prompt makes the whole
            // list interruptible; with no prompt IDs it stays false even for a force-play action.
            for (String promptId : promptIDs) {
                if (actionForcePlay) {
                    printAsInterruptible = true;
                } else if (!printAsInterruptible) {
                    printAsInterruptible = promptLibrary.getForcePlayFlag(promptId);
                }
            }

            // The prompts are only listed here, not played; the IVR plays them as part of the
            // recognition command.
            String speechPromptList = playPrompts(pid, false);

            String asrTimeoutProperty = currentAction.getAsrTimeoutProperty(logger, application);

            final String pa = CommandArguments.PA.getCommand() + "=" + asrName;
            // Interruptible prompts are sent as b=0, all others as b=1.
            final String b = printAsInterruptible ? CommandArguments.B.getCommand() + "=0" : CommandArguments.B.getCommand() + "=1";
            final String nit = CommandArguments.NIT.getCommand() + "=" + asrTimeoutProperty;
            final String dbuild = CommandArguments.DBUILD.getCommand() + "=" + DialogManager.getInstance().getBuild();
            final String appId = CommandArguments.APP.getCommand() + "=" + applicationId;
            final String dmt = CommandArguments.DMT.getCommand() + "=" + DialogManager.getInstance().getConfigurationManager().getPlatformConfigurationParser().getDiamantInstanceName();
            final String did = CommandArguments.DID.getCommand() + "=" + dialogId;
            final String dstep = CommandArguments.DSTEP.getCommand() + "=" + stepCount;

            String commandArgument = deepAsrPrefix + speechGrammar;
            if (StringUtils.isNotEmpty(DTMFgrammar)) {
                commandArgument += "," + deepAsrPrefix + DTMFgrammar;
            }

            // The argument is: the quoted prompt list, the quoted grammar list, then the options
            // joined with "&", e.g.
            // "\"hello^audio:rec/abc\",\"deepASR#g1\",pa=dalton&nit=5000&b=1&dbuild=...&dmt=...&app=...&did=...&dstep=3".
            StringBuilder args = new StringBuilder();
            args.append("\"").append(speechPromptList).append("\"").append(",");
            args.append("\"").append(commandArgument).append("\"").append(",");
            args.append(pa).append(argumentSeparator).append(nit).append(argumentSeparator).append(b).append(argumentSeparator).append(dbuild).append(argumentSeparator).append(dmt).append(argumentSeparator).append(appId).append(argumentSeparator).append(did).append(argumentSeparator).append(dstep);
            logger.logGreen("OmIVRPrinter:>Step completed. Printing SAR command to IVR with args: " + args.toString());

            long st = System.currentTimeMillis();
            int rc = agiChannel.exec(synthAndRecogCommand, new String[]{args.toString()});
            long et = System.currentTimeMillis();

            // The raw code is mapped to a return code; on error the code is stored, and the method
            // returns -2 on the first step when setup failures are declared as actions, otherwise
            // -1.
            OmIvrReturnCode ori = OmIvrReturnCode.getOmIvrReturnCode(rc);
            logger.logGreen("OmIVRPrinter:> Back from SAR command on IVR after " + (et - st) + "ms with result: " + ori + " (code: " + ori.getIntCode() + ")");
            if (ori.isError()) {
                ivrErrorCode = ori;
                if ((stepCount == 1) && (application.getSetupFailureAction() == Application.SetupFailureAction.DECLARE_ACTION)) {
                    logger.logError("OmIVRPrinter:> SAR_IVR cmd cannot be applied at the first step. Spawn a DIALOG_SETUP_ERROR event.");
                    return -2; //dialog setup error
                } else {
                    logger.logError("OmIVRPrinter:> SAR_IVR cmd cannot be applied. Proceed to CRITICAL_ERROR_TRANFER");
                    return -1; //critical error transfer
                }
            }
            return 0;
        }
    }

    /**
     * Lets the caller see which action the last applyAction took, even after currentAction has
     * been replaced.
     */
    public PromptAction getAppliedAction() {
        return appliedAction;
    }

    public boolean isDialogClosed() {
        return dialogClosed;
    }

    /**
     * Null until a recognition command has returned an error.
     */
    public OmIvrReturnCode getIvrErrorCode() {
        return ivrErrorCode;
    }

}
