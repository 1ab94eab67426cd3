package com.jalsator.diamant.managers.server;

import com.jalsator.diamant.exceptions.InitializationException;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.ManagerType;
import com.jalsator.diamant.utils.DiaManTUtils;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts DiaManT when the web application is deployed: the core managers, then the ServletManager
 * (status thread, health checks, log recycling). Closes everything on undeployment.
 */
public class DialogManagerListener implements ServletContextListener {

	private boolean started = false;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		DialogManager dm = DialogManager.getInstance();
		try {
			dm.initialize();
			dm.createManager(ManagerType.SERVLET);
			started = true;
		} catch (InitializationException e) {
			sce.getServletContext().log("DiaManT cannot start: " + DiaManTUtils.getStackTrace(e));
			throw new IllegalStateException("DiaManT cannot start: " + e.getMessage(), e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// Nothing to close when the start failed; close() could then find no logger.
		if (started) {
			started = false;
			DialogManager.getInstance().close();
		}
	}
}
