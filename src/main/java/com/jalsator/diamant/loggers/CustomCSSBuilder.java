/*
 * Writes the inline style block that CustomHTMLLayout puts into a log file's header when it does
 * not link an external stylesheet. The rules are appended one after another with a platform line
 * separator between them. The class names match markup the layout emits, such as the
 * level-plus-parity row classes and the prompt_solidborder panel cell.
 */
package com.jalsator.diamant.loggers;

import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.html.CssBuilder;

public class CustomCSSBuilder implements CssBuilder {

    /**
     * Appends to the caller's builder instead of returning text, so the style block lands exactly
     * where the header has reached.
     */
    @Override
    public void addCss(StringBuilder builder) {

        // The element is opened and closed in this one method, so the output is a complete style
        // element.
        builder.append("<style  type=\"text/css\">");
        builder.append(CoreConstants.LINE_SEPARATOR);

        builder.append("@CHARSET \"UTF-8\";");
        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append("BODY {  background-color: #CCCCCC;  margin: 1px;  font-family: Verdana, Arial;  color: #303030;  font-size: 10pt }  A {  color: #AA0000 }");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append("A:hover {  color: #FF0000 } ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append("TABLE {  border-style: none;  padding: 0px;  margin: 0px;  font-family: Verdana, Arial;  font-size: 10pt;  border-width: 0px;  border-color: black } ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append("TABLE.noBorder {  border-style: none } ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append("TABLE.withBorder {  border-style: solid;  border-width: 1px;  border-color: #303030 }    ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append(".prompts {  font-style: italic;  color: #ffff80;  font-size: 18pt } ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append(".loginfo{  color: #ffffa4;  font-size: 11pt }  ");
                
        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append("table.slots {  border-style: none } ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append("td.slots{  color: #ff8080;  font-size: 18pt;;  padding-bottom:10px } ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append("select.slots, input.slots{  color: #ff8080;  background-color: #FFFFCC;  font-size: 18pt } ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        // prompt_solidborder frames the log panel cell that the layout's header opens; the command
        // and submit variants differ from it only in border color.
        builder.append(".prompt_solidborder{  background-color: #FFFFFF;  border-style: solid;  border-color: #000090;  border-width: 1px } ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append(".command_solidborder{  background-color: #FFFFFF;  border-style: solid;  border-color: #009000;  border-width: 1px } ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append(".submit_solidborder{  background-color: #FFFFFF;  border-style: solid;  border-color: #900000;  border-width: 1px }     ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        // Text color for each level: a row's class is its lowercased level name plus 1 or 2, so
        // INFO rows use info1 or info2 and rows marked [GREEN] use green1 or green2.
        builder.append(".info1, .info2 {  color: #0000FF; } ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append(".warn1, .warn2 {  color: #AA0000 } ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append(".severe1, .severe2, .error1, .error2 {  color: #FF0000 } ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append(".green1, .green2 {  color: #00AA00 } ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append(".config1, .config2 {  color: #505050 }  ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        // The background alternates with the digit suffix: rows ending in 1 are white and rows
        // ending in 2 light grey, which stripes the table.
        builder.append(".info1, .warn1, .severe1, .error1, .config1, .green1{  background-color: #FFFFFF } ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append(".info2, .warn2, .severe2, .error2, .config2, .green2{  background-color: #EEEEEE }  ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append(".option {  background-color: #000044;  color: white;   font-size: 10pt; }  ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append(".optionsTable{  font-size: 11pt;   } ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        builder.append(".optionsTable td{  border-right: solid 5pt transparent;  border-left: solid 5pt transparent; }  ");

        builder.append(CoreConstants.LINE_SEPARATOR);
        // The closing tag is followed by a line separator, so the header markup that follows
        // starts on its own line.
        builder.append("</style>");
        builder.append(CoreConstants.LINE_SEPARATOR);
    }
}
