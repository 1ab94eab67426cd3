/*
 * Turns dialog steps into JSON reply text for the dialog this printer is built for. Termination,
 * transfer and prompt-action steps do the same thing: they wrap the dialog's current response in a
 * DialogOldResponse and append its Gson serialization to the caller's builder. The attached-data
 * step builds a new response, stores it on the dialog and then serializes it the same way. Every
 * print method reads the dialog state through the dialog field, so that response must already be
 * set when they are called.
 */
package com.jalsator.diamant.dialog.output.printers.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalsator.diamant.api.model.Intent;
import com.jalsator.diamant.api.model.action.Action;
import com.jalsator.diamant.application.transfer.TelephonyProvider;
import com.jalsator.diamant.application.transfer.TransferModule;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.actions.action.ExitAction;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.actions.action.TransferAction;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.grammars.GrammarManager;
import com.jalsator.diamant.dialog.output.DialogResponseFactory;
import com.jalsator.diamant.dialog.output.printers.AbstractDialogPrinter;
import com.jalsator.diamant.dialog.output.printers.DialogOldResponse;
import com.jalsator.diamant.dialog.output.printers.DialogResponse;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;

/**
 * The <b>JSON Printer</b> forms the dialog response to a JSON object.
 * The JSON object is constructed using the Gson library; only fields annotated with @Expose are serialized.
 */
public class JsonPrinter extends AbstractDialogPrinter {
    
    private final Gson gson;

    public JsonPrinter(Dialog dialog) {
        super(dialog, dialog.getPromptLibrary(), dialog.getLogger(), dialog.getApp(), false);
        this.application = dialog.getApp();
        this.dialogId = dialog.getDialogId();
        this.dialog = dialog;
        // make the json:
        GsonBuilder gb = new GsonBuilder();
        // Pretty printing adds line breaks and indentation, so the appended text spans several
        // lines.
        this.gson = gb.excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create();
    }

    @Override
    public void printTerminationDialog(ExitAction exitAction, StringBuilder response,
                                       String logMsg) {
        // Serializes whatever response the dialog holds; exitAction and logMsg do not change the
        // output.
        DialogOldResponse dialogOldResponse = DialogOldResponse.newInstance(dialog.getDialogResponse());
        response.append(gson.toJson(dialogOldResponse));

    }

    @Override
    public boolean printTransferDialog(StringBuilder response, TransferAction actionExit,
                                       PromptID[] promptList, TransferModule transferModule,
                                       TelephonyProvider telephonyProvider) {
        final String rawTarget = actionExit.getTransferTarget();
        final String attachedData = actionExit.getAttachedData();

        final FieldsContainer fieldsContainer = dialog.getFieldList();

        // Only a non-raw provider rewrites the target, and the cooked value in the first array
        // slot is only logged, while the JSON below still comes from the dialog's stored response.
        if(!telephonyProvider.isRaw()) {
            String[] tmp = telephonyProvider.cookExtension(rawTarget, attachedData, fieldsContainer);
            String transferTarget = tmp[0];
            logger.logInfo("JsonPrinter:> TelephonyProvider cooked extension to: " + transferTarget);

        }
        DialogOldResponse dialogOldResponse = DialogOldResponse.newInstance(dialog.getDialogResponse());
        response.append(gson.toJson(dialogOldResponse));
        // Reports success once the JSON has been appended.
        return true;
    }

    @Override
    public void printAction(StringBuilder response, String logMsg, PromptAction action, GrammarManager grammarManager) {
        // Same output as termination; the prompt action and grammar manager are not read.
        DialogOldResponse dialogOldResponse = DialogOldResponse.newInstance(dialog.getDialogResponse());
        response.append(gson.toJson(dialogOldResponse));
    }

    @Override
    public String getContentType() {
        return "application/json";
    }



    @Override
    public void printAttachedDataFormOnly(StringBuilder stringBuilder) {
        // Builds a new response instead of reusing the dialog's and stores it on the dialog before
        // serializing, so later getDialogResponse calls see this readIncomingData response.
        final DialogResponse dialogResponse = new DialogResponse();
        DialogResponseFactory.setHeaderData(dialogResponse, dialog);
        dialogResponse.setIntent(Intent.builder().build());
        dialog.setDialogResponse(dialogResponse);
        final Action action = new Action();
        action.setName("readIncomingData");
        dialogResponse.setAction(action);
        DialogOldResponse dialogOldResponse = DialogOldResponse.newInstance(dialogResponse);
        stringBuilder.append(gson.toJson(dialogOldResponse));
    }
}
