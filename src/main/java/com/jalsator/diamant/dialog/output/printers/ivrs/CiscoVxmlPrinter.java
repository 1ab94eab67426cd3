/*
 * Builds VoiceXML 2.0 page text for a Cisco voice browser by appending markup to caller-supplied
 * StringBuilders, overriding GenericVxmlPrinter's output hooks. printHeader writes the document
 * root with caching and ASR properties, session variables and catch handlers that post back to the
 * dialog servlet. printAction then writes the main form, whose field prompts come from
 * printPromptWithBargeIn; the transfer and termination methods write forms that end the page
 * instead. State shared through the base class includes stepCount, sopMode, application and
 * dialogId2. printHeader should run before printAction, because it declares markerPassed,
 * errorCnt, ani and dnis and advances the stepCount that printAction compares with 1.
 */
package com.jalsator.diamant.dialog.output.printers.ivrs;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.transfer.TelephonyProvider;
import com.jalsator.diamant.application.transfer.TransferModule;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.actions.action.ExitAction;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.actions.action.TransferAction;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.grammars.GrammarManager;
import com.jalsator.diamant.dialog.promptlibrary.AudioElement;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.managers.DialogManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CiscoVxmlPrinter extends GenericVxmlPrinter {

    public CiscoVxmlPrinter(Dialog dialogFramework, Application appFramework
            , List<TransferModule> modules, List<String> promptList) {
        super(dialogFramework, appFramework, modules, promptList, false);
    }

    @Override
    public void printHeader(StringBuilder output) {
        // Each header counts as one dialog step; the value goes into the ASR log token below and
        // lets printAction send ani and dnis only on step 1 in SOP mode.
        stepCount++;
        // Read once for this page; when the property is null or empty, every submit below leaves
        // out the fetchtimeout attribute, since StringUtils.isNotEmpty is false for both.
        String fetchTimeout = this.application.getApplicationProperty("dm.servletFetchTimeout");
        output.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        // App details
        output.append("<vxml version=\"2.0\" xmlns=\"http://www.w3.org/2001/vxml\" ");
        // Locale
        output.append("xml:lang=\"").append(this.application.getVxmlLocale()).append("\" >\n");
        output.append("\n\t<meta name=\"GENERATOR\" content=\"Jalsator DiaManT\" />\n\n");

        // Zero max age and max stale ask the browser not to reuse cached copies of documents or
        // grammars, so each freshly generated page and its grammars are fetched again.
        output.append("\t<property name=\"documentmaxage\" value=\"0\" />\n");
        output.append("\t<property name=\"documentmaxstale\" value=\"0\" />\n");
        output.append("\t<property name=\"grammarmaxage\" value=\"0\" />\n");
        output.append("\t<property name=\"grammarmaxstale\" value=\"0\" />\n");
        // Sending the n-best count and the confidence level
        output.append("\t<property name=\"maxnbest\" value=\"").append(this.application.getApplicationProperty("asr.maxnbest")).append("\"/>\n");
        // The threshold is divided by 100 to fit VoiceXML's 0.0 to 1.0 confidence range, e.g. 45
        // becomes 0.45.
        output.append("\t<property name=\"confidencelevel\" value=\"").append(this.application.getConfidenceLowThreshold() / 100f).append("\"/>\n");

        // The property named by the application's ASR info token carries a "::"-separated log
        // string of application id, dialog id, step count and instance name, ending in a period,
        // e.g. DiaManT_log::app1::d42::3::node1.
        output.append("\t<property name=\"").append(this.application.getASRInfoToken()).append("\" value=\"");
        output.append("DiaManT_log::");
        output.append(this.application.getId());
        output.append("::"); // Log Entry Separator is ::
        output.append(dialogId2);
        output.append("::");
        output.append(this.stepCount);
        output.append("::");
        output.append(DialogManager.getInstance().getConfigurationManager().getPlatformConfigurationParser().getDiamantInstanceName());
        output.append(".\"/>\n");

        // Declare app vars
        output.append(" \t<var name=\"app\" expr=\"'").append(this.application.getId()).append("'\"/> \n");
        output.append(" \t<var name=\"errorCnt\" expr=\"0\"/> \n");
        // Setting Application-Level ASR Parameters
        printProperties(output, this.application.getAsrProperties());
        // Hangup posts the plain namelist, and the error catches post the one that adds errorType;
        // both gain dialogId only when DiaManT session ids are used, e.g. "app markerPassed
        // dialogId" and "app markerPassed errorType dialogId".
        String namelist = "app markerPassed", namelistWithError = "app markerPassed errorType";
        if (this.application.useDiaMantSessionID()) {
            // Declare the diamant dialog id variable
            output.append(" \t<var name=\"dialogId\" expr=\"'").append(this.dialogId2).append("'\"/> \n");
            namelist = "app markerPassed dialogId";
            namelistWithError = namelistWithError + " dialogId";
        }
        // Declare markerPassed flag
        output.append(" <var name=\"markerPassed\" expr=\"'").append("SOP").append("'\" /> \n");
        // ani and dnis are declared empty only in SOP mode; printAction adds them to its noinput
        // and nomatch namelists only while stepCount is 1.
        if (this.sopMode) {
            // initialise SOP data form call only if Application is on SOP mode
            output.append("\t<var name=\"ani\" expr=\"''\" /> \n");
            output.append("\t<var name=\"dnis\" expr=\"''\" />\n");
        }
        // Catch disconnect
        output.append("\n\t<catch event=\"connection.disconnect.hangup\">\n");
        // On caller hangup the page posts to the servlet with the userHangUp query so the server
        // learns the call ended.
        output.append("\t\t\t<submit ");
        output.append("method=\"post\" ").append("next=\"").append(this.application.getDialogServletUrl()).append("?");
        output.append("userHangUp").append("\" ").append("namelist=\"").append(namelist);
        if (StringUtils.isNotEmpty(fetchTimeout)) {
            output.append("\" fetchtimeout=\"").append(fetchTimeout);
        }

        output.append("\" />\n");
        output.append("\t</catch>\n");
        // Catch noresource
        output.append("\t<catch event=\"error.noresource\" cond=\"errorCnt &lt; 2\">\n");
        output.append("\t\t<var name=\"errorType\" expr=\"_event\" /> \n");
        // errorCnt lives in this page's scope, so it counts only errors raised while this page
        // runs, including a submit that fails to load.
        output.append(" \t\t<assign name=\"errorCnt\" expr=\"errorCnt+1\"/> \n");
        output.append("\t\t<submit method=\"post\" next=\"").append(this.application.getDialogServletUrl()).append("?");
        output.append("noResourceError");
        output.append("\" namelist=\"");
        output.append(namelistWithError);
        if (StringUtils.isNotEmpty(fetchTimeout)) {
            output.append("\" fetchtimeout=\"").append(fetchTimeout);
        }
        output.append("\" />\n");
        output.append("\t</catch>\n");
        // Catch error
        output.append("\t<catch event=\"error\" cond=\"errorCnt &lt; 2\">\n");
        output.append("\t\t<var name=\"errorType\" expr=\"_event\" /> \n");
        output.append(" \t\t<assign name=\"errorCnt\" expr=\"errorCnt+1\"/> \n");
        output.append("\t\t<submit method=\"post\" next=\"");
        output.append(this.application.getDialogServletUrl());
        output.append("?");
        output.append("VXMLError");
        output.append("\" namelist=\"");
        output.append(namelistWithError);
        if (StringUtils.isNotEmpty(fetchTimeout)) {
            output.append("\" fetchtimeout=\"").append(fetchTimeout);
        }
        output.append("\"/>\n");
        output.append("\t</catch>\n");
        // Catch error 2: exit
        output.append("\t<catch event=\"error\" cond=\"errorCnt &gt;= 2\">\n");
        output.append(" \t\t<assign name=\"errorCnt\" expr=\"errorCnt+1\"/> \n");
        output.append("\t\t<exit /> \n");
        output.append("\t</catch>\n\n");
    }

    @Override
    public void printTerminationDialog(ExitAction termAction, StringBuilder output
            , String returnTab) {
        PromptID pid = termAction.getBoundPid();
        // With no bound prompt an empty PromptID is used; its empty string skips the prompt block
        // below.
        if (pid == null) // if null the system will fetch an empty promptID which will not add anything to the output. So no harm done.
        {
            pid = new PromptID();
        }

        output.append("<form id=\"exitPage\">\n");
        if (!StringUtils.isEmpty(pid.getString())) {
            output.append("\t<block>\n");
            this.printPrompt(output, pid);
            output.append("\t</block>\n");
        }
        output.append("<block>\n");
        // trLine is returned to the platform through the exit namelist, marking this end as a
        // disconnect rather than a transfer.
        output.append(" \t<var name=\"trLine\" expr=\"'disconnect'\" />\n");
        output.append(" \t<log><value expr=\"'\\n'\"/>--- DiaManT ended");
        output.append("\t</log>\n");
        output.append(" \t<exit namelist=\"trLine\" />\n");
        output.append("</block>\n");
        output.append("</form>\n");
    }

    @Override
    public boolean printTransferDialog(StringBuilder output, TransferAction transfAction
            , PromptID[] transfPIDs, TransferModule tModule, TelephonyProvider tProvider) {
        String tDest = transfAction.getTransferTarget(); // target phone party
        String attData = transfAction.getAttachedData(); // Attached Data
        FieldsContainer fieldList = dialog.getFieldList();
        // The caller's ANI comes from the dialog's field list and is passed only to the bridge
        // transfer.
        String callerAni = fieldList.getAniField().getFieldInstanceValue();
        this.logger.log("Cisco_VXMLPrinter:> Outputing TransferDialog form, using module with the following options: " + tModule.toString());
        // CALL TELEPHONY PROVIDER TO 'COOK' THE DEST EXTENSION
        if (!tProvider.isRaw()) {
            String transferData = tProvider.cookExtension(tDest, attData, fieldList)[0];
            tDest = transferData;
            this.logger.logInfo("Cisco_VXMLPrinter:> TelephonyProvider cooked extension to: " + tDest);
        }
        output.append("<form id=\"transfercall\">\n");
        output.append("<block>\n");
        printPrompt(output, transfAction.getBoundPid());
        output.append("<log><value expr=\"'\\n'\"/>--- DiaManT --- : Transferring to ");
        output.append(tDest);
        output.append("</log>\n");
        output.append("</block>\n");

        // The module name, compared case-insensitively, picks the form body: EXIT_FORM exits with
        // the destination in a variable, SUBMIT_FORM exits with field values, and any other name
        // makes a <transfer> element.
        if (tModule.getName().equalsIgnoreCase("EXIT_FORM")) {
            printExitTransfer(output, tDest, tModule.getTransferType());
        } else if (tModule.getName().equalsIgnoreCase("SUBMIT_FORM")) {
            this.printSubmitTransfer(tModule, fieldList, output);
        } else {
            // transfPIDs must hold at least one element, because index 0 is read here as the
            // busy/noanswer prompt and again in the error catch below.
            printBridgeTransfer(output, transfPIDs[0], tDest, callerAni, tModule.getTransferType());
        }
        output.append("\t<catch event=\"connection.disconnect.hangup\">\n");
        output.append("<log><value expr=\"'\\n'\"/>--- DiaManT --- : hup on transfer</log>\n");
        output.append("\t<exit/>\n </catch>\n");
        // Any error during the transfer plays the first transfer prompt and ends the call without
        // posting back to the servlet.
        output.append("\n<catch event=\"error\" >\n");
        output.append("<log><value expr=\"'\\n'\"/>--- DiaManT --- : error on transfer: <value expr=\"_event\"/></log>\n");
        this.printPrompt(output, transfPIDs[0]);
        output.append("\t\t<exit/>\n\t</catch>\n\n");
        output.append("</form>\n\n");
        return false;
    }

    private void printExitTransfer(StringBuilder output, String targetNumber, String varName) {
        // The module's transfer type doubles as the name of the variable returned to the platform;
        // when it is null or empty, "targetLine" is used.
        if (StringUtils.isEmpty(varName)) {
            varName = "targetLine";
        }
        this.logger.log("Cisco_VXMLPrinter:> VXML exit-transfer to line: " + targetNumber + " with key: " + varName);
        // Declare the variable holding the target line
        output.append("<block>\n");
        output.append("\t<var name=\"").append(varName).append("\"").append(" expr=\"'").append(targetNumber).append("'\"/> \n");
        output.append("\t<log>\n").append("\t\t<value expr=\"'\\n'\"/>--- DiaManT.TRANSFER with exit tag to: ");
        output.append("\t\t<value expr=\"").append(varName).append("\"/>").append(", with namelist key: ").append(varName);
        output.append("\t</log>\n");
        // The exit hands the variable holding the destination back to the platform, which performs
        // the transfer outside this page.
        output.append("\t<exit namelist=\"").append(varName).append("\" />");
        output.append("</block>\n");
    }

    private void printSubmitTransfer(TransferModule tModule, FieldsContainer fieldList
            , StringBuilder output) {
        // Namelist
        String nameList = tModule.getParameter2String().replace(",", "");
        output.append("<block>\n");
        // Each module parameter is declared as a page variable holding the field of the same
        // name's current value, so the exit namelist can return it.
        for (String tParam : tModule.getParameters2()) {
            String pValue = fieldList.getFieldInstanceValueByName(tParam);
            output.append("\t<var name=\"").append(tParam).append("\"");
            output.append(" expr=\"'").append(pValue).append("'\" />\n");
            this.logger.log("Generic_VXMLPrinter:> SUBMIT_FORM:>  Parameter: " + tParam + " | Value: " + pValue);
        }
        output.append("\t<log><value expr=\"'\\n'\"/>--- DiaManT.TRANSFER with namelist: ").append(nameList).append("</log>\n");
        output.append("\t<exit namelist=\"").append(nameList).append("\" />");
        // Closing block
        output.append("</block>\n");
    }

    private void printBridgeTransfer(StringBuilder output, PromptID exitPid, String targetNumber
            , String ani, String tTransType) {
        output.append("<transfer name=\"dmtcall\" dest=\"").append(targetNumber)
                .append("\" ");
        // Without a configured transfer type the transfer defaults to bridge.
        if (StringUtils.isNotEmpty(tTransType)) {
            output.append("type=\"").append(tTransType).append("\">");
        } else {
            output.append("type=\"bridge\">");
        }
        output.append("\t<filled>\n");
        output.append("\t\t<log><value expr=\"'\\n'\"/>--- DiaManT.TRANSFER --- result : ");
        output.append("\t\t\t\t<value expr=\"dmtcall\" />");
        output.append("\t\t</log>");

        // Busy and noanswer results play the exit prompt; any other result plays nothing, and
        // every outcome then posts to the servlet with the exit query.
        output.append("\t\t<if cond=\"dmtcall == 'busy'\">\n");
        this.printPrompt(output, exitPid);
        output.append("\t\t<elseif cond=\"dmtcall == 'noanswer'\" />\n");
        this.printPrompt(output, exitPid);
        output.append("\t\t<else/>\n");
        output.append("\t\t</if>\n");
        output.append("\t\t<submit method=\"post\" next=\"").append(this.application.getDialogServletUrl()).append("?");
        output.append("exit");
        output.append("\" namelist=\"app");
        if (this.application.useDiaMantSessionID()) {
            output.append(" dialogId");
        }
        String fetchTimeout = this.application.getApplicationProperty("dm.servletFetchTimeout");
        if (StringUtils.isNotEmpty(fetchTimeout)) {
            output.append("\" fetchtimeout=\"").append(fetchTimeout);
        }
        output.append("\" />\n");
        output.append("\t\t</filled>\n");
        output.append("\t\t</transfer>\n");
    }

    /**
     * Prints the vxml for a specific PromptAction
     *
     * @param audioLib StringBuilder
     * @param action PromptAction
     */
    @Override
    public void printAction(StringBuilder audioLib, String dialogAction, PromptAction action
            , GrammarManager grammarManager) {

        // Each action yields one form named mainForm whose single field, MainRule, collects the
        // caller's answer.
        audioLib.append("<form id=\"mainForm\">\n");

        // Parse action for vxml parameters
        if (action.hasActionParameters()) {
            this.logger.logInfo("Cisco_VXMLPrinter:> Action: " + action.getName() + " has its own vxml paramaters. Setting them...");
            printProperties(audioLib, action.getAsrProperties());
        }

        // Parse action for forcePlay parameters
        if (action.getForcePlay()) {
            // With forced playback, markerPassed is set before the field runs so the servlet can
            // tell the prompt was played without barge-in.
            audioLib.append("\t<block><assign name=\"markerPassed\" expr=\"'EOP_noBargeIn'\" /></block>\n");
        }

        // Print noinput-nomatch events
        audioLib.append("\t<noinput>\n");
        audioLib.append("\t\t\t<submit method=\"post\" next=\"").append(this.application.getDialogServletUrl()).append("?");
        audioLib.append("noInputEventC");
        audioLib.append("\" namelist=\"app markerPassed");
        // The caller's ani and dnis are sent only from the first step's page in SOP mode, when the
        // header declared them.
        if (this.stepCount == 1 && this.sopMode) {
            audioLib.append(" ani dnis");
        }
        if (this.application.useDiaMantSessionID()) {
            audioLib.append(" dialogId");
        }
        String fetchTimeout = this.application.getApplicationProperty("dm.servletFetchTimeout");
        if (StringUtils.isNotEmpty(fetchTimeout)) {
            audioLib.append("\" fetchtimeout=\"").append(fetchTimeout);
        }
        audioLib.append("\" />\n");
        audioLib.append("\t</noinput>\n");

        audioLib.append("\t<nomatch>\n");
        audioLib.append("\t\t\t<submit method=\"post\" next=\"").append(this.application.getDialogServletUrl()).append("?");
        audioLib.append("noMatchEvent");
        audioLib.append("\" namelist=\"app markerPassed");
        if (this.stepCount == 1 && this.sopMode) {
            audioLib.append(" ani dnis");
        }
        if (this.application.useDiaMantSessionID()) {
            audioLib.append(" dialogId");
        }
        if (StringUtils.isNotEmpty(fetchTimeout)) {
            audioLib.append("\" fetchtimeout=\"").append(fetchTimeout);
        }
        audioLib.append("\"  />\n");
        audioLib.append("\t</nomatch>\n\n");

        // Field MainRule
        audioLib.append("<field name=\"MainRule\">\n");
        // Print Prompts
        printPromptWithBargeIn(audioLib, action.getBoundPid(), action.getForcePlay());

        // Printing grammar and slot
        grammarManager.printAndFindGrammar(audioLib, dialogAction, action, true
                , this.dialog.getFieldList().getLocale().getFieldInstanceValue());

        // Add Filled Tag
        audioLib.append("\t<filled>\n");
        // Check the state of the slots
        printResultsSubmit(audioLib);
        // Close the filled tag
        audioLib.append("\t</filled>\n </field>\n</form>\n\n");

        this.logger.log("Cisco_VXMLPrinter:> vxml printed!");
    }

    @Override
    protected void printPromptWithBargeIn(StringBuilder audioLib
            , PromptID pidToPrint, boolean forcePlay) {
        // Check bargein state
        String promptString = pidToPrint.getString();
        List<String> pids = pidToPrint.getListOfIDs();

        // Barge-in is disabled if the action forces play; otherwise the first prompt's force-play
        // flag decides, and when dm.closeBargeInIfAnyPromptHasForcePlay is "true" the loop checks
        // every prompt and stops at the first flagged one. An empty list keeps the action's
        // setting.
        boolean forceStopBargeInForPrompt = forcePlay;
        if (!pids.isEmpty() && !forceStopBargeInForPrompt) {
            forceStopBargeInForPrompt = promptLibrary.getForcePlayFlag(pids.get(0));
            boolean includeAllAudioFieldPrompts_whenCheckingForced = Boolean.parseBoolean(application.getApplicationProperty("dm.closeBargeInIfAnyPromptHasForcePlay"));
            // if the first prompt is bargeInEnabled then check the rest of them for barge-in
            if (!forceStopBargeInForPrompt && includeAllAudioFieldPrompts_whenCheckingForced) {
                for (int start = 0; start < pids.size() && !forceStopBargeInForPrompt; ++start) {
                    forceStopBargeInForPrompt = promptLibrary.getForcePlayFlag(pids.get(start));
                }
            }
        }
        String tBargIn = forceStopBargeInForPrompt ? " bargein=\"false\"" : "";
        // The marker count decides whether the prompt is split into counted segments; with no
        // markers or with barge-in off a single plain prompt is written.
        int noinputs = pidToPrint.countMarkers();

        // PROMPT MULTILINGUAL SUPPORT
        String xmlLang = " xml:lang=\"" + this.application.getVxmlLocale() + "\"";
        // The first segment gets count 1 and a zero timeout, so its noinput fires as soon as it
        // finishes and the next segment plays.
        if (noinputs != 0 && !forceStopBargeInForPrompt) {
            audioLib.append("<prompt");
            audioLib.append(tBargIn);
            audioLib.append(xmlLang);
            audioLib.append(" count=\"1\" timeout=\"0ms\">\n");
        } else {
            audioLib.append("<prompt");
            audioLib.append(tBargIn);
            audioLib.append(xmlLang);
            audioLib.append(">\n");
        }
        int dialogEndState = 1; // count of the current prompt/noinput, increased at every marker
        for (int start = 0; start < pids.size(); start++) {
            String currentPid = pids.get(start);
            // With barge-in on, each marker closes the current segment, adds a noinput for that
            // count that records the marker in markerPassed and reprompts, then opens the next
            // segment with count one higher. With two markers: segments 1 and 2 have 0ms timeouts,
            // segment 3 (equal to markers + 1) keeps the normal timeout, and the final noinput
            // below has count 3.
            if (currentPid.startsWith("MARKER_")) {
                // markers are skipped when bargein is disabled
                if (!forceStopBargeInForPrompt) {
                    // Close the current prompt tag
                    audioLib.append("</prompt>\n");
                    // Print the noinput tag (with the count being one step before)
                    audioLib.append("<noinput count=\"").append(dialogEndState).append("\" >\n");
                    audioLib.append(" <assign name=\"markerPassed\" expr=\"'").append(currentPid).append("'\" />\n");
                    audioLib.append(" <reprompt />\n");
                    audioLib.append("</noinput>\n");
                    // increase the dialogEndState
                    dialogEndState++;
                    // Create and output a new prompt tag, and its content
                    audioLib.append("<prompt").append(tBargIn).append(xmlLang);
                    audioLib.append(" count=\"").append(dialogEndState).append("\" ");
                    // If the last marker is not reached keep a zero timeout so the next prompt is played
                    audioLib.append(dialogEndState == noinputs + 1 ? "" : "timeout=\"0ms\"").append(">\n");
                    logger.log("Cisco_VXMLPrinter:> Marker '" + currentPid + "' plugged to prompt.");
                }
            } else {

                // Files with a URL become <audio> tags when audio tags are enabled, otherwise
                // their prompt text is written with tags cleared; pauses become <break>, TTS
                // elements write their own SSML, and remaining text is written with tags cleared.
                // Four spaces keep adjacent text pieces apart.
                AudioElement currentAudio = promptLibrary.getAudio(currentPid);
                if (currentAudio.isFile()) {
                    boolean hasUrl = currentAudio.getFileUrl().isEmpty() ? false : true;
                    if (audioTagsEnabled && hasUrl) {
                        audioLib.append("\t<audio src=\"").append(currentAudio.getFileUrl()).append("\" />\n");
                    } else {
                        audioLib.append(PromptLibrary.clearTags(currentAudio.getPrompt()));
                        audioLib.append("    ");
                    }
                } else {
                    if (currentAudio.isPauseTag()) {
                        audioLib.append("\t<break time=\"").append(currentAudio.getPauseTime()).append("\"/>\n");
                    } else if (currentAudio.isTTS()) {
                        currentAudio.printSSML(audioLib);
                        audioLib.append("    ");
                    } else {
                        audioLib.append(PromptLibrary.clearTags(currentAudio.getPrompt()));
                        audioLib.append("    ");
                    }
                }
            }
        }
        audioLib.append("</prompt>\n");
        // After the last segment, a noinput with the final count posts noInputEventC with the last
        // marker recorded, giving up instead of reprompting again.
        if (noinputs != 0 && !forceStopBargeInForPrompt) {
            // Print the noinput count
            audioLib.append("<noinput count=\"").append(dialogEndState);
            audioLib.append("\" >\n");
            audioLib.append("\t<submit method=\"post\" next=\"");
            audioLib.append(this.application.getDialogServletUrl());
            audioLib.append("?");
            audioLib.append("noInputEventC");
            audioLib.append("\" namelist=\"app markerPassed");
            if (this.application.useDiaMantSessionID()) {
                audioLib.append(" dialogId");
            }
            String fetchTimeout = this.application.getApplicationProperty("dm.servletFetchTimeout");
            if (StringUtils.isNotEmpty(fetchTimeout)) {
                audioLib.append("\" fetchtimeout=\"").append(fetchTimeout);
            }
            audioLib.append("\" />\n");
            audioLib.append("\t</noinput>\n");
        }
        if (forceStopBargeInForPrompt) {
            logger.logGreen("Cisco_VXMLPrinter:> Bargein disabled for this prompt.");
        }
        logger.logGreen("Cisco_VXMLPrinter:> PROMPT STRING: \"" + promptString + "\"");
    }

    protected void printSayAs(StringBuilder vxmlLib) {
        // Nothing is printed for Cisco
    }

    @Override
    public void printAttachedDataFormOnly(StringBuilder output) {
        String fetchTimeout = this.application.getApplicationProperty("dm.servletFetchTimeout");
        // This form posts to the bare servlet URL with no event query, sending app and, when
        // session ids are used, dialogId; ad_responce is declared but is not in the namelist.
        output.append("\n<form id=\"attachedForm\">\n\t<var name=\"ad_responce\" expr=\"'---'\" />\n");
        output.append("\t<block>\n");
        output.append("\t<submit next=\"").append(this.application.getDialogServletUrl()).append("\" method=\"post\" ");
        output.append(" namelist=\"app ");
        if (this.application.useDiaMantSessionID()) {
            output.append(" dialogId");
        }

        if (StringUtils.isNotEmpty(fetchTimeout)) {
            output.append("\" fetchtimeout=\"").append(fetchTimeout);
        }

        output.append("\" />\n");
        output.append("\t</block>\n</form>\n\n");
    }


}
