/*
 * Contract for writing dialog output into a caller-supplied StringBuilder. It covers a header, a
 * footer, a prompt action, a termination, a transfer and an attached-data form, and it reports the
 * content type of the text produced.
 */
package com.jalsator.diamant.dialog.output.printers;

import com.jalsator.diamant.application.transfer.TelephonyProvider;
import com.jalsator.diamant.application.transfer.TransferModule;
import com.jalsator.diamant.dialog.components.actions.action.ExitAction;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.actions.action.TransferAction;
import com.jalsator.diamant.dialog.components.grammars.GrammarManager;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;

public interface DialogPrinter {
    void printHeader(StringBuilder printedOut);
    void printFooter(StringBuilder printedOut);
    /**
     * The third parameter is named dialogId here and reason in AbstractDialogPrinter. Java matches
     * overrides by parameter types, so both names receive the same argument.
     */
    void printTerminationDialog(ExitAction exitAction, StringBuilder printedOut, String dialogId);
    void printAction(StringBuilder printedOut, String dialogId, PromptAction dialogAction, GrammarManager grammarManager);
    /**
     * Returns a boolean outcome; the base implementation returns false.
     */
    boolean printTransferDialog(StringBuilder printedOut, TransferAction action, PromptID[] recoPrompts, TransferModule transferModule, TelephonyProvider telephonyProvider);

    /**
     * Returns the content type of the printed text; AbstractDialogPrinter returns an empty string.
     */
    String getContentType();

    public void printAttachedDataFormOnly(StringBuilder printedOut);
}
