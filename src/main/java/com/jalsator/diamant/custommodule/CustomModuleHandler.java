package com.jalsator.diamant.custommodule;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;

/**
 * Static dispatcher that picks the lifecycle methods by the runtime type of the DataPooler.
 */
public class CustomModuleHandler {

	private CustomModuleHandler() {}

	/**
	 * Routes the initialize methods to the appropriate handler according to the DataPooler object instance
	 * @param dataPooler object
	 * @param fc fields container
	 * @throws Exception if initialize fails
	 */
	public static void initialize(DataPooler dataPooler, FieldsContainer fc) throws Exception {
		// A false return from either hook is turned into an Exception whose message names which
		// kind of module failed.
		if (dataPooler instanceof CustomModuleAdaptor) {
			CustomModuleAdaptor customModuleAdaptor = (CustomModuleAdaptor) dataPooler;
			if (!customModuleAdaptor.onDialogStart(fc)) {
				throw new Exception("Custom Module failed to initialize!");
			}
		} else {
			if (!dataPooler.init()) {
				throw new Exception("DataPooler failed to initialize!");
			}
		}
	}

	/**
	 * Routes the close methods to the appropriate handler according to the DataPooler object instance
	 * @throws Exception if a custom module fails to close
	 */
	public static void close(DataPooler dataPooler, FieldsContainer fc, String dialogId) throws Exception {
		if (dataPooler instanceof CustomModuleAdaptor) {
			CustomModuleAdaptor customModuleAdaptor = (CustomModuleAdaptor) dataPooler;
			if (!customModuleAdaptor.onDialogClose(fc, dialogId)) {
				throw new Exception("Custom Module failed to close!");
			}
		} else {
			// DataPooler.close returns nothing, so this branch cannot report failure through the
			// return value.
			dataPooler.close(fc, dialogId);
		}
	}

	/**
	 * Routes the initializing and initiating methods to the appropriate method depending on the DataPooler object instance
	 */
	public static boolean start(DataPooler dataPooler, String propConfigFile, Application application) {
		boolean isStarted = false;

		if (dataPooler instanceof CustomModuleAdaptor) {
			CustomModuleAdaptor customModuleAdaptor = (CustomModuleAdaptor) dataPooler;
			isStarted = customModuleAdaptor.onApplicationStart(propConfigFile, application);
		} else {
			// The boolean from prepare or onApplicationStart is returned unchanged.
			isStarted = dataPooler.prepare(propConfigFile, application);
		}
		return isStarted;
	}

	/**
	 * Routes the shutdown and close methods to the appropriate handler according to the DataPooler object instance
	 */
	public static boolean shutdown(DataPooler dataPooler) {
		// Starts true because DataPooler.shutdown returns nothing, so only an adaptor can report a
		// failed shutdown.
		boolean isShutDown = true;
		if (dataPooler instanceof CustomModuleAdaptor) {
			CustomModuleAdaptor customModuleAdaptor = (CustomModuleAdaptor) dataPooler;
			isShutDown = customModuleAdaptor.onApplicationClose();
		} else {
			dataPooler.shutdown();
		}
		return isShutDown;
	}

}
