package com.jalsator.diamant.utils;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.AppStartUpWarning;
import com.jalsator.diamant.loggers.GenericLogger;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Timer task that deletes dated log folders for each registered app. Folders are laid out as
 * <logPath>/<year>/<month>/<day> with numeric names.
 */
public class LogsRecycler extends TimerTask {

	private GenericLogger logger;
	private Map<String, LRData> registrations;
	
	private int deletedFolders;
	private int deletedFiles;
	
	public LogsRecycler(GenericLogger logger) {
		super();
		this.logger = logger;
		this.logger.log("LogsRecycler:> LogsRecycler initialized.");
		
		this.registrations = new HashMap<>();
	}
	
	/**
	 * Registering the same appName again replaces the earlier entry. Non-positive days or two null
	 * paths only add a startup warning.
	 */
	public void register(String appName, int logDaysToKeep, String logPath1, String logPath2, Application app) {
		if (logDaysToKeep <= 0) {
			this.logger.logWarning("LogsRecycler:> App " + appName + " tried to register for logs recycling but logDaysToKeep was not positive ("+logDaysToKeep+"). Ignoring request...");
			app.addStartupWarning(new AppStartUpWarning(AppStartUpWarning.WarningType.LOG_CONFIG, "App tried to register for logs recycling but logDaysToKeep was not positive! Request ignored."));
			return;
		}
		if (logPath1 == null && logPath2 == null) {
			this.logger.logWarning("LogsRecycler:> App " + appName + " tried to register for logs recycling but both logPaths are null!!! Ignoring request...");
			app.addStartupWarning(new AppStartUpWarning(AppStartUpWarning.WarningType.LOG_CONFIG, "App register for logs recycling but both logPaths are null! Request ignored."));
			return;
		}
		
		// Equal paths are collapsed so the same folder is not purged twice per run.
		if (logPath1 != null && logPath1.equals(logPath2)) { // just one is sufficient
			logPath2 = null;
			this.logger.logInfo("LogsRecycler:> App " + appName + " registered. LogDaysToKeep: " + logDaysToKeep + " LogPath: " + logPath1);
		} else {
			this.logger.logInfo("LogsRecycler:> App " + appName + " registered. LogDaysToKeep: " + logDaysToKeep + " \n" + "LogPath1: " + logPath1 + " \nLogPath2:" + logPath2);
		}
		
		this.registrations.put(appName, new LRData(appName, logDaysToKeep, logPath1, logPath2));
		
		this.logger.log("LogsRecycler:> Total apps registered now: " + this.registrations.size());
	}
	
	public void unregister(String appName) {
		if (this.registrations.remove(appName) != null)
			this.logger.logInfo("LogsRecycler:> App " + appName + " has unregistered.");
		else
			this.logger.logWarning("LogsRecycler:> Could not find app " + appName + " to unregistered. Ignoring request...");
		
		this.logger.log("LogsRecycler:> Total apps registered now: " + this.registrations.size());
	}

	/**
	 * The method that gets executed from timer
	 */
	@Override
	public void run() {
		this.logger.logInfo("LogsRecycler:> LogsRecycler scheduled execution now starts...");
		if (this.registrations.isEmpty()) {
			this.logger.log("LogsRecycler:> No app is registered for logs recycling.");
			return;
		}
		
		for (Map.Entry<String, LRData> entry : this.registrations.entrySet()) {
			LRData regData = entry.getValue();
			
			this.logger.log("LogsRecycler:> Recycling logs for app: " + regData.appName);
			this.purgeOldLogs(regData.daysToKeep, regData.logPath1);
			// purgeOldLogs returns at once for a null path, so an app with one path is handled.
			this.purgeOldLogs(regData.daysToKeep, regData.logPath2);
		}
	}
	
	/**
	 * Method that deletes all folders that are older than 'daysToKeep' days
	 * 
	 * @param daysToKeep number of days of logs to keep
	 * @param logFolder the Log folder
	 */
	private void purgeOldLogs(int daysToKeep, String logFolder) {
		if (logFolder == null) return;
		
		Calendar dateOfFilesToKeep = new GregorianCalendar();
		// The cutoff is today minus daysToKeep. Folders dated strictly before the cutoff day are
		// deleted; the cutoff day and later are kept. With a cutoff on day 3 of month 5, earlier
		// year folders go, as do month folders 1 to 4 and day folders 1 and 2 of month 5; month 6
		// and later are untouched.
		dateOfFilesToKeep.add(Calendar.DAY_OF_YEAR, -1*daysToKeep);
		
		// Extract Key elements of date of folders to keep. Folders older than that will get deleted
		int yearToKeep = dateOfFilesToKeep.get(Calendar.YEAR);
		int monthToKeep = dateOfFilesToKeep.get(Calendar.MONTH)+1; // Starts from ZERO
		int dayToKeep = dateOfFilesToKeep.get(Calendar.DAY_OF_MONTH);
		
		this.logger.logInfo("LogsRecycler:> Removing logs older than: "+yearToKeep+"-"+monthToKeep+"-"+dayToKeep+" from folder: "+logFolder);
		
		// Reset for each folder, so the closing log line counts only this folder.
		this.deletedFolders = 0;
		this.deletedFiles = 0;
		
		// Recycle folders
		File resFolder = new File(logFolder);
		if (!resFolder.exists()) {
			this.logger.logInfo("LogsRecycler:> LogFolder not found: " + logFolder);
			return;
		}
		if (!resFolder.isDirectory()) {
			this.logger.logInfo("LogsRecycler:> LogFolder is not a directory: " + logFolder);
			return;
		}
		
		File[] yearFolders = resFolder.listFiles();
		// listFiles returns null when the folder cannot be read.
		if (yearFolders == null) return; // Empty folder
		for (File yearFolder : yearFolders) {
			if (yearFolder.isDirectory()) {
				int yearFolderName = 0;
				try {
					// A non-numeric name leaves 0, which matches no branch, so such folders are
					// never deleted. Plain files at this level are skipped by the isDirectory
					// check.
					yearFolderName = Integer.parseInt(yearFolder.getName());
				} catch (NumberFormatException nfEx) {} // ignore this folder if not a number
				
				if (yearFolderName > 0 && yearFolderName < yearToKeep) {
					this.deleteFolder(yearFolder); // DELETE OLD FOLDER WITH LOGS!
				} else if (yearFolderName == yearToKeep) {
					// go one level deeper
					File[] monthFolders = yearFolder.listFiles();
					if (monthFolders == null) continue; // Empty folder - continue
					for (File monthFolder : monthFolders) {
						if (monthFolder.isDirectory()) {
							int monthFolderName = 0;
							try {
								monthFolderName = Integer.parseInt(monthFolder.getName());
							} catch (NumberFormatException nfEx) {} // ignore this folder if not a number
							
							if (monthFolderName > 0 && monthFolderName < monthToKeep) {
								this.deleteFolder(monthFolder); // DELETE OLD FOLDER WITH LOGS!
							} else if (monthFolderName == monthToKeep) {
								// go one level deeper
								File[] dayFolders = monthFolder.listFiles();
								if (dayFolders == null) continue; // Empty folder - continue
								for (File dayFolder : dayFolders) {
									if (dayFolder.isDirectory()) {
										int dayFolderName = 0;
										try {
											dayFolderName = Integer.parseInt(dayFolder.getName());
										} catch (NumberFormatException nfEx) {} // ignore this folder if not a number
										
										if (dayFolderName > 0 && dayFolderName < dayToKeep) {
											this.deleteFolder(dayFolder); // DELETE OLD FOLDER WITH LOGS!
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		this.logger.logInfo("LogsRecycler:> Deleted folders: " + this.deletedFolders + ". Deleted files: "+this.deletedFiles);
	}
	
	/**
	 * Deletes a folder recursively
	 * 
	 * @param rootFolder the folder to delete
	 */
	private void deleteFolder(File rootFolder) {
		this.logger.logInfo("LogsRecycler:> Root folder to delete: " + rootFolder.getAbsolutePath());
		
		try {
			// Level 1 is the folder passed in, so a year folder reaches its day folders at level
			// 3.
			this.deleteFolderRecursively(rootFolder, 1); // start level from ONE and recursively
		} catch (Exception ex) {
			this.logger.logError("Cannot delete folder: " + rootFolder.getAbsolutePath() + ". Exception is: " + ex);
		}
	}
	
	private void deleteFolderRecursively(File folderToDelete, int level) {
		// LEVEL SAFETY SWITCH
		// Level is correlated with folder depth - though if they are too many levels something is wrong
		// and we must stop recursion - additionally this level could protect us from loop bugs?
		if (level > 3) {
			// Folders deeper than level 3 are not walked, and the return also skips the delete and
			// count below.
			this.logger.logWarning("LogsRecycler:> [level: " + level + "] LEVEL HIGH. CANNOT DELETE FOLDER: " + folderToDelete.getAbsolutePath());
			return;
		}
		
		this.logger.log("LogsRecycler:> [level: " + level + "] folder to delete: " + folderToDelete.getAbsolutePath());
		level ++; // increase level for each recursion
		
		if(folderToDelete.isDirectory()) {
			File[] allContents = folderToDelete.listFiles();
			if (allContents == null) return; // Empty folder - end recursion
			
			for(File file : allContents) {
				// recurse into sub folders, delete plain files
				if (file.isDirectory()) {
					this.deleteFolderRecursively(file, level);
				} else {
					try {
						FileUtils.forceDelete(file);
					} catch (IOException e) {
						this.logger.logWarning("Failed to delete file " + ExceptionUtils.getRootCauseMessage(e));
					}
					this.deletedFiles ++;
				}
			}
		}
		
		try {
			FileUtils.forceDelete(folderToDelete);
		} catch (IOException e) {
			this.logger.logWarning("Failed to delete file " + ExceptionUtils.getRootCauseMessage(e));
		}
		this.deletedFolders ++;
	}

	/**
	 * One app's registration. logPath2 is null when it was not given or when it equals logPath1.
	 */
	class LRData {
		String appName;
		String logPath1;
		String logPath2;
		int daysToKeep;
		
		public LRData(String appName, int daysToKeep, String logPath1, String logPath2) {
			this.appName = appName;
			this.daysToKeep = daysToKeep;
			this.logPath1 = logPath1;
			this.logPath2 = logPath2;
		}
	}
}
