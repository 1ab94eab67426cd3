/*
 * Renders each logback event as one HTML table row with time, level, subsystem and message
 * columns, and supplies the file and table headers around those rows. doLayout splits the message
 * at its last ":>" into a subsystem prefix and a body, escapes both and passes them to formatRow.
 * formatRow picks the row's CSS class from the level and the parity of the inherited row counter.
 * Once that counter reaches 10000, the current table is closed and a new one with a fresh header
 * is started.
 */
package com.jalsator.diamant.loggers;

import ch.qos.logback.classic.html.HTMLLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.helpers.Transform;

import com.jalsator.diamant.managers.DialogManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CustomHTMLLayout extends HTMLLayout {

    /**
     * Pattern for the Log.time column, applied in the time zone chosen in the constructor.
     */
    private static final String timestampPattern = "dd MMM yyyy HH:mm:ss.SSS";
    /**
     * Points the stylesheet link three folders up; it is used only when the log file sits in a
     * subfolder.
     */
    private static final String rootPrefix = "../../../";
    private static final String stylesheetName = "logstyle.css";
    private SimpleDateFormat dateFormat;
    private boolean inSubfolder,
            linkStylesheet;

    /**
     * Installs CustomCSSBuilder in the inherited cssBuilder field and reads the time-zone switch
     * from DialogManager's configuration, so that manager must be reachable whenever a layout is
     * built.
     */
    CustomHTMLLayout(boolean inSubfolder, boolean linkStylesheet) {
        super();
        cssBuilder = new CustomCSSBuilder();
        this.inSubfolder = inSubfolder;
        this.linkStylesheet = linkStylesheet;
        dateFormat = new SimpleDateFormat(timestampPattern);
        if (DialogManager.getInstance().getConfigurationManager().useTimezone())
            dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Athens"));
    }

    /**
     * Any exception while formatting, such as a null level or message, gives a row of "error"
     * cells instead of propagating; the table rollover markup is kept either way.
     */
    @Override
    public String doLayout(ILoggingEvent event) {
        StringBuilder sbuf = new StringBuilder();
        startNewTableIfLimitReached(sbuf);
        try {
            String timestamp = dateFormat.format(new Date(event.getTimeStamp()));
            String levelName = event.getLevel().levelStr;
            String message = event.getFormattedMessage();
            // For "DiaManT.GenericLogger:> Making path" this gives the prefix
            // "DiaManT.GenericLogger:>" and the body " Making path"; with no separator the prefix
            // is empty and the whole message becomes the body.
            int sepIndex = findSeparatorIndex(message);
            String prefix = extractPrefix(sepIndex, message);
            String infoMessage = stripPrefix(sepIndex, message);
            return sbuf.append(formatRow(timestamp, levelName, prefix, infoMessage)).toString();
        }
        catch (Exception e) {
            return sbuf.append(formatRow("error", "error", "error", "error")).toString();
        }
    }

    /**
     * Uses the inherited title; linkStylesheet decides between a LINK element and the inline CSS
     * block.
     */
    public String getFileHeader() {
        StringBuilder sbuf = new StringBuilder();
        sbuf.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        sbuf.append("<HTML>");
        sbuf.append("<HEAD>");
        sbuf.append("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        sbuf.append("<META name=\"GENERATOR\" content=\"Example Corp DiaManT\">");
        sbuf.append("<META http-equiv=\"Content-Style-Type\" content=\"text/css\">");
        if (linkStylesheet)
            appendStylesheetLink(sbuf);
        else
            cssBuilder.addCss(sbuf);
        sbuf.append("<TITLE>");
        sbuf.append(title);
        sbuf.append("</TITLE>");
        sbuf.append("</HEAD>");
        sbuf.append("<BODY>");
        sbuf.append(CoreConstants.LINE_SEPARATOR);
        return sbuf.toString();
    }

    private void appendStylesheetLink(StringBuilder sbuf) {
        sbuf.append("<LINK href=\"");
        if (inSubfolder)
            sbuf.append(rootPrefix);
        sbuf.append(stylesheetName);
        sbuf.append("\" rel=\"stylesheet\" type=\"text/css\">");
    }

    public String getPresentationHeader() {
        StringBuilder sbuf = new StringBuilder();
        sbuf.append(CoreConstants.LINE_SEPARATOR);
        sbuf.append("<table width=\"100%\" height=\"100%\">");
        sbuf.append(CoreConstants.LINE_SEPARATOR);
        appendHeaderTable(sbuf);
        return sbuf.toString();
    }

    /**
     * counter goes up once per row in formatRow, so after every 10000 rows the open table is ended
     * and a new table with the same header begins.
     */
    protected void startNewTableIfLimitReached(StringBuilder sbuf) {
        if (counter >= 10000) {
            counter = 0;
            sbuf.append("</table>");
            sbuf.append(CoreConstants.LINE_SEPARATOR);
            sbuf.append("<p></p>");
            sbuf.append("<table cellspacing=\"0\">");
            sbuf.append(CoreConstants.LINE_SEPARATOR);
            appendHeaderTable(sbuf);
        }
    }

    /**
     * Writes the title row, with the build label only when DialogManager reports one, then opens
     * the panel and the four-column table whose header cells match the cells of formatRow.
     */
    private void appendHeaderTable(StringBuilder sbuf) {

        sbuf.append("<TR><th><h1>Dialog Management Technologies / ");
        sbuf.append(title);

        String build = DialogManager.getInstance().getBuild();

        if (build != null)
            sbuf.append(" [build ").append(build).append("]");
        sbuf.append("</h1></th></TR>");

        sbuf.append(CoreConstants.LINE_SEPARATOR);
        sbuf.append("<tr>");
        sbuf.append(CoreConstants.LINE_SEPARATOR);
        sbuf.append("<td width=\"100%\" height=\"100%\" align=\"left\" valign=\"top\">");
        sbuf.append(CoreConstants.LINE_SEPARATOR);
        sbuf.append("<table width=\"100%\" height=\"100%\">");
        sbuf.append(CoreConstants.LINE_SEPARATOR);
        sbuf.append("<tr>\n");
        sbuf.append(CoreConstants.LINE_SEPARATOR);

        sbuf.append("<td width=\"*\" height=\"100%\" valign=\"top\" style=\"padding-top: 40px;\" class=\"prompt_solidborder\">");
        sbuf.append(CoreConstants.LINE_SEPARATOR);
        sbuf.append("<h2>DiaManT Logs:</h2>");
        sbuf.append(CoreConstants.LINE_SEPARATOR);
        sbuf.append("<br>");
        sbuf.append(CoreConstants.LINE_SEPARATOR);
        sbuf.append("<table width=\"95%\">");
        sbuf.append(CoreConstants.LINE_SEPARATOR);

        sbuf.append("<tr>");
        sbuf.append(CoreConstants.LINE_SEPARATOR);
        sbuf.append("<th nowrap=\"nowrap\" width=\"10%\" align=\"left\"><i><SMALL>Log.time</SMALL></i></th>");
        sbuf.append(CoreConstants.LINE_SEPARATOR);
        sbuf.append("<th nowrap=\"nowrap\" width=\"5%\" align=\"left\"><i><SMALL>Log.level</SMALL></i></th>");
        sbuf.append(CoreConstants.LINE_SEPARATOR);
        sbuf.append("<th nowrap=\"nowrap\" width=\"15%\" align=\"left\"><i><SMALL>SubSystem</SMALL></i></th>");
        sbuf.append(CoreConstants.LINE_SEPARATOR);
        sbuf.append("<th nowrap=\"nowrap\" width=\"70%\" align=\"left\"><i><SMALL>Message</SMALL></i></th>");
        sbuf.append(CoreConstants.LINE_SEPARATOR);
        sbuf.append("</tr>");
        sbuf.append(CoreConstants.LINE_SEPARATOR);
    }

    private String formatRow(String timestamp, String levelName, String prefix, String message) {

        // A "[GREEN]" marker in the prefix turns the row into a GREEN-level row and is removed
        // from both texts, which selects the green1 or green2 CSS class.
        if (prefix.contains("[GREEN]")) {
            levelName = "GREEN";
            message = message.replace("[GREEN] ", "");
            prefix = prefix.replace("[GREEN] ", "");
        }

        StringBuilder sbuf = new StringBuilder();

        sbuf.append("<tr class=\"");
        sbuf.append(levelName.toLowerCase());
        // Parity is read before the increment: counter 0 gives suffix 1 and counter 1 gives 2, so
        // an INFO event at counter 0 gets the class info1.
        boolean odd = ((counter++ & 1) != 0);
        sbuf.append(odd ? "2" : "1");
        sbuf.append("\">");
        sbuf.append("<td>");
        sbuf.append("<SMALL>");
        sbuf.append(timestamp);
        sbuf.append("</SMALL>");
        sbuf.append("</td>");
        sbuf.append("<td>");
        sbuf.append("<SMALL>");
        sbuf.append(levelName);
        sbuf.append("</SMALL>");
        sbuf.append("</td>");
        sbuf.append("<td>");
        sbuf.append("<SMALL>");
        sbuf.append(prefix);
        sbuf.append("</SMALL>");
        sbuf.append("</td>");
        sbuf.append("<td>");
        sbuf.append(message);
        sbuf.append("</td>");
        sbuf.append("</tr>");

        return sbuf.toString();
    }

    /**
     * Skips the two separator characters, escapes HTML tags and turns newlines into br tags, so a
     * multi-line message stays inside its cell.
     */
    private String stripPrefix(int sepIndex, String message) {
        String realMessage = message;
        if (sepIndex >= 0) {
            realMessage = message.substring(sepIndex + 2);
        }
        return Transform.escapeTags(realMessage).replace("\n", "<br>");
    }

    /**
     * The prefix keeps the ":>" itself; it is tag-escaped, but its newlines are left as they are.
     */
    private String extractPrefix(int sepIndex, String message) {
        if (sepIndex < 0)
            return "";
        String prefix = "";
        try {
            prefix = message.substring(0, sepIndex + 2);
        }
        catch (Exception e) {
            // fall back to an empty prefix
        }
        return Transform.escapeTags(prefix);
    }

    /**
     * The last occurrence is used, so for "A:> B:> text" the prefix is "A:> B:>".
     */
    private int findSeparatorIndex(String message) {
        return message.lastIndexOf(":>");
    }
}
