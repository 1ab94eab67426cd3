/*
 * Builds the generic VoiceXML printer with the same arguments and a false flag, then switches on
 * the inherited useVoxeoNamespace option after that constructor has run.
 */
package com.jalsator.diamant.dialog.output.printers.ivrs;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.transfer.TransferModule;
import com.jalsator.diamant.dialog.Dialog;

import java.util.List;

public class VoxeoVxmlPrinter extends GenericVxmlPrinter {

    public VoxeoVxmlPrinter(Dialog dialog, Application app, List<TransferModule> modules, List<String> defaultActionIntpList) {
        super(dialog, app, modules, defaultActionIntpList, false);
        useVoxeoNamespace = true;
    }
}
