/*
 * Configures the generic VXML printer for one platform: it forwards the dialog, application,
 * transfer modules and event names with a false flag, and suppresses the DOCTYPE.
 */
package com.jalsator.diamant.dialog.output.printers.ivrs;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.transfer.TransferModule;
import com.jalsator.diamant.dialog.Dialog;

import java.util.List;

public class AvayaVxmlPrinter extends GenericVxmlPrinter {

	public AvayaVxmlPrinter(Dialog dialog, Application application, List<TransferModule> transferModules,
			List<String> eventNames) {
		super(dialog, application, transferModules, eventNames, false);
		// Set after super() returns, so it overrides whatever the parent constructor left in this
		// field.
		omitDoctype = true;
	}

}
