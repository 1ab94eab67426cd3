/*
 * Compares the intent names of the loaded NLU applications against Report.xml in a given directory
 * and writes the names missing from it to missingIntents.xml. updateReport gathers the names, then
 * either loads the existing report and diffs it, or, when no report existed, writes an empty
 * Report.xml and lists every name as missing. All XML reading and writing goes through one
 * ReportParser.
 */
package com.jalsator.diamant.application.reporting;

import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.nluengine.nlu.components.nluapplication.NLUApplication;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class Reporting {
	private boolean reportFileExists;
	private ReportParser reportParser;
	private GenericLogger logger;
	private Path missingIntentsPath;
	private Path reportPath;
	private Report report;
	
	private static final String reportFileName = "Report.xml";
	private static final String missingIntentsFileName = "missingIntents.xml";
	
	public Reporting(GenericLogger logger, String directory) {
		this.reportPath = Paths.get(directory + File.separator + reportFileName);
		this.missingIntentsPath = Paths.get(directory + File.separator + missingIntentsFileName);
		
		// Existence is checked once here, so repeated updateReport calls on the same instance take
		// the same branch even after createEmptyReport has written the file.
		this.reportFileExists = reportPath.toFile().exists();
		this.reportParser = new ReportParser(logger);
		this.logger = logger;
		this.report = new Report();
	}
	
	public void updateReport(List<NLUApplication> nluApps) throws ApplicationException {
		logger.log("Reporting:>" + " Start reporting.");
		
		// Names from all apps are merged into a set, so an intent shared by two apps is counted
		// once.
		Set<String> appIntentNames = nluApps.stream()
				.flatMap(nluApp -> nluApp.getIntentNames().stream())
				.collect(Collectors.toSet());
		
		if (CollectionUtils.isEmpty(appIntentNames)) {
			logger.logInfo("Reporting:>" + " No intents found on nlu app. Reporting is aborted.");
			return;
		}
			
		if (reportFileExists) {
			updateMissingIntents(appIntentNames);
		} else {
			createEmptyReport();
			// When the report file does not exist, the intents it should contain, are the missing intents
			writeMissingIntents(appIntentNames);
		}
		
		logger.logInfo("Reporting:>" + " Reporting finished.");
	}

	private void updateMissingIntents(Set<String> appIntentNames) throws ApplicationException {
		// For example, app intents {a, b, c} against reported {a, c} leave {b} to be written;
		// names are compared exactly, including case.
		Set<String> reportIntentNames = loadReportedIntentNames();
		
		Set<String> missingIntentNames = appIntentNames.stream()
				.filter(appIntentName -> !reportIntentNames.contains(appIntentName))
				.collect(Collectors.toSet());
		
		if (CollectionUtils.isNotEmpty(missingIntentNames)) {
			logger.logWarning("Reporting:>" + " Missing total '" + missingIntentNames.size() + "' intents from " + reportFileName);
			writeMissingIntents(missingIntentNames);
		} else {
			logger.logInfo("Reporting:>" + " No intents missing from " + reportFileName);
		}
	}
	
	private void createEmptyReport() throws ApplicationException {
		reportParser.toXml(new Report(), reportPath);
	}
	
	private Set<String> loadReportedIntentNames() {
		// The loaded report is also kept in the field that getReport returns; a null intent name
		// in the file becomes an empty string through IntentReport.getName.
		report = reportParser.fromXML(reportPath);
		return report.getIntents().stream().map(IntentReport::getName).collect(Collectors.toSet());
	}
	
	private void writeMissingIntents(Set<String> missingIntentNames) throws ApplicationException {
		Report missingIntents = new Report();
		List<IntentReport> list = new ArrayList<IntentReport>();
		if (CollectionUtils.isNotEmpty(missingIntentNames)) 
			missingIntentNames.forEach(intentName -> {
				IntentReport missingIntent = new IntentReport();
				missingIntent.setName(intentName);
				missingIntent.setGroup("other");
				missingIntent.setLogName(intentName);
				missingIntent.setIsSelfService(false);
				list.add(missingIntent);
			});
		missingIntents.setIntents(list);
		// A null extensions list makes JAXB leave the Extensions wrapper element out of
		// missingIntents.xml.
		missingIntents.setExtensions(null);
		
		reportParser.toXml(missingIntents, missingIntentsPath);
	}	
	
	public Report getReport() {
		return this.report;
	}
}
