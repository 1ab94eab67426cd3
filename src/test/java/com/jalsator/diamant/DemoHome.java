package com.jalsator.diamant;

import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.ManagerType;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Test fixture: the example home (home/ of the project) copied to target/demo-home, so that the
 * logs and files a start writes stay out of the sources, and the configuration manager of the
 * DialogManager singleton started on it, as the server's start does first. A configuration
 * manager that is already started is kept.
 */
public final class DemoHome {

	private static final File SHIPPED_HOME = new File("home");
	private static final File HOME_COPY = new File("target", "demo-home");

	private DemoHome() {
	}

	/**
	 * @return the home folder the configuration manager uses
	 */
	public static synchronized File start() throws Exception {
		DialogManager dm = DialogManager.getInstance();
		if (dm.getConfigurationManager() == null) {
			FileUtils.deleteDirectory(HOME_COPY);
			FileUtils.copyDirectory(SHIPPED_HOME, HOME_COPY);
			System.setProperty("DIAMANT_HOME", HOME_COPY.getAbsolutePath());
			dm.createManager(ManagerType.CONFIGURATION);
		}
		return new File(dm.getConfigurationManager().getDiamantHomeFolder());
	}
}
