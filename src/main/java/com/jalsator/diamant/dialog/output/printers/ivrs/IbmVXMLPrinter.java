/*
 * Turns a dialog step into a VoiceXML 2.1 page for an IBM voice response platform and builds it in
 * a shared StringBuilder. printHeader writes the document head and increments stepCount; the other
 * methods test whether stepCount equals 1 to add first-page-only parts such as the line id lookup,
 * ani/dnis and attached data. printAction writes the main recognition form, and the prompt,
 * property and submit helpers add to that form. ASR properties are set through native
 * invokeStateTable objects, and dialogFlag records whether an action's own properties have
 * replaced the application defaults. Transfer, exit and attached-data forms are written by their
 * own entry points, and each one posts results back to the dialog servlet.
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
import com.jalsator.diamant.utils.SensitiveDataMasker;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reuses the generic VoiceXML printer and replaces the header, prompt, property, submit, transfer
 * and exit output with markup for the IBM platform's native objects.
 */
public class IbmVXMLPrinter extends GenericVxmlPrinter {

    /**
     * The last argument passed to the superclass is true when the DNIS field's instance value is
     * null or empty, so a call that arrives without a DNIS puts the printer into the mode that
     * reads ani and dnis from the session on the first page.
     */
    public IbmVXMLPrinter(Dialog dialog, Application application, List<TransferModule> transferModules, List<String> dialogIdAttributes) {
        super(dialog, application, transferModules, dialogIdAttributes, StringUtils.isEmpty(dialog.getFieldList().getDnisField().getFieldInstanceValue()));
    }

    @Override
    public void printHeader(StringBuilder builder) {
        // Must run before printAction on the same page, because every later "stepCount == 1" test
        // depends on this increment.
        stepCount++;
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        builder.append("<!DOCTYPE vxml PUBLIC \"-//W3C//DTD VOICEXML 2.1 WVS//EN\" \"vxml21-0728.dtd\">\n\n");
        builder.append("<vxml version=\"2.1\" xmlns=\"http://www.w3.org/2001/vxml\" xml:lang=\"").append(application.getVxmlLocale()).append("\" >\n\n");
        builder.append("\n\t<meta name=\"GENERATOR\" content=\"Jalsator DiaManT\" />\n\n");
        // Setting max-age and max-stale to zero for documents and grammars makes the browser fetch
        // fresh copies, since each page and grammar is generated for one call.
        builder.append("\t<property name=\"documentmaxage\" value=\"0\" />\n");
        builder.append("\t<property name=\"documentmaxstale\" value=\"0\" />\n");
        builder.append("\t<property name=\"grammarmaxage\" value=\"0\" />\n");
        builder.append("\t<property name=\"grammarmaxstale\" value=\"0\" />\n");
        builder.append("\t<property name=\"maxnbest\" value=\"").append(application.getApplicationProperty("asr.maxnbest")).append("\"/>\n");
        // The threshold is stored as a percentage and divided by a float, so 45 becomes 0.45, the
        // 0 to 1 scale that VoiceXML confidencelevel expects.
        builder.append("\t<property name=\"confidencelevel\" value=\"").append(application.getConfidenceLowThreshold() / 100F).append("\"/>\n");
        // The application id is written as a quoted ECMAScript string, so every submit namelist
        // can post it back as "app".
        builder.append(" \t<var name=\"app\" expr=\"'").append(application.getId()).append("'\"/> \n");
        builder.append(" \t<var name=\"errorCnt\" expr=\"0\"/> \n");
        
        // These namelists are passed to printErrorCatches, and dialogId is added to them only when
        // the variable below is also declared.
        String namelist = "app markerPassed";
        String namelistWithError = "app markerPassed errorType";
        if (application.useDiaMantSessionID()) {
            builder.append(" \t<var name=\"dialogId\" expr=\"'").append(this.dialogId2).append("'\"/> \n");
            namelist = "app markerPassed dialogId";
            namelistWithError = "app markerPassed errorType dialogId";
        }
        // markerPassed starts as 'SOP' and is later overwritten by prompt markers or force-play,
        // so the server learns how far the prompt played before the caller responded.
        builder.append(" <var name=\"markerPassed\" expr=\"'").append("SOP").append("'\" /> \n");
        if (sopMode) {
            // Empty placeholders are declared at document scope here and are filled from the
            // session URIs in the first mainForm.
            builder.append("\t<var name=\"ani\" expr=\"''\" /> \n");
            builder.append("\t<var name=\"dnis\" expr=\"''\" />");
        }
        printErrorCatches(builder, namelist, namelistWithError);
    }

    @Override
    public void printTerminationDialog(ExitAction action, StringBuilder builder, String namelist) {
        // A null bound prompt is replaced with an empty PromptID, so the string test below has an
        // object to call.
        PromptID exitPrompt = action.getBoundPid();
        if (exitPrompt == null) {
            exitPrompt = new PromptID();
        }
        builder.append("<form id=\"exitPage\">\n");
        builder.append("\t<catch event=\"error\" >\n");
        // The error catch is always written but logs only when the logger is enabled, so with
        // logging off an error on exit is caught and nothing else happens.
        if (application.isVXMLLoggerEnabled()) {
            builder.append("\t\t<data method=\"post\" name=\"DiaManT-ExitLog\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" srcexpr=\"'");
            builder.append(logServletUrl).append("?msg=ERROR_").append(dialogMarker).append("_ERROR='+_event+'_ErrorOnExit'\" />\n");
        }
        builder.append("\t</catch>\n");
        
        // The prompt block is skipped only when the prompt string is empty and logging is on. With
        // logging off the else branch runs even for an empty prompt and prints an empty block.
        if (exitPrompt.getString().equals("") && application.isVXMLLoggerEnabled()) {
            builder.append("<data method=\"post\" name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" src=\"");
            builder.append(logServletUrl).append("?msg=").append(dialogMarker).append("Into_exit_form\" />\n");
        } else {
            if (application.isVXMLLoggerEnabled()) {
                builder.append("<data method=\"post\" name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" src=\"");
                builder.append(logServletUrl).append("?msg=").append(dialogMarker).append("Into_exit_form_with_prompt\" />\n");
            }
            builder.append("\t<block>\n");
            printPrompt(builder, exitPrompt);
            builder.append("\t</block>\n");
        }
        
        builder.append("</form>\n");
    }
    
    @Override
    public boolean printTransferDialog(StringBuilder builder, TransferAction transfer, PromptID[] pids, TransferModule module, TelephonyProvider tp) {
        // The target and the attached data may be rewritten below before they reach any transfer
        // markup.
        String extension = transfer.getTransferTarget();
        String attachedData = transfer.getAttachedData();
        FieldsContainer fields = dialog.getFieldList();
        String lineid = dialog.getLineId();
        String ani = fields.getAniField().getFieldInstanceValue();

        logger.log("VXMLPrinter:> Outputing TransferDialog form, using module with the following options: " + module.toString());

        // A non-raw provider returns a two-element array: index 0 is the rewritten extension and
        // index 1 is the rewritten attached data.
        if (!tp.isRaw()) {
            String cookedExtension[];
            cookedExtension = tp.cookExtension(extension, attachedData, fields);                         
            extension = cookedExtension[0];
            attachedData = cookedExtension[1];
            logger.logInfo("VXMLPrinter:> TelephonyProvider cooked extension to: " + extension);
        }
        
        builder.append("<form id=\"transfercall\">\n");
        if (application.isVXMLLoggerEnabled()) {
            builder.append("<data method=\"post\" name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" src=\"");
            builder.append(this.logServletUrl).append("?msg=").append(dialogMarker).append("Into_transfercall_Form___LINEID_").append(lineid).append("\" />\n");
        }
        builder.append("<block>\n");

        // The transfer's own prompt plays before the transfer element, and pids[0] is used for the
        // failure prompts, so pids must hold at least one entry.
        printPrompt(builder, transfer.getBoundPid()); // attach correct prompt to transfer dialog
        builder.append("<log><value expr=\"'\\n'\"/>--- DiaManT --- : Transferring to ").append(extension).append(" through ").append(module.getName()).append("</log>\n</block>\n");

        // Module names are matched without regard to case. A name that matches none of these
        // branches produces a form with the log block and the catch handlers but no transfer
        // element.
        if (module.getName().equalsIgnoreCase("TROMBONE")) {
            printTromboneTransfer(module, builder, pids[0], extension);
        } else if (module.getName().equalsIgnoreCase("NETMERGE")) {
            printNetMergeTransfer(builder, pids[0], lineid, extension, attachedData);
        } else if (module.getName().equalsIgnoreCase("plainVXML")) {
            printPlainVxmlTransfer(builder, pids[0], extension, module.getTransferType(), attachedData);
        } else if (module.getName().equalsIgnoreCase("XFER")) {
            printXferTransfer(builder, pids[0], extension, ani);
        } else if (module.getName().equalsIgnoreCase("XFER_CAS")) {
            printXferCasTransfer(builder, pids[0], extension);
        } 


        // The less-than sign is escaped as "&lt;" because the condition sits inside an XML
        // attribute. Each handler runs only while application.errorCnt is below 2 and increments
        // it, and the header set it to 0.
        builder.append("\n<catch event=\"error.unsupported.objectname\" cond=\"application.errorCnt &lt; 2\">\n");
        builder.append(" \t\t<assign name=\"application.errorCnt\" expr=\"application.errorCnt+1\"/> \n"); 
        printPrompt(builder, pids[0]); // attach correct prompt to OBJECT error dialog
        if (application.isVXMLLoggerEnabled()) {
            builder.append("<data method=\"post\" name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" ");
            builder.append(" srcexpr=\"'").append(this.logServletUrl).append("?msg=ERROR_OBJ_ERROR='+_event+'_ErrorCounter='+application.errorCnt\" />\n");
        }
        builder.append("\t\t<exit/>\n");
        builder.append("\t</catch>\n");
        builder.append("\t<catch event=\"error\" cond=\"application.errorCnt &lt; 2\">\n");
        builder.append(" \t\t<assign name=\"application.errorCnt\" expr=\"application.errorCnt+1\"/> \n");
        printPrompt(builder, pids[0]); // attach correct prompt to generic error dialog
        if (application.isVXMLLoggerEnabled()) {
            builder.append("<data method=\"post\" name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" ");
            builder.append("srcexpr=\"'").append(this.logServletUrl).append("?msg=ERROR_TRANSFER_ERROR='+_event+'_ErrorCounter='+application.errorCnt\" />\n");
        }
        builder.append("\t\t<exit/>\n");
        builder.append("\t</catch>\n");

        builder.append("\n</form>\n\n");

        // Always returns false, whatever module handled the transfer.
        return false;
    }
    
    private void printPlainVxmlTransfer(StringBuilder builder, PromptID pid, String extension, String transferType, String attachedData) {
        logger.log("VXMLPrinter:> PlainVXML transfer to line: " + extension);
        String fetchTimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        String aaiArg = "";
        // The aai attribute is added only when attached data is present, so an empty payload adds
        // no attribute to the transfer.
        if (StringUtils.isNotEmpty(attachedData)) {
            aaiArg = " aai=\"" + attachedData + "\"";
            logger.log("VXMLPrinter:> attached data argument 'aai' added");
        }
        
        builder.append("<transfer name=\"dmtcall\" dest=\"");
        builder.append(extension).append("\"").append(aaiArg);
        // When the module gives no transfer type, a bridge transfer is used.
        if (StringUtils.isNotEmpty(transferType)) {
            builder.append(" type=\"").append(transferType).append("\">");
        } else {
            builder.append(" type=\"bridge\">");
        }
        builder.append("\t<filled>\n");
        builder.append("\t\t<log><value expr=\"'\\n'\"/>--- DiaManT.TRANSFER --- result : ");
        builder.append("\t\t\t\t<value expr=\"dmtcall\" />");
        builder.append("\t\t</log>");
        // dmtcall holds the transfer outcome. Busy and noanswer play the failure prompt and log an
        // error, and any other value is logged as success.
        this.appendLogSrcExpr(builder, "INFO_", "Transfer_filled_result_'+dmtcall");
        builder.append("\t\t<if cond=\"dmtcall == 'busy'\">\n");
        printPrompt(builder, pid);
        this.appendLogSrc(builder, "ERROR_", "TRANSFER_FAILED_BUSY");
        builder.append("\t\t<elseif cond=\"dmtcall == 'noanswer'\" />\n");
        printPrompt(builder, pid);
        this.appendLogSrc(builder, "ERROR_", "TRANSFER_FAILED_NOANSWER");
        builder.append("\t\t<else/>\n");
        this.appendLogSrc(builder, "INFO_", "TRANSFER_SUCCEEDED");
        builder.append("\t\t</if>\n");
        // The "exit" query string tells the servlet that the call left through a transfer. Only
        // app, and dialogId when session ids are on, are posted.
        builder.append("\t\t<submit method=\"post\" next=\"").append(application.getDialogServletUrl()).append("?").append("exit");
        builder.append("\" namelist=\"app");
        if (application.useDiaMantSessionID()) {
            builder.append(" dialogId");
        }
        // The quote appended here closes namelist and opens fetchtimeout, and the final quote
        // below closes whichever attribute is still open. For example, a timeout of 5s gives
        // namelist="app" fetchtimeout="5s".
        if (StringUtils.isNotEmpty(fetchTimeout)) {
            builder.append("\" fetchtimeout=\"").append(fetchTimeout);
        }
        builder.append("\" />\n\t\t</filled>\n\t\t</transfer>\n");
    }

    @Override
    public void printAction(StringBuilder builder, String dialogName, PromptAction ivrsAction, GrammarManager grammars) {

        // Audio is saved only when dm.utteranceRecording parses as true (case-insensitive, and a
        // missing property counts as false) and the action's log suppression level is no stricter
        // than semi-masked, so strongly masked inputs are never recorded.
        boolean enableWaveSave = Boolean.parseBoolean(application.getApplicationProperty("dm.utteranceRecording")) && (ivrsAction.getLogSuppressionLevel() <= SensitiveDataMasker.LEVEL_SEMI);

        if (enableWaveSave) {
            builder.append("\t<property name=\"com.ibm.speech.asr.saveaudio\" value=\"true\"/>\n");
        }
        String fetchTimeout = application.getApplicationProperty("dm.servletFetchTimeout");
                
        // On the first page dialogFlag is set to true, meaning the application defaults are the
        // properties in effect. The dummy and parameter forms are printed only when the
        // application defines ASR properties, and otherwise mainForm is the first form.
        if (stepCount == 1) {
            this.dialogFlag = true;
            String param = "";
            Map<String, String> vxmlParameters = application.getAsrProperties();
            if (MapUtils.isNotEmpty(vxmlParameters)) {
                // dummyForm has a field with a zero-timeout prompt, so its noinput or nomatch
                // fires at once and both handlers jump to paramForm. The form only serves as an
                // entry point before the properties are set.
                builder.append("\t<form id=\"dummyForm\">\n \t<block>\n");
                this.appendLogSrc(builder, "", "Into_dummy_form");
                builder.append("\t</block>\n\t<noinput>\n");
                this.appendLogSrc(builder, "", "Dummy_form_Timeout");
                builder.append("\t<goto next=\"#paramForm\" />\n \t</noinput>\n\t<nomatch>\n");
                this.appendLogSrc(builder, "", "Dummy_form_noMatch");
                builder.append("\t<goto next=\"#paramForm\" />\n\t</nomatch>\n");
                builder.append("\t<field name=\"dummyField\">\n");
                builder.append("\t\t<grammar src=\"").append("grammars/dummy.ngo\" xml:lang=\"").append(grammars.getGrammarLocale()).append("\" />\n");
                builder.append("\t\t<prompt timeout=\"0ms\"/>\n");
                builder.append("\t</field>\n</form>\n");
                
                builder.append("\n<form id=\"paramForm\">\n\t<var name=\"asr_response\" expr=\"'---'\" />\n");
                builder.append("<object name=\"vrbeUID\" classid=\"method://com.ibm.wvr.vxml2.NativeAppSupport/invokeStateTable\" \tcodetype=\"javacode-ext\">\n");
                builder.append("\t\t<param name=\"setIntentName\" value=\"DTJ_NCE_VI\" />\n");
                builder.append("\t\t<param name=\"setEntryPoint\" value=\"SetParameter\" />\n");
                builder.append("\t\t<param name=\"setParms\"\n");
                // The first native call stores this page's dialog id under
                // behavior.calllog.dialogID. Its result code is logged below through
                // vrbeUID.returnCode.
                builder.append("\t\t\texpr=\"new Array(asr_response,'behavior.calllog.dialogID','").append(this.dialogId2).append("','','','','','','')\" />\n");
                builder.append("\t\t</object>\n  <block>\n");
                this.appendLogSrcExpr(builder, "INFO_", "___VRBEResponce_=_'+vrbeUID.returnCode");
                builder.append("\t</block>\n");
                
                int index = 0;
                String param2;
                // Each property gets its own object named vrbe1, vrbe2 and so on, in the map's
                // iteration order, so every result code can be logged separately.
                for (Map.Entry<String, String> entry : vxmlParameters.entrySet()) {
                    index++;
                    param = entry.getKey();
                    param2 = entry.getValue();
                    String value = param2;
                    // isNumeric accepts digits only, so "500" is passed as the number 500 while
                    // "0.5", "high" or an empty value are quoted as ECMAScript strings, for
                    // example 'high'.
                    if (!StringUtils.isNumeric(value)) {
                        value = "'" + param2 + "'";
                    }
                    builder.append("<object name=\"vrbe").append(index).append("\"\n");
                    builder.append("\t\t\tclassid=\"method://com.ibm.wvr.vxml2.NativeAppSupport/invokeStateTable\"\n");
                    builder.append("\t\t\tcodetype=\"javacode-ext\">\n");
                    builder.append("\t\t<param name=\"setIntentName\" value=\"DTJ_NCE_VI\" />\n");
                    builder.append("\t\t<param name=\"setEntryPoint\" value=\"SetParameter\" />\n");
                    builder.append("\t\t<param name=\"setParms\" expr=\"new Array(asr_response,'").append(param).append("',").append(value).append(",'','','','','','')\" />\n");
                    builder.append("\t</object>\n <block>\n");
                    this.appendLogSrcExpr(builder, "INFO_", "VXML_Parameter_set:_" + param + "_value:" + param2 + "___VRBE" + index + "_Responce_=_'+vrbe" + index + ".returnCode");
                    builder.append("\t</block>\n \n");
                }
                // After every property is set, control jumps to mainForm, which is printed next.
                builder.append("\t<block>\n\t<goto next=\"#mainForm\" />\n\t</block>\n</form>\n\n");   
            }
        }
        builder.append("<form id=\"mainForm\">\n");
        this.appendLogSrc(builder, "", "Into_main_form___Action=_" + ivrsAction.getName() + "__");
                
        // Force-play marks the step as having passed the prompt end with barge-in closed.
        if (ivrsAction.getForcePlay()) {
            builder.append("\t<block><assign name=\"markerPassed\" expr=\"'EOP_noBargeIn'\" /></block>\n"); 
        }
        
        // The line id is read once per call through the GetLineID state table, which returns it in
        // parms[0], and it is posted only by the first page's submits.
        if (stepCount == 1) {
            builder.append("<var name=\"line_id\" expr=\"''\" />\n");
            builder.append("\t<object name=\"lineIdObj\" classid=\"method://com.ibm.wvr.vxml2.NativeAppSupport/invokeStateTable\" codetype=\"javacode-ext\">\n");
            builder.append("\t\t<param name=\"setIntentName\" value=\"GetLineID\" />\n");
            builder.append("\t\t<param name=\"setEntryPoint\" value=\"Start\" />\n");
            builder.append("\t\t<param name=\"setParms\" expr=\"new Array('')\" />\n");
            builder.append("\t</object>\n \t<block>\n");
            builder.append("\t\t<assign name=\"line_id\" expr=\"lineIdObj.parms[0]\" />\n");
            // In sop mode ani and dnis come from the remote and local connection URIs, because no
            // DNIS was supplied to this printer.
            if (sopMode) {
                builder.append("\t<assign name=\"ani\" expr=\"session.connection.remote.uri\" /> \n");
                builder.append("\t<assign name=\"dnis\" expr=\"session.connection.local.uri\" />\n");
            }
            builder.append("\t</block>\n\n");
        }
        // An action with its own properties overrides the defaults and clears dialogFlag. The next
        // action without parameters then sees the cleared flag and prints the application defaults
        // again, so one action's settings don't carry over to the following steps.
        if (ivrsAction.hasActionParameters()) {
            logger.logInfo("VXMLPrinter:> Action: " + ivrsAction.getName() + " has its own vxml paramaters. Setting them...");                           
            this.printProperties(builder, ivrsAction.getAsrProperties());          
            this.dialogFlag = false;
        } else if (!dialogFlag) { //if default properties have changed, restore them
            logger.logInfo("VXMLPrinter:> Restoring platform default vxml paramaters...");  
            printProperties(builder, application.getAsrProperties());
            this.dialogFlag = true;
        }
        builder.append("<noinput>\n");
        this.appendLogSrc(builder, "", "NoInput_event");
        // Both event handlers post to the servlet with the event name as the query string. The
        // first page also posts line_id, and in sop mode ani and dnis as well.
        builder.append("\t\t\t<submit method=\"post\" next=\"").append(application.getDialogServletUrl()).append("?").append("noInputEventC");
        builder.append("\" namelist=\"app markerPassed");
        if (stepCount == 1) {
            builder.append(" line_id");
            if (sopMode) {
                builder.append(" ani dnis ");
            }
        }
        if (application.useDiaMantSessionID()) {
            builder.append(" dialogId");
        }
        if (StringUtils.isNotEmpty(fetchTimeout)) {
            builder.append("\" fetchtimeout=\"").append(fetchTimeout);
        }
        builder.append("\"  />\n\t</noinput>\n\t<nomatch>\n");
        this.appendLogSrc(builder, "", "NoMatch_event");
        builder.append("\t\t\t<submit method=\"post\" next=\"").append(application.getDialogServletUrl()).append("?").append("noMatchEvent");
        builder.append("\" namelist=\"app markerPassed");
        if (stepCount == 1) {
            builder.append(" line_id");
            if (sopMode) {
                builder.append(" ani dnis");
            }
        }
        if (application.useDiaMantSessionID()) {
            builder.append(" dialogId");
        }
        if (StringUtils.isNotEmpty(fetchTimeout)) {
            builder.append("\" fetchtimeout=\"").append(fetchTimeout);
        }
        builder.append("\" />\n\t</nomatch>\n\n");
        builder.append("<field name=\"MainRule\">\n");
        // The prompt must come before the grammar inside the field, and its barge-in setting
        // depends on force-play and the prompt library flags.
        printPromptWithBargeIn(builder, ivrsAction.getBoundPid(), ivrsAction.getForcePlay()); // action prompt also contains barge-in settings

        grammars.printAndFindGrammar(builder, dialogName, ivrsAction, true, dialog.getFieldList().getLocale().getFieldInstanceValue());


        builder.append("\t<filled>\n");

        // Without built-in DTMF grammars only a nextPage flag is posted. With them, the
        // recognition results are posted, and the log records how many results there were.
        if (!grammars.usedBuiltinDtmfGrammars()) {
            this.appendLogSrc(builder, "INFO_", "_Form_Filled___nextPage_Submit_to_DiaManT_server'");
            printNextPageSubmit(builder);
        } else {
            this.appendLogSrcExpr(builder, "INFO_", "_Form_Filled___Submiting_'+application.lastresult$.length+'_results_to_DiaManT_server'");
            printResultsSubmit(builder);
        }

        builder.append("\t</filled>\n </field>\n</form>\n\n");
        logger.log("VXMLPrinter:> vxml printed!");
    }
    
    @Override
    protected void printProperties(StringBuilder builder, Map<String, String> vxmlParameters) {
        // A null or empty map prints nothing, not even the asr_response variable.
        if (MapUtils.isEmpty(vxmlParameters)) {
            return;
        }

        String param = "";
        // asr_response is declared in the current form because every setParms array passes it as
        // the first element.
        builder.append("\n<var name=\"asr_response\" expr=\"'---'\" />\n");
        
        String param2;
        int index = 0;
        // Object names restart at vrbe1 on each call. Quoting of values and logging of result
        // codes work the same way as in paramForm.
        for (Map.Entry<String, String> entry : vxmlParameters.entrySet()) {
            index++;
            param = entry.getKey();
            param2 = entry.getValue();
            String value = param2;
            if (!StringUtils.isNumeric(value)) {
                value = "'" + param2 + "'";
            }
            builder.append("<object name=\"vrbe" + index + "\"\n");
            builder.append("\t\t\tclassid=\"method://com.ibm.wvr.vxml2.NativeAppSupport/invokeStateTable\"\n");
            builder.append("\t\t\tcodetype=\"javacode-ext\">\n");
            builder.append("\t\t<param name=\"setIntentName\" value=\"DTJ_NCE_VI\" />\n");
            builder.append("\t\t<param name=\"setEntryPoint\" value=\"SetParameter\" />\n");
            builder.append("\t\t<param name=\"setParms\" expr=\"new Array(asr_response,'").append(param).append("',").append(value).append(",'','','','','','')\" />\n");
            builder.append("\t</object>\n <block>\n");
            this.appendLogSrcExpr(builder, "INFO_", "VXML_Parameter_set:_" + param + "_value:" + param2 + "___VRBE" + index + "_Responce_=_'+vrbe" + index + ".returnCode");
            builder.append("\t</block>\n \n");
        }
    }
    
    @Override
    protected void printPromptWithBargeIn(StringBuilder builder, PromptID pid, boolean forceplay) {
        String prompt = pid.getString();
        List<String> pidList = pid.getListOfIDs();
        // Barge-in is blocked if the action forces play. Otherwise the first prompt's force-play
        // flag decides, and when dm.closeBargeInIfAnyPromptHasForcePlay is true, any flagged
        // prompt blocks it.
        boolean shouldBlockBargeIn = forceplay;
        
        if (!pidList.isEmpty() && !shouldBlockBargeIn) {
            shouldBlockBargeIn = promptLibrary.getForcePlayFlag(pidList.get(0)); // barge-in status starts from the first prompt of the list
            boolean allowAggregateBargeIn = Boolean.parseBoolean(application.getApplicationProperty("dm.closeBargeInIfAnyPromptHasForcePlay"));
            if (!shouldBlockBargeIn && allowAggregateBargeIn) {
                // The scan stops at the first flagged prompt. It starts again at index 0, so the
                // first prompt is checked a second time.
                for (int i = 0; i < pidList.size() && !shouldBlockBargeIn; i++) {                    
                    shouldBlockBargeIn = promptLibrary.getForcePlayFlag(pidList.get(i)); // check each prompt's flag
                }
            }
            
        }
        
        String bargeInMarker = shouldBlockBargeIn ? " bargein=\"false\"" : "";
        
        
        
        int counter = 1;
        int total = pid.countMarkers();               
        
        // With barge-in blocked, or with no markers, a single prompt is written. Markers are then
        // skipped entirely, so there are no marker noinput handlers and no final submit.
        if (total == 0 || shouldBlockBargeIn) {
            builder.append("<prompt").append(bargeInMarker).append(">\n"); //no markers, no count expression
        } else {
            // With markers the prompt is split into counted blocks. Every block but the last has
            // timeout 0ms, so noinput fires as soon as the block finishes playing.
            builder.append("<prompt").append(bargeInMarker).append(" count=\"").append(counter).append("\" timeout=\"0ms\">\n"); // open the first prompt block
        }
        
        for (int i = 0; i < pidList.size(); i++) {
            String promptId = pidList.get(i);                       
            // The noinput that matches the current count records the marker in markerPassed and
            // reprompts. Because the field's prompt counter has advanced, the reprompt plays the
            // next block.
            if (promptId.startsWith("MARKER_")) {
                // a marker ends the current prompt block
                if (!shouldBlockBargeIn) {
                    builder.append("</prompt>\n"); // first close the current prompt block
                    builder.append("<noinput count=\"").append(counter).append("\" >\n"); // then create the noinput event aimed at the current prompt block with the same counter index
                    builder.append(" <assign name=\"markerPassed\" expr=\"'").append(promptId).append("'\" />\n"); // then pass the marker to the app in the form of a var
                    builder.append(" <reprompt />\n");
                    builder.append("</noinput>\n");
                    counter++;
                    // For example, with two markers counted, blocks 1 and 2 get timeout 0ms, and
                    // block 3 has counter 3, which is greater than total 2, so it keeps the normal
                    // timeout.
                    builder.append("<prompt").append(bargeInMarker); // before appending the next prompt block, increase the counter                
                    // timeout=0ms is left off only on the last block, the one after the last marker.
                    builder.append(" count=\"").append(counter).append("\" ").append(counter > total ? "" : "timeout=\"0ms\"").append(">\n"); // if this is the last prompt block, do not set timeout=0

                    logger.log("VXML_Printer:> Marker '" + promptId + "' plugged to prompt.");
                }
            } else { // go on printing the next part of prompt in the same counter index
                AudioElement el = promptLibrary.getAudio(promptId);
                // File audio with a non-empty URL is wrapped in an audio tag when tags are
                // enabled. The cleaned prompt text inside it is what VoiceXML plays if the file
                // cannot be fetched, and it is the only output when tags are off.
                if (el.isFile()) {
                    boolean existingUrl = el.getFileUrl().length() > 0;
                    if (audioTagsEnabled && existingUrl){
                        builder.append("\t<audio src=\"").append(el.getFileUrl()).append("\">\n");
                    }
                    builder.append(PromptLibrary.clearTags(el.getPrompt())).append("    ");                  
                    if (audioTagsEnabled && existingUrl) {
                        builder.append("\t</audio>\n");                       
                    }
                } else if (el.isPauseTag()) {
                    builder.append("\t<break time=\"").append(el.getPauseTime()).append("\"/>\n");
                } else if (el.isTTS()) {
                    el.printSSML(builder);
                    builder.append("    ");
                } else {
                    builder.append(PromptLibrary.clearTags(el.getPrompt()));
                    builder.append("    ");
                }                    
            }
        }
        builder.append("</prompt>\n"); // always close lastly        
        // The last block's noinput, counter N+1 for N markers, posts the caller's silence to the
        // server together with the last markerPassed value.
        if (total != 0 && !shouldBlockBargeIn) { // with markers, a final noinput handler submits to the server
            builder.append("<noinput count=\"").append(counter).append("\" >\n"); 
            builder.append(this.buildLogSrc("", "No_input_event_" + counter));
            builder.append("\t<submit method=\"post\" next=\"").append(application.getDialogServletUrl()).append("?").append("noInputEventC");
            builder.append("\" namelist=\"app markerPassed");
            if (stepCount == 1) {
                builder.append(" line_id");
                if (sopMode) {
                    builder.append(" ani dnis");
                }
            }
            if (application.useDiaMantSessionID()) {
                builder.append(" dialogId");
            }
            String fetchTimeout = application.getApplicationProperty("dm.servletFetchTimeout");
            if (StringUtils.isNotEmpty(fetchTimeout)) {
                builder.append("\" fetchtimeout=\"").append(fetchTimeout);
            }
            builder.append("\" />\n");
            builder.append("\t</noinput>\n");
        }
                
        if (shouldBlockBargeIn) {
            logger.logGreen("VXML_Printer:> Bargein disabled for this prompt.");
        }
        logger.logGreen("VXML_Printer:> PROMPT STRING: \"" + prompt + "\"");
    }
    
    @Override
    protected void printNextPageSubmit(StringBuilder builder) {
        // nextPage is always '1' and tells the servlet to move on without recognition results.
        builder.append(" <var name=\"nextPage\" expr=\"'1'\" /> \n");
        builder.append("\t<submit next=\"").append(application.getDialogServletUrl()).append("\" method=\"post\" namelist=\"app markerPassed");
        // Attached data, line_id and ani/dnis are submitted only on the first page.
        if (stepCount == 1) {
            builder.append(" line_id");
            if (application.isAttachedDataEnabled()) {
                builder.append(" attachedData");
            }
            if (sopMode) {
                builder.append(" ani dnis");
            }
        }
        if (application.useDiaMantSessionID()) {
            builder.append(" dialogId");
        }
        builder.append(" nextPage");
        String fetchTimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        if (StringUtils.isNotEmpty(fetchTimeout)) {
            builder.append("\" fetchtimeout=\"").append(fetchTimeout);
        }
        builder.append("\" />\n");
    }

    @Override   
    protected void printResultsSubmit(StringBuilder builder) {          
        String fetchTimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        
        // In serialize mode all results are packed into one resultsSRLZD variable by a script
        // loaded from the dialog root. Otherwise each N-best entry is posted as separate
        // variables.
        if (application.hasSerializeResults()) {
            builder.append("\t<script src=\"").append(this.dialogRootUrl).append("elements/scripts2.js\"  /> \n");
            builder.append(" <var name=\"resultsSRLZD\" expr=\"serialize(application.lastresult$)\" /> \n");
            builder.append("\t<submit next=\"").append(application.getDialogServletUrl()).append("\" method=\"post\" namelist=\"app markerPassed ");
            if (application.useDiaMantSessionID()) {
                builder.append("dialogId ");
            }
            if (stepCount == 1) {
                builder.append("line_id ");
                if (sopMode) {
                    builder.append("ani dnis ");
                }
            }
            builder.append("resultsSRLZD"); 
            if (StringUtils.isNotEmpty(fetchTimeout)) {
                builder.append("\" fetchtimeout=\"").append(fetchTimeout);
            }
            builder.append("\" />\n");
        } else {
            // dm.maxnbest must hold an integer, because parseInt throws on a missing or
            // non-numeric value. For example, 3 gives max 2 and three if blocks.
            int max = Integer.parseInt(application.getApplicationProperty("dm.maxnbest")) - 1;
            // The conditions are tested from the highest index down, and a submit leaves the page,
            // so the first true one wins. With max 2 and two results, "length > 2" fails and
            // "length > 1" posts the names built for index 1.
            for (int i = max; i >= 0; i--) {
                // The greater-than sign is escaped as "&gt;" because the condition is an XML
                // attribute value.
                builder.append("<if cond=\"application.lastresult$.length &gt; ").append(i).append("\">\n");
                builder.append("\t<submit next=\"").append(application.getDialogServletUrl());
                builder.append("\" method=\"post\"  namelist=\"app application.lastresult$.length application.lastresult$.inputmode markerPassed");

                if (application.useDiaMantSessionID()) {
                    builder.append(" dialogId");
                }
                if (stepCount == 1) {
                    builder.append(" line_id");
                    if (sopMode) {
                        builder.append(" ani dnis");
                    }
                }
                builder.append(this.buildLastResultNames(i));
                if (StringUtils.isNotEmpty(fetchTimeout)) {
                    builder.append("\" fetchtimeout=\"").append(fetchTimeout);
                }
                builder.append("\" />\n");
                builder.append("</if>\n");
            }
        }
    }

    @Override
    public void printAttachedDataFormOnly(StringBuilder builder) {
        // Logs a warning and then posts straight back to the servlet, so the call continues
        // without attached data being sent. Only app, and dialogId when enabled, are submitted.
        builder.append("\n<form id=\"attachedForm\">\n\t<var name=\"ad_responce\" expr=\"'---'\" />\n");
        builder.append("<block>\n");
        builder.append(this.buildLogSrc("WARNING_", "___AttachedDataForm_NOT_IMPLEMENTED_IN_VXML_Printer"));
        builder.append("</block>\n");
        builder.append("\t<block>\n");
        builder.append("\t<submit next=\"").append(application.getDialogServletUrl());
        builder.append("\" method=\"post\"  namelist=\"app ");
        if (this.application.useDiaMantSessionID()) {
            builder.append("dialogId");
        }
        String fetchTimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        if (StringUtils.isNotEmpty(fetchTimeout)) {
            builder.append("\" fetchtimeout=\"").append(fetchTimeout);
        }
        builder.append("\" />\n\t</block>\n</form>\n\n");
    }
	
}
