/*
 * Adds no behaviour of its own: every output routine comes from GenericVxmlPrinter, and the
 * constructor passes false as the base constructor's last argument.
 */
package com.jalsator.diamant.dialog.output.printers.ivrs;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.transfer.TransferModule;
import com.jalsator.diamant.dialog.Dialog;

import java.util.List;

public class ConvergysVxmlPrinter extends GenericVxmlPrinter {

    public ConvergysVxmlPrinter(Dialog dialogFramework, Application appFramework
            , List<TransferModule> modules, List<String> promptList) {
        super(dialogFramework, appFramework, modules, promptList, false);
    }

}
