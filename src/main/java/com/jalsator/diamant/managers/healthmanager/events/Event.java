package com.jalsator.diamant.managers.healthmanager.events;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The event is an information (error, warning, tracking) about a specific moment that should be monitored.
 *
 */
public class Event {

    /**
     * The timestamp is taken when the event is built, not when it is printed.
     */
    private long creationTime = System.currentTimeMillis();
    private int eventCode;
    private String title;
    private String description;
    private String module;
    private String app;
    private String data;
    private Severity severity;

    /**
     * Initialize the event.
     *
     * @param event       the code type, giving the code and the title
     * @param severity    the severity (Debug, Error,...)
     * @param module      the module that raised the event
     * @param app         the app agent that raised the event
     * @param description a short description of the event
     * @param data        additional data as key=value pairs separated by ';'
     */
    public Event(EventFactory.CodeTypes event, Severity severity, String module, String app, String description, String data) {
        this.eventCode = event.getCode();
        this.severity = severity;

        this.module = module;
        this.app = app;
        this.title = event.getTitle();
        this.description = description;

        this.data = data;

    }

    /**
     * Initialize the event with empty data.
     *
     * @param event       the code type, giving the code and the title
     * @param severity    the severity (Debug, Error,...)
     * @param module      the module that raised the event
     * @param app         the app agent that raised the event
     * @param description a short description of the event
     */
    public Event(EventFactory.CodeTypes event, Severity severity, String module, String app, String description) {
        // Empty data is left out of the XML and key/value outputs. In toHTMLString it gives an
        // empty cell, not &nbsp;.
        this(event, severity, module, app, description, "");
    }

    @Override
    public String toString() {

        char delim = '\t';
        // This output is tab-separated and leaves out data.
        return severity.name()
                + delim + formatTime()
                + delim + module
                + delim + app
                + delim + eventCode
                + delim + title
                + delim + description;

    }

    /**
     * Print this type of log to HTML.
     *
     * @param number the number that should be bounded to the class of tr in <tr class="" />
     * @return the string in HTML format (does not add <table></table> tags)
     */
    public String toHTMLString(int number) {

        StringBuilder sb = new StringBuilder();

        // The row class is the severity name plus "1" for even numbers and "2" for odd ones. For
        // example, ERROR gives "ERROR1" for 4 and "ERROR2" for 5, so rows alternate in style.
        sb.append("<tr class=\"").append(severity.name()).append(((number % 2) == 0 ? "1" : "2")).append("\">");

        String cellStart = "<td><SMALL> ";
        String cellEnd = " </SMALL></td>";

        sb.append(cellStart).append(formatTime()).append(cellEnd);
        sb.append(cellStart).append(severity.name()).append(cellEnd);
        sb.append(cellStart).append(module).append(cellEnd);
        sb.append(cellStart).append(app).append(cellEnd);
        sb.append(cellStart).append(eventCode).append(cellEnd);
        sb.append("<td><b> ").append(title).append(" </b></td>");
        sb.append("<td> ").append(description).append(" </td>");
        // Only null data gives the &nbsp; placeholder cell.
        sb.append((data != null ? "<td> " + data + " </td>" : "<td>&nbsp;</td>"));

        return sb.append("</tr>\n").toString();
    }

    /**
     * Print this log in HTML format (puts the whole <tr></tr> in the string).
     *
     * @return the string in HTML format
     */
    public String printToHTML() {

        StringBuilder sb = new StringBuilder();

        // Unlike toHTMLString, this row has no class and no data column.
        sb.append("<tr>");

        String start = "<td><SMALL> ";
        String end = " </SMALL></td>";

        sb.append(start).append(formatTime()).append(end);
        sb.append(start).append(severity.name()).append(end);
        sb.append(start).append(module).append(end);
        sb.append(start).append(this.app).append(end);
        sb.append(start).append(eventCode).append(end);
        sb.append("<td><b> ").append(title).append(" </b></td>");
        sb.append("<td> ").append(description).append(" </td>");

        return sb.append("</tr>\n").toString();
    }

    /**
     * Print this log in Text format.
     *
     * @return the log in text format
     */
    public String printToText() {

        // The text starts with a newline, so consecutive events concatenate one per line.
        // Description and data are not included.
        String log = "\n" + formatTime();
        log += " " + severity.name();
        log += " " + module;
        log += " " + app;
        log += " " + eventCode;
        log += " [" + title + "]";

        return log;

    }

    /**
     * Print this log as XML.
     *
     * @return the log in XML format
     */
    public String printToXML() {

        StringBuilder sb = new StringBuilder();
        sb.append("\n<Event time=\"").append(formatTime());
        sb.append("\" severity=\"").append(severity.name());
        sb.append("\" module=\"").append(StringEscapeUtils.escapeXml10(module));
        sb.append("\" app=\"").append(StringEscapeUtils.escapeXml10(app));
        sb.append("\" code=\"").append(eventCode);
        sb.append("\" >");
        sb.append("\n\t<title>").append(title).append("</title>");
        // Description and data elements are written only when they are non-empty.
        if (StringUtils.isNotEmpty(description)) {
            sb.append("\n\t<description>").append(StringEscapeUtils.escapeXml10(description)).append("</description>");
        }
        if (StringUtils.isNotEmpty(data)) {
            sb.append("\n\t<data>").append(StringEscapeUtils.escapeXml10(data)).append("</data>");
        }
        sb.append("\n</Event>");

        return sb.toString();
    }

    /**
     * Print this log as List of String array.
     *
     * @param evList the list to reuse (send this empty list);
     */
    public void printToKpList(List<String[]> evList) {

        //start printing
        evList.add(new String[]{"[diamant event]"});
        // A one-element header row precedes these, so readers of the list must not assume two
        // columns.
        evList.add(new String[]{"code", eventCode + ""});
        evList.add(new String[]{"module", module});
        evList.add(new String[]{"severity", severity.name()});
        evList.add(new String[]{"title", title});
        // The description row is always added, even when the description is null.
        evList.add(new String[]{"description", description});
        evList.add(new String[]{"eventTime", formatTime()});
        if (StringUtils.isNotEmpty(this.app)) {
            evList.add(new String[]{"app", this.app});
        }
        if (StringUtils.isNotEmpty(data)) {

            // Data is split on ';' and then on '=', and each part is trimmed. For example, "a=1; b
            // = 2" gives {"a","1"} and {"b","2"}.
            String[] split = data.split(";");
            for (String s : split) {
                String[] keyVal = s.split("=");
                String key = keyVal[0] != null ? keyVal[0].trim() : "unknown";
                // A part without '=' gets the value "unknown". With "x=1=2", only "1" is kept as
                // the value.
                String val = keyVal.length > 1 && keyVal[1] != null ? keyVal[1].trim() : "unknown";
                evList.add(new String[]{key, val});
            }
        }
    }

    private String formatTime() {
        return EventFactory.printTime(creationTime);
    }

    public long getTimeStamp() {
        return creationTime;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getCodeString() {
        return Integer.toString(eventCode);
    }

    public int getCode() {
        return eventCode;
    }

    public String getData() {
        return data;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getApp() {
        return app;
    }

    public String getModule() {
        return module;
    }

    private static final char separator = '\t';
}
