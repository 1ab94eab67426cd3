/*
 * Builds VoiceXML 2.1 pages as text in a caller's StringBuilder for a platform that takes the gvp:
 * extension namespace, replacing the generic printer's templates. printHeader writes document-wide
 * properties, variables and catch handlers that send hangups and errors back to the dialog
 * servlet. printAction then writes the main recognition form, whose filled handler submits results
 * through printResultsSubmit or the inherited next-page submit. printTransferDialog and
 * printTerminationDialog write the transfer and exit forms. Inherited state (stepCount, sopMode,
 * attachedDataPrinted) decides which first-step extras (attachedData, ani, dnis, custom IVR
 * variables) are declared in the header and named in later submits, so the header must come first
 * on each page.
 */
package com.jalsator.diamant.dialog.output.printers.ivrs;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.CustomIVRVariable;
import com.jalsator.diamant.application.appdata.RecognitionResultType;
import com.jalsator.diamant.application.transfer.ADParam;
import com.jalsator.diamant.application.transfer.TelephonyProvider;
import com.jalsator.diamant.application.transfer.TransferModule;
import com.jalsator.diamant.custommodule.CustomModuleAdaptor;
import com.jalsator.diamant.custommodule.DataPooler;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.actions.action.ExitAction;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.actions.action.TransferAction;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.grammars.GrammarManager;
import com.jalsator.diamant.dialog.promptlibrary.AudioElement;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.utils.SensitiveDataMasker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Overrides the generic VXML templates, reading shared inherited fields such as application,
 * dialog, logger, promptLibrary, logServletUrl, dialogMarker, dialogRootUrl, audioTagsEnabled and
 * useVoxeoNamespace. It also reads the step counter that printHeader advances.
 */
public class GvpVxmlPrinter extends GenericVxmlPrinter {

    /**
     * Forwards all arguments to the parent with a fixed false flag; interpretationNames is kept
     * there and later read by buildLastResultNames to list interpretation slots in n-best submits.
     */
    public GvpVxmlPrinter(Dialog dialog, Application application, List<TransferModule> transferModules, List<String> interpretationNames) {
        super(dialog, application, transferModules, interpretationNames, false);
    }

    @Override
    public void printHeader(StringBuilder sbuf) {
        // Incremented before anything else, so every stepCount == 1 test below, and in the later
        // form printers, sees the number of the page now being written.
        stepCount++;

        sbuf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        // The root element binds the default VXML namespace plus the gvp prefix, which the
        // transfer forms use for gvp:send, gvp:userdata and gvp:method. The language comes from
        // the application's VXML locale.
        sbuf.append("<vxml version=\"2.1\" xmlns=\"http://www.w3.org/2001/vxml\" " +
                "xmlns:gvp=\"http://www.genesyslab.com/2006/vxml21-extension\" xml:lang=\"");
        sbuf.append(application.getVxmlLocale());
        sbuf.append("\" >\n");
        sbuf.append("\n\t<meta name=\"GENERATOR\" content=\"Jalsator DiaManT\" />\n");
        // Max-age and max-stale of zero make the interpreter refetch each generated page and
        // grammar rather than reuse a cached copy, since every step's page is built fresh.
        sbuf.append("\t<property name=\"documentmaxage\" value=\"0\" />\n");
        sbuf.append("\t<property name=\"documentmaxstale\" value=\"0\" />\n");
        sbuf.append("\t<property name=\"grammarmaxage\" value=\"0\" />\n");
        sbuf.append("\t<property name=\"grammarmaxstale\" value=\"0\" />\n");
        // The n-best limit is copied verbatim from the asr.maxnbest application property; no
        // default is supplied here.
        sbuf.append("\t<property name=\"maxnbest\" value=\"").append(application.getApplicationProperty("asr.maxnbest")).append("\"/>\n");
        // The low confidence threshold is held as a percentage and divided by 100.f to give the 0
        // to 1 scale VXML expects, e.g. 45 becomes 0.45.
        sbuf.append("\t<property name=\"confidencelevel\" value=\"").append(application.getConfidenceLowThreshold()/100.f).append("\"/>\n");

        // app holds the application id as a single-quoted script literal, and every servlet submit
        // on the page names it so the servlet can tell which application is calling.
        sbuf.append(" \t<var name=\"app\" expr=\"'");
        sbuf.append(application.getId());
        sbuf.append("'\"/> \n");
        // errorCnt counts errors caught on this page; the error catches below compare it against 2
        // to decide between submitting and exiting.
        sbuf.append(" \t<var name=\"errorCnt\" expr=\"0\"/> \n");

        if (useVoxeoNamespace) {
            sbuf.append("\t<property name=\"").append(application.getAppStateTokensPrefix()).append(application.getASRInfoToken()).append("\" value=\"");
            sbuf.append("DiaManT_log::");
        } else {
            sbuf.append("\t<property name=\"").append(application.getASRInfoToken()).append("\" value=\"");
            sbuf.append("DiaManT_log::");
        }

        sbuf.append(application.getId());
        sbuf.append("::");
        sbuf.append(dialogId2);
        sbuf.append("::");
        sbuf.append(stepCount);
        sbuf.append("::");
        sbuf.append(DialogManager.getInstance().getConfigurationManager().getPlatformConfigurationParser().getDiamantInstanceName());
        sbuf.append(".\"/>\n");

        // Base namelists for the hangup and error submits. The error list adds errorType, which
        // only the error catches declare, so it must not be used in the hangup catches.
        String namelist = "app markerPassed";
        String namelistError = "app markerPassed errorType";

        // dialogId is declared only when the application uses its own session id, and is added to
        // both namelists at the same moment so no submit names an undeclared variable.
        if (application.useDiaMantSessionID()) {
            sbuf.append(" \t<var name=\"dialogId\" expr=\"'");
            sbuf.append(dialogId2);
            sbuf.append("'\"/> \n");
            namelist = namelist + " dialogId";
            namelistError = namelistError + " dialogId";
        }

        // attachedData is named in submits only on the first step with attached data enabled; the
        // declaration further down uses the same condition, so the name always resolves.
        if (stepCount == 1 && application.isAttachedDataEnabled()) {
            namelist = namelist + " attachedData";
            namelistError = namelistError + " attachedData";
        }

        // markerPassed starts as 'undefined'. The noinput handlers that printPromptWithBargeIn
        // writes for prompt markers overwrite it, and the noinput, nomatch and result submits
        // report it to the servlet.
        sbuf.append(" <var name=\"markerPassed\" expr=\"'");
        sbuf.append("undefined");
        sbuf.append("'\"");
        sbuf.append(" /> \n");

        // ani and dnis start empty. The first-step submits in printAction and printResultsSubmit
        // name them only when sopMode is set.
        if (sopMode) {
            sbuf.append("\t<var name=\"ani\" expr=\"''\" /> \n");
            sbuf.append("\t<var name=\"dnis\" expr=\"''\" />");
        }

        // Declares attachedData and each custom IVR variable as empty strings. The attached-data
        // read form later fills them, and the hangup catches name them on this first step.
        if (stepCount == 1 && application.isAttachedDataEnabled()) {
            sbuf.append("\t<var name=\"attachedData\" expr=\"''\" /> \n");
            if (application.getCustomIVRVariables() != null) {
                for (CustomIVRVariable customIVRVariable : application.getCustomIVRVariables().getCustomIVRVariableList()) {
                    sbuf.append("\t<var name=\"" + customIVRVariable.getName() + "\" expr=\"''\" /> \n");
                }
            }
        }

        // A hangup logs a User_HUP marker and submits to the servlet with the userHangUp query.
        // Custom IVR variable names are appended only when the list has entries.
        sbuf.append("\t<catch event=\"connection.disconnect.hangup\">\n");
        sbuf.append(buildLogSrc("INFO_", "User_HUP"));
        sbuf.append("\t\t\t<submit next=\"");
        sbuf.append(application.getDialogServletUrl());
        sbuf.append("?").append("userHangUp");
        sbuf.append("\" namelist=\"");
        sbuf.append(namelist);

        if (stepCount == 1 && application.isAttachedDataEnabled()) {
            if (application.getCustomIVRVariables() != null && CollectionUtils.isNotEmpty(application.getCustomIVRVariables().getCustomIVRVariableList())) {
                this.appendCustomIVRVariableNames(sbuf);
            }
        }

        // The fetch timeout is optional. The namelist attribute is left open; when a timeout is
        // set, its branch closes the quote and opens fetchtimeout, and the final quote and slash
        // close whichever attribute came last. An empty or missing property just omits the
        // attribute.
        String fetchTimeout = application.getApplicationProperty("dm.servletFetchTimeout");
        if (StringUtils.isNotEmpty(fetchTimeout)) {
            sbuf.append("\" fetchtimeout=\"");
            sbuf.append(application.getApplicationProperty("dm.servletFetchTimeout"));
        }
        sbuf.append("\" />\n");
        sbuf.append("\t</catch>\n");


        // Same submit for the bare hangup event name, so either hangup event reaches the servlet
        // with the same namelist and fetch timeout.
        sbuf.append("\t<catch event=\"hangup\">\n");
        sbuf.append(buildLogSrc("INFO_", "User_HUP"));
        sbuf.append("\t\t\t<submit next=\"").append(application.getDialogServletUrl()).append("?").append("userHangUp");
        sbuf.append("\" namelist=\"");
        sbuf.append(namelist);

        if (stepCount == 1 && application.isAttachedDataEnabled()) {
            if (application.getCustomIVRVariables() != null && CollectionUtils.isNotEmpty(application.getCustomIVRVariables().getCustomIVRVariableList())) {
                this.appendCustomIVRVariableNames(sbuf);
            }
        }

        if (StringUtils.isNotEmpty(fetchTimeout)) {
            sbuf.append("\" fetchtimeout=\"");
            sbuf.append(application.getApplicationProperty("dm.servletFetchTimeout"));
        }
        sbuf.append("\" />\n");
        sbuf.append("\t</catch>\n");

        // Within one page the first two errors submit to the servlet with errorType. errorCnt goes
        // 0 to 1 on the first error and 1 to 2 on the second, and each of those submits. The third
        // error meets the errorCnt >= 2 catch below and exits. The condition uses &lt; because it
        // sits inside an XML attribute.
        sbuf.append("\t<catch event=\"error.noresource\" cond=\"errorCnt &lt; 2\">\n");
        sbuf.append("\t\t<var name=\"errorType\" expr=\"_event\" /> \n");
        sbuf.append(" \t\t<assign name=\"errorCnt\" expr=\"errorCnt+1\"/> \n");
        // The log message is a script expression, so the quotes splice the runtime event name and
        // counter into the logged text.
        sbuf.append(buildLogSrc("ERROR_", "_ERROR='+_event+'_ErrorCounterLI='+errorCnt"));
        sbuf.append("\t\t\t<submit next=\"").append(application.getDialogServletUrl());
        sbuf.append("?").append("noResourceError");
        sbuf.append("\" namelist=\"").append(namelistError);
        if (StringUtils.isNotEmpty(fetchTimeout)) {
            sbuf.append("\" fetchtimeout=\"");
            sbuf.append(application.getApplicationProperty("dm.servletFetchTimeout"));
        }
        sbuf.append("\" />\n");
        sbuf.append("\t</catch>\n");

        // Any other error follows the same counting but submits with the VXMLError query, which
        // lets the servlet tell it apart from a missing-resource error.
        sbuf.append("\t<catch event=\"error\" cond=\"errorCnt &lt; 2\">\n");
        sbuf.append("\t\t<var name=\"errorType\" expr=\"_event\" /> \n");
        sbuf.append(" \t\t<assign name=\"errorCnt\" expr=\"errorCnt+1\"/> \n");
        sbuf.append(buildLogSrc("ERROR_", "_ERROR='+_event+'_ErrorCounterLII='+errorCnt"));
        sbuf.append("\t\t\t<submit next=\"").append(application.getDialogServletUrl());
        sbuf.append("?").append("VXMLError");
        sbuf.append("\" namelist=\"").append(namelistError);
        if (StringUtils.isNotEmpty(fetchTimeout)) {
            sbuf.append("\" fetchtimeout=\"");
            sbuf.append(application.getApplicationProperty("dm.servletFetchTimeout"));
        }
        sbuf.append("\" />\n");
        sbuf.append("\t</catch>\n");

        // Once two errors have been submitted, further errors only bump the counter and end the
        // session, so a page that keeps failing stops re-submitting.
        sbuf.append("\t<catch event=\"error\" cond=\"errorCnt &gt;= 2\">\n");
        sbuf.append(" \t\t<assign name=\"errorCnt\" expr=\"errorCnt+1\"/> \n");
        sbuf.append("\t\t<exit /> \n");
        sbuf.append("\t</catch>\n\n\n");
    }

    @Override
    public void printTerminationDialog(ExitAction exitAction, StringBuilder sbuf, String attachedData) {
        // A null bound prompt is replaced by an empty PromptID so getString and printPrompt below
        // can run without special cases.
        PromptID exitPrompt = exitAction.getBoundPid();
        if (exitPrompt == null) {
            exitPrompt = new PromptID();
        }
        sbuf.append("<form id=\"exitPage\">\n");

        // An error inside the exit page is only logged, and only when VXML logging is on; the
        // catch performs no submit.
        sbuf.append("\t<catch event=\"error\" >\n");
        if (application.isVXMLLoggerEnabled()) {
            sbuf.append("\t\t<data method=\"post\" name=\"DiaManT-ExitLog\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" srcexpr=\"'");
            sbuf.append(logServletUrl);
            sbuf.append("?msg=ERROR_" + dialogMarker);
            sbuf.append("_ERROR='+_event+'_ErrorOnExit").append("'\" />\n");
        }
        sbuf.append("\t</catch>\n");

        // Attached data arrives as key=value pairs joined by semicolons. "k1=v1;k2=v2" yields
        // script variables Action="AttachData", sub_action="Add", k1="v1" and k2="v2", followed by
        // a synchronous gvp:send whose namelist is "Action sub_action k1 k2".
        if (StringUtils.isNotEmpty(attachedData)) {
            String namelist = "Action sub_action";

            sbuf.append("<block>\n<script>");
            sbuf.append("\n\tvar Action = \"AttachData\";");
            sbuf.append("\n\tvar sub_action = \"Add\";");

            // StringTokenizer drops empty tokens, so ";;" is skipped and "a==b" still gives a and
            // b. A pair without a value, such as "a=", leaves value null and is skipped. In
            // "a=b=c" only b is kept.
            StringTokenizer strAttach = new StringTokenizer(attachedData, ";");
            while (strAttach.hasMoreTokens()) {


                String authSubstring = strAttach.nextToken();
                StringTokenizer strToken2 = new StringTokenizer(authSubstring, "=");

                String param = null;
                String value = null;

                if (strToken2.hasMoreTokens()) {
                    param = strToken2.nextToken();
                }
                if (strToken2.hasMoreTokens()) {
                    value = strToken2.nextToken();
                }

                if (param != null && value != null) {
                    logger.logInfo("GVP_VXMLPrinter:> Adding attached data: Param: '" + param + "' Value: '" + value + "'");
                    sbuf.append("\n\tvar ");
                    sbuf.append(param);
                    sbuf.append(" = \"");
                    sbuf.append(value);
                    sbuf.append("\";");
                    namelist += " " + param;

                }
            }
            sbuf.append("\n</script>\n<gvp:send namelist=\"");
            sbuf.append(namelist);
            sbuf.append("\" async=\"false\"/>\n</block>\n");
        }

        // An empty exit prompt only logs entry to the form. Otherwise the prompt is played inside
        // a block. No submit or goto follows, so once the form has run its items the interpreter
        // ends the session.
        if (exitPrompt.getString().isEmpty() && application.isVXMLLoggerEnabled()) {
            sbuf.append("<data method=\"post\" name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" src=\"");
            sbuf.append(logServletUrl);
            sbuf.append("?msg=").append(dialogMarker).append("Into_exit_form").append("\" />\n");
        } else {
            if (application.isVXMLLoggerEnabled()) {
                sbuf.append("<data method=\"post\" name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" src=\"");
                sbuf.append(logServletUrl);
                sbuf.append("?msg=").append(dialogMarker).append("Into_exit_form_with_prompt").append("\" />\n");
            }
            sbuf.append("\t<block>\n");
            printPrompt(sbuf, exitPrompt);
            sbuf.append("\t</block>\n");
        }
        sbuf.append("</form>\n");
    }

    @Override
    public boolean printTransferDialog(StringBuilder sbuf, TransferAction transferAction, PromptID[] promptIds, TransferModule xferModule, TelephonyProvider ivrPort) {
        FieldsContainer fieldList = dialog.getFieldList();
        String session = dialog.getConnectionID();
        String extension = transferAction.getTransferTarget();
        String attachedData = transferAction.getAttachedData();
        // ANI and DNIS are escaped because they are written inside single-quoted script literals
        // in var expr attributes.
        String ani = toScriptStringContent(fieldList.getAniField().getFieldInstanceValue());
        String dnis = toScriptStringContent(fieldList.getDnisField().getFieldInstanceValue());
        try {
            // The session id is URL-encoded because it is later sent as a request parameter. Every
            // Java runtime supports UTF-8, so the catch is not reached in practice.
            session = URLEncoder.encode(session, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
        }

        logger.log("GVP_VXMLPrinter:> Printing TransferDialog from ANI: " + ani + " DID: " + dnis + " SESSIONID: " + session);

        // A provider that is not raw rewrites the target and the attached data together; index 0
        // of the returned array is the new extension and index 1 the new attached data.
        if (!ivrPort.isRaw()) {
            String[] params = ivrPort.cookExtension(extension, attachedData, fieldList);
            extension = params[0];
            attachedData = params[1];
            logger.logInfo("GVP_VXMLPrinter:> TelephonyProvider cooked extension to: " + extension);

        }

        boolean ignoreHUPdetection = false;

        final String fetchTimeout = this.application.getApplicationProperty("dm.servletFetchTimeout");

        sbuf.append("<form id=\"transfercall\">\n");
        logger.log("GVP_VXMLPrinter:> Outputing TransferDialog form, using module with the following options: " + xferModule.toString());
        // The CRData:put object is written only for attached data not prefixed HOL_, and not for
        // the four modules that pass attached data their own way (aai, gvp:userdata or gvp:send).
        // The module names here are compared without regard to case.
        if (StringUtils.isNotEmpty(attachedData) && !attachedData.startsWith("HOL_") && !"plainVXML".equalsIgnoreCase(xferModule.getName())
                && !"PlainVXML_GVP8".equalsIgnoreCase(xferModule.getName())
                && !"PlainVXML_GVP8_Send".equalsIgnoreCase(xferModule.getName())
                && !"CALL_CUSTOM_MODULE".equalsIgnoreCase(xferModule.getName())) {
            sbuf.append("<object name=\"putuserdata\" classid=\"CRData:put\">\n");
            // The Replace action is written first, and then one param per key=value pair is parsed
            // as in the exit page, so "a=1;b=2" gives params a=1 and b=2.
            sbuf.append("    <param name=\"IServer_Action\" value=\"Replace\" /> \n");

            StringTokenizer strAttach = new StringTokenizer(attachedData, ";");
            while (strAttach.hasMoreTokens()) {

                String authSubstring = strAttach.nextToken();
                StringTokenizer strToken2 = new StringTokenizer(authSubstring, "=");

                String param = null;
                String value = null;

                if (strToken2.hasMoreTokens()) {
                    param = strToken2.nextToken();
                }
                if (strToken2.hasMoreTokens()) {
                    value = strToken2.nextToken();
                }

                if (param != null && value != null) {
                    logger.logInfo("GVP_VXMLPrinter:> Adding attached data: Param: '" + param + "' Value: '" + value + "'");
                    sbuf.append("    <param name=\"").append(param).append("\" value=\"");
                    sbuf.append(value).append("\" /> \n");
                }
            }

            sbuf.append("   \t<filled>\n");
            // The filled handler logs the object's result through a script expression, splicing
            // the runtime putuserdata value into the message.
            String catcher = "AttachedData_CRDataPut_result_'+putuserdata";
            sbuf.append(buildLogSrcExpr("", catcher));
            sbuf.append("    </filled>\n");
            sbuf.append(" </object>\n");
        }

        boolean isLine = isLineTarget(extension);

        if (isLine) {
            logger.log("GVP_VXMLPrinter:> Transfer is to line: " + extension);
            appendLogSrc(sbuf, "", "Into_Transfercall_Form___for_line_" + extension);
            // Line targets get the lowercase ani, number and sessionid variables that the connect
            // submits and destexpr="number" refer to.
            sbuf.append("\t<var name=\"ani\" expr=\"'").append(ani).append("'\" /> \n");
            sbuf.append("\t<var name=\"number\" expr=\"'").append(extension).append("'\" /> \n");
            sbuf.append("\t<var name=\"sessionid\" expr=\"'").append(session).append("'\" /> \n");

        } else {
            logger.log("GVP_VXMLPrinter:> Transfer is to url: " + extension);
            appendLogSrc(sbuf, "", "Into_Transfercall_Form__to_url");
            // URL targets get the uppercase ANI, DID, SESSIONID and NEXTACTION='START' variables,
            // which the default branch's submit to the URL names.
            sbuf.append("\t<var name=\"ANI\" expr=\"'").append(ani).append("'\" /> \n");
            sbuf.append("\t<var name=\"DID\" expr=\"'").append(dnis).append("'\" /> \n");
            sbuf.append("\t<var name=\"SESSIONID\" expr=\"'").append(session).append("'\" /> \n");
            sbuf.append("\t<var name=\"NEXTACTION\" expr=\"'START'\" /> \n");
        }

        sbuf.append("<block>\n");
        // Passing true writes the transfer announcement with barge-in off, so the caller hears it
        // in full.
        printPromptWithBargeIn(sbuf, transferAction.getBoundPid(), true);
        sbuf.append("</block>\n");

        // The plainVXML module uses a standard transfer element to the number variable, with the
        // raw attached data, if any, passed as the aai attribute.
        if ("plainVXML".equals(xferModule.getName())) {
            logger.log("GVP_VXMLPrinter:> PlainVXML transfer to line: " + extension);
            sbuf.append("\n<transfer name=\"dmtcall\" destexpr=\"number\"");
            if (StringUtils.isNotEmpty(attachedData)) {
                sbuf.append(" aai=\"").append(attachedData).append("\"");
                logger.log("GVP_VXMLPrinter:> attached data argument 'aai' added");
            }

            // The transfer type maps "bridgeTrue" to bridge="true" and "bridgeFalse" to
            // bridge="false". Any other non-empty value becomes a type attribute, and an empty
            // value defaults to type="bridge". Each later transfer branch except GVP_HOL_MODULE
            // repeats this mapping.
            if (StringUtils.isNotEmpty(xferModule.getTransferType())) {
                if (xferModule.getTransferType().equals("bridgeTrue"))
                    sbuf.append(" bridge=\"true\" >");
                else if (xferModule.getTransferType().equals("bridgeFalse"))
                    sbuf.append(" bridge=\"false\" >");
                else {
                    sbuf.append(" type=\"");
                    sbuf.append(xferModule.getTransferType());
                    sbuf.append("\">");
                }
            } else {
                sbuf.append(" type=\"bridge\">");
            }

            sbuf.append("\n\t<filled>\n");
            appendLogSrcExpr(sbuf, "INFO_", "Transfer_filled_result_'+dmtcall");

            // After the transfer, busy and noanswer replay promptIds[0] and log a failure; any
            // other dmtcall value logs success. Either way the servlet's exit request then
            // receives app and dmtcall, plus dialogId when enabled.
            sbuf.append("\t\t<if cond=\"dmtcall == 'busy'\">\n");
            printPrompt(sbuf, promptIds[0]);
            appendLogSrc(sbuf, "ERROR_", "TRANSFER_FAILED_BUSY");
            sbuf.append("\t\t<elseif cond=\"dmtcall == 'noanswer'\" />\n");
            printPrompt(sbuf, promptIds[0]);
            appendLogSrc(sbuf, "ERROR_", "TRANSFER_FAILED_NOANSWER");
            sbuf.append("\t\t<else/>\n");
            appendLogSrc(sbuf, "INFO_", "TRANSFER_SUCCEEDED");
            sbuf.append("\t\t</if>\n");
            sbuf.append("\t\t<submit method=\"post\" next=\"");
            sbuf.append(this.application.getDialogServletUrl());
            sbuf.append("?").append("exit");
            sbuf.append("\" namelist=\"app dmtcall");
            if (this.application.useDiaMantSessionID()) {
                sbuf.append(" dialogId");
            }

            if (StringUtils.isNotEmpty(fetchTimeout)) {
                sbuf.append("\" fetchtimeout=\"");
                sbuf.append(fetchTimeout);
            }

            sbuf.append("\" />\n\t\t</filled>\n");
            sbuf.append("\t\t</transfer>\n");

        } else if (xferModule.getName().equals("PlainVXML_GVP8")) {
            logger.log("GVP_VXMLPrinter:> PlainVXML_GVP8 transfer to line: " + extension + ", type: " + xferModule.getTransferType() + ", method: " + xferModule.getParameter2String());
            // Setting ignoreHUPdetection adds, near the end of the form, a hangup catch that only
            // logs and exits instead of reporting to the servlet.
            ignoreHUPdetection = true;
            String gvpUserData = "";
            if (attachedData != null && attachedData.length() > 0) {
                sbuf.append("<script>\n var attData = new Array();\n");

                StringTokenizer strAttach = new StringTokenizer(attachedData, ";");
                while (strAttach.hasMoreTokens()) {

                    String authSubstring = strAttach.nextToken();
                    StringTokenizer strToken2 = new StringTokenizer(authSubstring, "=");

                    String param = null;
                    String value = null;

                    if (strToken2.hasMoreTokens()) {
                        param = strToken2.nextToken();
                    }
                    if (strToken2.hasMoreTokens()) {
                        value = strToken2.nextToken();
                    }

                    if (param != null && value != null) {
                        logger.logInfo("GVP_VXMLPrinter:> Adding attached data: Param: '" + param + "' Value: '" + value + "'");
                        sbuf.append(" attData[\"").append(param);
                        sbuf.append("\"] = \"");
                        sbuf.append(value);
                        sbuf.append("\"; \n");
                    }
                }
                sbuf.append("</script>\n");
                gvpUserData = " gvp:userdata=\"attData\"";
                logger.log("GVP_VXMLPrinter:> attached data argument 'gvp:userdata' added");
            }

            sbuf.append("\n<transfer name=\"dmtcall\" destexpr=\"number\"");
            sbuf.append(gvpUserData);
            if (xferModule.getParameter2String() != null && xferModule.getParameter2String().length() > 0) {
                sbuf.append(" gvp:method=\"");
                sbuf.append(xferModule.getParameter2String());
                sbuf.append("\"");
            }
            if (xferModule.getTransferType() != null && xferModule.getTransferType().length() > 0) {

                if (xferModule.getTransferType().equals("bridgeTrue")) {
                    sbuf.append(" bridge=\"true\" >");
                } else if (xferModule.getTransferType().equals("bridgeFalse")) {
                    sbuf.append(" bridge=\"false\" >");
                } else {
                    sbuf.append(" type=\"");
                    sbuf.append(xferModule.getTransferType());
                    sbuf.append("\">");
                }
            } else {
                sbuf.append(" type=\"bridge\">");
            }

            sbuf.append("\n\t<filled>\n");
            appendLogSrcExpr(sbuf, "INFO_", "Transfer_filled_result_'+dmtcall");

            sbuf.append("\t\t<if cond=\"dmtcall == 'busy'\">\n");
            printPrompt(sbuf, promptIds[0]);
            appendLogSrc(sbuf, "ERROR_", "TRANSFER_FAILED_BUSY");
            sbuf.append("\t\t<elseif cond=\"dmtcall == 'noanswer'\" />\n");
            printPrompt(sbuf, promptIds[0]);
            appendLogSrc(sbuf, "ERROR_", "TRANSFER_FAILED_NOANSWER");
            sbuf.append("\t\t<else/>\n");
            appendLogSrc(sbuf, "INFO_", "TRANSFER_SUCCEEDED");
            sbuf.append("\t\t</if>\n");
            sbuf.append("\t\t<submit method=\"post\" next=\"");
            sbuf.append(this.application.getDialogServletUrl());
            sbuf.append("?").append("exit");
            sbuf.append("\" namelist=\"app dmtcall");
            if (this.application.useDiaMantSessionID()) {
                sbuf.append(" dialogId");
            }

            if (StringUtils.isNotEmpty(fetchTimeout)) {
                sbuf.append("\" fetchtimeout=\"");
                sbuf.append(fetchTimeout);
            }

            sbuf.append("\" />\n\t\t</filled>\n");

            sbuf.append("\t\t</transfer>\n");

        } else if (xferModule.getName().equals("PlainVXML_GVP8_Send")) {
            logger.log("GVP_VXMLPrinter:> PlainVXML_GVP8_Send transfer to line: " + extension + ", type: " + xferModule.getTransferType() + ", method: " + xferModule.getParameter2String());
            ignoreHUPdetection = true;
            if (StringUtils.isNotEmpty(attachedData)) {
                String namelist = "Action sub_action";

                sbuf.append("<block>\n<script>");
                sbuf.append("\n\tvar Action = \"AttachData\";");
                sbuf.append("\n\tvar sub_action = \"Add\";");

                StringTokenizer strAttach = new StringTokenizer(attachedData, ";");
                while (strAttach.hasMoreTokens()) {

                    String authSubstring = strAttach.nextToken();
                    StringTokenizer strToken2 = new StringTokenizer(authSubstring, "=");

                    String param = null;
                    String value = null;

                    if (strToken2.hasMoreTokens()) {
                        param = strToken2.nextToken();
                    }
                    if (strToken2.hasMoreTokens()) {
                        value = strToken2.nextToken();
                    }

                    if (param != null && value != null) {
                        logger.logInfo("GVP_VXMLPrinter:> Adding attached data: Param: '" + param + "' Value: '" + value + "'");
                        sbuf.append("\n\tvar ");
                        sbuf.append(param);
                        sbuf.append(" = \"");
                        sbuf.append(value);
                        sbuf.append("\";");
                        namelist += " " + param;
                    }
                }
                sbuf.append("\n</script>\n<gvp:send namelist=\"");
                sbuf.append(namelist);
                sbuf.append("\" async=\"false\"/>\n</block>\n");
            }


            sbuf.append("\n<transfer name=\"dmtcall\" destexpr=\"number\"");
            if (StringUtils.isNotEmpty(xferModule.getParameter2String())) {
                sbuf.append(" gvp:method=\"");
                sbuf.append(xferModule.getParameter2String());
                sbuf.append("\"");
            }

            if (xferModule.getTransferType() != null && xferModule.getTransferType().length() > 0) {

                if (xferModule.getTransferType().equals("bridgeTrue")) {
                    sbuf.append(" bridge=\"true\" >");
                } else if (xferModule.getTransferType().equals("bridgeFalse")) {
                    sbuf.append(" bridge=\"false\" >");
                } else {
                    sbuf.append(" type=\"");
                    sbuf.append(xferModule.getTransferType());
                    sbuf.append("\">");
                }
            } else {
                sbuf.append(" type=\"bridge\">");
            }

            sbuf.append("\n\t<filled>\n");
            appendLogSrcExpr(sbuf, "INFO_", "Transfer_filled_result_'+dmtcall");

            sbuf.append("\t\t<if cond=\"dmtcall == 'busy'\">\n");
            printPrompt(sbuf, promptIds[0]);
            appendLogSrc(sbuf, "ERROR_", "TRANSFER_FAILED_BUSY");
            sbuf.append("\t\t<elseif cond=\"dmtcall == 'noanswer'\" />\n");
            printPrompt(sbuf, promptIds[0]);
            appendLogSrc(sbuf, "ERROR_", "TRANSFER_FAILED_NOANSWER");
            sbuf.append("\t\t<else/>\n");
            appendLogSrc(sbuf, "INFO_", "TRANSFER_SUCCEEDED");
            sbuf.append("\t\t</if>\n");
            sbuf.append("\t\t<submit method=\"post\" next=\"");
            sbuf.append(this.application.getDialogServletUrl());
            sbuf.append("?").append("exit");
            sbuf.append("\" namelist=\"app dmtcall");
            if (this.application.useDiaMantSessionID()) {
                sbuf.append(" dialogId");
            }

            if (StringUtils.isNotEmpty(fetchTimeout)) {
                sbuf.append("\" fetchtimeout=\"");
                sbuf.append(fetchTimeout);
            }

            sbuf.append("\" />\n\t\t</filled>\n");

            sbuf.append("\t\t</transfer>\n");

        } else if (xferModule.getName().equals("GVP_HOL_MODULE")) {
            isLine = true;

            String applicationName = xferModule.getTransferType();
            String defaultTransfer = xferModule.getParameter2String();
            boolean catchHUP = false;
            String catcherMSG = " (catchHUP is off)";

            if (extension.startsWith("CHUP_")) {
                catchHUP = true;
                extension = extension.substring(5);
                catcherMSG = " [catchHUP is active. app: " + applicationName + " defaultTr: " + defaultTransfer + "]";
            }

            // Without CHUP_, control goes to the relative connect URL with ani, sessionid and
            // number. A hangup during the transfer logs a warning when logging is on and exits.
            if (catchHUP == false) {

                logger.logInfo("GVP_VXMLPrinter:> applying classic GVP transfer module, to line: " + extension + catcherMSG);
                appendLogSrc(sbuf, "INFO_", "classic_submit_to_connectServlet");
                sbuf.append("<block>\n <submit next=\"connect\" namelist=\"ani sessionid number");


                if (StringUtils.isNotEmpty(fetchTimeout)) {
                    sbuf.append("\" fetchtimeout=\"");
                    sbuf.append(fetchTimeout);
                }

                sbuf.append("\" />\n </block>\n");

                sbuf.append("\t<catch event=\"connection.disconnect.hangup\">\n");
                if (this.application.isVXMLLoggerEnabled()) {
                    sbuf.append("\t\t<data name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" src=\"");
                    sbuf.append(logServletUrl);
                    sbuf.append("?msg=WARNING_").append(dialogMarker).append("HUG_WHILE_TRANSFERING").append("\" />\n");
                }
                sbuf.append("\t\t<exit/>\n");
                sbuf.append("\t</catch>\n");

            } else {

                logger.logInfo("GVP_VXMLPrinter:> applying special GVP_HOL transfer module, to line: " + extension + catcherMSG);
                // The hangup-catching path reports false for isLine, so the method returns true
                // for it even though the target is a line.
                isLine = false;

                // In CHECK_INNER mode the block submits to the servlet as an inner transfer: app
                // set to the module's application name, the caller's ANI, DID and session, and
                // STARTTYPE 'INNER_TR'. parameter2 must be non-null on this path because equals is
                // called on it.
                if (defaultTransfer.equals("CHECK_INNER")) {
                    appendLogSrc(sbuf, "INFO_", "CHECKING_INNER_TRANSFER_TO_" + applicationName);
                    sbuf.append("\t<var name=\"app\" expr=\"'").append(applicationName).append("'\" /> \n");
                    sbuf.append("\t<var name=\"ANI\" expr=\"'").append(ani).append("'\" /> \n");
                    sbuf.append("\t<var name=\"DID\" expr=\"'").append(dnis).append("'\" /> \n");
                    sbuf.append("\t<var name=\"SESSIONID\" expr=\"'").append(session).append("'\" /> \n");
                    sbuf.append("\t<var name=\"STARTTYPE\" expr=\"'INNER_TR'\" /> \n");
                    sbuf.append("<block> <submit method=\"post\" next=\"" + this.application.getDialogServletUrl() + "\" namelist=\"app ANI DID SESSIONID STARTTYPE");

                    if (StringUtils.isNotEmpty(fetchTimeout)) {
                        sbuf.append("\" fetchtimeout=\"");
                        sbuf.append(fetchTimeout);
                    }

                    sbuf.append("\" />\n </block>\n");

                }

                // A bridged transfer dials the literal extension. A hangup during it logs and
                // posts app and user through printHangupCatch.
                sbuf.append("\n<transfer name=\"dmtcall\" dest=\"").append(extension).append("\" type=\"bridge\" >\n");
                sbuf.append("\t<catch event=\"connection.disconnect.hangup\">\n");
                sbuf.append(buildLogSrc("INFO_", "User_HUP_on_TRANSFER"));
                printHangupCatch(sbuf, applicationName, ani);
                sbuf.append("\t</catch>\n");
                sbuf.append("\t<filled>\n");
                appendLogSrcExpr(sbuf, "INFO_", "Transfer_form_filled_with_result_'+dmtcall");

                // near_end_disconnect and far_end_disconnect each re-declare the inner-transfer
                // variables and submit them to the servlet without a query. Busy and noanswer
                // replay promptIds[0]; any other value is only logged.
                sbuf.append("\t\t<if cond=\"dmtcall == 'busy'\">\n");
                printPrompt(sbuf, promptIds[0]);
                appendLogSrc(sbuf, "ERROR_", "TRANSFER_FAILED_BUSY");
                sbuf.append("\t\t<elseif cond=\"dmtcall == 'noanswer'\" />\n");
                printPrompt(sbuf, promptIds[0]);
                appendLogSrc(sbuf, "ERROR_", "TRANSFER_FAILED_NOANSWER");
                sbuf.append("\t\t<elseif cond=\"dmtcall == 'near_end_disconnect'\" />\n");
                appendLogSrc(sbuf, "INFO_", "NEAR_END_HUP_CAUGHT_INNER_TRANSFER_TO_" + applicationName);
                sbuf.append("\t<var name=\"app\" expr=\"'").append(applicationName).append("'\" /> \n");
                sbuf.append("\t<var name=\"ANI\" expr=\"'").append(ani).append("'\" /> \n");
                sbuf.append("\t<var name=\"DID\" expr=\"'").append(dnis).append("'\" /> \n");
                sbuf.append("\t<var name=\"SESSIONID\" expr=\"'").append(session).append("'\" /> \n");
                sbuf.append("\t<var name=\"STARTTYPE\" expr=\"'INNER_TR'\" /> \n");
                sbuf.append("<submit method=\"post\" next=\"");
                sbuf.append(this.application.getDialogServletUrl());
                sbuf.append("\" namelist=\"app ANI DID SESSIONID STARTTYPE");

                if (StringUtils.isNotEmpty(fetchTimeout)) {
                    sbuf.append("\" fetchtimeout=\"");
                    sbuf.append(fetchTimeout);
                }

                sbuf.append("\" />\n");
                sbuf.append("\t\t<elseif cond=\"dmtcall == 'far_end_disconnect'\" />\n");
                appendLogSrc(sbuf, "INFO_", "FAR_END_HUP_CAUGHT");
                sbuf.append("\t<var name=\"app\" expr=\"'").append(applicationName).append("'\" /> \n");
                sbuf.append("\t<var name=\"ANI\" expr=\"'").append(ani).append("'\" /> \n");
                sbuf.append("\t<var name=\"DID\" expr=\"'").append(dnis).append("'\" /> \n");
                sbuf.append("\t<var name=\"SESSIONID\" expr=\"'").append(session).append("'\" /> \n");
                sbuf.append("\t<var name=\"STARTTYPE\" expr=\"'INNER_TR'\" /> \n");
                sbuf.append("<submit method=\"post\" next=\"");
                sbuf.append(this.application.getDialogServletUrl());
                sbuf.append("\" namelist=\"app ANI DID SESSIONID STARTTYPE");

                if (StringUtils.isNotEmpty(fetchTimeout)) {
                    sbuf.append("\" fetchtimeout=\"");
                    sbuf.append(fetchTimeout);
                }
                sbuf.append("\" />\n");
                sbuf.append("\t\t<else/>\n");
                appendLogSrc(sbuf, "INFO_", "CAUGHT_UNKNOWN_TRANSFER_VALUE");
                sbuf.append("\t\t</if>\n");

                // After the result checks, DEFAULT_INNER submits an inner transfer to the servlet
                // and DEFAULT_OUT posts app and user to the io servlet. Any other mode logs
                // DEFAULT_EXITING and adds nothing.
                if (defaultTransfer.equals("DEFAULT_INNER")) {
                    appendLogSrc(sbuf, "INFO_", "DEFAULT_TO_NEAR_END_HUP_INNER_TRANSFER_TO_" + applicationName);
                    sbuf.append("\t<var name=\"app\" expr=\"'").append(applicationName).append("'\" /> \n");
                    sbuf.append("\t<var name=\"ANI\" expr=\"'").append(ani).append("'\" /> \n");
                    sbuf.append("\t<var name=\"DID\" expr=\"'").append(dnis).append("'\" /> \n");
                    sbuf.append("\t<var name=\"SESSIONID\" expr=\"'").append(session).append("'\" /> \n");
                    sbuf.append("\t<var name=\"STARTTYPE\" expr=\"'INNER_TR'\" /> \n");
                    sbuf.append("<block> <submit method=\"post\" next=\"").append(this.application.getDialogServletUrl()).append("\" namelist=\"app ANI DID SESSIONID STARTTYPE");

                    if (StringUtils.isNotEmpty(fetchTimeout)) {
                        sbuf.append("\" fetchtimeout=\"");
                        sbuf.append(fetchTimeout);
                    }

                    sbuf.append("\" />\n </block>\n");

                } else if (defaultTransfer.equals("DEFAULT_OUT")) {
                    appendLogSrc(sbuf, "INFO_", "DEFAULT_FAR_END_HUP");
                    printHangupCatch(sbuf, applicationName, ani);
                } else {
                    appendLogSrc(sbuf, "INFO_", "DEFAULT_EXITING");
                }
                sbuf.append("</filled>\n\t\t</transfer>\n");

            }
        } else if (xferModule.getName().equals("GVP_CONSULTATION")) {
            // Apply Consultation Transfer Module
            isLine = true;
            logger.logInfo("GVP_VXMLPrinter:> applying GVP Consultation Transfer Module, to line: " + extension);

            appendLogSrc(sbuf, "INFO_", "submiting_to_connectServlet_with_consultation_type");

            // The consultation transfer declares type='CONSULTATION' and redeclares number inside
            // the block, then submits type, ani, sessionid and number to connect. A hangup is
            // handled as in the classic HOL path.
            sbuf.append("<block>\n <var name=\"type\" expr=\"'CONSULTATION'\"  />\n ");
            sbuf.append("<var name=\"number\" expr=\"'").append(extension).append("'\"  />\n ");
            sbuf.append("<submit next=\"connect\" namelist=\"type ani sessionid number");

            if (StringUtils.isNotEmpty(fetchTimeout)) {
                sbuf.append("\" fetchtimeout=\"");
                sbuf.append(fetchTimeout);
            }

            sbuf.append("\" />\n </block>\n");


            sbuf.append("\t<catch event=\"connection.disconnect.hangup\">\n");
            if (this.application.isVXMLLoggerEnabled()) {
                sbuf.append("\t\t<data name=\"DiaManT_LOGS\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\" src=\"");
                sbuf.append(logServletUrl);
                sbuf.append("?msg=WARNING_").append(dialogMarker).append("HUG_WHILE_TRANSFERING").append("\" />\n");
            }
            sbuf.append("\t\t<exit/>\n");
            sbuf.append("\t</catch>\n");


        } else if (xferModule.getName().equals("CALL_CUSTOM_MODULE")) {
            ignoreHUPdetection = true;
            logger.log("GVP_VXMLPrinter:> CALL_TRANSFER_MODULE transfer to line: " + extension + ", type: " + xferModule.getTransferType());
            // Check if the requested module is available
            String moduleRequiredField = xferModule.getRequiredFields().get(0);
            Field requiredField = fieldList.getField(moduleRequiredField);


            // Hook custom module
            DataPooler customModule = this.dialog.getCustomModule();
            boolean customMethodApplied = false;
            if (customModule != null && requiredField != null) {
                // avoids cast exceptions
                if (customModule instanceof CustomModuleAdaptor) {
                    // applyMethod's result says whether the module ran the configured method. Only
                    // then is the required field's value read, and "true", in any case, means the
                    // resource is available.
                    customMethodApplied = ((CustomModuleAdaptor) customModule).applyMethod(xferModule.getCustomModuleMethod());
                }
            }
            // Availability is assumed when the custom method could not be applied (no module,
            // field missing or wrong module type), so the transfer still goes ahead.
            boolean resourceIsAvailable = true;
            if (customMethodApplied) {
                resourceIsAvailable = fieldList.getFieldInstanceValueByName(moduleRequiredField).equalsIgnoreCase("true");
            } else {
                logger.logWarning("GVP_VXMLPrinter:> Application has inconsistent paramaters! Transfering without checking availability.");
            }

            // Decide
            if (resourceIsAvailable) {
                // When available, the form sends attached data by gvp:send and transfers as in the
                // PlainVXML_GVP8_Send branch; isLine false makes the method return true.
                isLine = false;
                if (attachedData != null && attachedData.length() > 0) {
                    String namelist = "Action sub_action";

                    sbuf.append("<block>\n<script>");
                    sbuf.append("\n\tvar Action = \"AttachData\";");
                    sbuf.append("\n\tvar sub_action = \"Add\";");

                    StringTokenizer strAttach = new StringTokenizer(attachedData, ";");
                    while (strAttach.hasMoreTokens()) {

                        String authSubstring = strAttach.nextToken();
                        StringTokenizer strToken2 = new StringTokenizer(authSubstring, "=");

                        String param = null;
                        String value = null;

                        if (strToken2.hasMoreTokens()) {
                            param = strToken2.nextToken();
                        }
                        if (strToken2.hasMoreTokens()) {
                            value = strToken2.nextToken();
                        }

                        if (param != null && value != null) {
                            logger.logInfo("GVP_VXMLPrinter:> Adding attached data: Param: '" + param + "' Value: '" + value + "'");
                            sbuf.append("\n\tvar ");
                            sbuf.append(param);
                            sbuf.append(" = \"");
                            sbuf.append(value);
                            sbuf.append("\";");
                            namelist += " " + param;
                        }
                    }
                    sbuf.append("\n</script>\n<gvp:send namelist=\"");
                    sbuf.append(namelist);
                    sbuf.append("\" async=\"false\"/>\n</block>\n");
                }
                sbuf.append("\n<transfer name=\"dmtcall\" destexpr=\"number\"");
                if (xferModule.getParameter2String() != null && xferModule.getParameter2String().length() > 0) {
                    sbuf.append(" gvp:method=\"");
                    sbuf.append(xferModule.getParameter2String());
                    sbuf.append("\"");
                }

                if (xferModule.getTransferType() != null && xferModule.getTransferType().length() > 0) {
                    if (xferModule.getTransferType().equals("bridgeTrue")) {
                        sbuf.append(" bridge=\"true\" >");
                    } else if (xferModule.getTransferType().equals("bridgeFalse")) {
                        sbuf.append(" bridge=\"false\" >");
                    } else {
                        sbuf.append(" type=\"");
                        sbuf.append(xferModule.getTransferType());
                        sbuf.append("\">");
                    }
                } else {
                    sbuf.append(" type=\"bridge\">");
                }

                sbuf.append("\n\t<filled>\n");
                appendLogSrcExpr(sbuf, "INFO_", "Transfer_filled_result_'+dmtcall");

                sbuf.append("\t\t<if cond=\"dmtcall == 'busy'\">\n");
                printPrompt(sbuf, promptIds[0]);
                appendLogSrc(sbuf, "ERROR_", "TRANSFER_FAILED_BUSY");
                sbuf.append("\t\t<elseif cond=\"dmtcall == 'noanswer'\" />\n");
                printPrompt(sbuf, promptIds[0]);
                appendLogSrc(sbuf, "ERROR_", "TRANSFER_FAILED_NOANSWER");
                sbuf.append("\t\t<else/>\n");
                appendLogSrc(sbuf, "INFO_", "TRANSFER_SUCCEEDED");
                sbuf.append("\t\t</if>\n");
                sbuf.append("\t\t<submit method=\"post\" next=\"");
                sbuf.append(this.application.getDialogServletUrl());
                sbuf.append("?").append("exit");
                sbuf.append("\" namelist=\"app dmtcall");
                if (this.application.useDiaMantSessionID()) {
                    sbuf.append(" dialogId");
                }

                if (StringUtils.isNotEmpty(fetchTimeout)) {
                    sbuf.append("\" fetchtimeout=\"");
                    sbuf.append(fetchTimeout);
                }

                sbuf.append("\" />\n\t\t</filled>\n");
                sbuf.append("\t\t</transfer>\n");
            } else {
                // When unavailable, no transfer is written: promptIds[2] plays with barge-in off,
                // then the servlet's exit request receives app, plus dialogId when enabled.
                isLine = true;

                sbuf.append("<block>\n");
                printPromptWithBargeIn(sbuf, promptIds[2], true);
                sbuf.append("</block>\n");
                
                sbuf.append("<block><submit method=\"post\" next=\"").append(this.application.getDialogServletUrl()).append("?").append("exit");
                sbuf.append("\" namelist=\"app");
                if (this.application.useDiaMantSessionID()) {
                    sbuf.append(" dialogId");
                }
                if (StringUtils.isNotEmpty(fetchTimeout)) {
                    sbuf.append("\" fetchtimeout=\"");
                    sbuf.append(fetchTimeout);
                }

                sbuf.append("\" />\n </block>\n");
            }
        } else {
            // Modules not matched above use the isLine test. Lines go to connect with ani,
            // sessionid and number, and URLs receive NEXTACTION, ANI, DID and SESSIONID by a
            // submit to the URL itself.
            if (isLine) {
              appendLogSrc(sbuf, "INFO_", "submit_to_connectServlet");
                sbuf.append("<block>\n <submit next=\"connect\" namelist=\"ani sessionid number");
                if (StringUtils.isNotEmpty(fetchTimeout)) {
                    sbuf.append("\" fetchtimeout=\"");
                    sbuf.append(fetchTimeout);
                }
                sbuf.append("\" />\n </block>\n");
            } else {
                sbuf.append("<block><submit next=\"");
                sbuf.append(extension);
                sbuf.append("\" namelist=\"NEXTACTION ANI DID SESSIONID");
                 if (StringUtils.isNotEmpty(fetchTimeout)) {
                    sbuf.append("\" fetchtimeout=\"");
                    sbuf.append(fetchTimeout);
                }
                sbuf.append("\" />\n </block>\n");
            }

        }


        // Every module shares these form-level catches. While application.errorCnt is below 2 an
        // error increments it, replays promptIds[0], logs the event and exits. The last catch
        // covers any other error with a TRANSFER_ERROR log tag.
        sbuf.append("\n\t<catch event=\"error.unsupported.objectname\" cond=\"application.errorCnt &lt; 2\">\n");
        sbuf.append(" \t\t<assign name=\"application.errorCnt\" expr=\"application.errorCnt+1\"/> \n");
        printPrompt(sbuf, promptIds[0]);
        appendLogSrcExpr(sbuf, "ERROR_", "ERROR='+_event+'_ErrorCounter='+application.errorCnt");
        sbuf.append("\t\t<exit/>\n");
        sbuf.append("\t</catch>\n");

        sbuf.append("\t<catch event=\"error.badfetch\" cond=\"application.errorCnt &lt; 2\">\n");
        sbuf.append(" \t\t<assign name=\"application.errorCnt\" expr=\"application.errorCnt+1\"/> \n");
        printPrompt(sbuf, promptIds[0]);
        appendLogSrcExpr(sbuf, "ERROR_", "ERROR='+_event+'_ErrorCounter='+application.errorCnt");
        sbuf.append("\t\t<exit/>\n");
        sbuf.append("\t</catch>\n");

        sbuf.append("\t<catch event=\"error\" cond=\"application.errorCnt &lt; 2\">\n");
        sbuf.append(" \t\t<assign name=\"application.errorCnt\" expr=\"application.errorCnt+1\"/> \n");
        printPrompt(sbuf, promptIds[0]);
        appendLogSrcExpr(sbuf, "ERROR_", "TRANSFER_ERROR='+_event+'_ErrorCounter='+application.errorCnt");
        sbuf.append("\t\t<exit/>\n");
        sbuf.append("\t</catch>\n\n\n");

        // Only the PlainVXML_GVP8, PlainVXML_GVP8_Send and CALL_CUSTOM_MODULE branches set this,
        // adding a form-level hangup catch that logs and exits.
        if (ignoreHUPdetection) {
            sbuf.append("\t<catch event=\"connection.disconnect.hangup\">\n");
            sbuf.append(buildLogSrc("INFO_", "HUG_WHILE_TRANSFERING_IGNORED"));
            sbuf.append("\t\t<exit/>\n");
            sbuf.append("\t</catch>\n");
        }

        sbuf.append("</form>\n");

        // The result is the negation of isLine as last set by the chosen branch, e.g. true for URL
        // targets and for the CHUP_ hangup-catching path, false for connect-servlet lines.
        return !isLine;
    }

    /**
     * Declares the app and user variables and, when VXML logging is on, posts them to the io servlet.
     */
    private void printHangupCatch(StringBuilder sbuf, String applicationName, String ani) {

        // ani arrives already escaped by toScriptStringContent; applicationName comes from the
        // module's transfer type and is written as given. The io post sends app and user together.
        sbuf.append("\t<var name=\"app\" expr=\"'").append(applicationName).append("'\" /> \n");
        sbuf.append("\t<var name=\"user\" expr=\"'").append(ani).append("'\" /> \n");
        if (this.application.isVXMLLoggerEnabled()) {
            sbuf.append("\t<data method=\"post\" name=\"DiaManT_IO\" fetchhint=\"safe\" maxage=\"0\" maxstale=\"0\"\n\t");
            sbuf.append("src=\"io\" ");
            sbuf.append(" namelist=\"app user\" />\n");
        }
    }

    /**
     * Escapes a value for use inside a quoted ECMAScript string within a VXML attribute.
     */
    public static String toScriptStringContent(String value) {
        if (value == null) {
            return null;
        }
        // Escapes for the script string, then for the XML attribute: a'b<c becomes a\'b&lt;c. Null
        // stays null.
        return StringEscapeUtils.escapeEcmaScript(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A target counts as a URL only when it starts with "http", which also covers https; the
     * extension must not be null.
     */
    private boolean isLineTarget(String extension) {
        boolean isLine = true;
        if (extension.startsWith("http")) {
            isLine = false;
        }
        return isLine;
    }

    // //////////////////////////////////////////////////////////////////////////
    // /////////////////////------  RECOGNITION ACTION TEMPLATE ------//////////////////////
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void printAction(StringBuilder sbuf, String dialogName, PromptAction action, GrammarManager grammarManager) {
        // Utterance recording is on only when dm.utteranceRecording parses as true
        // (case-insensitive; a missing value reads as false). Actions whose log suppression level
        // is above SensitiveDataMasker.LEVEL_SEMI are never recorded.
        boolean turnRecordingOn = Boolean.parseBoolean(application.getApplicationProperty("dm.utteranceRecording")) && (action.getLogSuppressionLevel() <= SensitiveDataMasker.LEVEL_SEMI);
        if (turnRecordingOn) {
            sbuf.append("\t<property name=\"recordutterance\" value=\"true\"/>\n");
        }

        // On the first step the attached-data form is written ahead of mainForm. An interpreter
        // starts with a document's first form, so the data is read and then its goto jumps to
        // mainForm. attachedDataPrinted, set by printAttachedDataFormOnly, keeps it from being
        // written twice.
        if (stepCount == 1 && !attachedDataPrinted && application.isAttachedDataEnabled()) {
            printAttachedDataForm(sbuf);
        }

        final String fetchTimeout = this.application.getApplicationProperty("dm.servletFetchTimeout");

        sbuf.append("<form id=\"mainForm\">\n");

        appendLogSrc(sbuf, "", "Into_main_form______ACTION=_" + action.getName());

        // An action's own ASR properties replace the application's set entirely; the two maps are
        // not merged.
        if (action.hasActionParameters()) {
            logger.logInfo("VXMLPrinter:> Action: " + action.getName() + " has its own vxml paramaters. Setting them...");
            printProperties(sbuf, action.getAsrProperties());
        } else {
            printProperties(sbuf, application.getAsrProperties());
        }

        // With force play, markerPassed is set to EOP_noBargeIn before the field runs, so any
        // submit from this form reports that barge-in was closed.
        if (action.getForcePlay()) {// close bargein at this point only if force play is on
            sbuf.append("\t<block><assign name=\"markerPassed\" expr=\"'");
            sbuf.append("EOP_noBargeIn").append("'\" /></block>\n");
        }

        // These form-level noinput and nomatch handlers submit with their own queries, adding ani
        // and dnis (sopMode) and attachedData only on step 1. When a prompt has markers, the
        // counted noinput handlers that printPromptWithBargeIn writes inside the field sit in an
        // inner scope with higher counts, so this one then applies to nomatch only.
        sbuf.append("\t<noinput>\n");
        sbuf.append(buildLogSrc("", "No_input_event"));
        sbuf.append("\t\t\t<submit method=\"post\" next=\"");
        sbuf.append(application.getDialogServletUrl());
        sbuf.append("?").append("noInputEventC");
        sbuf.append("\" namelist=\"app markerPassed");
        if (stepCount == 1 && sopMode) {
            sbuf.append(" ani dnis");
        }
        if (stepCount == 1 && application.isAttachedDataEnabled()) {
            sbuf.append(" attachedData");
        }
        if (application.useDiaMantSessionID()) {
            sbuf.append(" dialogId");
        }

        if (StringUtils.isNotEmpty(fetchTimeout)) {
            sbuf.append("\" fetchtimeout=\"");
            sbuf.append(fetchTimeout);
        }

        sbuf.append("\" />\n");
        sbuf.append(" \t</noinput>\n");
        sbuf.append("\t<nomatch>\n");
        sbuf.append(buildLogSrc("", "No_match_event"));
        sbuf.append("\t\t\t<submit method=\"post\" next=\"");
        sbuf.append(application.getDialogServletUrl());
        sbuf.append("?").append("noMatchEvent");
        sbuf.append("\" namelist=\"app markerPassed");
        if (stepCount == 1 && sopMode) {
            sbuf.append(" ani dnis");
        }
        if (stepCount == 1 && application.isAttachedDataEnabled()) {
            sbuf.append(" attachedData");
        }
        if (application.useDiaMantSessionID()) {
            sbuf.append(" dialogId");
        }

        if (StringUtils.isNotEmpty(fetchTimeout)) {
            sbuf.append("\" fetchtimeout=\"");
            sbuf.append(fetchTimeout);
        }

        sbuf.append("\" />\n");
        sbuf.append("\t</nomatch>\n\n");

        sbuf.append("<field name=\"MainRule\">\n");

        // The prompt sits inside the field so markers and noinput counts bind to it; force play
        // turns barge-in off.
        printPromptWithBargeIn(sbuf, action.getBoundPid(), action.getForcePlay());

        // The grammar manager writes the field's grammars and records whether built-in DTMF
        // grammars were used, which decides the submit style below; the locale comes from the
        // dialog's locale field.
        grammarManager.printAndFindGrammar(sbuf, dialogName, action, true, dialog.getFieldList().getLocale().getFieldInstanceValue());
        sbuf.append("\n\t<filled>\n");

        // Without built-in DTMF grammars the inherited next-page submit is used; with them, the
        // recognition results are submitted directly, and the log expression counts the n-best
        // entries.
        if (!grammarManager.usedBuiltinDtmfGrammars()) {
            appendLogSrc(sbuf, "INFO_", "_Form_Filled___nextPage_Submit_to_DiaManT_server'");
            printNextPageSubmit(sbuf);
        } else {
            appendLogSrcExpr(sbuf, "INFO_", "_Form_Filled___Submiting_'+application.lastresult$.length+'_results_to_DiaManT_server_'");
            printResultsSubmit(sbuf);
        }
        sbuf.append("\t</filled>\n </field>\n </form>\n");
        logger.log("GVP_VXMLPrinter:> GVP vxml printed!");
    }

    // //////////////////////////////////////////////////////////////////////////
    // /////////////////////------  ATTACHED DATA TEMPLATE ------//////////////////////
    // //////////////////////////////////////////////////////////////////////////

    @Override
    protected void printAttachedDataForm(StringBuilder sbuf) {
        // The standalone read form reads the data and then jumps to mainForm, so it must be
        // printed before the main form on the same page.
        sbuf.append("\n<form id=\"attachedForm\">\n");
        printAttachedDataRead(sbuf);
        sbuf.append("\t<block>\n\t<goto next=\"#mainForm\" />\n\t</block>\n</form>\n\n");

    }

    @Override
    protected void printAttachedDataRead(StringBuilder sbuf) {
        // The attached-data module picks the read strategy. GVP_XGENESYS loads scripts2.js and
        // serializes a session userdata object, while GVP_OCS assigns a session variable directly.
        // The default queries a CRData:get object with one empty param per key and assigns the
        // object to attachedData.
        switch (application.getAttachedDataModule()) {
            case GVP_XGENESYS: {
                sbuf.append("\t<block>\n");

                sbuf.append("\t<script src=\"");
                sbuf.append(dialogRootUrl).append("elements/scripts2.js\"  /> \n");
                sbuf.append("\t<assign name=\"attachedData\" expr=\"serialize(session.com.genesyslab.userdata)\"/> \n");
                sbuf.append(buildLogSrc("INFO_", "___OCS_AttachedData_READ"));

                sbuf.append("\t</block>\n");

                break;
            }
            case GVP_OCS: {
                sbuf.append("\t<block>\n");

                sbuf.append("\t<assign name=\"attachedData\" expr=\"session.genesys.User_Data\"/> \n");
                sbuf.append(buildLogSrc("INFO_", "___OCS_AttachedData_READ"));

                sbuf.append("\t</block>\n");

                break;
            }
            default: {
                // Without configured attached-data params, the five default keys from
                // defaultAttachedDataParams are requested.
                List<ADParam> params = application.getAttachedDataParams();
                if (params == null) {
                    params = defaultAttachedDataParams();
                }

                sbuf.append("<var name=\"ad_responce\" expr=\"'---'\" />\n");

                sbuf.append("<object name=\"getuserdata\" classid=\"CRData:get\">\n");

                for (ADParam adp : params) {
                    sbuf.append("\t<param name=\"");
                    sbuf.append(adp.getKey());
                    sbuf.append("\" value=\"\" />\n");
                }

                sbuf.append("</object>\n");
                sbuf.append("  <block>\n");
                sbuf.append(buildLogSrc("INFO_", "___AttachedData_READ"));
                sbuf.append("\t<assign name=\"attachedData\" expr=\"getuserdata\"/> \n");
                sbuf.append("\t</block>\n");
            }
        }

        // Each custom IVR variable gets its own block that loads scripts2.js and assigns the
        // variable's configured expression as written, then logs the name in upper case.
        if (application.getCustomIVRVariables() != null) {
            for (CustomIVRVariable customIVRVariable : application.getCustomIVRVariables().getCustomIVRVariableList()) {
                sbuf.append("\t<block>\n");

                sbuf.append("\t<script src=\"");
                sbuf.append(dialogRootUrl).append("elements/scripts2.js\"  /> \n");
                sbuf.append("\t<assign name=\"").append(customIVRVariable.getName()).append("\" expr=\"").append(customIVRVariable.getExpr()).append("\"/> \n");
                sbuf.append(buildLogSrc("INFO_", "___OCS_" + customIVRVariable.getName().toUpperCase() + "_READ"));

                sbuf.append("\t</block>\n");
            }
        }
    }

    /**
     * Returns a default set of attached data parameters.
     *
     * @return ArrayList Default set of parameters
     */
    private ArrayList<ADParam> defaultAttachedDataParams() {
        String[] standardParams = {"CONNID", "DNIS_FINAL", "WELCOME_MSG", "REC_ANNOUNCE", "ANI_TRANS"};
        // Each default key is wrapped in an ADParam whose other constructor arguments are null or
        // false; only getKey is read here, when the CRData:get params are written.
        ArrayList<ADParam> ret = new ArrayList<ADParam>();
        for (int i = 0; i < standardParams.length; i++) {
            ret.add(new ADParam(standardParams[i], null, false, null, false, false));
        }
        return ret;
    }

    @Override
    public void printAttachedDataFormOnly(StringBuilder sbuf) {
        // Builds a page holding only the attached-data read, which submits straight to the servlet
        // without a query, naming app, attachedData, each custom IVR variable and dialogId when
        // enabled.
        sbuf.append("\n<form id=\"attachedForm\">");
        printAttachedDataRead(sbuf);
        sbuf.append("\t<block>\n");
        sbuf.append("\t<submit next=\"");
        sbuf.append(application.getDialogServletUrl());
        sbuf.append("\" method=\"post\"  namelist=\"app attachedData ");
        appendCustomIVRVariableNames(sbuf);
        if (application.useDiaMantSessionID()) {
            sbuf.append(" dialogId");
        }

        final String fetchTimeout = this.application.getApplicationProperty("dm.servletFetchTimeout");
        if (StringUtils.isNotEmpty(fetchTimeout)) {
            sbuf.append("\" fetchtimeout=\"");
            sbuf.append(fetchTimeout);
        }

        sbuf.append("\" />\n");
        sbuf.append("\t</block>\n</form>\n\n");

        // Undoes the step that printHeader counted for this page, so the next page is numbered as
        // the same step. Setting the flag keeps printAction from emitting the read form again.
        stepCount--;

        attachedDataPrinted = true;
    }

    @Override
    protected void printProperties(StringBuilder sbuf, Map<String, String> grammarProperties) {
        // Null or empty maps write nothing. Otherwise each entry becomes a property element with
        // its name and value written as given, in the map's iteration order.
        if ((grammarProperties == null) || grammarProperties.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> grammarProperty : grammarProperties.entrySet()) {

            final String name = grammarProperty.getKey();
            final String value = grammarProperty.getValue();

            sbuf.append("\t<property name=\"");
            sbuf.append(name);
            sbuf.append("\" value=\"");
            sbuf.append(value);
            sbuf.append("\"/>\n");
        }
    }

    @Override
    protected void printResultsSubmit(StringBuilder sbuf) {

        // Chooses one of three submit styles from the recognition result type. Each optional name
        // carries a trailing space in the first two styles, so the final fixed name joins cleanly.
        final String fetchTimeout = this.application.getApplicationProperty("dm.servletFetchTimeout");

        // In NLSML mode the configured NLSML expression is copied into resultsNLSML and sent with
        // app and markerPassed; attachedData and ani/dnis are added only on step 1.
        if (application.getRecResultsType() == RecognitionResultType.PARSE_NLSML) {
            sbuf.append(" <var name=\"resultsNLSML\" expr=\"");
            sbuf.append(application.getNlsmlVariable()).append("\" /> \n");

            sbuf.append("\t<submit next=\"");
            sbuf.append(application.getDialogServletUrl());
            sbuf.append("\" method=\"post\" namelist=\"app markerPassed ");
            if (stepCount == 1 && application.isAttachedDataEnabled()) {
                sbuf.append("attachedData ");
            }
            if (stepCount == 1 && sopMode) {
                sbuf.append("ani dnis ");
            }
            if (application.useDiaMantSessionID()) {
                sbuf.append("dialogId ");
            }
            sbuf.append("resultsNLSML");

            if (StringUtils.isNotEmpty(fetchTimeout)) {
                sbuf.append("\" fetchtimeout=\"");
                sbuf.append(fetchTimeout);
            }
            sbuf.append("\" />\n");
        } else if (application.getRecResultsType() == RecognitionResultType.SERIALIZE_LAST_RESULT || application.hasSerializeResults()) {
            sbuf.append("\t<script src=\"");
            sbuf.append(this.dialogRootUrl);
            sbuf.append("elements/scripts2.js\"  /> \n");

            if (DialogManager.getInstance().getConfigurationManager().doCheckCommas()) {
                sbuf.append(" <var name=\"resultsSRLZD\" expr=\"serialize(deCycle(fixCommas(application.lastresult$)))\" /> \n");
            } else {
                sbuf.append(" <var name=\"resultsSRLZD\" expr=\"serialize(deCycle(application.lastresult$))\" /> \n");
            }


            sbuf.append("\t<submit next=\"");
            sbuf.append(application.getDialogServletUrl());
            sbuf.append("\" method=\"post\" namelist=\"app markerPassed ");
            sbuf.append("application.lastresult$.confidence ");
            if (stepCount == 1 && application.isAttachedDataEnabled()) {
                sbuf.append("attachedData ");
            }
            if (stepCount == 1 && sopMode) {
                sbuf.append("ani dnis ");
            }
            if (application.isReadNlsml()) {
                sbuf.append(application.getNlsmlVariable());
                sbuf.append(" ");
            }
            if (application.useDiaMantSessionID()) {
                sbuf.append("dialogId ");
            }
            sbuf.append("resultsSRLZD");

            if (StringUtils.isNotEmpty(fetchTimeout)) {
                sbuf.append("\" fetchtimeout=\"");
                sbuf.append(fetchTimeout);
            }
            sbuf.append("\" />\n");
        } else {
            // dm.maxnbest must be an integer, since a missing or non-numeric value makes parseInt
            // throw. The loop writes one guarded submit per result count, starting from the
            // largest, and each names the result slots up to its own index.
            final int maxNbest = Integer.parseInt(application.getApplicationProperty("dm.maxnbest"));
            for (int i = maxNbest - 1; i >= 0; i--) {
                // With maxNbest 3 the guards test length > 2, > 1 and > 0 in that order. A
                // two-entry result fails the first and submits indices 0 and 1 from the second;
                // since submit leaves the page, the later guard never runs.
                sbuf.append("<if cond=\"application.lastresult$.length &gt; ").append(i).append("\">\n");
                sbuf.append("\t<submit next=\"");
                sbuf.append(application.getDialogServletUrl());
                sbuf.append("\" method=\"post\"  namelist=\"app application.lastresult$.length application.lastresult$.inputmode markerPassed");
                if (stepCount == 1 && application.isAttachedDataEnabled()) {
                    sbuf.append(" attachedData");
                }
                if (stepCount == 1 && sopMode) {
                    sbuf.append(" ani dnis");
                }
                if (application.useDiaMantSessionID()) {
                    sbuf.append(" dialogId ");
                }
                sbuf.append(buildLastResultNames(i));

                if (StringUtils.isNotEmpty(fetchTimeout)) {
                    sbuf.append("\" fetchtimeout=\"");
                    sbuf.append(fetchTimeout);
                }

                sbuf.append("\" />\n");
                sbuf.append("</if>\n");
            }
        }

    }

    // //////////////////////////////////////////////////////////////////////////
    // /////////////////////------  UTILS ------//////////////////////
    // //////////////////////////////////////////////////////////////////////////

    @Override
    protected void printPrompt(StringBuilder sbuf, PromptID pid) {
        // Barge-in is left to the prompt library's force-play flags, since no override is passed.
        printPromptWithBargeIn(sbuf, pid, false);
    }

    @Override
    protected void printPromptWithBargeIn(StringBuilder sbuf, PromptID pid, boolean bargeinOff) {
        if (pid == null) {
            pid = new PromptID();
        }

        final String promptId = pid.getString();
        final List<String> listOfAudioIDs = pid.getListOfIDs();

        boolean applyBargeInAttribute = bargeinOff;

        // With dm.closeBargeInIfAnyPromptHasForcePlay true, any force-play audio in the list turns
        // barge-in off. For ids A, B where only B is force-play, barge-in is off; with the
        // property false, only A's flag counts and barge-in stays on.
        if (!(listOfAudioIDs.isEmpty()) && !applyBargeInAttribute) {
            final String firstPromptId = listOfAudioIDs.get(0);
            final boolean forcePlayFlag = promptLibrary.getForcePlayFlag(firstPromptId);
            final boolean oneForcePlayOneInterop = Boolean.parseBoolean(application.getApplicationProperty("dm.closeBargeInIfAnyPromptHasForcePlay"));
            applyBargeInAttribute = forcePlayFlag;
            if (applyBargeInAttribute == false && oneForcePlayOneInterop == true) {
                for (int i = 0; (i < listOfAudioIDs.size()) && (applyBargeInAttribute == false); i++) {
                    final String tmpPrompt = listOfAudioIDs.get(i);
                    applyBargeInAttribute = promptLibrary.getForcePlayFlag(tmpPrompt);
                }
            }
        }

        String isBargeinOff = "";
        if (applyBargeInAttribute) {
            isBargeinOff = " bargein=\"false\"";
        }

        int markersCounter = pid.countMarkers();
        // With barge-in off, markers are ignored entirely: one plain prompt is written and the
        // MARKER_ entries are skipped below. The count and timeout attributes are written only
        // when markers will split the prompt.
        if (markersCounter == 0 || applyBargeInAttribute) {
            sbuf.append("<prompt").append(isBargeinOff).append(">\n");
        } else {
            sbuf.append("<prompt").append(isBargeinOff).append(" count=\"1\" timeout=\"0ms\">\n");
        }

        // Markers split the prompt into counted segments. Take A, MARKER_1, B, MARKER_2, C with
        // countMarkers() of 2. This writes prompt count 1 (timeout 0ms) with A, then noinput count
        // 1 storing MARKER_1 and reprompting. Next comes prompt count 2 (timeout 0ms) with B,
        // then noinput count 2 storing MARKER_2, then prompt count 3 with C and no timeout. The
        // closing noinput count 3 below follows.
        int counter = 1;
        for (int i = 0; i < listOfAudioIDs.size(); i++) {
            final String audioId = listOfAudioIDs.get(i);

            // A MARKER_ entry closes the current segment and adds a noinput for its count that
            // records the marker and reprompts. It then opens the next counted segment.
            if (audioId.startsWith("MARKER_")) {
                if (!applyBargeInAttribute) {
                    sbuf.append("</prompt>\n");
                    sbuf.append("<noinput count=\"").append(counter);
                    sbuf.append("\" >\n");
                    sbuf.append(" <assign name=\"markerPassed\" expr=\"'");
                    sbuf.append(audioId);
                    sbuf.append("'\" />\n");
                    sbuf.append(" <reprompt />\n");
                    sbuf.append("</noinput>\n");
                    counter = counter + 1;

                    sbuf.append("<prompt").append(isBargeinOff);
                    sbuf.append(" count=\"").append(counter);
                    sbuf.append("\" ");
                    // Only the segment after the last marker has no 0ms timeout, so the caller
                    // gets the normal input timeout there. This relies on countMarkers matching
                    // the number of MARKER_ entries.
                    sbuf.append((counter > markersCounter) ? "" : "timeout=\"0ms\"").append(">\n");

                    logger.log("VXML_Printer:> Marker '" + audioId + "' plugged to prompt.");
                }
            } else {
                // File audio is wrapped in an audio tag when audio tags are enabled and a URL
                // exists, with the cleaned prompt text as its fallback content. Pause entries
                // become break elements, TTS entries write their own SSML, and anything else is
                // written as cleaned text.
                AudioElement audio = promptLibrary.getAudio(audioId);
                if (audio.isFile()) {
                    boolean hasFileUrl = audio.getFileUrl().length() > 0;
                    if (audioTagsEnabled && hasFileUrl) {
                        sbuf.append("\t<audio src=\"").append(audio.getFileUrl()).append("\">\n");
                    }
                    sbuf.append(PromptLibrary.clearTags(audio.getPrompt())).append("    ");
                    if (audioTagsEnabled && hasFileUrl) {
                        sbuf.append("\t</audio>\n");
                    }
                } else if (audio.isPauseTag()) {
                    sbuf.append("\t<break time=\"").append(audio.getPauseTime()).append("\"/>\n");
                } else if (audio.isTTS()) {
                    audio.printSSML(sbuf);
                    sbuf.append("    ");
                } else {
                    sbuf.append(PromptLibrary.clearTags(audio.getPrompt()));
                    sbuf.append("    ");
                }
            }
        }

        sbuf.append("</prompt>\n");

        // After the last segment, a final counted noinput submits to the servlet with
        // markerPassed, so the servlet learns how far playback got. For two markers this is
        // noinput count 3.
        if (markersCounter != 0 && !applyBargeInAttribute) {
            sbuf.append("<noinput count=\"").append(counter).append("\" >\n");
            sbuf.append(buildLogSrc("", "No_input_event_" + counter));
            sbuf.append("\t<submit method=\"post\" next=\"").append(application.getDialogServletUrl());
            sbuf.append("?").append("noInputEventC");
            sbuf.append("\" namelist=\"app markerPassed");
            if (application.useDiaMantSessionID()) {
                sbuf.append(" dialogId");
            }

            final String fetchTimeout = this.application.getApplicationProperty("dm.servletFetchTimeout");
            if (StringUtils.isNotEmpty(fetchTimeout)) {
                sbuf.append("\" fetchtimeout=\"");
                sbuf.append(fetchTimeout);
            }

            sbuf.append("\" />\n");
            sbuf.append("\t</noinput>\n");
        }

        if (applyBargeInAttribute) {
            logger.logGreen("VXML_Printer:> Bargein disabled for this prompt.");
        }

        logger.logGreen("VXML_Printer:> PROMPT STRING: \"" + promptId + "\"");
    }

    // //////////////////////////////////////////////////////////////////////////
    // /////////////////////------  HELPERS ------//////////////////////
    // //////////////////////////////////////////////////////////////////////////

    @Override
    protected String buildLastResultNames(int maxNbest) {
        // The argument is the highest result index and is inclusive. With 1 and interpretation
        // names [city] it names utterance, confidence and interpretation.city for lastresult$[0]
        // and then for lastresult$[1].
        StringBuilder apps = new StringBuilder(1024);
        for (int i = 0; i <= maxNbest; i++) {
            apps.append(" application.lastresult$[").append(i).append("].utterance");
            apps.append(" application.lastresult$[").append(i).append("].confidence ");
            for (String pathName : interpretationNames) {
                apps.append(" application.lastresult$[").append(i).append("].interpretation.").append(pathName);
            }
        }
        return apps.toString();
    }

    /**
     * Each name is prefixed with a space so it can follow any namelist directly; no
     * custom-variable container appends nothing.
     */
    private void appendCustomIVRVariableNames(StringBuilder sbuf) {
        if (application.getCustomIVRVariables() != null) {
            for (CustomIVRVariable customIVRVariable : application.getCustomIVRVariables().getCustomIVRVariableList()) {
                sbuf.append(" ").append(customIVRVariable.getName());
            }
        }
    }
}
