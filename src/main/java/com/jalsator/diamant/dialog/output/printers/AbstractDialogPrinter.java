/*
 * Base for dialog printers that holds the dialog, prompt library, logger and application. It
 * implements all seven DialogPrinter methods as no-ops: the print methods append nothing,
 * printTransferDialog returns false and getContentType returns an empty string. A subclass
 * overrides only the output it actually produces and can read the shared protected fields.
 */
package com.jalsator.diamant.dialog.output.printers;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.transfer.TelephonyProvider;
import com.jalsator.diamant.application.transfer.TransferModule;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.actions.action.ExitAction;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.actions.action.TransferAction;
import com.jalsator.diamant.dialog.components.grammars.GrammarManager;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.loggers.DialogLogger;

public abstract class AbstractDialogPrinter implements DialogPrinter {
    public static final String SOP_MARKER = "SOP";
    protected PromptLibrary promptLibrary;
    protected DialogLogger logger;
    protected Application application;
    protected boolean sopMode;

    /**
     * Set to 0 by the constructor; nothing in this class changes it afterwards.
     */
    protected int stepCount;
    protected Dialog dialog;
    protected String dialogId;
    protected boolean ttsEnabled;

    /**
     * Both dialog and application are dereferenced here, so neither may be null. The dialog id is
     * read once and cached in dialogId.
     */
    public AbstractDialogPrinter(Dialog dialog, PromptLibrary promptLibrary, DialogLogger logger, Application application, boolean sopMode) {
        this.promptLibrary = promptLibrary;
        this.logger = logger;
        this.sopMode = sopMode;
        this.application = application;
        this.stepCount = 0;
        this.dialog = dialog;
        this.dialogId = dialog.getDialogId();
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
        // misspelled property leaves TTS disabled.
        this.ttsEnabled = Boolean.parseBoolean(application.getApplicationProperty("nlg.ttsEnabled"));
    }

    @Override
    public void printHeader(StringBuilder printedOut)
    {
    }

    @Override
    public void printFooter(StringBuilder printedOut)
    {
    }

    @Override
    public void printTerminationDialog(ExitAction action, StringBuilder printedOut, String reason)
    {
    }

    @Override
    public void printAction(StringBuilder printedOut, String dialogId, PromptAction action, GrammarManager grammarManager)
    {
    }

    /**
     * Returns false without appending anything to printedOut.
     */
    @Override
    public boolean printTransferDialog(StringBuilder printedOut, TransferAction transferAction, PromptID[] recoPrompts, TransferModule transferModule, TelephonyProvider telephonyProvider)
    {
        return false;
    }

    /**
     * An empty string means this base printer declares no content type.
     */
    @Override
    public String getContentType()
    {
        return "";
    }

    @Override
    public void printAttachedDataFormOnly(StringBuilder printedOut)
    {
    }

}
