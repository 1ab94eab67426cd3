/*
 * Renders a dialog step as a VoiceXML 2.1 document by appending text to a StringBuilder the caller
 * owns. printHeader opens the document and declares its root variables and error catches; one of
 * printAction, printTransferDialog or printTerminationDialog writes the page body; printFooter
 * closes the vxml element. Most submits post back to the dialog servlet with namelists built from
 * the same flags, and optional data elements send progress and error messages to the log servlet,
 * each tagged with the dialog marker. The stepCount counter, changed by printHeader and
 * printAttachedDataFormOnly, decides which first-step extras appear, such as attachedData and the
 * session timeout. When the Voxeo namespace is on, printAction stores its grammar in grammarText
 * and printTransferDialog reuses it, so the action page must be printed first on the same printer.
 */
package com.jalsator.diamant.dialog.output.printers.ivrs;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.Platform;
import com.jalsator.diamant.application.appdata.RecognitionResultType;
import com.jalsator.diamant.application.transfer.AttachedDataModule;
import com.jalsator.diamant.application.transfer.TelephonyProvider;
import com.jalsator.diamant.application.transfer.TransferModule;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogUtils;
import com.jalsator.diamant.dialog.components.actions.action.ExitAction;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.actions.action.TransferAction;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.grammars.GrammarManager;
import com.jalsator.diamant.dialog.output.exit.ExitModule;
import com.jalsator.diamant.dialog.output.printers.AbstractDialogPrinter;
import com.jalsator.diamant.dialog.promptlibrary.AudioElement;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.utils.SensitiveDataMasker;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class GenericVxmlPrinter extends AbstractDialogPrinter {

    /**
     * Joined between a result index and an interpretation name, so index 2 and the name city give
     * application.lastresult$[2].interpretation.city in buildLastResultNames.
     */
    private static final String interpretationPath = "].interpretation.";

    /**
     * Starts with a quote that closes the attribute already open, then opens fetchtimeout; the
     * caller appends the value and the closing quote.
     */
    private static final String fetchTimeoutAttribute = "\" fetchtimeout=\"";
    private static final String namelistAttribute = "\" namelist=\"";
    /**
     * Closes the next attribute and opens a namelist holding app. Callers may add " dialogId" and
     * then either close it or append fetchTimeoutAttribute, giving for example next="URL?exit"
     * namelist="app dialogId" fetchtimeout="5s".
     */
    private static final String namelistAppAttribute = "\" namelist=\"app";

    /**
     * Base URL under which elements/scripts2.js is loaded; that script provides the serialize()
     * function used on recognition results.
     */
    protected String dialogRootUrl;
    /**
     * Target of every log data element; each message travels as the msg query parameter.
     */
    protected String logServletUrl;
    /**
     * Interpretation slot names. For every submitted n-best entry, buildLastResultNames adds each
     * name and its CNF twin.
     */
    protected List<String> interpretationNames;
    /**
     * Placed in front of every log message so that log lines can be grouped per dialog; for dialog
     * id 42 it is DID_42_DID_.
     */
    protected String dialogMarker;

    /**
     * Set in the constructor to the inverse of ttsEnabled. When true, file prompts that have a URL
     * are wrapped in audio elements, with the prompt text inside as fallback content.
     */
    protected boolean audioTagsEnabled;
    protected boolean dialogFlag;
    protected List<TransferModule> transferModules;
    protected String dialogId2;

    /**
     * When set, no DOCTYPE is written, the language is also given as an xml:lang property, and the
     * ASR info token property is left out.
     */
    protected boolean omitDoctype;
    // This is used to omit DTD validation Check
    protected boolean omitDtd;

    /**
     * Adds the voxeo xmlns, prefixes the ASR info token property name, makes printAction keep its
     * grammar in grammarText, and selects the alternate transfer form layout.
     */
    protected boolean useVoxeoNamespace;

    /**
     * Grammar markup captured by the last printAction while useVoxeoNamespace is on.
     * printTransferDialog writes it into its MainRule field, so it only holds a grammar after this
     * instance has printed an action page.
     */
    private String grammarText;

    // Defines if the attachedData form has already been printed
    protected boolean attachedDataPrinted;

    /**
     * Takes the servlet URLs from the application and builds the log marker from the dialog id.
     * sopMode starts false, which keeps ani and dnis out of the header variables and namelists
     * until it is set.
     */
    public GenericVxmlPrinter(Dialog dialog, Application application, List<TransferModule> transferModules, List<String> interpretationNames, boolean ttsEnabled) {
        super(dialog, dialog.getPromptLibrary(), dialog.getLogger(), application, ttsEnabled);

        this.dialogRootUrl = application.getDialogRootUrl();
        this.logServletUrl = application.getDialogLogServletUrl();
        this.interpretationNames = interpretationNames;
        this.transferModules = transferModules;
        // TTS and recorded audio are exclusive here: with TTS on, file prompts print only their
        // text.
        this.audioTagsEnabled = !this.ttsEnabled;
        this.sopMode = false;

        // With dialog id 42 the marker is DID_42_DID_, so a hangup log URL becomes
        // logServletUrl?msg=INFO_DID_42_DID_User_HUP.
        dialogMarker = "DID_" + dialog.getDialogId() + "_DID_";
        dialogId2 = dialog.getDialogId();
    }

    /**
     * Opens the vxml document. It must come before any body printer because it declares app,
     * errorCnt, dialogId and attachedData, the variables that later namelists and catches refer
     * to. The step counter is raised first so that every first-step check below, and in the body,
     * sees the new value.
     */
    @Override
    public void printHeader(StringBuilder vxml) {
        stepCount++;

        vxml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        // The DTD reference needs both flags clear; either flag drops it.
        if (!omitDoctype && !omitDtd) {
            vxml.append("<!DOCTYPE vxml PUBLIC \"-//W3C//DTD VOICEXML 2.1 WVS//EN\" \"vxml21-0728.dtd\">\n");
        }
        vxml.append("<vxml version=\"2.1\" ").append("xmlns=\"http://www.w3.org/2001/vxml\" ");
        if (useVoxeoNamespace) {
            vxml.append("xmlns:voxeo=\"http://community.voxeo.com/xmlns/vxml\" ");
        }
        vxml.append("xml:lang=\"").append(application.getVxmlLocale()).append("\" >\n");

        vxml.append("\n\t<meta name=\"GENERATOR\" content=\"Jalsator DiaManT\" />\n\n");

        if (omitDoctype) {
            vxml.append("\t<property name=\"xml:lang\" value=\"").append(application.getVxmlLocale()).append("\"/>\n");
        }

        vxml.append("\t<property name=\"documentmaxage\" value=\"0\" />\n");
        vxml.append("\t<property name=\"documentmaxstale\" value=\"0\" />\n");
        vxml.append("\t<property name=\"grammarmaxage\" value=\"0\" />\n");
        vxml.append("\t<property name=\"grammarmaxstale\" value=\"0\" />\n");
        vxml.append("\t<property name=\"maxnbest\" value=\"").append(application.getApplicationProperty("asr.maxnbest")).append("\"/>\n");
        // The low threshold is a percentage: 45 is written as 0.45, the 0 to 1 range that
        // confidencelevel takes.
        vxml.append("\t<property name=\"confidencelevel\" value=\"").append(application.getConfidenceLowThreshold() / 100.0f).append("\"/>\n");
        vxml.append("\t<property name=\"scriptmaxage\" value=\"0\" />\n");
        vxml.append("\t<property name=\"scriptmaxstale\" value=\"0\" />\n");

        // The ASR info token value joins application id, dialog id, step number and instance name
        // with ::, for example DiaManT_log::APP::42::1::node1. followed by a dot. It is left out
        // when omitDoctype is set.
        if (!omitDoctype) {
            if (useVoxeoNamespace) {
                vxml.append("\t<property name=\"").append(application.getAppStateTokensPrefix()).append(application.getASRInfoToken()).append("\" ");
            } else {
                vxml.append("\t<property name=\"").append(application.getASRInfoToken()).append("\" ");
            }
            vxml.append(" value=\"").append("DiaManT_log").append("::").append(application.getId()).append("::").append(dialogId2).append("::").append(stepCount).append("::")
                    .append(DialogManager.getInstance().getConfigurationManager().getPlatformConfigurationParser().getDiamantInstanceName()).append(".\"/>\n");
        }

        // Declaration of the application param
        vxml.append(" \t<var name=\"app\"").append(" expr=\"'").append(application.getId()).append("'\"/> \n");
        // errorCnt counts errors on this page. The root catches use it to allow two submits to the
        // servlet before ending with exit.
        vxml.append(" \t<var name=\"errorCnt\" expr=\"0\"/> \n");

        printProperties(vxml, application.getAsrProperties());

        // Both namelists start from app, and the error form adds errorType, which the error
        // catches declare from _event before they submit. With session ids on and attached data on
        // the first step, they become "app dialogId attachedData" and "app errorType dialogId
        // attachedData".
        String namelistApp = "app";
        String namelistAppError = "app errorType";

        if (application.useDiaMantSessionID()) {
            vxml.append(" \t<var name=\"dialogId\"").append(" expr=\"'").append(dialogId2).append("'\"/> \n");
            namelistApp = namelistApp + " dialogId";
            namelistAppError = namelistAppError + " dialogId";
        }

        // attachedData is declared and sent only on the first step; later pages no longer carry
        // it.
        if ((stepCount == 1) && application.isAttachedDataEnabled()) {
            namelistApp = namelistApp + " attachedData";
            namelistAppError = namelistAppError + " attachedData";
        }

        // In sopMode, ani and dnis are declared empty so that the first-step namelists naming them
        // can resolve.
        if (sopMode) {
            vxml.append("\t<var name=\"ani\"").append(" expr=\"''\" /> \n");
            vxml.append("\t<var name=\"dnis\"").append(" expr=\"''\" />\n");
        }

        if ((stepCount == 1) && application.isAttachedDataEnabled()) {
            vxml.append("\t<var name=\"attachedData\" expr=\"''\" /> \n");
        }

        printErrorCatches(vxml, namelistApp, namelistAppError);
    }

    /**
     * Writes the root catches in a fixed order: hangup, then no-resource, then the generic error
     * pair. The servlet fetch timeout is read once and passed on; an empty value leaves the
     * fetchtimeout attribute out of every submit.
     */
    protected void printErrorCatches(StringBuilder voxeoVXML, String namelistApp, String namelistAppError) {
        final String fetchtimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        // <catch event="connection.disconnect.hangup"
        printHangupCatch(voxeoVXML, fetchtimeout, namelistApp);
        // <catch event="error.noresource">
        printNoResourceCatch(voxeoVXML, fetchtimeout, namelistAppError);
        // <catch event="error">
        printVxmlErrorCatch(voxeoVXML, fetchtimeout, namelistAppError);
    }

    /**
     * On hangup, logs User_HUP and posts to the servlet with the userHangUp query. It sends only
     * the plain namelist, since no errorType exists in this catch.
     */
    private void printHangupCatch(final StringBuilder voxeoVXML, final String fetchtimeout, final String namelistApp) {
        // <catch event="connection.disconnect.hangup"
        voxeoVXML.append("\n<catch event=\"connection.disconnect.hangup\"> \n");
        voxeoVXML.append(buildLogSrc("INFO_", "User_HUP"));
        voxeoVXML.append("\t<submit method=\"post\" ").append("next=\"").append(application.getDialogServletUrl()).append("?").append("userHangUp").append("\" ").append("namelist=\"")
                .append(namelistApp).append("\"");
        if (StringUtils.isNotEmpty(fetchtimeout)) {
            voxeoVXML.append(" fetchtimeout=\"").append(fetchtimeout).append("\"");
        }
        voxeoVXML.append("/>\n");
        voxeoVXML.append("</catch>\n");
    }

    /**
     * Counts the no-resource error in errorCnt, logs the event name with the count, and posts with
     * the noResourceError query. Its cond lets it run only while errorCnt is below 2, so the
     * counter value before the catch decides. It shares the counter with the generic error catches
     * and is printed ahead of them.
     */
    private void printNoResourceCatch(final StringBuilder voxeoVXML, final String fetchtimeout, final String namelistAppError) {
        // <catch event="error.noresource" cond="errorCnt &lt; 2">
        voxeoVXML.append("<catch event=\"error.noresource\" cond=\"errorCnt &lt; 2\">\n");
        voxeoVXML.append("\t<var name=\"errorType\" expr=\"_event\" /> \n");
        voxeoVXML.append("\t<assign name=\"errorCnt\" expr=\"errorCnt+1\"/> \n");
        if (application.isVXMLLoggerEnabled()) {
            voxeoVXML.append("\t\t<data method=\"post\" name=\"DiaManT_RootLogs\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\"")
                .append(" srcexpr=\"'")
                .append(logServletUrl)
                .append("?msg=ERROR_")
                .append(dialogMarker)
                .append("_ERROR='+_event+'_ErrorCounterLI='+errorCnt\" />\n");
        }

        voxeoVXML.append("\t<submit method=\"post\" next=\"")
            .append(application.getDialogServletUrl())
            .append("?")
            .append("noResourceError");
        voxeoVXML.append("\" namelist=\"").append(namelistAppError).append("\"");
        if (StringUtils.isNotEmpty(fetchtimeout)) {
            voxeoVXML.append(" fetchtimeout=\"").append(fetchtimeout).append("\"");
        }
        voxeoVXML.append("/>\n");

        voxeoVXML.append("</catch>\n");
    }

    /**
     * Prints two generic error catches split on errorCnt. Starting from 0, the first and second
     * errors see 0 and 1, pass the lower cond, and post to the servlet with VXMLError. A third
     * error sees 2 and only raises the count and exits.
     */
    private void printVxmlErrorCatch(final StringBuilder voxeoVXML, final String fetchtimeout, final String namelistAppError) {
        // <catch event="error" cond="errorCnt &lt; 2">
        voxeoVXML.append("<catch event=\"error\" cond=\"errorCnt &lt; 2\">\n");
        voxeoVXML.append("\t<var name=\"errorType\" expr=\"_event\" /> \n");
        voxeoVXML.append("\t<assign name=\"errorCnt\" expr=\"errorCnt+1\"/> \n");
        if (application.isVXMLLoggerEnabled()) {
            voxeoVXML.append("<data method=\"post\" name=\"DiaManT_RootLogs\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" srcexpr=\"'")
                .append(logServletUrl)
                .append("?msg=ERROR_")
                .append(dialogMarker)
                .append("_ERROR='+_event+'_ErrorCounterLII='+errorCnt\" />\n");
        }
        voxeoVXML.append("\t<submit method=\"post\" next=\"").append(application.getDialogServletUrl()).append("?").append("VXMLError");
        voxeoVXML.append("\" namelist=\"").append(namelistAppError).append("\"");
        if (StringUtils.isNotEmpty(fetchtimeout)) {
            voxeoVXML.append(" fetchtimeout=\"").append(fetchtimeout).append("\"");
        }
        voxeoVXML.append("/>\n");
        voxeoVXML.append("</catch>\n");

        // <catch event="error" cond="errorCnt &gt;= 2">
        voxeoVXML.append("<catch event=\"error\" cond=\"errorCnt &gt;= 2\">\n");
        // Once two errors have been counted, any further error ends the session with exit instead
        // of another servlet round trip, so a submit that keeps failing cannot repeat without
        // bound.
        voxeoVXML.append("\t<assign name=\"errorCnt\" expr=\"errorCnt+1\"/> \n");
        voxeoVXML.append("\t<exit /> \n");
        voxeoVXML.append("</catch>\n\n");
    }

    /**
     * Closes the root vxml element opened in printHeader; nothing may be appended after it.
     */
    @Override
    public void printFooter(StringBuilder vxml) {
        vxml.append("</vxml>");
    }

    /**
     * Writes the final page body: an optional DFS clear form, then the exitPage form, which logs
     * and plays the bound prompt. A missing bound prompt is replaced with an empty PromptID, so
     * getString and printPrompt need no null checks.
     */
    @Override
    public void printTerminationDialog(ExitAction action, StringBuilder vxml, String nextPage) {
        PromptID bPID = action.getBoundPid();
        if (bPID == null) {
            bPID = new PromptID();
        }

        // On Convergys, the ASR options are set back to default, undoing the vendor value that
        // printAction sets on the first step.
        if (application.getPlatform() == Platform.CONVERGYS) {
            vxml.append("\t<property name=\"com.intervoice.session.asr_options\" value=\"default\"/>\n");
        }

        // With the DFS exit module, the ConnectionCleared form is printed ahead of exitPage and
        // given exitPage as its return target, so its subdialog runs first and then jumps there.
        if (application.getExitModule().getType() == ExitModule.ExitModuleType.DFS_EXIT) {
            printDfsExitForm(vxml, "exitPage");
        }

        vxml.append("<form id=\"exitPage\">\n");

        // The exitPage error catch only logs; it holds no exit or goto.
        vxml.append("\t<catch event=\"error\" >\n");
        if (application.isVXMLLoggerEnabled()) {
            vxml.append("\t\t<data method=\"post\" name=\"DiaManT_ExitLog\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\"");
            vxml.append(" srcexpr=\"'");
            vxml.append(logServletUrl);
            vxml.append("?msg=ERROR_");
            vxml.append(dialogMarker);
            vxml.append("_ERROR='+_event+'_ErrorOnExit'\" />\n");
        }
        vxml.append("\t</catch>\n");

        // The log-only branch needs both an empty prompt text and logging on. With logging off,
        // even an empty prompt takes the else branch and prints a block holding an empty prompt
        // element.
        if (bPID.getString().equals("") && application.isVXMLLoggerEnabled()) {
            vxml.append("<data method=\"post\" name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" ");
            vxml.append("src=\"");
            vxml.append(logServletUrl);
            vxml.append("?msg=");
            vxml.append(dialogMarker);
            vxml.append("Into_exit_form");
            vxml.append("\" />\n");
        }
        else {
            if (application.isVXMLLoggerEnabled()) {
                vxml.append("<data method=\"post\" name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" ");
                vxml.append("src=\"");
                vxml.append(logServletUrl);
                vxml.append("?msg=");
                vxml.append(dialogMarker);
                vxml.append("Into_exit_form_with_prompt");
                vxml.append("\" />\n");
            }
            vxml.append("\t<block>\n");
            printPrompt(vxml, bPID);
            vxml.append("\t</block>\n");
        }

        vxml.append("</form>\n");

    }

    /**
     * Writes the transfer page body in this order: an opening form, the module-specific transfer
     * markup chosen by module name, shared hangup and error catches, and, with the DFS exit
     * module, the ConnectionCleared form those catches jump to. transferPrompts must hold at least
     * one entry, because index 0 is played in every error catch. The method returns false on every
     * path.
     */
    @Override
    public boolean printTransferDialog(StringBuilder vxml, TransferAction currentLine, PromptID[] transferPrompts, TransferModule transferModule, TelephonyProvider provider) {

        String transferTarget = currentLine.getTransferTarget();
        String callData = currentLine.getAttachedData();
        final FieldsContainer fieldsContainer = dialog.getFieldList();
        // The line id comes from the dialog's device type; it is logged and passed to NetMerge.
        String lineId = dialog.getDeviceType().getValue();
        String ani = fieldsContainer.getAniField().getFieldInstanceValue();
        String dnis = fieldsContainer.getDnisField().getFieldInstanceValue();

        if (application.getPlatform() == Platform.CONVERGYS) {
            // VXML PROPERTY FOR Convergys - Restore last value of asr/tts options.
            vxml.append("\t<property name=\"com.intervoice.session.asr_options\" value=\"default\"/>\n");
        }

        // The module name selects the router branch below and is printed in the log line.
        String platform = transferModule.getName();

        logger.log("Generic_VXMLPrinter:> Outputting TransferDialog form, using module with the following options: " + transferModule.toString());

        // Unless the provider is raw, it rewrites the target and call data before any markup uses
        // them. cookExtension returns the new target at index 0 and the new call data at index 1.
        if (!provider.isRaw()) {
            String[] cookedArgs = provider.cookExtension(transferTarget, callData, fieldsContainer);
            transferTarget = cookedArgs[0];
            callData = cookedArgs[1];
            logger.logInfo("Generic_VXMLPrinter:> TelephonyProvider cooked extension to: " + transferTarget);
        }

        // START Output
        if (useVoxeoNamespace) {
            // With the Voxeo namespace, the first form plays the bound prompt in a field with a 1
            // ms timeout and the grammar saved by printAction. A noinput moves on to the out form,
            // whose content is the module markup and the shared catches printed below.
            vxml.append("<form id=\"transfercall\">\n");
            vxml.append("<property name=\"timeout\" value=\"1ms\"/>\n");
            vxml.append("<field name=\"MainRule\">\n");
            printPromptWithBargeIn(vxml, currentLine.getBoundPid(), true);
            vxml.append(grammarText);
            vxml.append("\n<noinput><goto next=\"#out\" /></noinput>\n");
            vxml.append("</field>\n");
            // hangups
            vxml.append("\n\t<catch event=\"connection.disconnect.hangup\">\n");
            if (application.isVXMLLoggerEnabled()) {
                vxml.append("\t\t<data method=\"post\" name=\"DiaManT_RootLogs\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\"")
                    .append(" src=\"")
                    .append(logServletUrl)
                    .append("?msg=INFO_")
                    .append(dialogMarker)
                    .append("_User_hang_up_on_transfer\" />\n");
            }
            vxml.append("\t\t\t<exit/>\n");
            vxml.append("\t</catch>\n");
            // Voxeo errors
            vxml.append("\t<catch event=\"error.unsupported.objectname\" >\n");
            vxml.append(" \t\t<assign name=\"application.errorCnt.errorCnt\" expr=\"application.errorCnt.errorCnt+1\"/> \n");
            printPrompt(vxml, transferPrompts[0]);
            if (application.isVXMLLoggerEnabled()) {
                vxml.append("<data method=\"post\" name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" srcexpr=\"'").append(logServletUrl).append("?msg=")
                    .append("ERROR_OBJ_ERROR='+_event+'_ErrorCounter='+application.errorCnt\" />\n");
            }
            vxml.append("\t\t<exit/>\n");

            vxml.append("\t</catch>\n");
            vxml.append("\t<catch event=\"error\" >\n");
            vxml.append(" \t\t<assign name=\"application.errorCnt.errorCnt\" expr=\"application.errorCnt.errorCnt+1\"/> \n");
            printPrompt(vxml, transferPrompts[0]);
            if (application.isVXMLLoggerEnabled()) {
                vxml.append("<data method=\"post\" name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" srcexpr=\"'").append(logServletUrl).append("?msg=")
                    .append("ERROR_TRANSFER_ERROR='+_event+'_ErrorCounter='+application.errorCnt\" />\n");
            }
            vxml.append("\t\t<exit/>\n");
            vxml.append("\t</catch>\n");

            // The transfercall form ends here and out is opened, so everything printed from the
            // router onward lands in out.
            vxml.append("</form>\n\n<form id=\"out\">\n");
        }
        else {
            // Without Voxeo, all markup goes into one transfercall form, which the router and the
            // shared catches fill and the closing tag after them ends.
            vxml.append("<form id=\"transfercall\">\n");
            if (application.isVXMLLoggerEnabled()) {
                vxml.append("<data method=\"post\" name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" src=\"")
                    .append(logServletUrl)
                    .append("?msg=")
                    .append(dialogMarker)
                    .append("Into_transfercall_Form___LINEID_")
                    .append(lineId)
                    .append("\" />\n");
            }

            // D_SUBDIALOG prints its prompt inside its own field
            if (!platform.equalsIgnoreCase("D_SUBDIALOG")) {
                vxml.append("<block>\n");
                printPrompt(vxml, currentLine.getBoundPid());
                // The target is XML-escaped before it goes into the log element; the module name
                // is written as is.
                vxml.append("<log><value expr=\"'\\n'\"/>--- DiaManT --- : Transferring to ").append(StringEscapeUtils.escapeXml10(transferTarget)).append(" through ").append(platform).append("</log>\n");
                vxml.append("</block>\n");
            }
        }

        ExitModule exitModule = application.getExitModule();

        // Decides whether the shared catches end in a goto to ConnectionCleared or in exit, and
        // whether D_SUBDIALOG adds that goto after its subdialog.
        boolean useDFS = exitModule.getType() == ExitModule.ExitModuleType.DFS_EXIT;

        // Transfer modules router
        if (platform.equalsIgnoreCase("TROMBONE")) {
            // Module names are compared case-insensitively. A name matching none of the branches
            // prints no transfer element, leaving only the opening form and the catches.
            printTromboneTransfer(transferModule, vxml, transferPrompts[0], transferTarget);

        }
        else if (platform.equalsIgnoreCase("NETMERGE")) {
            printNetMergeTransfer(vxml, transferPrompts[0], lineId, transferTarget, callData);

        }
        else if (platform.equalsIgnoreCase("plainVXML")) {
            printPlainVxmlTransfer(vxml, transferPrompts[0], transferTarget, transferModule.getTransferType(), callData, transferModule.isTransferBackEnabled(), provider);

        }
        else if (platform.equalsIgnoreCase("PlainVXML_GVP8")) {
            // The GVP8 call passes ani into the debugInfo slot, the transfer type as bridge, and
            // the module's second parameter string as the attached-data key prefix.
            printPlainVxmlGvp8Transfer(vxml, transferPrompts[0], transferTarget, ani, transferModule.getTransferType(), transferModule.getParameter2String(), callData);

        }
        else if (platform.equalsIgnoreCase("XFER")) {
            // XFER passes ani as the first state-table parameter, ahead of the target.
            printXferTransfer(vxml, transferPrompts[0], transferTarget, ani);

        }
        // XFER_CAS SUPPORT
        else if (platform.equalsIgnoreCase("XFER_CAS")) {
            printXferCasTransfer(vxml, transferPrompts[0], transferTarget);

        }
        else if (platform.equalsIgnoreCase("STATE_TABLE")) {
            printStateTableTransfer(transferModule, vxml, transferPrompts[0], transferTarget);

        }
        else if (platform.equalsIgnoreCase("STATE_TABLE_VLENGTH")) {
            printStateTableVLengthTransfer(transferModule, vxml, transferPrompts[0], transferTarget);

        }
        else if (platform.equalsIgnoreCase("STATE_TABLE_CONSULTATION")) {
            // The consultation call passes ani in the callData position, so the last state-table
            // argument carries the caller number.
            printConsultationTransfer(transferModule, vxml, transferPrompts, transferTarget, ani);

        }
        else if (platform.equalsIgnoreCase("SUBMIT_FORM")) {
            printSubmitFormTransfer(transferModule, vxml, fieldsContainer, ani, dnis, transferTarget);

        }
        else if (platform.equalsIgnoreCase("D_SUBDIALOG")) {
            printSubdialogTransfer(transferModule, vxml, currentLine.getBoundPid(), callData, useDFS);
        }
        else if (platform.equalsIgnoreCase("EXIT_FORM") || platform.equalsIgnoreCase("RETURN_FORM")) {
            printExitOrReturnForm(transferModule, vxml, fieldsContainer);
        }

        // Shared catches: a hangup logs and ends; an object error or any other error raises the
        // counter, plays the first transfer prompt and logs. Each of them ends in a goto to
        // ConnectionCleared with the DFS exit module, and in exit otherwise.
        vxml.append("\n\t<catch event=\"connection.disconnect.hangup\">\n");
        if (application.isVXMLLoggerEnabled()) {
            vxml.append("\t\t<data method=\"post\" name=\"DiaManT_RootLogs\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\"")
                .append(" src=\"")
                .append(logServletUrl)
                .append("?msg=INFO_")
                .append(dialogMarker)
                .append("_User_hang_up_on_transfer\" />\n");
        }
        if (useDFS) {
            vxml.append("<goto next=\"#ConnectionCleared\" />\n");
        }
        else {
            vxml.append("\t\t\t<exit/>\n");
        }
        vxml.append("\t</catch>\n");

        vxml.append("\t<catch event=\"error.unsupported.objectname\" >\n");
        vxml.append(" \t\t<assign name=\"application.errorCnt.errorCnt\" expr=\"application.errorCnt.errorCnt+1\"/> \n");
        printPrompt(vxml, transferPrompts[0]);
        if (application.isVXMLLoggerEnabled()) {
            vxml.append("<data method=\"post\" name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" srcexpr=\"'").append(logServletUrl).append("?msg=").append("ERROR_OBJ_ERROR='+_event+'_ErrorCounter='+application.errorCnt\" />\n");
        }
        if (useDFS) {
            vxml.append("<goto next=\"#ConnectionCleared\" />\n");
        }
        else {
            vxml.append("\t\t\t<exit/>\n");
        }
        vxml.append("\t</catch>\n");

        vxml.append("\t<catch event=\"error\" >\n");
        vxml.append(" \t\t<assign name=\"application.errorCnt.errorCnt\" expr=\"application.errorCnt.errorCnt+1\"/> \n");
        printPrompt(vxml, transferPrompts[0]);
        if (application.isVXMLLoggerEnabled()) {
            vxml.append("<data method=\"post\" name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" srcexpr=\"'").append(logServletUrl).append("?msg=")
                .append("ERROR_TRANSFER_ERROR='+_event+'_ErrorCounter='+application.errorCnt\" />\n");
        }
        if (useDFS) {
            vxml.append("<goto next=\"#ConnectionCleared\" />\n");
        }
        else {
            vxml.append("\t\t\t<exit/>\n");
        }
        vxml.append("\t</catch>\n");

        vxml.append("\n</form>\n\n");

        // The DFS clear form goes after the transfer form with no return target, so nothing is
        // jumped to after its subdialog finishes.
        if (exitModule.getType() == ExitModule.ExitModuleType.DFS_EXIT) {
            printDfsExitForm(vxml, null);
        }

        return false;

    }

    /**
     * Posts field values to a server instead of making a telephony transfer. Each entry of
     * getParameters2 is either name or name:field: name:field declares a variable called name that
     * holds the value of field, and a bare name reads the field of the same name. For
     * cust:accountNo with field value 123, it prints var cust = '123' and adds cust to the
     * namelist.
     */
    private void printSubmitFormTransfer(final TransferModule transferModule, final StringBuilder vxml, final FieldsContainer fieldsContainer, final String ani, final String dnis,
            final String transferTarget) {
        String namelistParams = "";
        vxml.append("<block> \n");
        // Print Namelist Parameters
        for (String parameter2 : transferModule.getParameters2()) {
            String namelistParam = parameter2;
            String comment;
            String namelistValue;
            String fieldName = parameter2;

            // Only the first two colon parts are used; a third part is ignored.
            if (parameter2.contains(":")) {
                String[] tokens = parameter2.split(":");
                namelistParam = tokens[0];
                fieldName = tokens[1];
                comment = "(from field: " + fieldName + ")";
                namelistValue = fieldsContainer.getFieldInstanceValueByName(fieldName);
            }
            else {
                comment = "(from the same field)";
                namelistValue = fieldsContainer.getFieldInstanceValueByName(fieldName);
            }

            // The list keeps a trailing space, for example "cust ref ". It is placed last in the
            // namelist, so the space only ends up inside the attribute value.
            namelistParams += namelistParam + " ";
            vxml.append("    <var name=\"").append(namelistParam).append("\"").append(" expr=\"'").append(scriptString(namelistValue)).append("'\" />\n");

            logger.log("Generic_VXMLPrinter:> Transfer through Submit form: " + "adding namelist parameter: '" + namelistParam + "' " + comment + " with value: "
                + getMaskedFieldValue(fieldName, fieldsContainer));
        }

        // The transfer type picks the submit target. #targetLine submits to the transfer target as
        // an expression, a value holding #F_ is resolved from a dynamic field, and anything else
        // is used as the URL.
        String submitNext = transferModule.getTransferType();

        // ani and dnis are declared only when they will be posted; the #targetLine branch sends
        // just the parameter variables.
        if (!submitNext.equals("#targetLine")) {
            vxml.append("    <var name=\"ani\"").append(" expr=\"'").append(scriptString(ani)).append("'\" />\n");
            vxml.append("    <var name=\"dnis\"").append(" expr=\"'").append(scriptString(dnis)).append("'\" />\n");
        }

        // Transfer submission
        vxml.append("    <log><value expr=\"'\\n'\"/>--- DiaManT --- : Transferring via submit </log>\n");
        if (submitNext.equals("#targetLine")) {
            logger.logGreen("Generic_VXMLPrinter:> Submit form next expr: " + transferTarget);
            vxml.append("    <submit expr=\"");
            vxml.append(transferTarget);
        }
        else if (submitNext.contains("#F_")) {
            // The field name is everything after the first three characters, which assumes the
            // value starts with #F_.
            String fieldName = submitNext.substring("#F_".length());
            // Resolve fieldvalue
            submitNext = DialogUtils.getFirstDynamicFieldInstance(submitNext, fieldsContainer);
            // An empty resolution is logged, and the empty value is still written as next.
            if (StringUtils.isEmpty(submitNext)) {
                logger.logError("Generic_VXMLPrinter:> SUBMIT_FORM:> Cannot find a field with the name: " + fieldName + ". Use the default Server IP.");
            }

            logger.logGreen("Generic_VXMLPrinter:> Submit form next url (from field: " + fieldName + "): " + submitNext);
            vxml.append("    <submit method=\"post\" next=\"");
            vxml.append(submitNext);

        }
        else {
            logger.logGreen("Generic_VXMLPrinter:> Submit form next url: " + submitNext);
            vxml.append("    <submit method=\"post\" next=\"");
            vxml.append(submitNext);
        }
        // The check uses submitNext after resolution, so every case other than #targetLine posts
        // ani and dnis first. fetchtimeout is fixed at 5s here rather than read from the servlet
        // setting.
        if (!"#targetLine".equals(submitNext)) {
            vxml.append("\" namelist=\"ani dnis ").append(namelistParams).append("\" fetchtimeout=\"5s\" />\n");
        }
        else {
            vxml.append("\" namelist=\"").append(namelistParams).append("\" fetchtimeout=\"5s\" />\n");
        }
        vxml.append("</block>\n");
    }

    /**
     * Hands the call to a subdialog. Call data of the form name:value;name:value is parsed into
     * CTI session fields, a zero-timeout field plays the bound prompt, and then the subdialog
     * named by the module's transfer type is fetched with get.
     */
    private void printSubdialogTransfer(final TransferModule transferModule, final StringBuilder vxml, final PromptID promptId, final String callData, final boolean useDFS) {
        String var1 = "";
        String var2 = "";
        String var3 = "";
        String var4 = "";
        String var5 = "";
        String var6 = "";
        String var7 = "";
        String var8 = "";
        String var9 = "";
        String var10 = "";
        String appName = "";
        String modifier = "  ";
        String callflowkey = "";
        String callflowkeyHoldtime = "";

        // Pairs that do not split into exactly two parts are skipped, so a value containing a
        // colon, or a bare name, is dropped. Unknown names are ignored, and a later duplicate
        // overrides an earlier one.
        String[] values = callData.split(";");
        for (String rawPar : values) {
            String[] tokens = rawPar.split(":");
            if(tokens.length != 2){
                continue;
            }
            String name = tokens[0];
            String value = tokens[1];
            // var1 to var10, appName and TRANSFER_REASON match case-sensitively, while
            // callflowkey/cfk and callflowkeyholdtime/cfkholdtime match in any case.
            if (name.equals("var1")) {
                var1 = value;
            }
            else if (name.equals("var2")) {
                var2 = value;
            }
            else if (name.equals("var3")) {
                var3 = value;
            }
            else if (name.equals("var4")) {
                var4 = value;
            }
            else if (name.equals("var5")) {
                var5 = value;
            }
            else if (name.equals("var6")) {

                var6 = value;
            }
            else if (name.equals("var7")) {
                var7 = value;
            }
            else if (name.equals("var8")) {
                var8 = value;
            }
            else if (name.equals("var9")) {
                var9 = value;
            }
            else if (name.equals("var10")) {
                var10 = value;
            }
            else if (name.equals("appName")) {
                appName = value;
            }
            else if (name.equals("TRANSFER_REASON")) {
                modifier = value;
            }
            else if (name.equalsIgnoreCase("callflowkey") || name.equalsIgnoreCase("cfk")) {
                callflowkey = value;
            }
            else if (name.equalsIgnoreCase("callflowkeyholdtime") || name.equalsIgnoreCase("cfkholdtime")) {
                callflowkeyHoldtime = value;
            }
        }
        // TRANSFER_REASON fills the {$modifier} placeholder in var5 only. var5:Q{$modifier} with
        // TRANSFER_REASON:late gives Qlate, and without a reason the placeholder becomes two
        // spaces.
        var5 = var5.replace("{$modifier}", modifier);

        String subdialogFile = transferModule.getTransferType();

        // The parsed values are logged only when the application allows attached data in logs.
        if (application.hasLogAttachedData()) {
            logger.log("Generic_VXMLPrinter:> Printing transfer subdialog to: '" + subdialogFile + "' with params: "
                + "appName: " + appName + ", var1: " + var1 + ", var2: " + var2 + ", var3: " + var3 + ", var4: " + var4 + ", var5: " + var5 + ", var6: " + var6 + ", var7: " + var7
                + ", var8: " + var8 + ", var9: " + var9 + ", var10: " + var10 + ", callflowkey: " + callflowkey + ", callflowkey_holdtime: " + callflowkeyHoldtime);
        }

        // Every value goes through scriptString, so quotes and XML characters in a value stay
        // inside its single-quoted literal.
        vxml.append("<block><script>\n");
        // appName
        vxml.append("session.CTI.appName = '").append(scriptString(appName)).append("';\n");
        // var1
        vxml.append("session.CTI.var1 = '").append(scriptString(var1)).append("';\n");
        // var2
        vxml.append("session.CTI.var2 = '").append(scriptString(var2)).append("';\n");
        // var3
        vxml.append("session.CTI.var3 = '").append(scriptString(var3)).append("';\n");

        vxml.append("session.CTI.var4 = '").append(scriptString(var4)).append("';\n");
        vxml.append("session.CTI.var5 = '").append(scriptString(var5)).append("';\n");

        vxml.append("session.CTI.var6 = '").append(scriptString(var6)).append("';\n");
        vxml.append("session.CTI.var7 = '").append(scriptString(var7)).append("';\n");
        vxml.append("session.CTI.var8 = '").append(scriptString(var8)).append("';\n");
        vxml.append("session.CTI.var9 = '").append(scriptString(var9)).append("';\n");
        vxml.append("session.CTI.var10 = '").append(scriptString(var10)).append("';\n");
        vxml.append("session.CTI.callflowkey = '").append(scriptString(callflowkey)).append("';\n");
        vxml.append("session.CTI.callflowkey_holdtime = '").append(scriptString(callflowkeyHoldtime)).append("';\n");

        vxml.append("</script></block>\n");
        // With a 0 ms timeout and a noinput, nomatch and filled handler that each assign '1', the
        // fd field is filled right after the prompt. The form then moves on to the subdialog
        // whether or not the caller presses a key.
        vxml.append("<property name=\"timeout\" value=\"0ms\"/>\n");
        vxml.append("<field name=\"fd\" type=\"digits?length=1\">\n");
        printPromptWithBargeIn(vxml, promptId, true);
        vxml.append("<noinput><assign name=\"fd\" expr=\"'1'\" /></noinput>\n");
        vxml.append("<nomatch><assign name=\"fd\" expr=\"'1'\" /></nomatch>\n");
        vxml.append("<filled><assign name=\"fd\" expr=\"'1'\" /></filled>\n");
        vxml.append("</field>\n");
        vxml.append("<subdialog name=\"dmtsub\" method=\"get\" src=\"").append(subdialogFile).append("\" maxage=\"0\" maxstale=\"0\" >\n");
        // With the DFS exit module, returning from the subdialog jumps to ConnectionCleared, which
        // printTransferDialog prints after this form.
        if (useDFS) {
            vxml.append("<filled>\n");
            vxml.append("<goto next=\"#ConnectionCleared\" />\n");
            vxml.append("</filled>\n");
        }
        vxml.append("</subdialog>\n");
    }

    /**
     * Ends the page with a return for RETURN_FORM, and with an exit otherwise, carrying field
     * values in the namelist. Parameters use the same name or name:field format as the submit
     * form, but here the namelist is trimmed, so "cust ref " becomes "cust ref".
     */
    private void printExitOrReturnForm(final TransferModule transferModule, final StringBuilder vxml, final FieldsContainer fieldsContainer) {
        boolean isReturn = transferModule.getName().equalsIgnoreCase("RETURN_FORM");
        String type = isReturn ? "Return" : "Exit";
        String namelistParams = "";
        vxml.append("<block> \n");
        // Print Namelist Parameters
        for (String parameter2 : transferModule.getParameters2()) {
            String namelistParam = parameter2;
            String comment;
            String namelistValue;
            String fieldName = parameter2;
            if (parameter2.contains(":")) {
                String[] tokens = parameter2.split(":");
                namelistParam = tokens[0];
                fieldName = tokens[1];
                comment = "(from field: " + fieldName + ")";
                namelistValue = fieldsContainer.getFieldInstanceValueByName(fieldName);
            }
            else {
                comment = "(from the same field)";
                namelistValue = fieldsContainer.getFieldInstanceValueByName(fieldName);
            }

            namelistParams += namelistParam + " ";
            vxml.append("    <var name=\"").append(namelistParam).append("\"").append(" expr=\"'").append(scriptString(namelistValue)).append("'\" />\n");

            logger.log("Generic_VXMLPrinter:> Transfer through " + type + " form: " + "adding namelist parameter: '" + namelistParam + "' " + comment + " with value: "
                + getMaskedFieldValue(fieldName, fieldsContainer));
        }

        namelistParams = namelistParams.trim();

        // Transfer submission
        vxml.append("    <log><value expr=\"'\\n'\"/>--- DiaManT --- : Transferring via ").append(type).append(" </log>\n");

        // A return hands the variables back to a calling document that invoked this page as a
        // subdialog; an exit passes them to the platform.
        if (isReturn) {
            vxml.append(" <return namelist=\"");
        }
        else {
            vxml.append(" <exit namelist=\"");
        }
        vxml.append(namelistParams);
        vxml.append("\" />");
        vxml.append("</block>\n");

        logger.logInfo("Generic_VXMLPrinter:> Transfering through " + type + " form with namelist: '" + namelistParams + "'");
    }

    /**
     * Calls a Java object on the platform with the line id, target and call data, each escaped as
     * a script string inside single quotes. The filled handler plays the prompt and logs a failure
     * for any result other than the string SUCCESS.
     */
    protected void printNetMergeTransfer(final StringBuilder vxml, final PromptID promptId, final String lineId, final String transferTarget, final String callData) {
        /////////////// NetMerge ////////////////
        vxml.append("<object name=\"transfercall\" archive=\"file:///home/dtuser/production/cti/server/NetMerge.jar\"\n");
        vxml.append("\tclassid=\"method://NetMergeTransferCall/invoke\" codetype=\"javacode\">\n");

        vxml.append("\t<param name=\"setId\" expr=\"'");
        vxml.append(scriptString(lineId));
        vxml.append("'\"/>\n");

        vxml.append("\t<param name=\"setTarget\" expr=\"'");
        vxml.append(scriptString(transferTarget));
        vxml.append("'\"/>\n");

        // Switch Calldata - callData to NetMerge
        vxml.append(" <param name=\"setData\" expr=\"'");
        vxml.append(scriptString(callData));
        vxml.append("'\"/>\n");

        vxml.append("\t<filled>\n");

        vxml.append("\t<if cond=\"transfercall != 'SUCCESS'\">\n");
        printPrompt(vxml, promptId);
        appendLogSrc(vxml, "ERROR_", "TRANSFER_FAILED");

        vxml.append("\t<else/>\n");
        appendLogSrc(vxml, "INFO_", "TRANSFER_SUCCEEDED");

        vxml.append("\t\t</if>\n");

        vxml.append("\t\t</filled>\n\t</object>\n");
    }

    /**
     * Invokes a state table with a parameter array built from the target split on |. The first
     * part goes in unquoted, so it must be a valid script value; the second is used as flags, the
     * third as TBSL, and the module's second parameter string sits in sixth place. For
     * 5551234|auto|X, the array starts new Array(5551234, '#######','trombone.log'. After the
     * result is logged, the page posts to the servlet with the exit query on every outcome.
     */
    protected void printTromboneTransfer(final TransferModule transferModule, final StringBuilder vxml, final PromptID transferPrompt, final String transferTarget) {

        String[] parameters = splitLineInfo(transferTarget);

        logger.log("Generic_VXMLPrinter:> Transfer line: " + parameters[0] + " Flags: " + parameters[1] + " TBSL: " + parameters[2]);
        vxml.append("<object name=\"transfercall\" classid=\"method://com.ibm.wvr.vxml2.NativeAppSupport/invokeStateTable\" codetype=\"javacode-ext\">\n");
        vxml.append("\t<param name=\"setIntentName\" value=\"").append(transferModule.getTransferType()).append("\" />\n").append("\t<param name=\"setEntryPoint\" value=\"begin\" />\n");
        vxml.append("\t<param name=\"setParms\" expr=\"new Array(");
        vxml.append(parameters[0]);
        vxml.append(", '");
        vxml.append(parameters[1]);
        vxml.append("','trombone.log', '', '', '");
        vxml.append(transferModule.getParameter2String());
        vxml.append("', '");
        vxml.append(parameters[2]);
        vxml.append("', 'begin', '0')\" />\n");
        vxml.append("\t<filled>\n");
        vxml.append("\t\t<log><value expr=\"'\\n'\"/>--- DiaManT.TRANSFER --- :\n");
        vxml.append("\t\t\t\tcompletion code text is: \"<value expr=\"transfercall.completionCodeText\" />\"\n");
        vxml.append("\t\t\t\tcompletion code is \"<value expr=\"transfercall.completionCode\" />\"\n");
        vxml.append("\t\t\t\treturn code is \"<value expr=\"transfercall.returnCode\" />\"\n");
        vxml.append("\t\t</log>");
        appendLogSrcExpr(vxml, "INFO_", "CompletionCode_is:_'+transfercall.completionCode");
        appendLogSrcExpr(vxml, "INFO_", "returnCode_is:_'+transfercall.returnCode");
        // A return code other than the string '0' counts as failure and plays the transfer prompt;
        // both branches then fall through to the same submit.
        vxml.append("\t\t<if cond=\"transfercall.returnCode != '0'\">\n");
        printPrompt(vxml, transferPrompt);
        appendLogSrc(vxml, "ERROR_", "TRANSFER_FAILED");

        vxml.append("\t\t<else/>\n");
        appendLogSrc(vxml, "INFO_", "TRANSFER_SUCCEEDED");
        vxml.append("\t\t</if>\n");
        vxml.append("\t\t<submit method=\"post\" next=\"");
        vxml.append(application.getDialogServletUrl());
        vxml.append("?");
        vxml.append("exit");
        // Only app, and optionally dialogId, are posted here; attachedData is not added even on
        // the first step.
        vxml.append(namelistAppAttribute);
        if (application.useDiaMantSessionID()) {
            vxml.append(" dialogId");
        }
        String fetchtimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        if (StringUtils.isNotEmpty(fetchtimeout)) {
            vxml.append(fetchTimeoutAttribute).append(fetchtimeout);
        }
        vxml.append("\" />\n");
        vxml.append("\t\t</filled>\n");
        vxml.append("\t\t</object>\n");
    }

    /**
     * Runs a consultation transfer through a state table and maps its return codes to prompts: 0
     * is success, 3 busy, 8 not accepted, 5 not answered, and any other code plays the reorder
     * prompt. The array holds the escaped target, its hash mask, the purpose and ring time from
     * the module's comma-separated second parameter, and the escaped call-data argument.
     */
    private void printConsultationTransfer(final TransferModule transferModule, final StringBuilder vxml, final PromptID[] transferPrompts, final String transferTarget, final String callData) {

        // Missing prompts fall back to the busy prompt, which is itself an empty PromptID when
        // absent. With two prompts, both reorder and no-answer use the busy one.
        PromptID busyBPID = transferPrompts[0] != null ? transferPrompts[0] : new PromptID();
        PromptID accessDeniedBPID = transferPrompts.length > 1 && transferPrompts[1] != null ? transferPrompts[1] : busyBPID;
        PromptID reorderBPID = transferPrompts.length > 2 && transferPrompts[2] != null ? transferPrompts[2] : busyBPID;
        PromptID noAnswerBPID = transferPrompts.length > 3 && transferPrompts[3] != null ? transferPrompts[3] : busyBPID;

        String parameter1 = maskWithHashes(transferTarget);
        // splitCommaValues returns two slots, so purpose and ring time are empty strings when the
        // setting holds fewer values.
        String[] parameters2 = splitCommaValues(transferModule.getParameter2String());

        logger.log("Generic_VXMLPrinter:> ConsultationTransfer options: " + "state table: '" + transferModule.getTransferType() + "'. line: '" + transferTarget + "', mask: '"
                + parameter1 + "', purpose: '" + parameters2[0] + "', ringtime: '" + parameters2[1] + "'");

        // Consultation transfer through a state table
        vxml.append("<object name=\"transfercall\" classid=\"method://com.ibm.wvr.vxml2.NativeAppSupport/invokeStateTable\" codetype=\"javacode-ext\">\n");
        vxml.append("\t<param name=\"setIntentName\" value=\"").append(transferModule.getTransferType()).append("\" />\n").append("\t<param name=\"setEntryPoint\" value=\"Start\" />\n");
        vxml.append("\t<param name=\"setParms\" expr=\"new Array('");
        vxml.append(scriptString(transferTarget));
        vxml.append("', '");
        vxml.append(parameter1);
        vxml.append("', '");
        vxml.append(parameters2[0]);
        vxml.append("', '");
        vxml.append(parameters2[1]);
        vxml.append("', '");
        vxml.append(scriptString(callData));
        vxml.append("')\" />\n");

        vxml.append("\t<filled>\n");
        // log
        vxml.append("\t\t<log><value expr=\"'\\n'\"/>--- DiaManT.ConsultationTransfer --- :\n");
        vxml.append("\t\t\t\tcompletion code text is: \"<value expr=\"transfercall.completionCodeText\" />\"\n");
        vxml.append("\t\t\t\tcompletion code is \"<value expr=\"transfercall.completionCode\" />\"\n");
        vxml.append("\t\t\t\treturn code is \"<value expr=\"transfercall.returnCode\" />\"\n");
        vxml.append("\t\t</log>");
        appendLogSrcExpr(vxml, "INFO_", "CompletionCode_is:_'+transfercall.completionCode");
        appendLogSrcExpr(vxml, "INFO_", "returnCode_is:_'+transfercall.returnCode");

        vxml.append("\t\t<if cond=\"transfercall.returnCode == '0'\" >\n");
        appendLogSrc(vxml, "INFO_", "TRANSFER_SUCCEEDED");

        vxml.append("\t\t<elseif cond=\"transfercall.returnCode == '3'\" />\n");
        appendLogSrc(vxml, "WARNING_", "TRANSFER_BUSY");
        printPrompt(vxml, busyBPID);

        vxml.append("\t\t<elseif cond=\"transfercall.returnCode == '8'\" />\n");
        appendLogSrc(vxml, "WARNING_", "TRANSFER_NOT_ACCEPTED");
        printPrompt(vxml, accessDeniedBPID);

        vxml.append("\t\t<elseif cond=\"transfercall.returnCode == '5'\" />\n");
        appendLogSrc(vxml, "WARNING_", "TRANSFER_NOT_ANSWERED");
        printPrompt(vxml, noAnswerBPID);

        vxml.append("\t\t<else/>\n");
        appendLogSrcExpr(vxml, "ERROR_", "RESPONSE_CODE_UNKNOWN_'+transfercall.returnCode");
        printPrompt(vxml, reorderBPID);

        vxml.append("\t\t</if>\n");

        vxml.append("\t\t<submit method=\"post\" next=\"");
        vxml.append(application.getDialogServletUrl());
        vxml.append("?");
        vxml.append("exit");
        vxml.append(namelistAppAttribute);
        if (application.useDiaMantSessionID()) {
            vxml.append(" dialogId");
        }
        String fetchtimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        if (StringUtils.isNotEmpty(fetchtimeout)) {
            vxml.append(fetchTimeoutAttribute).append(fetchtimeout);
        }
        vxml.append("\" />\n");
        vxml.append("\t\t</filled>\n");
        vxml.append("\t\t</object>\n");
    }

    /**
     * State table transfer to the target line with its hash mask and the out table and theme parameters.
     */
    private void printStateTableTransfer(TransferModule transferModule, StringBuilder vxml, PromptID promptId, String transferTarget) {
        // The mask has one # per character of the target, so 5551234 gives #######.
        String parameter1 = maskWithHashes(transferTarget);

        // The setting is split as outTable,theme, while the array below puts theme sixth and
        // outTable seventh; OUT1,blue gives ..., 'blue', 'OUT1', 'begin', rCode.
        String[] parameters2 = splitCommaValues(transferModule.getParameter2String());

        logger.log("Generic_VXMLPrinter:> Transfer line: " + transferTarget + " mask: " + parameter1 + " state table: " + transferModule.getTransferType() + " outTable: " + parameters2[0]
                + " theme: " + parameters2[1]);

        // rCode is declared at form level before the object, so it can be passed as the last array
        // element and then logged in filled.
        vxml.append("<var name=\"rCode\" expr=\"0\"/>\n");
        vxml.append("<object name=\"transfercall\" classid=\"method://com.ibm.wvr.vxml2.NativeAppSupport/invokeStateTable\" codetype=\"javacode-ext\">\n");
        vxml.append("\t<param name=\"setIntentName\" value=\"").append(transferModule.getTransferType()).append("\" />\n").append("\t<param name=\"setEntryPoint\" value=\"begin\" />\n");
        vxml.append("\t<param name=\"setParms\" expr=\"new Array('");
        vxml.append(scriptString(transferTarget));
        vxml.append("', '");
        vxml.append(parameter1);
        vxml.append("','trombone.log', '', '', '");
        vxml.append(parameters2[1]);
        vxml.append("', '");
        vxml.append(parameters2[0]);
        vxml.append("', 'begin', rCode)\" />\n");
        vxml.append("\t<filled>\n");
        vxml.append("\t\t<log><value expr=\"'\\n'\"/>--- DiaManT.TRANSFER --- :\n");
        vxml.append("\t\t\t\trCode is: \"<value expr=\"rCode\" />\"\n");
        vxml.append("\t\t\t\tparm9 is: \"<value expr=\"transfercall.parms[8]\" />\"\n");
        vxml.append("\t\t\t\tcompletion code text is: \"<value expr=\"transfercall.completionCodeText\" />\"\n");
        vxml.append("\t\t\t\tcompletion code is \"<value expr=\"transfercall.completionCode\" />\"\n");
        vxml.append("\t\t\t\treturn code is \"<value expr=\"transfercall.returnCode\" />\"\n");
        vxml.append("\t\t</log>");
        appendLogSrcExpr(vxml, "INFO_", "rCode_is:_'+rCode");
        appendLogSrcExpr(vxml, "INFO_", "parm9_is:_'+transfercall.parms[8]");
        appendLogSrcExpr(vxml, "INFO_", "CompletionCode_is:_'+transfercall.completionCode");
        appendLogSrcExpr(vxml, "INFO_", "returnCode_is:_'+transfercall.returnCode");
        vxml.append("\t\t<if cond=\"transfercall.returnCode != '0'\">\n");
        printPrompt(vxml, promptId);
        appendLogSrc(vxml, "ERROR_", "TRANSFER_FAILED");

        vxml.append("\t\t<else/>\n");
        appendLogSrc(vxml, "INFO_", "TRANSFER_SUCCEEDED");
        vxml.append("\t\t</if>\n");
        vxml.append("\t\t<submit method=\"post\" next=\"");
        vxml.append(application.getDialogServletUrl());
        vxml.append("?");
        vxml.append("exit");
        vxml.append(namelistAppAttribute);
        if (application.useDiaMantSessionID()) {
            vxml.append(" dialogId");
        }
        String fetchtimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        if (StringUtils.isNotEmpty(fetchtimeout)) {
            vxml.append(fetchTimeoutAttribute).append(fetchtimeout);
        }
        vxml.append("\" />\n");
        vxml.append("\t\t</filled>\n");
        vxml.append("\t\t</object>\n");
    }

    /**
     * Works like the state table transfer, but the module's second parameter string is pasted into
     * the array unquoted and unescaped, so it must already be valid script. With 'a',2 and target
     * 555, the array is new Array('555','a',2,rCode); an empty or null setting gives new
     * Array('555',rCode).
     */
    private void printStateTableVLengthTransfer(TransferModule transferModule, StringBuilder vxml, PromptID promptId, String transferTarget) {
        String parameters2 = transferModule.getParameter2String();

        logger.log("Generic_VXMLPrinter:> Transfer through state table: " + transferModule.getTransferType() + " to line: " + transferTarget + " with params: " + parameters2);

        // State table transfer with a variable number of parameters
        vxml.append("<var name=\"rCode\" expr=\"0\"/>\n");
        vxml.append("<object name=\"transfercall\" classid=\"method://com.ibm.wvr.vxml2.NativeAppSupport/invokeStateTable\" codetype=\"javacode-ext\">\n");
        vxml.append("\t<param name=\"setIntentName\" value=\"").append(transferModule.getTransferType()).append("\" />\n").append("\t<param name=\"setEntryPoint\" value=\"begin\" />\n");
        vxml.append("\t<param name=\"setParms\" expr=\"new Array('");
        vxml.append(scriptString(transferTarget));
        vxml.append("',");
        if (parameters2 != null && parameters2.length() > 0) {
            vxml.append(parameters2);
            vxml.append(",");
        }
        vxml.append("rCode)\" />\n");
        vxml.append("\t<filled>\n");
        vxml.append("\t\t<log><value expr=\"'\\n'\"/>--- DiaManT.TRANSFER --- :\n");
        vxml.append("\t\t\t\trCode is: \"<value expr=\"rCode\" />\"\n");
        vxml.append("\t\t\t\tcompletion code text is: \"<value expr=\"transfercall.completionCodeText\" />\"\n");
        vxml.append("\t\t\t\tcompletion code is \"<value expr=\"transfercall.completionCode\" />\"\n");
        vxml.append("\t\t\t\treturn code is \"<value expr=\"transfercall.returnCode\" />\"\n");
        vxml.append("\t\t</log>");
        appendLogSrcExpr(vxml, "INFO_", "rCode_is:_'+rCode");
        appendLogSrcExpr(vxml, "INFO_", "CompletionCode_is:_'+transfercall.completionCode");
        appendLogSrcExpr(vxml, "INFO_", "returnCode_is:_'+transfercall.returnCode");
        vxml.append("\t\t<if cond=\"transfercall.returnCode != '0'\">\n");
        printPrompt(vxml, promptId);
        appendLogSrc(vxml, "ERROR_", "TRANSFER_FAILED");

        vxml.append("\t\t<else/>\n");
        appendLogSrc(vxml, "INFO_", "TRANSFER_SUCCEEDED");
        vxml.append("\t\t</if>\n");
        vxml.append("\t\t<submit method=\"post\" next=\"");
        vxml.append(application.getDialogServletUrl());
        vxml.append("?");
        vxml.append("exit");
        vxml.append(namelistAppAttribute);
        if (application.useDiaMantSessionID()) {
            vxml.append(" dialogId");
        }
        String fetchtimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        if (StringUtils.isNotEmpty(fetchtimeout)) {
            vxml.append(fetchTimeoutAttribute).append(fetchtimeout);
        }
        vxml.append("\" />\n");
        vxml.append("\t\t</filled>\n");
        vxml.append("\t\t</object>\n");
    }

    /**
     * Splits a comma list into a two-slot array, trimming the whole line and each value.
     * StringTokenizer skips empty tokens, so " a , b " gives [a, b], ",b" gives [b, ""], and an
     * empty line gives two empty strings. The input must hold at most two values.
     */
    private String[] splitCommaValues(String line) {
        String[] targetLine = { "", "" };
        StringTokenizer st = new StringTokenizer(line.trim(), ",");
        int c = 0;
        while (st.hasMoreElements()) {
            targetLine[c++] = st.nextToken().trim();
        }
        return targetLine;
    }

    /**
     * Splits a target on | into line, flags and a third value. StringTokenizer skips empty parts,
     * so 123||X gives [123, X, ""]. A flags value of auto becomes a mask of # as long as the line,
     * so 5551234|auto gives [5551234, #######, ""]. At most three parts are expected.
     */
    protected String[] splitLineInfo(String transferTarget) {
        String[] targetLine = { "", "", "" };
        StringTokenizer st = new StringTokenizer(transferTarget, "|");
        int c = 0;
        while (st.hasMoreElements()) {
            targetLine[c++] = st.nextToken();
        }
        if ("auto".equals(targetLine[1])) {
            StringBuilder sb = new StringBuilder(targetLine[0].length());
            for (int i = 0; i < targetLine[0].length(); i++) {
                sb.append("#");
            }
            targetLine[1] = sb.toString();
        }
        return targetLine;
    }

    /**
     * Writes a standard VoiceXML transfer named dmtcall. When the provider asks for attached data
     * in the header, the call data is written raw into the page ahead of the transfer element, so
     * it must already be valid markup. Otherwise it becomes the aai attribute as is. An empty
     * value adds neither.
     */
    protected void printPlainVxmlTransfer(final StringBuilder vxml, final PromptID promptId, final String transferTarget, final String bridge, final String callData, final boolean allowTB,
            final TelephonyProvider provider) {

        logger.log("Generic_VXMLPrinter:> PlainVXML transfer to line: " + transferTarget);

        String UUIEntry = "";
        if (StringUtils.isNotEmpty(callData)) {
            // The provider decides between the header route and the aai attribute; a null provider
            // always takes the aai route.
            if (provider != null && provider.sendAttachDataToTheheader()) {
                vxml.append(callData).append("\n");
                logger.log("Generic_VXMLPrinter:> attached data sent to the header");
            }
            else {
                UUIEntry = " aai=\"" + callData + "\"";
                logger.log("Generic_VXMLPrinter:> attached data argument 'aai' added");
            }
        }

        vxml.append("<transfer name=\"dmtcall\" dest=\"");
        vxml.append(transferTarget);
        vxml.append("\"").append(UUIEntry);
        // The bridge argument is the module's transfer type. bridgeTrue and bridgeFalse map to the
        // bridge attribute, any other non-empty value is used as the type attribute, and an empty
        // value defaults to type bridge.
        if (StringUtils.isNotEmpty(bridge)) {
            if (bridge.equals("bridgeTrue")) {
                vxml.append(" bridge=\"true\" >");
            }
            else if (bridge.equals("bridgeFalse")) {
                vxml.append(" bridge=\"false\" >");
            }
            else {
                vxml.append(" type=\"").append(bridge).append("\">");
            }
        }
        else {
            vxml.append(" type=\"bridge\">");
        }
        vxml.append("\n\t<filled>\n");
        vxml.append("\t\t<log><value expr=\"'\\n'\"/>--- DiaManT.TRANSFER --- result : ");
        vxml.append("\t\t\t\t<value expr=\"dmtcall\" />");
        vxml.append("\t\t</log>");
        appendLogSrcExpr(vxml, "INFO_", "Transfer_filled_result_'+dmtcall");

        // TRANSFER BACK ENABLED ON THIS TRANSFER MODULE
        if (allowTB) {
            // With transfer back, each outcome posts at once with its own query: busy, noanswer,
            // network_busy and unmatched results send transferBackFailed, near_end_disconnect
            // sends userHangUp, and far_end_disconnect sends transferBack. No prompt is played in
            // this branch.
            vxml.append("\t\t<if cond=\"dmtcall == 'busy'\">\n");
            vxml.append("\t\t\t<log><value expr=\"'\\n'\"/>--- DiaManT Transfer Back Failed --- Reason : ");
            vxml.append("\t\t\t\t<value expr=\"dmtcall\" />");
            vxml.append("\t\t\t</log>").append(buildTransferBackSubmit("transferBackFailed"));
            vxml.append("\n");
            vxml.append("\t\t<elseif cond=\"dmtcall == 'noanswer'\" />\n");
            vxml.append("\t\t\t<log><value expr=\"'\\n'\"/>--- DiaManT Transfer Back Failed --- Reason : ");
            vxml.append("\t\t\t\t<value expr=\"dmtcall\" />");
            vxml.append("\t\t\t</log>");
            vxml.append(buildTransferBackSubmit("transferBackFailed"));
            vxml.append("\n");

            vxml.append("\t\t<elseif cond=\"dmtcall == 'network_busy'\" />\n");
            vxml.append("\t\t\t<log><value expr=\"'\\n'\"/>--- DiaManT Transfer Back Failed --- Reason : ");
            vxml.append("\t\t\t\t<value expr=\"dmtcall\" />");
            vxml.append("\t\t\t</log>");
            vxml.append(buildTransferBackSubmit("transferBackFailed"));
            vxml.append("\n");
            vxml.append("\t\t<elseif cond=\"dmtcall == 'near_end_disconnect'\" />\n");
            vxml.append("\t\t\t<log><value expr=\"'\\n'\"/>--- DiaManT Transfer Back Failed --- Reason : ");
            vxml.append("\t\t\t\t<value expr=\"dmtcall\" />");
            vxml.append("\t\t\t</log>");
            vxml.append(buildTransferBackSubmit("userHangUp"));
            vxml.append("\n");

            vxml.append("\t\t<elseif cond=\"dmtcall == 'far_end_disconnect'\" />\n");
            // Transfer back succeeded
            vxml.append("\t\t\t<log><value expr=\"'\\n'\"/>--- DiaManT Transfer Back Succeed --- ");
            vxml.append("\t\t\t</log>");
            vxml.append(buildTransferBackSubmit("transferBack"));
            vxml.append("\n");

            vxml.append("\t\t<else/>\n");
            vxml.append("\t\t\t<log><value expr=\"'\\n'\"/>--- DiaManT Transfer Back Failed ---");
            vxml.append("Uncaught Reason : ");
            vxml.append("\t\t\t\t<value expr=\"dmtcall\" />");
            vxml.append("\t\t\t</log>");
            vxml.append(buildTransferBackSubmit("transferBackFailed"));
            vxml.append("\t\t</if>\n");
            vxml.append("\t</filled>\n");
            vxml.append("\t</transfer>\n");
        }
        else {
            // Without transfer back, busy and noanswer play the prompt and log a failure, every
            // other result is logged as success, and all outcomes then post with the exit query.
            vxml.append("\t\t<if cond=\"dmtcall == 'busy'\">\n");
            printPrompt(vxml, promptId);
            appendLogSrc(vxml, "ERROR_", "TRANSFER_FAILED_BUSY");

            vxml.append("\t\t<elseif cond=\"dmtcall == 'noanswer'\" />\n");
            printPrompt(vxml, promptId);
            appendLogSrc(vxml, "ERROR_", "TRANSFER_FAILED_NOANSWER");

            vxml.append("\t\t<else/>\n");
            appendLogSrc(vxml, "INFO_", "TRANSFER_SUCCEEDED");
            vxml.append("\t\t</if>\n");
            vxml.append("\t\t<submit method=\"post\" next=\"");
            vxml.append(application.getDialogServletUrl());
            vxml.append("?");
            vxml.append("exit");
            vxml.append(namelistAppAttribute);
            if (application.useDiaMantSessionID()) {
                vxml.append(" dialogId");
            }
            String fetchtimeout = application.getApplicationProperty("dm.servletFetchTimeout");
            if (StringUtils.isNotEmpty(fetchtimeout)) {
                vxml.append(fetchTimeoutAttribute).append(fetchtimeout);
            }
            vxml.append("\" />\n");
            vxml.append("\t\t</filled>\n");
            vxml.append("\t\t</transfer>\n");
        }
    }

    /**
     * Builds a submit to the servlet with the given event as the query string plus the app
     * namelist, for example next="URL?transferBack" namelist="app dialogId". It returns a
     * StringBuilder so the caller can append it directly.
     */
    private StringBuilder buildTransferBackSubmit(String event) {
        StringBuilder sb = new StringBuilder();
        sb.append("\t\t\t<submit method=\"post\" next=\"");
        sb.append(application.getDialogServletUrl());
        sb.append("?");
        sb.append(event);
        sb.append(namelistAppAttribute);
        if (application.useDiaMantSessionID()) {
            sb.append(" dialogId");
        }
        String fetchtimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        if (StringUtils.isNotEmpty(fetchtimeout)) {
            sb.append(fetchTimeoutAttribute).append(fetchtimeout);
        }
        sb.append("\" />\n");
        return sb;
    }

    /**
     * Handles outcomes the same way as the plain transfer without transfer back, but passes call
     * data through a script object given as gvp:userdata. Call data is key=value pairs split on ;,
     * each stored under the prefix plus key, so with the default prefix a=1;b=2 gives
     * attData['UData_a']='1' and attData['UData_b']='2'.
     */
    protected void printPlainVxmlGvp8Transfer(final StringBuilder vxml, final PromptID promptId, final String transferTarget, final String debugInfo, final String bridge,
            final String attachedDataKeyPrefix, final String callData) {

        logger.log("Generic_VXMLPrinter:> PlainVXML_GVP8 transfer to line: " + transferTarget);

        String userData = "";
        if (callData != null && callData.length() > 0) {
            String callDataPrefix = "UData_";

            // A non-empty prefix setting replaces UData_, and the value [none], in any case, means
            // no prefix.
            if (attachedDataKeyPrefix != null && attachedDataKeyPrefix.length() > 0) {
                callDataPrefix = attachedDataKeyPrefix;
                if (attachedDataKeyPrefix.equalsIgnoreCase("[none]")) {
                    callDataPrefix = "";
                }
            }

            vxml.append("    <var name=\"attData\" expr=\"new Object()\" />\n");

            StringTokenizer st = new StringTokenizer(callData, ";");

            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // A pair with no = or nothing after it has no value and is skipped. Only the text
                // up to a second = is kept as the value, so a=b=c stores b under a.
                StringTokenizer st2 = new StringTokenizer(token, "=");

                String param = null;
                String value = null;
                if (st2.hasMoreTokens()) {
                    param = st2.nextToken();
                }
                if (st2.hasMoreTokens()) {
                    value = st2.nextToken();
                }

                if (param != null && value != null) {
                    logger.logInfo("GVP_VXMLPrinter:> Adding attached data: Param: '" + param + "' Value: '" + value + "'");

                    vxml.append("    <assign name=\"attData['");
                    vxml.append(scriptString(callDataPrefix));
                    vxml.append(scriptString(param));
                    vxml.append("']\" expr=\"'");
                    vxml.append(scriptString(value));
                    vxml.append("'\" /> \n");
                }
            }

            // The attribute is added whenever call data is non-empty, even if no pair was valid;
            // attData then stays an empty object.
            userData = " gvp:userdata=\"attData\"";
            logger.log("Generic_VXMLPrinter:> attached data argument 'gvp:userdata' added");
        }

        vxml.append("<transfer name=\"dmtcall\" dest=\"");
        vxml.append(transferTarget);
        vxml.append("\"").append(userData);
        if (bridge != null && bridge.length() > 0) {
            if (bridge.equals("bridgeTrue")) {
                vxml.append(" bridge=\"true\" >");
            }
            else if (bridge.equals("bridgeFalse")) {
                vxml.append(" bridge=\"false\" >");
            }
            else {
                vxml.append(" type=\"");
                vxml.append(bridge);
                vxml.append("\">");
            }
        }
        else {
            vxml.append(" type=\"bridge\">");
        }
        vxml.append("\n\t<filled>\n");
        vxml.append("\t\t<log><value expr=\"'\\n'\"/>--- DiaManT.TRANSFER --- result : ");
        vxml.append("\t\t\t\t<value expr=\"dmtcall\" />");
        vxml.append("\t\t</log>");
        appendLogSrcExpr(vxml, "INFO_", "Transfer_filled_result_'+dmtcall");
        vxml.append("\t\t<if cond=\"dmtcall == 'busy'\">\n");

        printPrompt(vxml, promptId);
        appendLogSrc(vxml, "ERROR_", "TRANSFER_FAILED_BUSY");

        vxml.append("\t\t<elseif cond=\"dmtcall == 'noanswer'\" />\n");
        printPrompt(vxml, promptId);
        appendLogSrc(vxml, "ERROR_", "TRANSFER_FAILED_NOANSWER");

        vxml.append("\t\t<else/>\n");
        appendLogSrc(vxml, "INFO_", "TRANSFER_SUCCEEDED");
        vxml.append("\t\t</if>\n");
        vxml.append("\t\t<submit method=\"post\" next=\"");
        vxml.append(application.getDialogServletUrl());
        vxml.append("?");
        vxml.append("exit");
        vxml.append(namelistAppAttribute);
        if (application.useDiaMantSessionID()) {
            vxml.append(" dialogId");
        }
        String fetchtimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        if (StringUtils.isNotEmpty(fetchtimeout)) {
            vxml.append(fetchTimeoutAttribute).append(fetchtimeout);
        }
        vxml.append("\" />\n");
        vxml.append("\t\t</filled>\n");
        vxml.append("\t\t</transfer>\n");
    }

    /**
     * Invokes the xfer_1 state table with parameter1 and the target as escaped strings plus an
     * empty third slot. It logs parms[2] from the result and treats any return code other than '0'
     * as failure.
     */
    protected void printXferTransfer(final StringBuilder vxml, final PromptID promptId, final String transferTarget, final String parameter1) {
        logger.log("Generic_VXMLPrinter:> XFER transfer to line: " + transferTarget);
        vxml.append("<object name=\"transfercall\" classid=\"method://com.ibm.wvr.vxml2.NativeAppSupport/invokeStateTable\" codetype=\"javacode-ext\">\n");
        vxml.append("\t<param name=\"setIntentName\" value=\"xfer_1\" />\n").append("\t<param name=\"setEntryPoint\" value=\"begin\" />\n");
        vxml.append("\t<param name=\"setParms\" expr=\"new Array('");
        vxml.append(scriptString(parameter1));
        vxml.append("', '");
        vxml.append(scriptString(transferTarget));
        vxml.append("', '')\" />\n");

        vxml.append("\t<filled>\n");
        vxml.append("\t\t<log><value expr=\"'\\n'\"/>--- DiaManT.XFER.TRANSFER --- :\n");
        vxml.append("\t\t\t\tcompletion code text is: \"<value expr=\"transfercall.completionCodeText\" />\"\n");
        vxml.append("\t\t\t\tcompletion code is \"<value expr=\"transfercall.completionCode\" />\"\n");
        vxml.append("\t\t\t\tparam2 is \"<value expr=\"transfercall.parms[2]\" />\"\n");
        vxml.append("\t\t</log>");
        appendLogSrcExpr(vxml, "INFO_", "CompletionCode_is:_'+transfercall.completionCode");
        appendLogSrcExpr(vxml, "INFO_", "returnCode_is:_'+transfercall.returnCode");
        appendLogSrcExpr(vxml, "INFO_", "param2_is:_'+transfercall.parms[2]");

        vxml.append("\t\t<if cond=\"transfercall.returnCode != '0'\">\n");
        printPrompt(vxml, promptId);
        appendLogSrc(vxml, "ERROR_", "TRANSFER_FAILED");

        vxml.append("\t\t<else/>\n");
        appendLogSrc(vxml, "INFO_", "TRANSFER_SUCCEEDED");
        vxml.append("\t\t</if>\n");
        vxml.append("\t\t<submit method=\"post\" next=\"");
        vxml.append(application.getDialogServletUrl());
        vxml.append("?");
        vxml.append("exit");
        vxml.append(namelistAppAttribute);
        if (application.useDiaMantSessionID()) {
            vxml.append(" dialogId");
        }
        String fetchtimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        if (StringUtils.isNotEmpty(fetchtimeout)) {
            vxml.append(fetchTimeoutAttribute).append(fetchtimeout);
        }
        vxml.append("\" />\n");
        vxml.append("\t\t</filled>\n");
        vxml.append("\t\t</object>\n");
    }

    /**
     * Same as printXferTransfer but with the xfer_cas state table, passing the target and its hash
     * mask instead of a caller value.
     */
    protected void printXferCasTransfer(final StringBuilder vxml, final PromptID promptId, final String transferTarget) {
        logger.log("Generic_VXMLPrinter:> XFER transfer to line: " + transferTarget);
        vxml.append("<object name=\"transfercall\" classid=\"method://com.ibm.wvr.vxml2.NativeAppSupport/invokeStateTable\" codetype=\"javacode-ext\">\n");
        vxml.append("\t<param name=\"setIntentName\" value=\"xfer_cas\" />\n").append("\t<param name=\"setEntryPoint\" value=\"begin\" />\n");
        vxml.append("\t<param name=\"setParms\" expr=\"new Array('");
        vxml.append(scriptString(transferTarget));
        vxml.append("', '");
        vxml.append(maskWithHashes(transferTarget));
        vxml.append("', '')\" />\n");

        vxml.append("\t<filled>\n");
        vxml.append("\t\t<log><value expr=\"'\\n'\"/>--- DiaManT.XFER.TRANSFER --- :\n");
        vxml.append("\t\t\t\tcompletion code text is: \"<value expr=\"transfercall.completionCodeText\" />\"\n");
        vxml.append("\t\t\t\tcompletion code is \"<value expr=\"transfercall.completionCode\" />\"\n");
        vxml.append("\t\t\t\tparam2 is \"<value expr=\"transfercall.parms[2]\" />\"\n");
        vxml.append("\t\t</log>");
        appendLogSrcExpr(vxml, "INFO_", "CompletionCode_is:_'+transfercall.completionCode");
        appendLogSrcExpr(vxml, "INFO_", "returnCode_is:_'+transfercall.returnCode");
        appendLogSrcExpr(vxml, "INFO_", "param2_is:_'+transfercall.parms[2]");

        vxml.append("\t\t<if cond=\"transfercall.returnCode != '0'\">\n");
        printPrompt(vxml, promptId);
        appendLogSrc(vxml, "ERROR_", "TRANSFER_FAILED");

        vxml.append("\t\t<else/>\n");
        appendLogSrc(vxml, "INFO_", "TRANSFER_SUCCEEDED");
        vxml.append("\t\t</if>\n");
        vxml.append("\t\t<submit method=\"post\" next=\"");
        vxml.append(application.getDialogServletUrl());
        vxml.append("?");
        vxml.append("exit");
        vxml.append(namelistAppAttribute);
        if (application.useDiaMantSessionID()) {
            vxml.append(" dialogId");
        }
        String fetchtimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        if (StringUtils.isNotEmpty(fetchtimeout)) {
            vxml.append(fetchTimeoutAttribute).append(fetchtimeout);
        }
        vxml.append("\" />\n");
        vxml.append("\t\t</filled>\n");
        vxml.append("\t\t</object>\n");
    }

    /**
     * Escapes for a script string first and for XML second, because the value sits in a
     * single-quoted literal inside XML. O'Neil & Co becomes O\&apos;Neil &amp; Co, which the XML
     * parser turns back into O\'Neil & Co for the script.
     */
    private String scriptString(final String value) {
        return StringEscapeUtils.escapeXml10(StringEscapeUtils.escapeEcmaScript(value));
    }

    /**
     * One # per character: 5551234 gives #######, and an empty string gives an empty mask.
     */
    protected String maskWithHashes(final String data) {
        StringBuilder sb = new StringBuilder(data.length());
        for (int i = 0; i < data.length(); i++) {
            sb.append("#");
        }
        return sb.toString();
    }

    /**
     * Writes the body of a prompt-and-collect step. It adds optional recording and platform
     * properties, and on the first step the attached-data form. It then writes mainForm,
     * containing a log entry, noinput and nomatch handlers that post to the servlet, and the
     * MainRule field with the prompt, the grammar and a filled handler that submits the result.
     */
    @Override
    public void printAction(StringBuilder vxml, String fields, PromptAction action, GrammarManager grammarManager) {
        // Utterances are recorded only when dm.utteranceRecording is true and the action's log
        // suppression level is at most LEVEL_SEMI. The property name depends on whether the
        // platform is IBM.
        boolean collectUtterance = Boolean.parseBoolean(application.getApplicationProperty("dm.utteranceRecording")) && action.getLogSuppressionLevel() <= SensitiveDataMasker.LEVEL_SEMI;

        if (collectUtterance) {
            if (application.getPlatform() == Platform.IBM) {
                vxml.append("\t<property name=\"com.ibm.speech.asr.saveaudio\" value=\"true\"/>\n");
            }
            else {
                vxml.append("\t<property name=\"recordutterance\" value=\"true\"/>\n");
            }
        }

        // On Convergys, the first step sets a vendor ASR option, which the transfer and exit pages
        // reset to default.
        if (application.getPlatform() == Platform.CONVERGYS && stepCount == 1) {
            vxml.append("\t<property name=\"com.intervoice.session.asr_options\" value=\"vendor:Jalsator\"/>\n");
        }
        // If reading of attached data is enabled
        if ((stepCount == 1) && (!attachedDataPrinted) && application.isAttachedDataEnabled()) {
            // The attached-data form precedes mainForm and jumps to it after reading, so it runs
            // first on the page. It is skipped once printAttachedDataFormOnly has already read the
            // data.
            printAttachedDataForm(vxml);
        }

        // begin<form>
        vxml.append("<form id=\"mainForm\">\n");

        // if vxml logger is enabled, then add <data> tag to send the log to the servlet
        appendLogSrc(vxml, "", "Into_main_form___Action=_" + action.getName() + "__");
        // session timeout
        if (stepCount == 1 && !attachedDataPrinted) {
            // The session timeout script is written on the first step only, and not when the
            // standalone attached-data form has already written it.
            printSessionTimeout(vxml);
        }
        // <property>
        if (action.hasActionParameters()) {
            logger.logInfo("Generic_VXMLPrinter:> Action: " + action.getName() + " has its own vxml paramaters. Setting them...");
            printProperties(vxml, action.getAsrProperties());
        }
        // <noinput>
        vxml.append("\t<noinput>\n");
        appendLogSrc(vxml, "", "NoInput_event");

        // noinput posts with the noInputEventC query. attachedData is added only on the first
        // step, matching where printHeader declares it, and in sopMode ani and dnis follow on that
        // step too.
        vxml.append("\t\t\t<submit method=\"post\" next=\"");
        vxml.append(application.getDialogServletUrl()).append("?").append("noInputEventC");
        vxml.append("\"");
        vxml.append(" namelist=\"app");
        if (stepCount == 1) {
            if (application.isAttachedDataEnabled()) {
                vxml.append(" attachedData");
            }
            if (sopMode) {
                vxml.append(" ani dnis");
            }
        }
        if (application.useDiaMantSessionID()) {
            vxml.append(" dialogId");
        }
        // The fetch timeout read here is reused by the nomatch handler below.
        String fetchtimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        if (StringUtils.isNotEmpty(fetchtimeout)) {
            vxml.append(fetchTimeoutAttribute).append(fetchtimeout);
        }
        vxml.append("\" />\n");
        vxml.append("\t</noinput>\n");

        // <nomatch>
        vxml.append("\t<nomatch>\n");
        appendLogSrc(vxml, "", "NoMatch_event");
        vxml.append("\t\t\t<submit method=\"post\" next=\"");
        vxml.append(application.getDialogServletUrl()).append("?").append("noMatchEvent");
        vxml.append("\"");
        vxml.append(" namelist=\"app");
        if (stepCount == 1) {
            if (application.isAttachedDataEnabled()
            ) {
                vxml.append(" attachedData");
            }
            if (sopMode) {
                vxml.append(" ani dnis");
            }
        }
        if (application.useDiaMantSessionID()) {
            vxml.append(" dialogId");
        }
        if (StringUtils.isNotEmpty(fetchtimeout)) {
            vxml.append("\" fetchtimeout=\"").append(fetchtimeout);
        }
        vxml.append("\" />\n");
        vxml.append("\t</nomatch>\n\n");

        // <field>
        vxml.append("<field name=\"MainRule\">\n");
        printPromptWithBargeIn(vxml, action.getBoundPid(), action.getForcePlay());
        // Grammar
        if (useVoxeoNamespace) {
            // With the Voxeo namespace, the grammar is rendered into its own builder and stored in
            // grammarText, so a transfer page printed later by this instance can reuse it;
            // otherwise it goes straight into the page.
            StringBuilder grammar = new StringBuilder();
            grammarManager.printAndFindGrammar(grammar, fields, action, true, dialog.getFieldList().getLocale().getFieldInstanceValue());
            grammarText = grammar.toString();
            vxml.append(grammarText);
        }
        else {
            grammarManager.printAndFindGrammar(vxml, fields, action, true, dialog.getFieldList().getLocale().getFieldInstanceValue());
        }
        // <filled>
        vxml.append("\n\t<filled>\n");
        // When the grammar manager reports that no built-in DTMF grammar was used, only a nextPage
        // flag is posted; otherwise the recognition results are posted through printResultsSubmit.
        if (!grammarManager.usedBuiltinDtmfGrammars()) {
            appendLogSrc(vxml, "INFO_", "_Form_Filled___nextPage_Submit_to_DiaManT_server'");
            printNextPageSubmit(vxml);
        }
        else {
            appendLogSrcExpr(vxml, "INFO_", "_Form_Filled___Submiting_'+application.lastresult$.length+'_results_to_DiaManT_server'");
            printResultsSubmit(vxml);
        }
        // </filled>
        vxml.append("\t</filled>\n");
        // </field>
        vxml.append(" </field>\n");
        // </form>
        vxml.append("</form>\n\n");

        logger.log("Generic_VXMLPrinter:> vxml printed!");
    }

    /**
     * Writes session.timeout from the vxml.session.timeout property when it is non-empty and
     * parses as a whole number, so 30000 gives session.timeout = 30000. A value that does not
     * parse is logged and skipped, and an empty value prints nothing.
     */
    private void printSessionTimeout(final StringBuilder vxml) {
        final String timeoutStr = application.getApplicationProperty("vxml.session.timeout");
        if (timeoutStr.length() > 0) {
            try {
                Long timeout = Long.parseLong(timeoutStr);
                logger.log("Generic_VXMLPrinter:> Setting vxml session.timeout value to: " + timeout);
                vxml.append("\n\t<block><script>session.timeout = ").append(timeout).append(";</script></block>\n");
            }
            catch (NumberFormatException e) {
                logger.logWarning("Generic_VXMLPrinter:> Cannot parse vxml session.timeout value to number! Ignoring it.");
            }
        }
    }

    /**
     * Plays a prompt with barge-in allowed, unless the prompt library marks it as force-play.
     */
    protected void printPrompt(StringBuilder vxml, PromptID prompt) {
        printPromptWithBargeIn(vxml, prompt, false);
    }

    /**
     * Writes one prompt element for a PromptID, treating null as empty. Barge-in is turned off
     * when forcePlayAction is true; else when the first prompt ID has force play; else, if
     * dm.closeBargeInIfAnyPromptHasForcePlay is true, when any ID has it, with the scan stopping
     * at the first hit.
     */
    protected void printPromptWithBargeIn(StringBuilder vxml, PromptID prompt, boolean forcePlayAction) {
        if (prompt == null) {
            prompt = new PromptID();
        }
        // promptID text
        String textToPrint = prompt.getString();

        // promptID content
        List<String> promptIDs = prompt.getListOfIDs();

        // to avoid barging in on this prompt
        boolean disableBargeIn = forcePlayAction;

        // An empty ID list leaves barge-in as forcePlayAction set it and prints an empty prompt
        // element.
        if (!promptIDs.isEmpty() && !disableBargeIn) {
            // Is forceplay!
            disableBargeIn = promptLibrary.getForcePlayFlag(promptIDs.get(0));
            boolean forcePlayAffectsAllPrompts = Boolean.parseBoolean(application.getApplicationProperty("dm.closeBargeInIfAnyPromptHasForcePlay"));
            if (!disableBargeIn && forcePlayAffectsAllPrompts) {
                // check whether any of the prompts has force play
                for (int i = 0; i < promptIDs.size() && !disableBargeIn; i++) {
                    String id = promptIDs.get(i);
                    disableBargeIn = promptLibrary.getForcePlayFlag(id);
                }
            }
        }

        String bargeinTag = (disableBargeIn) ? " bargein=\"false\"" : "";

        vxml.append("<prompt").append(bargeinTag).append(">\n");

        for (int i = 0; i < promptIDs.size(); i++) {
            String id = promptIDs.get(i);

            // MARKER_ and ANCHOR_ IDs are only logged and add nothing to the prompt.
            if (id.startsWith("MARKER_")) {
                logger.log("Generic_VXMLPrinter:> Marker '" + id + "' plugged to prompt.");
            }
            else if (id.startsWith("ANCHOR_")) {
                logger.log("Generic_VXMLPrinter:> Anchor '" + id + "' plugged to prompt.");
            }
            else {
                AudioElement audio = promptLibrary.getAudio(id);

                // File prompts get an audio element only when audio tags are on and the URL is
                // non-empty; the cleaned prompt text goes inside as fallback, or stands alone
                // otherwise. Pauses become break elements, TTS entries print their own SSML, and
                // anything else prints its cleaned text.
                if (audio.isFile()) {
                    boolean hasFileUrl = audio.getFileUrl().length() > 0;
                    if (audioTagsEnabled && hasFileUrl) {
                        vxml.append("\t<audio src=\"").append(audio.getFileUrl()).append("\">\n");
                    }
                    vxml.append(PromptLibrary.clearTags(audio.getPrompt()));
                    if (audioTagsEnabled && hasFileUrl) {
                        vxml.append("</audio>\n");
                    }
                }
                else if (audio.isPauseTag()) {
                    String time = audio.getPauseTime();
                    vxml.append("\t<break time=\"").append(time).append("\"/>\n");
                }
                else if (audio.isTTS()) {
                    audio.printSSML(vxml);
                    vxml.append("    ");
                }
                else {
                    vxml.append(PromptLibrary.clearTags(audio.getPrompt())).append("    ");
                }
            }
        }
        vxml.append("</prompt>\n");

        if (disableBargeIn) {
            logger.logGreen("Generic_VXMLPrinter:> Bargein disabled for this prompt.");
        }

        logger.logGreen("Generic_VXMLPrinter:> PROMPT STRING: \"" + textToPrint + "\"");

    }

    /**
     * Posts nextPage='1' with the usual app namelist. attachedData, and in sopMode ani and dnis,
     * are added only on the first step, and dialogId is added when session ids are on.
     */
    protected void printNextPageSubmit(StringBuilder vxml) {
        vxml.append(" <var name=\"nextPage\"").append(" expr=\"'1'\" /> \n");
        vxml.append("\t<submit next=\"");
        vxml.append(application.getDialogServletUrl());
        vxml.append("\" method=\"post\" namelist=\"app");
        if (stepCount == 1 && application.isAttachedDataEnabled()) {
            vxml.append(" attachedData");
        }
        if (stepCount == 1 && sopMode) {
            vxml.append(" ani dnis");
        }
        if (application.useDiaMantSessionID()) {
            vxml.append(" dialogId");
        }
        vxml.append(" nextPage");
        String fetchtimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        if (StringUtils.isNotEmpty(fetchtimeout)) {
            vxml.append("\" fetchtimeout=\"").append(fetchtimeout);
        }
        vxml.append("\" />\n");
    }

    /**
     * Posts recognition results in one of three ways chosen by the application: NLSML from a
     * configured expression, the whole lastresult$ serialized by scripts2.js, or explicit result
     * fields for each n-best entry.
     */
    protected void printResultsSubmit(StringBuilder vxml) {
        String fetchtimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        if (application.getRecResultsType() == RecognitionResultType.PARSE_NLSML) {
            // resultsNLSML takes the configured expression. When it is null at run time, the
            // serialized lastresult$ is posted instead as resultsSRLZD; otherwise resultsNLSML
            // itself is sent.
            vxml.append(" <var name=\"resultsNLSML\"").append(" expr=\"").append(application.getNlsmlVariable()).append("\" /> \n");
            // <if cond="resultsNLSML == null" >
            vxml.append(" <if cond=\"resultsNLSML == null\" >\n");
            // add serializer
            vxml.append("\t<script src=\"").append(dialogRootUrl).append("elements/scripts2.js\"  /> \n");
            vxml.append(" <var name=\"resultsSRLZD\"").append(" expr=\"serialize(application.lastresult$)\" /> \n");

            vxml.append("\t<submit next=\"").append(application.getDialogServletUrl()).append("\" method=\"post\" namelist=\"app ");
            if (stepCount == 1 && application.isAttachedDataEnabled()) {
                vxml.append("attachedData ");
            }
            if (stepCount == 1 && sopMode) {
                vxml.append("ani dnis ");
            }
            if (application.useDiaMantSessionID()) {
                vxml.append("dialogId ");
            }
            vxml.append("resultsSRLZD");
            if (StringUtils.isNotEmpty(fetchtimeout)) {
                vxml.append("\" fetchtimeout=\"").append(fetchtimeout);
            }
            vxml.append("\" />\n");

            vxml.append("<else/>");
            vxml.append("\t<submit next=\"");
            vxml.append(application.getDialogServletUrl());
            vxml.append("\" method=\"post\" namelist=\"app ");
            if (stepCount == 1 && application.isAttachedDataEnabled()) {
                vxml.append("attachedData ");
            }
            if (stepCount == 1 && sopMode) {
                vxml.append("ani dnis ");
            }
            if (application.useDiaMantSessionID()) {
                vxml.append("dialogId ");
            }
            vxml.append("resultsNLSML");
            if (StringUtils.isNotEmpty(fetchtimeout)) {
                vxml.append("\" fetchtimeout=\"").append(fetchtimeout);
            }
            vxml.append("\" />\n");
            // </if>
            vxml.append("</if>\n\n");
        }
        else if (application.getRecResultsType() == RecognitionResultType.SERIALIZE_LAST_RESULT || application.hasSerializeResults()) {
            // Serialization is used when the result type asks for it or the application sets
            // serialize results; with readNlsml, the NLSML variable is sent too.
            vxml.append("\t<script src=\"").append(dialogRootUrl).append("elements/scripts2.js\"  /> \n");
            vxml.append(" <var name=\"resultsSRLZD\"").append(" expr=\"serialize(application.lastresult$)\" /> \n");
            vxml.append("\t<submit next=\"").append(application.getDialogServletUrl()).append("\" method=\"post\" namelist=\"app ");
            if (application.isReadNlsml()) {
                vxml.append(application.getNlsmlVariable()).append(" ");
            }
            if (stepCount == 1 && application.isAttachedDataEnabled()) {
                vxml.append("attachedData ");
            }
            if (stepCount == 1 && sopMode) {
                vxml.append("ani dnis ");
            }
            if (application.useDiaMantSessionID()) {
                vxml.append("dialogId ");
            }
            vxml.append("resultsSRLZD");
            if (StringUtils.isNotEmpty(fetchtimeout)) {
                vxml.append("\" fetchtimeout=\"").append(fetchtimeout);
            }
            vxml.append("\" />\n");
        }
        else {
            // Counts down from dm.maxnbest - 1 so that larger result counts are tested first.
            // Because a submit leaves the page, the first true cond wins. With dm.maxnbest 2 and
            // one result, the length > 1 test fails and the length > 0 branch posts only result 0.
            for (int i = Integer.parseInt(application.getApplicationProperty("dm.maxnbest")) - 1; i >= 0; i--) {
                vxml.append("<if cond=\"application.lastresult$.length &gt; ").append(i).append("\">\n");
                vxml.append("\t<submit next=\"");
                vxml.append(application.getDialogServletUrl());
                vxml.append("\" method=\"post\"  namelist=\"app application.lastresult$.length application.lastresult$.inputmode");
                if (application.isReadNlsml()) {
                    vxml.append(" ").append(application.getNlsmlVariable());
                }
                if (application.useDiaMantSessionID()) {
                    vxml.append(" dialogId");
                }
                if (stepCount == 1 && application.isAttachedDataEnabled()) {
                    vxml.append(" attachedData");
                }
                if (stepCount == 1 && sopMode) {
                    vxml.append(" ani dnis");
                }
                vxml.append(buildLastResultNames(i));
                if (StringUtils.isNotEmpty(fetchtimeout)) {
                    vxml.append("\" fetchtimeout=\"").append(fetchtimeout);
                }
                vxml.append("\" />\n");
                vxml.append("</if>\n");
            }
        }
    }

    /**
     * Lists namelist entries for results 0 to totalinputs inclusive: utterance and confidence,
     * then for each interpretation name its value and a CNF entry. For totalinputs 0 and the name
     * city, it yields application.lastresult$[0].utterance, .confidence, .interpretation.city and
     * .interpretation.cityCNF. Each entry begins with a space, so the string can follow other
     * names directly.
     */
    protected String buildLastResultNames(int totalinputs) {
        StringBuilder sb = new StringBuilder(1024);
        for (int i = 0; i <= totalinputs; i++) {
            sb.append(" application.lastresult$[").append(i).append("].utterance");
            sb.append(" application.lastresult$[").append(i).append("].confidence");
            sb.append(" ");
            for (String iname : interpretationNames) {
                sb.append(" application.lastresult$[").append(i).append(interpretationPath).append(iname);
                sb.append(" application.lastresult$[").append(i).append(interpretationPath).append(iname).append("CNF").append(" ");
            }
        }
        return sb.toString();
    }

    @Override
    public String getContentType() {
        return "text/xml";
    }

    protected void appendLogSrc(StringBuilder vxml, String msgType, String msg) {
        vxml.append(buildLogSrc(msgType, msg));
    }

    protected void appendLogSrcExpr(StringBuilder vxml, String msgType, String expr) {
        vxml.append(buildLogSrcExpr(msgType, expr));
    }

    /**
     * Returns an empty string when the VXML logger is off, so callers can append it without
     * checking. Otherwise it builds a data element whose fixed src is logServletUrl?msg= followed
     * by the type, the dialog marker and the message, for example
     * msg=INFO_DID_42_DID____AttachedData_READ.
     */
    protected String buildLogSrc(String msgType, String msg) {
        if (!application.isVXMLLoggerEnabled()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("\t<data method=\"post\" name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" ");
        sb.append("src=\"").append(logServletUrl).append("?msg=").append(msgType).append(dialogMarker);
        sb.append(msg).append("\" />\n");
        return sb.toString();
    }

    /**
     * Like buildLogSrc but uses srcexpr, opening a script string with a quote that msg must close
     * itself so that a runtime value can follow. The msg
     * CompletionCode_is:_'+transfercall.completionCode gives
     * 'URL?msg=INFO_DID_42_DID_CompletionCode_is:_'+transfercall.completionCode.
     */
    protected String buildLogSrcExpr(String msgType, String msg) {
        StringBuilder sb = new StringBuilder(1024);
        if (!application.isVXMLLoggerEnabled()) {
            return "";
        }
        sb.append("\t<data method=\"post\" name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\"\n");
        sb.append("\tsrcexpr=\"'");
        sb.append(logServletUrl).append("?msg=").append(msgType).append(dialogMarker);
        sb.append(msg).append("\" />\n");
        return sb.toString();
    }

    /**
     * Prints a standalone sessionReadForm that reads attached data and configured session
     * parameters, sets the session timeout, logs the dialog opening and posts everything to the
     * servlet. Afterwards it lowers stepCount and sets attachedDataPrinted. The next printHeader
     * call therefore counts the same step again and still sends attachedData, while printAction
     * does not read the data or set the timeout a second time.
     */
    @Override
    public void printAttachedDataFormOnly(StringBuilder vxml) {
        final String servletFetchTimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        // Attached data is read here unless the module is OM_CTI or CUSTOM_MODULE.
        final boolean readAttachedData = application.isAttachedDataEnabled() && application.getAttachedDataModule() != AttachedDataModule.OM_CTI &&
                application.getAttachedDataModule() != AttachedDataModule.CUSTOM_MODULE;
        final boolean readVxmlSessionParams = application.hasVxmlSessionParamsToRead();

        String attachedDataFormNamelist = "app";
        if (application.useDiaMantSessionID()) {
            attachedDataFormNamelist += " dialogId";
        }

        if (readAttachedData) {
            attachedDataFormNamelist += " attachedData";
        }
        StringBuilder vxmlSessionParamsAssignments = new StringBuilder();
        if (readVxmlSessionParams) {
            StringBuilder vxmlSessionParamsHeaderVars = new StringBuilder();
            // Each session parameter is declared as an empty document variable ahead of the form,
            // assigned from its configured expression inside the form, and added to the namelist
            // under its key. The expressions are written as is.
            for (Map.Entry<String, String> entry : application.getVxmlSessionParametersMap().entrySet()) {
                attachedDataFormNamelist += " " + entry.getKey();
                vxmlSessionParamsHeaderVars.append("\t<var name=\"").append(entry.getKey()).append("\" expr=\"''\"/> \n");
                vxmlSessionParamsAssignments.append("\t\t<assign name=\"").append(entry.getKey()).append("\" expr=\"").append(entry.getValue()).append("\"/> \n");
            }
            vxml.append("\n").append(vxmlSessionParamsHeaderVars);
        }

        vxml.append("\n");
        vxml.append("<form id=\"sessionReadForm\">\n");

        if (readAttachedData) {
            printAttachedDataRead(vxml);
        }

        // PRINT VXML_SESSION_PARAMS TO READ IF ENABLED
        if (readVxmlSessionParams) {
            vxml.append("\t<block>\n").append(vxmlSessionParamsAssignments).append("\t</block>\n");
        }

        printSessionTimeout(vxml);

        vxml.append("\n\t<block>\n\t\t<log>");
        vxml.append("[DiaManT] Opening dialog for app <value expr=\"app\" /> with dialogId: ").append(dialogId2);
        vxml.append("</log>\n\t</block>\n");

        vxml.append("\n\t<block>\n");
        vxml.append("\t\t<submit next=\"").append(application.getDialogServletUrl());
        vxml.append("\" method=\"post\"")
            .append("  namelist=\"")
            .append(attachedDataFormNamelist);

        if (StringUtils.isNotEmpty(servletFetchTimeout)) {
            vxml.append("\" fetchtimeout=\"").append(servletFetchTimeout);
        }
        vxml.append("\" />\n");
        vxml.append("\t</block>\n</form>\n\n");

        // Decrease step count and raise printAttachedData flag to avoid double printing
        stepCount--;
        attachedDataPrinted = true;
    }

    /**
     * Reads attached data in its own form and then jumps to mainForm, which printAction prints
     * right after.
     */
    protected void printAttachedDataForm(StringBuilder vxml) {
        // Print attachedData form
        vxml.append("\n<form id=\"attachedForm\">\n");
        printAttachedDataRead(vxml);
        vxml.append("\t<block>\n\t<goto next=\"#mainForm\" />\n\t</block>\n</form>\n\n");
    }

    /**
     * Copies session.connection.aai into attachedData, the document variable that printHeader
     * declares on the first step, and logs the read.
     */
    protected void printAttachedDataRead(StringBuilder vxml) {
        // Print attachedData read
        vxml.append("\t<block>\n");
        vxml.append("\t\t<assign name=\"attachedData\" expr=\"session.connection.aai\"/> \n");
        vxml.append(buildLogSrc("INFO_", "___AttachedData_READ"));
        vxml.append("\t</block>\n");
    }

    /**
     * Writes one property element per entry, with key and value as is; a null or empty map prints
     * nothing.
     */
    protected void printProperties(StringBuilder vxml, Map<String, String> properties) {
        if (MapUtils.isEmpty(properties)) {
            return;
        }
        for (Map.Entry<String, String> vxmlProperty : properties.entrySet()) {
            vxml.append("\t<property name=\"").append(vxmlProperty.getKey()).append("\" ").append("value=\"").append(vxmlProperty.getValue()).append("\"/>\n");
        }

    }

    /**
     * Builds the ConnectionCleared form, which posts exit data to the DFS exit module's url
     * through a subdialog. The data property is resolved for dynamic values and must hold
     * name:value pairs separated by commas, so a:1, b:2 gives script variables a='1' and b='2' and
     * the namelist "a b". With no url or data, only an error is logged and no form is printed.
     */
    private void printDfsExitForm(StringBuilder vxml, String returnFormId) {
        logger.log("Generic_VXMLPrinter:> ExitModule is DFS. Building clear form...");
        ExitModule exitModule = application.getExitModule();
        final String url = exitModule.getProperty("url");
        final String encodedArgs = exitModule.getProperty("data");

        // Resolve the dynamic values of the exit data
        String cookedArgs = DialogUtils.cookStringData(dialog, encodedArgs);

        if (url == null || url.isEmpty() || encodedArgs == null || encodedArgs.isEmpty()) {
            logger.logError("Generic_VXMLPrinter:> Invalid data on DFS Exit Module. Aborting connection clear form.");
            return;
        }
        String namelist = "";

        vxml.append("<form id=\"ConnectionCleared\">\n<script>\n");
        for (String arg : cookedArgs.split(",")) {
            String[] tokens = arg.split(":");
            // Entries that do not split into exactly two parts on : are skipped; names are trimmed
            // and written unescaped, while values are escaped.
            if (tokens.length != 2) {
                continue;
            }
            String name = tokens[0].trim();
            String value = tokens[1].trim();
            vxml.append("var " + name + " = '" + scriptString(value) + "';\n");
            namelist += name + " ";

        }
        namelist = namelist.trim();
        logger.logInfo("Generic_VXMLPrinter:> Printing DFS connection clear form with namelist: '" + namelist + "' on url: " + url);

        vxml.append("</script>\n");
        vxml.append("<subdialog name=\"connectionCleared\" method=\"post\" namelist=\"").append(namelist);
        vxml.append("\" src=\"").append(url).append("\">\n");
        // With a return form id, both a finished subdialog and an error jump to that form. Without
        // one, the form ends after the subdialog, and its error catch only logs.
        if (returnFormId != null) {
            vxml.append("<filled>\n");
            vxml.append("<goto next=\"#").append(returnFormId).append("\" />\n");
            vxml.append("</filled>\n");
        }
        vxml.append("</subdialog>\n");

        vxml.append("\t<catch event=\"error\" >\n");
        if (application.isVXMLLoggerEnabled()) {
            vxml.append("\t\t<data method=\"post\" name=\"DiaManT_ExitLog\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\"");
            vxml.append(" srcexpr=\"'");
            vxml.append(logServletUrl);
            vxml.append("?msg=ERROR_");
            vxml.append(dialogMarker);
            vxml.append("_ERROR='+_event+'_ErrorOnDFSExit'\" />\n");
        }
        if (returnFormId != null) {
            vxml.append("<goto next=\"#").append(returnFormId).append("\" />\n");
        }

        vxml.append("\t</catch>\n");

        vxml.append("</form>\n");

    }

    /**
     * Returns the field value masked for file logs, or an empty string when no field has that
     * name, so the transfer parameter logs print masked values.
     */
    private String getMaskedFieldValue(String fieldName, FieldsContainer fieldsContainer) {
        Field field = fieldsContainer.getField(fieldName);
        return Objects.isNull(field) ? "" : field.getMaskedRawValue(SensitiveDataMasker.FILE_LOG);
    }

}
