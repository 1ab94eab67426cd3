/*
 * Loads DiaManT_Logging_Config.xml from the application's home folder as soon as the parser is
 * constructed, and writes what it finds onto the application. LogOptions elements become dialog or
 * scoring log options, and Property elements switch on daily log folders and VXML page logging.
 * The home folder has to be set first, as AppConfigParser.parseFile does from the main
 * configuration file's location. XML and file errors leave the constructor unwrapped. The
 * days-to-keep value is the only result kept on this parser, read through getLogDaysToKeep.
 */
package com.jalsator.diamant.parsers.appconfig;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.GenericParser;
import com.jalsator.diamant.parsers.LogOptions;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppLogConfigParser extends GenericParser {
	
	/**
	 * Stays 0 unless an enabled UseDailyFolders property with a logDaysToKeep attribute is parsed.
	 */
	private int logDaysToKeep = 0;
	
	public AppLogConfigParser(Application application) throws Exception {
		super(application);
		loadConfigFile(application);
	}

	private void loadConfigFile(Application application) throws Exception {
		DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
		docBuildFactory.setIgnoringElementContentWhitespace(true);
		// external entities are not resolved
		docBuildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docBuildFactory.newDocumentBuilder();

		// load document
		File file = new File(application.getHomeFolder() + File.separator + "DiaManT_Logging_Config.xml");
		Document dom = docBuilder.parse(file);
		
		// parse document elements
		Node loggingNode = dom.getDocumentElement();
		
		parseElement(loggingNode);
	}

	@Override
	public void parseElement(Node loggingNode) throws ApplicationException {
		if (!"LoggingConfiguration".equals(loggingNode.getNodeName())) {
			throw new ApplicationException("LoggingConfiguration Root node not found");
		}
		NodeList children = loggingNode.getChildNodes();
		
		for (int i=0; i<children.getLength(); i++) {
			Node node = children.item(i);
			if (isElementNode(node)) {
				// log options node...
				if ("LogOptions".equals(node.getNodeName())) {
					String logTarget = node.getAttributes().getNamedItem("logTarget").getNodeValue();
					if ("Dialog".equals(logTarget)) {
						application.setDialogLogOptions(buildLogOptions(node));
					} else if ("Scoring".equals(logTarget)) {
						application.setScoringLogOptions(buildLogOptions(node));
					} else {
						throw new ApplicationException("LogOptions lotTarget is uknown!");
					}
				} else if ("Property".equals(node.getNodeName())) {
					parseProperty(node);
				} else {
					DialogManager.getInstance().logError("AppLogConfigParser:> Uknown node found in apps log config file: " + node.getNodeName());
				}
			}
		}
	}
	
	/**
	 * The level attribute is required. The enabled attribute is optional and matched
	 * case-insensitively, while append and compression must be exactly lowercase true to count.
	 */
	private LogOptions buildLogOptions(Node logOptionsNode) {
		if (logOptionsNode == null) {
			return null;
		}
		
		LogOptions logOptions = new LogOptions();
		logOptions.setRootLevel(logOptionsNode.getAttributes().getNamedItem("level").getNodeValue());
		if (logOptionsNode.getAttributes().getNamedItem("enabled") != null) {
			boolean isEnabled = "true".equalsIgnoreCase(logOptionsNode.getAttributes().getNamedItem("enabled").getNodeValue());
			logOptions.setIsOn(isEnabled);
		}

		boolean hasCount = false;
		boolean hasSizeLimit = false;
		
		NodeList nestedChildren = logOptionsNode.getChildNodes();
		for (int j=0; j<nestedChildren.getLength(); j++) {
			if (isElementNode(nestedChildren.item(j))) { 
				// options for file logs...
				if ("FileLogs".equals(nestedChildren.item(j).getNodeName())) {
					// Defaults are written before attributes are read, so a FileLogs element with
					// no attributes logs at TRACE to $DIAMANT_HOME/logs/dialogs.
					logOptions.setUseFileLogs(true);
					logOptions.setFileLogPath("$DIAMANT_HOME/logs/dialogs");
					logOptions.setFileLogLevel("TRACE");
					if (nestedChildren.item(j).getAttributes().getNamedItem("level") != null) {
						logOptions.setFileLogLevel(nestedChildren.item(j).getAttributes().getNamedItem("level").getNodeValue());
					}
					if (nestedChildren.item(j).getAttributes().getNamedItem("path") != null) {
						logOptions.setFileLogPath(nestedChildren.item(j).getAttributes().getNamedItem("path").getNodeValue());
					} 
					if (nestedChildren.item(j).getAttributes().getNamedItem("filename") != null) {
						logOptions.setFileLogFilename(nestedChildren.item(j).getAttributes().getNamedItem("filename").getNodeValue());
					} 
					if (nestedChildren.item(j).getAttributes().getNamedItem("append") != null) {
						logOptions.setFileLogAppend("true".equals(nestedChildren.item(j).getAttributes().getNamedItem("append").getNodeValue()));
					} 
					if (nestedChildren.item(j).getAttributes().getNamedItem("sizeLimit") != null) {
						// A non-numeric sizeLimit or count throws NumberFormatException, which
						// leaves the constructor uncaught.
						logOptions.setSizeLimit(Integer.parseInt(nestedChildren.item(j).getAttributes().getNamedItem("sizeLimit").getNodeValue()));
						hasSizeLimit = true;
					}
					
					if (nestedChildren.item(j).getAttributes().getNamedItem("count") != null) {
						logOptions.setCount(Integer.parseInt(nestedChildren.item(j).getAttributes().getNamedItem("count").getNodeValue()));
						hasCount = true;
					}
					
					if (nestedChildren.item(j).getAttributes().getNamedItem("compression") != null) {
						logOptions.setLogFileCompression("true".equals(nestedChildren.item(j).getAttributes().getNamedItem("compression").getNodeValue()));
					}
				} 
				// options for console logs...
				if ("ConsoleLogs".equals(nestedChildren.item(j).getNodeName())) {
					logOptions.setUseConsoleLogs(true);
					// Console logging defaults to INFO unless a level attribute overrides it.
					logOptions.setConsoleLogLevel("INFO");
					if (nestedChildren.item(j).getAttributes().getNamedItem("level") != null) {
						logOptions.setConsoleLogLevel(nestedChildren.item(j).getAttributes().getNamedItem("level").getNodeValue());
					}
				} 
				
				// Runs once per element child, known or unknown, after that child's settings are
				// applied.
				logOptions.fixPaths();
			}
		}
		// Both flags build up across all FileLogs children. Example: sizeLimit="10" count="5"
		// compression="true" ends with compression off, while sizeLimit alone keeps it on.
		if (hasCount && hasSizeLimit) {
			logOptions.setLogFileCompression(false);
		}
		
		return logOptions;
	}
	
	/**
	 * The name attribute is required and a missing value counts as empty. Any value other than
	 * true, in any case, leaves the application settings unchanged rather than turning a feature
	 * off.
	 */
	private void parseProperty(Node propertyNode) throws ApplicationException {
		String name = propertyNode.getAttributes().getNamedItem("name").getNodeValue();
		String value = "";
		if (propertyNode.getAttributes().getNamedItem("value") != null) {
			value = propertyNode.getAttributes().getNamedItem("value").getNodeValue();
		}
		
		if ("UseDailyFolders".equals(name) && "true".equalsIgnoreCase(value)) {
			application.setLogDailyFolders(true);
			if (application.isLogDailyFolders()) {
				if (propertyNode.getAttributes().getNamedItem("logDaysToKeep") != null) {
					String logDaysToKeepStr = propertyNode.getAttributes().getNamedItem("logDaysToKeep").getNodeValue();
					// Reset before parsing, so a value that fails to parse leaves 0 and not an
					// earlier setting; the exception then stops the whole load.
					logDaysToKeep = 0;
					try {
						logDaysToKeep = Integer.parseInt(logDaysToKeepStr);
					} catch (Exception e) {
						throw new ApplicationException("Cannot parse attribute 'logDaysToKeep' in logs config file, to integer: " + logDaysToKeepStr);
					}
				}
			}
		} else if ("LogVxmlPages".equals(name) && "true".equalsIgnoreCase(value)) {
			application.setLogVXMLPages(true);
			if (propertyNode.getAttributes().getNamedItem("extension") != null) {
				application.setLogVXMLPageExt(propertyNode.getAttributes().getNamedItem("extension").getNodeValue());
			}
		}
	}

	/**
	 * Returns 0 when no day count was configured, including when UseDailyFolders is absent or not
	 * true.
	 */
	public int getLogDaysToKeep() {
		return logDaysToKeep;
	}

}
