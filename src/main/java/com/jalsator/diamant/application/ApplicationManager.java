/*
 * Keeps a registry of dialog applications keyed by id in a concurrent map, backed by an
 * applications.properties file in the DiaManT home folder whose entries map each id to
 * "configUuid[,timestamp]". initialize rebuilds the map from that file and sets up the
 * configuration builder, which setApplication, hasSameConfigUuid, deleteApplication and updateApp
 * need, so initialize must run first. The start, stop, delete and reload methods look the
 * Application up by id, call its init, shutdown or reload methods, then tell the health manager
 * and HubotController the outcome, passing the request source along. close shuts every registered
 * application down.
 */
package com.jalsator.diamant.application;

import com.jalsator.diamant.DiaManT;
import com.jalsator.diamant.application.appdata.AppStartUpWarning;
import com.jalsator.diamant.application.appdata.dprops.DynamicProperties;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.exceptions.InitializationException;
import com.jalsator.diamant.hubot.HubotController;
import com.jalsator.diamant.hubot.exception.ApplicationApiException;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.Manager;
import com.jalsator.diamant.managers.ManagerType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class ApplicationManager extends Manager {
	
	/**
	 * The request source is only passed through to log lines, health declarations and Hubot
	 * reports; nothing in this class branches on it.
	 */
	public enum AppCmdRequestSource {
		HUBOT_REQUEST(),
		DIALOG_REQUEST(),
		SYSTEM_REQUEST(),
		ADMIN_REQUEST(),
		VIEWLOG_REQUEST,
	}
	
	private static final String logPrefix = "ApplicationManager:>";
	
	/**
	 * Application instances by id; entries are added by initialize, setApplication and updateApp,
	 * and only deleteApplication removes one, so a stopped app stays registered and can be started
	 * again.
	 */
	private Map<String, Application> applications = new ConcurrentHashMap<>();
	/**
	 * Null until initialize runs; the methods that use it catch Exception, so calling them earlier
	 * surfaces as an ApplicationException.
	 */
	private FileBasedConfigurationBuilder<FileBasedConfiguration> configBuilder;

	
	public ApplicationManager() {
		super();
		
		// Registers this instance with the DialogManager singleton under ManagerType.APPLICATION
		// at construction time, before initialize has loaded anything.
		DialogManager.getInstance().attachManager(ManagerType.APPLICATION, this);
	}
	
	@Override
	public void initialize() throws InitializationException {

		final DialogManager dm = DialogManager.getInstance();
		// A fresh map is used so a repeated initialize rebuilds the registry from the file instead
		// of merging with earlier entries.
		applications = new ConcurrentHashMap<>();

		// Build applications list configuration file
		final Parameters params = new Parameters();
		Path appListFile = Paths.get(dm.getConfigurationManager().getDiamantHomeFolder()
				+ File.separator + "applications.properties");
		
		// An empty properties file is created when none exists, so the builder always has a file
		// to load and save; failure to create it aborts initialization.
		if (!appListFile.toFile().exists()) {
			try {
				appListFile = Files.createFile(appListFile);
			} catch (IOException e) {
				throw new InitializationException("Could not create '"
						+ dm.getConfigurationManager().getDiamantHomeFolder()
						+ File.separator + "applications.properties' file. Reload DiaManT or create it manually.");
			}
		}
		
		// The same builder later saves every change, keeping the file in step with the map.
		configBuilder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(
				PropertiesConfiguration.class)
						.configure(params.fileBased()
								.setFile(appListFile.toFile()));

		final FileBasedConfiguration config;
		try {
			config = configBuilder.getConfiguration();
		} catch (ConfigurationException e) {
			throw new InitializationException("Error while building application configuration: "
						+ ExceptionUtils.getMessage(e));
		}

		// Each entry maps an app id to "<configUuid>[,<timestamp>]"
		for (final Iterator<String> it = config.getKeys(); it.hasNext();) {
			final String keyStr = it.next();
			final String value = config.getString(keyStr);

			// An id with an empty value is logged and left out of the map.
			if (StringUtils.isEmpty(value)) {
				dm.logWarning(logPrefix + " Application '" + keyStr
						+ "' hasn't got associated application configuration file. Ignoring application");
				continue;
			}

			// For example "abc,1700" gives uuid "abc" and timestamp 1700, while "abc" alone gives
			// the current time; a non-numeric timestamp makes Long.parseLong throw, which is not
			// caught here.
			final String[] appValue = value.split(",");
			final String uuid = appValue[0];

			long timestamp = System.currentTimeMillis();
			if (appValue.length > 1) {
				timestamp = Long.parseLong(appValue[1]);
			}

			// The config path is derived from the id and the apps home folder, never from the
			// stored value: <appsHome>/<id>/DiaManT_App_Config.xml.
			final String configFile = DialogManager.getInstance().getAppsHomeFolder() + File.separator + keyStr
					+ File.separator + DiaManT.APP_CONFIG_FILE;
			
			final Application app = new Application(keyStr, configFile, uuid, timestamp);
			applications.put(keyStr, app);
			
		}
		
		
	}

	
	/**
	 * A configTimestamp of 0 means "use the current time"; any earlier entry with the same id is
	 * replaced in both the map and the file.
	 */
	public void setApplication(String id, String configFile, String appUuid, long configTimestamp) throws ApplicationException {
		try {
			if (configTimestamp == 0) {
				configTimestamp = System.currentTimeMillis();
			}
			final FileBasedConfiguration config = configBuilder.getConfiguration();
			final Application app = new Application(id, configFile, appUuid, configTimestamp);
			// The map is updated before the file is saved, so if the save fails the new app is
			// already registered in memory.
			applications.put(id, app);
			config.setProperty(id, appUuid + "," + configTimestamp);
			configBuilder.save();
		} catch (Exception e1) {
			throw new ApplicationException("Error while setting application: " + ExceptionUtils.getMessage(e1));
		}
	}
	
	/**
	 * Reads the file-backed configuration, not the map, and compares only the uuid before the
	 * comma; for an unknown id the stored value defaults to "", so the result is true only when
	 * xmlVersion is empty.
	 */
	public boolean hasSameConfigUuid(String id, String xmlVersion) throws ApplicationException  {
		try {
			final FileBasedConfiguration config = configBuilder.getConfiguration();
			return config.getString(id, "").split(",")[0].equals(xmlVersion);
		} catch (Exception e1) {
			throw new ApplicationException("Error while setting application: " + ExceptionUtils.getMessage(e1));
		}
	}

	public void startApplication(String id, AppCmdRequestSource src) throws ApplicationException {
		final DialogManager dm = DialogManager.getInstance();
		dm.logGreen(logPrefix + " Starting application '" + id + "' " + " [Request source: " + src + "]");
		final Application app = applications.get(id);
		if (app == null) {
			dm.logError(logPrefix + " Failed to start app. No app found with id: " + id);
			throw new ApplicationException("Failed to start app. No app found with name: " + id);
		}
		
		// An already started app is not initialized again, yet a successful start report is still
		// sent so the requester gets a reply; the health manager is not told of a second start.
		if (app.isInitialized()) {
			dm.logWarning("App '" + app + "' is already started! Skipping start request!!!");

			HubotController.INSTANCE.sendAppStartReport(id, src, true, app.getAppConfigUuid(),
					null, app.getDynamicPropLastUpdate(), app.getRunTimeAudioLastUpdate());
		} else {

			// If init throws, the exception leaves the method before the health manager or Hubot
			// hear of the start.
			app.init(true);
			
			dm.getHealthManager().declareAppStart(app.getAppName(), app.getVersion(), true, src, app.getStartupWarnings().size());
			
			HubotController.INSTANCE.sendAppStartReport(id, src, true, app.getAppConfigUuid(),
					null, app.getDynamicPropLastUpdate(), app.getRunTimeAudioLastUpdate());
		}
	}
	
	public void deleteApplication(String id, AppCmdRequestSource src) throws ApplicationException {
		final Application app = applications.get(id);
		if (app == null) {
			DialogManager.getInstance().logError("Failed to delete app. No app found with id: " + id);
			throw new ApplicationException("Failed to delete app. No app found with name: " + id);
		}
		// Order matters: shut down, keep the uuid for the report, drop from the map, delete the
		// app folder, then remove the properties entry; if folder deletion fails the entry stays
		// in the file, so the next initialize registers the id again.
		app.shutdown(true);
		final String configUuid = app.getAppConfigUuid();
		applications.remove(id);
		
		final Path appDir = Paths.get(DialogManager.getInstance().getAppsHomeFolder()
				+ File.separator + id);
		
			if (appDir.toFile().exists()) {		
				try {
					FileUtils.forceDelete(appDir.toFile());
				} catch (IOException e1) {
					DialogManager.getInstance().logError("Failed to delete existed application file '"+appDir+"': "+ExceptionUtils.getStackTrace(e1));
					throw new ApplicationException("Failed to delete existed application file '"+appDir+"': "+ExceptionUtils.getMessage(e1));
				}
			}
		try {
			final FileBasedConfiguration config = configBuilder.getConfiguration();
			
			// Saving only when the key exists avoids rewriting the file for ids it never held.
			if (config.containsKey(id)) {
				config.clearProperty(id);
				configBuilder.save();
			}
			
			HubotController.INSTANCE.sendAppDeleteReport(id, src, configUuid);
			
		} catch (Exception e1) {
			throw new ApplicationException("Error while removing application: " + ExceptionUtils.getMessage(e1));
		}

	}
	
	public void deleteApplicationProperty(String id, String entryType, String entryId, String locale) throws ApplicationException {
		final Application app = applications.get(id);
		if (app == null) {
			DialogManager.getInstance().logError("Failed to delete app property. No app found with id: " + id);
			throw new ApplicationException("Failed to delete app property. No app found with name: " + id);		
		}
		
		// Removal of a single runtime entry, selected by type, id and locale, is delegated to the
		// Application itself.
		app.removeRuntimeEntry(entryType, entryId, locale);
	}

	public void stopApplication(String id, AppCmdRequestSource src) throws ApplicationException {
		final Application app = applications.get(id);
		final DialogManager dm = DialogManager.getInstance();
		if (app == null) {
			dm.logError("Failed to unload app. No app found with id: " + id);
			throw new ApplicationException("Failed to unload app. No app found with name: " + id);
		}
		
		// The close is declared to the health manager before shutdown, and the stop report is sent
		// afterwards; the app stays in the map.
		dm.getHealthManager().declareAppClose(app.getAppName(), app.getVersion(), src);

		app.shutdown(false);
		
		HubotController.INSTANCE.sendAppStopReport(id, src, app.getAppConfigUuid());
	}

	/**
	 * Returns null for an unknown id; an uninitialized app is started on demand, and if that fails
	 * the failure is logged, declared and reported with zero timestamps, but the still
	 * uninitialized app is returned anyway.
	 */
	public Application getApplication(String id, AppCmdRequestSource src) {
		final Application app = applications.get(id);
		
		final DialogManager dm = DialogManager.getInstance();
		if (app == null) {
			dm.logError("No application found for app: " + id);
		} else if (!app.isInitialized()) {
			dm.logError("Dialog requested for unitialized app: " + id + ". Starting it now... [Request source: "+src+ "]");
			try {
				app.init(true);
				
				dm.getHealthManager().declareAppStart(app.getAppName(), app.getVersion(), true, src, app.getStartupWarnings().size());
				
				HubotController.INSTANCE.sendAppStartReport(id, src, true, app.getAppConfigUuid(),
						null, app.getDynamicPropLastUpdate(), app.getRunTimeAudioLastUpdate());
		} catch (ApplicationException e) {
				dm.logError("Cannot start application '" + app.getId() + "' due to: "
						+ ExceptionUtils.getRootCauseMessage(e));
				
				dm.getHealthManager().declareAppStart(app.getAppName(), app.getVersion(), false, src, 0);
				
				HubotController.INSTANCE.sendAppStartReport(id, src, false, app.getAppConfigUuid(),
						ExceptionUtils.getRootCauseMessage(e), 0, 0);
		}
	}
	
		return app;
	}

	public boolean hasApplication(String appId) {
		return applications.containsKey(appId);
	}
	
	public void reloadAppLogsConfiguration(String id) throws ApplicationException {
		
		Application app = applications.get(id);
		if (app == null) {
			DialogManager.getInstance().logError("Failed to reload app logs configuration. No app found with id: " + id);
			throw new ApplicationException("Failed to reload app logs configuration. No app found with id: " + id);		}
		
		// Only the logging configuration is reloaded; the app is not shut down.
		app.reloadLoggingConfiguration();
	}
	
	public void reloadAppConfiguration(String id, boolean reset, AppCmdRequestSource src) throws ApplicationException {
		final DialogManager dm = DialogManager.getInstance();

		dm.logInfo("Reloading application '" + id + "' [Request source: " +  src + "]");
		Application app = applications.get(id);
		if (app == null) {
			dm.logError("Failed to reload app configuration. No app found with id: " + id);
			throw new ApplicationException("Failed to reload app configuration. No app found with id: " + id);		
		}
		else {
			// The configuration is checked before any shutdown, so a running app is only stopped
			// once the check has returned.
			app.checkConfiguration();
		}

		if (app.isInitialized()) {
			app.shutdown(false);
		}

		// A running app is shut down before its configuration is reloaded with the reset flag;
		// success is declared and reported whenever reloadConfiguration returns without throwing.
		app.reloadConfiguration(reset);
		
		dm.getHealthManager().declareAppConfigReload(app.getAppName(), app.getVersion(), true, src);
		
		HubotController.INSTANCE.sendAppReloadReport(id, src, true, app.getAppConfigUuid(),
				null, app.getDynamicPropLastUpdate(), app.getRunTimeAudioLastUpdate());
	}
	
	/**
	 * Unlike the other lookups, an unknown id yields false here instead of an exception.
	 */
	public boolean reloadAppScoringConfiguration(String id) {
		Application app = applications.get(id);
		if (app == null) {
			DialogManager.getInstance().logError("Failed to reload app scoring configuration. No app found with id: " + id);
			return false;
		}
		else {
			return app.reloadScoringConfiguration();
		} 
	}

	/**
	 * Works like setApplication but always derives the config path from the id and stamps the
	 * entry with the current time.
	 */
	public void updateApp(String id, String uuid) throws ApplicationException {
		try {
			final FileBasedConfiguration config = configBuilder.getConfiguration();
			final long configTimestamp = System.currentTimeMillis();
			final String configFile = DialogManager.getInstance().getAppsHomeFolder() + File.separator + id
					+ File.separator + DiaManT.APP_CONFIG_FILE;
			final Application app = new Application(id, configFile, uuid, configTimestamp);
			applications.put(id, app);
			config.setProperty(id, uuid + "," + configTimestamp);
			configBuilder.save();
		} catch (Exception e1) {
			DialogManager.getInstance().logError("App: " + id + " failed to updated its config file!");
			throw new ApplicationException("Error while updating application: " + ExceptionUtils.getMessage(e1));
		}
	}

	@Override
	public void close() {
		final DialogManager dm = DialogManager.getInstance();
		// Each app is shut down on its own; an exception is logged and the loop goes on, so one
		// failing app does not keep the others running. The map is not cleared.
		for (final Map.Entry<String, Application> entry : applications.entrySet()) {
			try {
				entry.getValue().shutdown(false);
			} catch (Exception e) {
				dm.logError("Exception while shutting down application: " + e + "\n" + ExceptionUtils.getStackTrace(e));
			}
		}

		dm.logGreen(logPrefix + " All apps closed!");
	}

	public Map<String, Application> getApplications() {
		// The read-only view wraps the current map, but initialize swaps in a new map, so a view
		// taken before it keeps showing the old entries.
		return Collections.unmodifiableMap(this.applications);
	}

	/**
	 * An unknown id yields an empty string rather than null.
	 */
	public String getAppConfigUuid(String appId) {
		Application app = applications.get(appId);
		if (app != null) {
			return app.getAppConfigUuid();
		}
		else {
			return "";
		}
	}
	
	public boolean getAppIsStarted(String appId) {
		Application app = applications.get(appId);
		if (app != null) {
			return app.isInitialized();
		}
		else {
			return false;
		}
	}

	/**
	 * Returns null for an unknown id, so callers must check before use.
	 */
	public DynamicProperties getNewDynamicProperties(String appId) {
		Application app = applications.get(appId);
		if (app != null) {
			return app.getDynamicPropertiesReply();
		}
		else {
			return null;
		}
	}

	/**
	 * Unknown ids get a new empty set, and getStartupWarnings likewise returns a new empty list,
	 * so callers can iterate without a null check.
	 */
	public Set<String> getLocales(String appId) {
		Application app = applications.get(appId);
		if (app != null) {
			return app.getAudioLocales();
		}
		else {
			return new HashSet<String>();
		}
	}

	public List<AppStartUpWarning> getStartupWarnings(String id) {
		Application app = applications.get(id);
		if (app != null) {
			return app.getStartupWarnings();
		} else {
			return new ArrayList<AppStartUpWarning>();
		}
	}

	/**
	 * The simulation methods throw ApplicationApiException rather than ApplicationException for an
	 * unknown id, and otherwise delegate to the Application.
	 */
	public void setSimulationStatus(String appId, boolean isActive) throws ApplicationApiException {
		Application app = applications.get(appId);
		if (app == null) {
			DialogManager.getInstance().logError("Failed to set simulations status. No app found with id: " + appId);
			throw new ApplicationApiException("Failed to set simulations status. No app found with name: " + appId);
		} else {
			app.setSimulationStatus(isActive);
		}

	}

	public void saveSimulationFile(String appId, InputStream is) throws ApplicationApiException {
		Application app = applications.get(appId);
		if (app == null) {
			DialogManager.getInstance().logError("Failed to set simulations status. No app found with id: " + appId);
			throw new ApplicationApiException("Failed to set simulations status. No app found with name: " + appId);
		} else {
			app.saveSimulationFile(is);
		}

	}
}
