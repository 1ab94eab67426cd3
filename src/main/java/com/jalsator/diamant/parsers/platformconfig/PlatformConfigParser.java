/*
 * Reads the platform XML configuration from an in-memory stream into a DOM tree and turns the
 * children of each PlatformOptions element into typed settings held in fields, which the getters
 * then expose. Construct the parser, then call parseFile before reading any getter; until then the
 * getters return the constructor defaults or null. parseFile checks the DiaManT root and passes
 * every PlatformOptions element to parseElement. parseElement dispatches each child element by
 * name to one parse method that overwrites its fields. Errors surface as InitializationException,
 * while a few optional numeric values fall back to defaults after a warning.
 */
package com.jalsator.diamant.parsers.platformconfig;

import com.jalsator.diamant.exceptions.InitializationException;
import com.jalsator.diamant.license.LicenseServer;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.logging.DatabaseOptions;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.asr.ASRManagerConfig;
import com.jalsator.diamant.managers.asr.AsrManager;
import com.jalsator.diamant.managers.asr.AsrServerConfig;
import com.jalsator.diamant.managers.profiles.ProfileOptions;
import com.jalsator.diamant.modules.ivr.omivr.OmIVRParams;
import com.jalsator.diamant.parsers.GenericParser;
import com.jalsator.diamant.security.SecuritySettings;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Uses isElementNode and getElementValue from GenericParser. The parent is built with null, and
 * each parse method receives its node directly.
 */
public class PlatformConfigParser extends GenericParser {

	/**
	 * Dialog ID length used when no DialogID size is configured, or when the configured size is
	 * not a number.
	 */
	private static final int DEFAULT_DIALOG_ID_SIZE = 32;
	private static final String CLUSTER_ATTRIBUTE = "cluster";
	private static final String CHECK_PERIOD_ATTRIBUTE = "checkPeriod";

	private GenericLogger logger;
	private ProfileOptions profileOptions;
	private OmIVRParams omIVRParams;
	/**
	 * Stays null until an Aliases or HostAliases element is parsed. Each such element replaces the
	 * whole map.
	 */
	private Map<String, String> aliases;
	/**
	 * Starts empty. parseElement adds "undefined" on each PlatformOptions element, and every
	 * SlotValueToIgnore element appends one more entry.
	 */
	private List<String> fieldValuesToIgnore;
	private ASRManagerConfig asrManagerConfig;
	private SecuritySettings securitySettings;
	private LicenseServer licenseServer;
	private AutoCorrectConfiguration autoCorrectConfiguration;
	private DatabaseOptions databaseOptions;
	private int dialogIDSize = DEFAULT_DIALOG_ID_SIZE;
	private String dialogIDPrefix;
	private String logRecyclingTimeToRun;
	private String diamantURL;
	private String diamantCluster;
	private String diamantSite;
	private String hubotHost;
	private String alternateHubotHost;
	private String omAccountsHost;
	private String diamantInstanceName;
	private String drtUrl;
	/**
	 * Both session values stay 0 unless parseInactiveSessionTimeout finds a positive parsed value.
	 */
	private long inactiveSessionTimeout;
	private long inactiveSessionCheckInterval;
	private boolean logRecyclingEnabled;
	private boolean loadAppsOnStartup;
	private boolean copyJarFiles;
	/**
	 * Set once from the constructor argument and read by parseElement to decide whether
	 * OmIVRServer elements are handled.
	 */
	private boolean omIVRServerIgnored;
	private boolean checkCommasOnFloats;
	private boolean showTodayReportsByDefault;
	private boolean showTodayLogsByDefault;
	private boolean formAutoCompleteEnabled;
	private boolean dialogsApiTokenEnabled;
	/**
	 * Read by parseFile. A ByteArrayInputStream is consumed by one parse, so parseFile is meant to
	 * run once per instance.
	 */
	private ByteArrayInputStream configStream;

	/**
	 * Fields assigned here are defaults that survive whenever the matching element is absent. A
	 * true ignoreOmIVRServer leaves omIVRParams null even if the file configures it.
	 */
	public PlatformConfigParser(ByteArrayInputStream configStream, boolean ignoreOmIVRServer) {
		super(null);
		logger = DialogManager.getInstance().getLogger();
		this.configStream = configStream;
		// Same values parseUserProfiling produces for disabled profiling: off, matching on 10
		// digits, nothing to ignore.
		profileOptions = new ProfileOptions(false, 10, "");
		// Builder defaults serve as the database settings when no DatabaseProvider element is
		// present.
		databaseOptions = DatabaseOptions.builder()
			.build();
		drtUrl = "/OmDRTViewer/";
		loadAppsOnStartup = true;
		copyJarFiles = false;
		fieldValuesToIgnore = new ArrayList<>();
		omIVRServerIgnored = ignoreOmIVRServer;
		checkCommasOnFloats = false;
		showTodayReportsByDefault = true;
		showTodayLogsByDefault = false;
		diamantURL = "";
		formAutoCompleteEnabled = true;
	}


	/**
	 * Runs in three stages, each with its own failure message: build a non-resolving DOM parser,
	 * parse the stream, then walk the tree. All three stages report failure as
	 * InitializationException.
	 */
	public void parseFile() throws InitializationException {
		logger.log("PlatformConfigParser:> Parsing Platform Configuration File");
		// create a DocumentBuilderFactory
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// ignore whitespace-only text inside element content
		dbFactory.setIgnoringElementContentWhitespace(true);
		// The builder stays null only if the try fails, and in that case the catch always throws,
		// so the parse call below never sees null.
		DocumentBuilder dBuilder = null;
		try {
			// do not resolve external entities or external DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// The full stack trace goes to the log, while the thrown exception carries only the
			// root-cause message.
			logger.logError("PlatformConfigParser:> Error in configuration parsing: " + ExceptionUtils.getStackTrace(e));
			throw new InitializationException("Platform Config Parser Could not read source file: " + ExceptionUtils.getRootCauseMessage(e));
		}
		Document doc = null;
		try {
			// parse the XML file and get the DOM object
			doc = dBuilder.parse(configStream);
		} catch (SAXException e) {
			logger.logError("PlatformConfigParser:> Wrong XML file structure: " + ExceptionUtils.getStackTrace(e));
			throw new InitializationException("Platform Config Parser Wrong XML file structure: " + ExceptionUtils.getRootCauseMessage(e));
		} catch (IOException e) {
			logger.logError("PlatformConfigParser:> Could not read source file: " + DiaManTUtils.getStackTrace(e));
			throw new InitializationException("Platform Config Parser Could not read source file: " + ExceptionUtils.getRootCauseMessage(e));
		}
		if (doc == null) {
			logger.logError("PlatformConfigParser:> Could NOT parse config parser.");
			throw new InitializationException("Could NOT parse config parser.");
		}
		// getRootChildren rejects a null root or a root not named DiaManT before any option is
		// read.
		Element rootElement = doc.getDocumentElement();
		try {
			NodeList nodeList = getRootChildren(rootElement);
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (isElementNode(node)) {
					// Other root children are skipped without a warning. Several PlatformOptions
					// elements are parsed in document order, so later values overwrite earlier
					// ones, except the lists and maps that append.
					if ("PlatformOptions".equals(node.getNodeName())) {
						parseElement(node);
					}
				}
			}
		} catch (Exception e) {
			// Catches unchecked errors raised by the parse methods, so that a missing mandatory
			// attribute becomes an InitializationException here. A missing attribute shows up as a
			// NullPointerException from getNamedItem(...).getNodeValue(); a bad ASR port shows up
			// as a NumberFormatException.
			logger.logError("PlatformConfigParser:> Exception whilie parsing configuration: " + ExceptionUtils.getStackTrace(e));
			throw new InitializationException("Platform Config Parser Exception whilie parsing configuration: " + ExceptionUtils.getRootCauseMessage(e));
		}
		logger.logInfo("PlatformConfigParser:> XML file parsed");
	}

	/**
	 * Returns all child nodes, text and comment nodes included. Callers filter them with
	 * isElementNode.
	 */
	private NodeList getRootChildren(Node rootElement) throws InitializationException {
		if (rootElement != null && rootElement.getNodeName().equals("DiaManT")) {
			return rootElement.getChildNodes();
		}
		throw new InitializationException("DiaManT Root node not found");
	}


	@Override
	public void parseElement(Node node) throws InitializationException {
		logger.log("PlatformConfigParser:> Parsing Platform Options...");
		// Added per PlatformOptions element before its children are read, so "undefined" always
		// precedes configured slot values. Two PlatformOptions elements add it twice.
		fieldValuesToIgnore.add("undefined");
		NodeList nc = node.getChildNodes();
		for (int i = 0; i < nc.getLength(); i++) {
			if (isElementNode(nc.item(i))) {
				if ("InstanceName".equals(nc.item(i).getNodeName())) {
					parseInstanceName(nc.item(i));
				}
				else if ("InactiveSessionTimeout".equals(nc.item(i).getNodeName())) {
					parseInactiveSessionTimeout(nc.item(i));
				}
				else if ("LoadAppsOnStartup".equals(nc.item(i).getNodeName())) {
					parseLoadAppsOnStartup(nc.item(i));
				}
				else if ("CopyCustomJarFiles".equals(nc.item(i).getNodeName())) {
					parseCopyCustomJarFiles(nc.item(i));
				}
				else if ("AdminPageOptions".equals(nc.item(i).getNodeName())) {
					parseAdminPageOptions(nc.item(i));
				}
				else if ("LogRecycleService".equals(nc.item(i).getNodeName())) {
					parseLogRecycleService(nc.item(i));
				}
				else if ("SlotValueToIgnore".equals(nc.item(i).getNodeName())) {
					parseSlotValueToIgnore(nc.item(i));
				}
				else if ("DRTOptions".equals(nc.item(i).getNodeName())) {
					parseDrtOptions(nc.item(i));
				}
				else if ("UserProfiling".equals(nc.item(i).getNodeName())) {
					parseUserProfiling(nc.item(i));
				}
				else if ("CheckCommasOnFloats".equals(nc.item(i).getNodeName())) {
					parseCheckCommasOnFloats(nc.item(i));
				}
				else if ("OmIVRServer".equals(nc.item(i).getNodeName()) && !omIVRServerIgnored) {
					parseOmIVRServer(nc.item(i));
				}
				else if ("Aliases".equals(nc.item(i).getNodeName()) || "HostAliases".equals(nc.item(i).getNodeName())) {
					parseAliases(nc.item(i));
				}
				else if ("AutoComplete".equals(nc.item(i).getNodeName())) {
					parseAutoComplete(nc.item(i));
				}
				else if ("DialogID".equals(nc.item(i).getNodeName())) {
					parseDialogId(nc.item(i));
				}
				else if ("AsrManager".equals(nc.item(i).getNodeName())) {
					parseAsrManager(nc.item(i));
				}
				else if ("Hubot".equals(nc.item(i).getNodeName())) {
					parseHubot(nc.item(i));
				}
				else if ("OmAccounts".equals(nc.item(i).getNodeName())) {
					parseOmAccounts(nc.item(i));
				}
				else if ("VaultSettings".equals(nc.item(i).getNodeName())) {
					parseVaultSettings(nc.item(i));
				}
				else if ("License".equals(nc.item(i).getNodeName())) {
					parseLicense(nc.item(i));
				}
				else if ("DialogsApiToken".equals(nc.item(i).getNodeName())) {
					parseDialogsApiToken(nc.item(i));
				}
				else if ("AutoCorrect".equals(nc.item(i).getNodeName())) {
					parseAutoCorrect(nc.item(i));
				}
				else if ("DatabaseProvider".equals(nc.item(i).getNodeName()) || "DRTOptions".equals(nc.item(i).getNodeName())) {
					parseDatabaseProvider(nc.item(i));
				}
				else {
					logger.logWarning("PlatformConfigParser:> Unknown node ignored: " + nc.item(i).getNodeName());
				}

			}
		}
	}

	/**
	 * The node is never null when called from parseElement; the guard only covers direct calls.
	 */
	private void parseAutoCorrect(Node node) throws InitializationException {
		if (node == null) {
			return;
		}

		// Boolean.parseBoolean ignores case, so "TRUE" enables the service. A missing attribute or
		// any other text disables it.
		boolean autoCorrectEnabled = (node.getAttributes().getNamedItem("enabled") != null
				&& Boolean.parseBoolean(node.getAttributes().getNamedItem("enabled").getNodeValue()));

		String host;
		int port = 0;

		if (node.getAttributes().getNamedItem("host") != null) {
			host = node.getAttributes().getNamedItem("host").getNodeValue();
		} else {
			// Thrown before any field changes, so an earlier AutoCorrect configuration would
			// survive only if the exception were swallowed; parseFile rethrows it.
			throw new InitializationException("Missing mandatory 'host' configuration for auto correct service." );
		}

		if (node.getAttributes().getNamedItem("port") != null) {
			try {
				// A value such as "80a" fails here and is reported only as "Incorrect port.",
				// without the bad text.
				port = Integer.parseInt(node.getAttributes().getNamedItem("port").getNodeValue());
			} catch (NumberFormatException e) {
				throw new InitializationException("Incorrect port.");
			}
		} else {
			throw new InitializationException("Missing mandatory 'port' configuration for auto correct service.");
		}
		autoCorrectConfiguration = new AutoCorrectConfiguration.AutoCorrectOptionsBuilder()
				.enabled(autoCorrectEnabled)
				.host(host)
				.port(port)
				.build();
	}

	private void parseDialogsApiToken(Node node) {
		if (node == null) {
			return;
		}
		// Absent or non-"true" values leave the API token feature off, overwriting any earlier
		// element's setting.
		dialogsApiTokenEnabled = (node.getAttributes().getNamedItem("enabled") != null
				&& Boolean.parseBoolean(node.getAttributes().getNamedItem("enabled").getNodeValue()));
	}

	/**
	 * Any absent or non-boolean attribute text gives false, through the empty string returned by
	 * getStringAttribute.
	 */
	private boolean getBooleanAttribute(NamedNodeMap attributes, final String attribute) {
		return Boolean.parseBoolean(getStringAttribute(attributes, attribute));
	}

	/**
	 * getNamedItem returns null for a missing attribute, so getNodeValue throws. The catch turns
	 * that into the empty string instead of an error.
	 */
	private String getStringAttribute(NamedNodeMap attributes, final String attribute) {
		Node node = attributes.getNamedItem(attribute);
		String result = "";
		try {
			result = node.getNodeValue();
		} catch (Exception ex) {
			// missing attribute: keep the empty value
			result = "";
		}
		return result;
	}

	private void parseVaultSettings(Node node) {
		if (node == null) {
			return;
		}
		// All three vault attributes are optional. A missing address becomes "", and a missing
		// enabled flag becomes false.
		NamedNodeMap attributes = node.getAttributes();
		String primaryAddress = getStringAttribute(attributes, "primaryAddress");
		String backupAddress = getStringAttribute(attributes, "backupAddress");
		boolean enabled = getBooleanAttribute(attributes, "enabled");
		logger.log("PlatformConfigParser:> Vault primary server: " + primaryAddress);
		logger.log("PlatformConfigParser:> Vault backup server: " + backupAddress);
		logger.log("PlatformConfigParser:> Vault enabled: " + enabled);
		securitySettings = new SecuritySettings(primaryAddress, backupAddress, enabled);
	}

	private void parseOmAccounts(Node node) {
		if (node == null) {
			return;
		}

		// The host attribute is mandatory. Without it the NullPointerException ends parsing
		// through parseFile's catch.
		omAccountsHost = node.getAttributes().getNamedItem("host").getNodeValue();
		logger.log("PlatformConfigParser:> OmAccounts host: " + omAccountsHost);
	}

	private void parseDrtOptions(Node node) {
		if (node == null) {
			return;
		}
		// A DRTOptions element without linkUrl resets the URL to the same default the constructor
		// sets, rather than keeping an earlier value.
		drtUrl = node.getAttributes().getNamedItem("linkUrl") != null ? node.getAttributes().getNamedItem("linkUrl").getNodeValue() : "/OmDRTViewer/";
		logger.log("PlatformConfigParser:> DRT host: " + drtUrl);
	}

	private void parseLicense(Node node) {
		if (node == null) {
			return;
		}
		// Primary host and port are mandatory and kept as strings. The secondary pair defaults to
		// empty strings.
		String host = node.getAttributes().getNamedItem("host").getNodeValue();
		String port = node.getAttributes().getNamedItem("port").getNodeValue();
		String secondaryHost = node.getAttributes().getNamedItem("secondaryHost") != null ? node.getAttributes().getNamedItem("secondaryHost").getNodeValue() : "";
		String secondaryPort = node.getAttributes().getNamedItem("secondaryPort") != null ? node.getAttributes().getNamedItem("secondaryPort").getNodeValue() : "";
		licenseServer = new LicenseServer(host, port, secondaryHost, secondaryPort);
	}

	private void parseHubot(Node node) {
		if (node == null) {
			return;
		}

		// Mandatory main host. Each Hubot element resets the alternate host, so a later element
		// without alternateHost clears an earlier one.
		hubotHost = node.getAttributes().getNamedItem("host").getNodeValue();
		if (node.getAttributes().getNamedItem("alternateHost") != null) {
			alternateHubotHost = node.getAttributes().getNamedItem("alternateHost").getNodeValue();
			logger.logInfo("PlatformConfigParser:> Hubot hosts: [main: " + hubotHost + "] [alternate: " + alternateHubotHost + "]");
		} else {
			// A null alternate makes switchToAlternateHubotHost do nothing.
			alternateHubotHost = null;
			logger.log("PlatformConfigParser:> Hubot host: " + hubotHost);
		}
	}


	/**
	 * Local defaults apply per AsrManager element: enabled, a 400 ms check period handed down to
	 * servers, and AsrManager.DEFAULT_POLICY. The result replaces any earlier asrManagerConfig.
	 */
	private void parseAsrManager(Node node) {
		boolean enabled = true;
		long checkPeriod = 400L;
		AsrManager.Policy policy = AsrManager.DEFAULT_POLICY;
		List<AsrServerConfig> config = new ArrayList<>();

		if (node == null) {
			return;
		}

		if (node.getAttributes().getNamedItem("enabled") != null) {
			// Exact, case-sensitive comparison, so "TRUE" disables the manager, unlike the
			// Boolean.parseBoolean checks elsewhere in this class.
			enabled = "true".equals(node.getAttributes().getNamedItem("enabled").getNodeValue());
		}

		if (node.getAttributes().getNamedItem("checkPeriod") != null) {
			// The time string is converted by DiaManTUtils. The result is only the fallback for
			// ASR children that lack their own checkPeriod.
			checkPeriod = DiaManTUtils.parseTimeStringToMilliSeconds(node.getAttributes().getNamedItem("checkPeriod").getNodeValue());
		}

		if (node.getAttributes().getNamedItem("policy") != null) {
			try {
				// The value must match an enum constant name exactly. An unknown name keeps the
				// default policy and logs a warning instead of failing.
				policy = AsrManager.Policy.valueOf(node.getAttributes().getNamedItem("policy").getNodeValue());
			} catch (IllegalArgumentException e) {
				logger.logWarning("PlatformConfigParser:> ASRManager:> Unknown Policy value. Continue using the default policy.");
			}
		}

		NodeList nc = node.getChildNodes();
		for (int i = 0; i < nc.getLength(); i++) {
			if (isElementNode(nc.item(i))) {
				// Only ASR children are read; other child elements are skipped silently. An
				// AsrManager with no ASR children yields an empty server list.
				if ("ASR".equals(nc.item(i).getNodeName())) {
					AsrServerConfig sConfig = parseAsrServer(nc.item(i), checkPeriod);
					if (sConfig != null) {
						config.add(sConfig);
					}
				}
			}
		}

		asrManagerConfig = new ASRManagerConfig(enabled, policy, config);
	}

	/**
	 * Returns null only for a null node. Every optional attribute has a default: localhost, 4990,
	 * cluster "base", a 400 ms connection timeout, and the manager's check period. The name
	 * attribute is mandatory.
	 */
	private AsrServerConfig parseAsrServer(Node node, long checkPeriod) {
		if (node == null) return null;
		String address = "localhost";
		int port = 4990;
		String cluster = "base";
		long connectionTimeout = 400L;
		// For example, with a manager checkPeriod of 400 and no checkPeriod on this ASR element,
		// the server gets 400. Its own attribute replaces the value for this server only.
		long clusterCheckPeriod = checkPeriod;

		String name = node.getAttributes().getNamedItem("name").getNodeValue();

		if (node.getAttributes().getNamedItem("host") != null) {
			address = node.getAttributes().getNamedItem("host").getNodeValue();
		}

		if (node.getAttributes().getNamedItem("port") != null) {
			// A non-numeric port is not caught here. The NumberFormatException aborts the whole
			// parse through parseFile.
			port = Integer.parseInt(node.getAttributes().getNamedItem("port").getNodeValue());
		}

		if (node.getAttributes().getNamedItem(CLUSTER_ATTRIBUTE) != null) {
			cluster = node.getAttributes().getNamedItem(CLUSTER_ATTRIBUTE).getNodeValue();
		}

		if (node.getAttributes().getNamedItem(CHECK_PERIOD_ATTRIBUTE) != null) {
			clusterCheckPeriod = DiaManTUtils.parseTimeStringToMilliSeconds(node.getAttributes().getNamedItem(CHECK_PERIOD_ATTRIBUTE).getNodeValue());
		}

		if (node.getAttributes().getNamedItem("connectionTimeout") != null) {
			connectionTimeout = DiaManTUtils.parseTimeStringToMilliSeconds(node.getAttributes().getNamedItem("connectionTimeout").getNodeValue());
		}

		return new AsrServerConfig(name, cluster, port, address, connectionTimeout, clusterCheckPeriod);
	}


	/**
	 * Unlike the other parse methods there is no null guard, because parseElement never passes
	 * null. Every attribute is optional, and the result replaces the constructor's builder
	 * defaults entirely.
	 */
	private void parseDatabaseProvider(Node node) throws InitializationException {
		boolean isEnabled = node.getAttributes().getNamedItem("enabled") != null && Boolean.parseBoolean(node.getAttributes().getNamedItem("enabled").getNodeValue());

		int queryTimeout;
		int promptSize;
		int maxEventsLength;
		int diskStorageLowerLimit;
		int diskStorageUpperLimit;
		int initialPoolSize;
		int minPoolSize;
		int maxPoolSize;
		int maxStatements;
		int acquireIncrement;
		int queueWarnSize;
		int acquireRetryAttempts;
		int acquireRetryDelay;
		int checkoutTimeout;
		int maxIdleTimeExcessConnections;
		int initialDelay;
		int period;
		try {
			// Every integer attribute is parsed inside this one try, so a single bad value stops
			// the method and the old databaseOptions stay in place. The exception carries the
			// parse error text rather than the attribute name.
			queueWarnSize = node.getAttributes().getNamedItem("warnIfStepQueueReaches") != null ? Integer.parseInt(node.getAttributes().getNamedItem("warnIfStepQueueReaches").getNodeValue()) : 1;
			queryTimeout = node.getAttributes().getNamedItem("queryTimeout") != null ? Integer.parseInt(node.getAttributes().getNamedItem("queryTimeout").getNodeValue()) : 8;
			promptSize = node.getAttributes().getNamedItem("promptSize") != null ? Integer.parseInt(node.getAttributes().getNamedItem("promptSize").getNodeValue()) : 2040;
			maxEventsLength = node.getAttributes().getNamedItem("maxEventsLength") != null ? Integer.parseInt(node.getAttributes().getNamedItem("maxEventsLength").getNodeValue()) : 4088;
			diskStorageUpperLimit = node.getAttributes().getNamedItem("diskStorageUpperLimit") != null ? Integer.parseInt(node.getAttributes().getNamedItem("diskStorageUpperLimit").getNodeValue()) : 2048;
			diskStorageLowerLimit = node.getAttributes().getNamedItem("diskStorageLowerLimit") != null ? Integer.parseInt(node.getAttributes().getNamedItem("diskStorageLowerLimit").getNodeValue()) : 1024;
			initialPoolSize = node.getAttributes().getNamedItem("initialPoolSize") != null ? Integer.parseInt(node.getAttributes().getNamedItem("initialPoolSize").getNodeValue()) : 1;
			minPoolSize = node.getAttributes().getNamedItem("minPoolSize") != null ? Integer.parseInt(node.getAttributes().getNamedItem("minPoolSize").getNodeValue()) : 5;
			maxPoolSize = node.getAttributes().getNamedItem("maxPoolSize") != null ? Integer.parseInt(node.getAttributes().getNamedItem("maxPoolSize").getNodeValue()) : 50;
			maxStatements = node.getAttributes().getNamedItem("maxStatements") != null ? Integer.parseInt(node.getAttributes().getNamedItem("maxStatements").getNodeValue()) : 0;
			acquireIncrement = node.getAttributes().getNamedItem("acquireIncrement") != null ? Integer.parseInt(node.getAttributes().getNamedItem("acquireIncrement").getNodeValue()) : 10;
			acquireRetryAttempts = node.getAttributes().getNamedItem("acquireRetryAttempts") != null ? Integer.parseInt(node.getAttributes().getNamedItem("acquireRetryAttempts").getNodeValue()) : 3;
			acquireRetryDelay = node.getAttributes().getNamedItem("acquireRetryDelay") != null ? Integer.parseInt(node.getAttributes().getNamedItem("acquireRetryDelay").getNodeValue()) : 1000;
			checkoutTimeout = node.getAttributes().getNamedItem("checkoutTimeout") != null ? Integer.parseInt(node.getAttributes().getNamedItem("checkoutTimeout").getNodeValue()) : 3000;
			maxIdleTimeExcessConnections = node.getAttributes().getNamedItem("maxIdleTimeExcessConnections") != null
					? Integer.parseInt(node.getAttributes().getNamedItem("maxIdleTimeExcessConnections").getNodeValue())
					: 1200;
			initialDelay = node.getAttributes().getNamedItem("initialDelay") != null ? Integer.parseInt(node.getAttributes().getNamedItem("initialDelay").getNodeValue()) : 30;
			period = node.getAttributes().getNamedItem("period") != null ? Integer.parseInt(node.getAttributes().getNamedItem("period").getNodeValue()) : 120;
		} catch (NumberFormatException e) {
			throw new InitializationException("Cannot convert to number: " + ExceptionUtils.getRootCauseMessage(e));
		}

		// autoReconnect, saveDialogsOnDisk and testConnectionOnCheckout use "== null ||", so they
		// default to true when absent. The remaining flags use "!= null &&" and default to false.
		// For example, autoReconnect="no" gives false.
		boolean autoReconnect = node.getAttributes().getNamedItem("autoReconnect") == null
				|| Boolean.parseBoolean(node.getAttributes().getNamedItem("autoReconnect").getNodeValue());

		boolean saveDialogsOnDisk = node.getAttributes().getNamedItem("saveDialogsOnDisk") == null
				|| Boolean.parseBoolean(node.getAttributes().getNamedItem("saveDialogsOnDisk").getNodeValue());

		boolean saveAudiosOnDisk = node.getAttributes().getNamedItem("saveAudiosOnDisk") != null
				&& Boolean.parseBoolean(node.getAttributes().getNamedItem("saveAudiosOnDisk").getNodeValue());

		boolean testConnectionOnCheckout = node.getAttributes().getNamedItem("testConnectionOnCheckout") == null
				|| Boolean.parseBoolean(node.getAttributes().getNamedItem("testConnectionOnCheckout").getNodeValue());

		boolean saveAudiosOnDatabase = node.getAttributes().getNamedItem("saveAudiosOnDatabase") != null
				&& Boolean.parseBoolean(node.getAttributes().getNamedItem("saveAudiosOnDatabase").getNodeValue());

		boolean fullSensitiveDataMaskingOnDisk = node.getAttributes().getNamedItem("fullSensitiveDataMaskingOnDisk") != null
				&& Boolean.parseBoolean(node.getAttributes().getNamedItem("fullSensitiveDataMaskingOnDisk").getNodeValue());

		boolean hasWSLogging = node.getAttributes().getNamedItem("wsLogging") != null
				&& Boolean.parseBoolean(node.getAttributes().getNamedItem("wsLogging").getNodeValue());

		boolean isWSLoggingVerbose = node.getAttributes().getNamedItem("wsLoggingVerbose") != null
				&& Boolean.parseBoolean(node.getAttributes().getNamedItem("wsLoggingVerbose").getNodeValue());

		// Every string setting falls back to the empty string when its attribute is absent.
		String dbType = node.getAttributes().getNamedItem("dbType") != null ? node.getAttributes().getNamedItem("dbType").getNodeValue() : "";

		String connectionUrl = node.getAttributes().getNamedItem("url") != null ? node.getAttributes().getNamedItem("url").getNodeValue() : "";

		String username = node.getAttributes().getNamedItem("username") != null ? node.getAttributes().getNamedItem("username").getNodeValue() : "";

		String password = node.getAttributes().getNamedItem("password") != null ? node.getAttributes().getNamedItem("password").getNodeValue() : "";

		String dialogsStoragePath = node.getAttributes().getNamedItem("dialogsStoragePath") != null ? node.getAttributes().getNamedItem("dialogsStoragePath").getNodeValue() : "";

		String audiosLocalPath = node.getAttributes().getNamedItem("audiosLocalPath") != null ? node.getAttributes().getNamedItem("audiosLocalPath").getNodeValue() : "";

		String dialect = node.getAttributes().getNamedItem("dialect") != null ? node.getAttributes().getNamedItem("dialect").getNodeValue() : "";

		String preferredTestQuery = node.getAttributes().getNamedItem("preferredTestQuery") != null ? node.getAttributes().getNamedItem("preferredTestQuery").getNodeValue() : "";

		String driver = node.getAttributes().getNamedItem("driver") != null ? node.getAttributes().getNamedItem("driver").getNodeValue() : "";

		String implJar = node.getAttributes().getNamedItem("implJar") != null ? node.getAttributes().getNamedItem("implJar").getNodeValue() : "";

		String implClass = node.getAttributes().getNamedItem("implClass") != null ? node.getAttributes().getNamedItem("implClass").getNodeValue() : "";

		databaseOptions = DatabaseOptions.builder()
				.enabled(isEnabled)
				.queryTimeout(queryTimeout)
				.promptSize(promptSize)
				.maxEventsLength(maxEventsLength)
				.diskStorageLowerLimit(diskStorageLowerLimit)
				.diskStorageUpperLimit(diskStorageUpperLimit)
				.initialPoolSize(initialPoolSize)
				.minPoolSize(minPoolSize)
				.maxPoolSize(maxPoolSize)
				.maxStatements(maxStatements)
				.acquireIncrement(acquireIncrement)
				.queueWarnSize(queueWarnSize)
				.acquireRetryAttempts(acquireRetryAttempts)
				.acquireRetryDelay(acquireRetryDelay)
				.checkoutTimeout(checkoutTimeout)
				.maxIdleTimeExcessConnections(maxIdleTimeExcessConnections)
				.autoReconnect(autoReconnect)
				.saveAudiosOnDisk(saveAudiosOnDisk)
				.saveAudiosOnDatabase(saveAudiosOnDatabase)
				.saveDialogsOnDisk(saveDialogsOnDisk)
				.testConnectionOnCheckout(testConnectionOnCheckout)
				.dbType(dbType)
				.connectionUrl(connectionUrl)
				.username(username)
				.password(password)
				.dialogsStoragePath(dialogsStoragePath)
				.audiosLocalPath(audiosLocalPath)
				.dialect(dialect)
				.preferredTestQuery(preferredTestQuery)
				.driver(driver)
				.initialDelay(initialDelay)
				.period(period)
				.implementationJar(implJar)
				.implementationClass(implClass)
				.fullSensitiveDataMaskingOnDisk(fullSensitiveDataMaskingOnDisk)
				.hasWSLogging(hasWSLogging)
				.wsLoggingVerbose(isWSLoggingVerbose)
				.build();
	}



	private void parseOmIVRServer(Node node) {
		if (node == null) return;

		// Starts from enabled false and defaults of 10, 100 and 4573. A bad number logs a warning
		// and keeps its default instead of failing the parse.
		boolean enabled = false;

		String poolSizeValue = "";
		String maximumPoolSizeValue = "";
		String portValue = "";

		if (node.getAttributes().getNamedItem("enabled") != null) {
			// Case-insensitive, so "True" enables the server.
			enabled = "true".equalsIgnoreCase(node.getAttributes().getNamedItem("enabled").getNodeValue());
		}

		if (node.getAttributes().getNamedItem("poolSize") != null) {
			poolSizeValue = node.getAttributes().getNamedItem("poolSize").getNodeValue();
		}

		if (node.getAttributes().getNamedItem("maximumPoolSize") != null) {
			maximumPoolSizeValue = node.getAttributes().getNamedItem("maximumPoolSize").getNodeValue();
		}

		if (node.getAttributes().getNamedItem("port") != null) {
			portValue = node.getAttributes().getNamedItem("port").getNodeValue();
		}

		// Variable name passed to OmIVRParams; it defaults to "TRANSFER" unless the element
		// overrides it.
		String appToAppVariable = "TRANSFER";
		if (node.getAttributes().getNamedItem("appToAppVariable") != null)
			appToAppVariable = node.getAttributes().getNamedItem("appToAppVariable").getNodeValue();

		int poolSize = 10;
		int maximumPoolSize = 100;
		int port = 4573;

		try {
			// An empty attribute counts as absent and keeps the default silently, while text such
			// as "ten" keeps the default with a warning.
			if (StringUtils.isNotEmpty(poolSizeValue)) {
				poolSize = Integer.parseInt(poolSizeValue);
			}
		}
		catch (NumberFormatException e) {
			logger.logWarning("PlatformConfigParser:> NumberFormatException on poolSize option (poolSize=" + poolSizeValue + "): Default value will be used instead ");
		}

		try {
			if (StringUtils.isNotEmpty(maximumPoolSizeValue)) {
				maximumPoolSize = Integer.parseInt(maximumPoolSizeValue);
			}
		}
		catch (NumberFormatException e) {
			logger.logWarning("PlatformConfigParser:> NumberFormatException on maxPoolSize option (maxPoolSize=" + maximumPoolSizeValue + "): Default value will be used instead ");
		}

		try {
			if (StringUtils.isNotEmpty(portValue)) {
				port = Integer.parseInt(portValue);
			}
		}
		catch (NumberFormatException e) {
			logger.logWarning("PlatformConfigParser:> NumberFormatException on port option (port=" + portValue + "): Default value will be used instead ");
		}

		// Replaces any OmIVRParams built from an earlier OmIVRServer element.
		omIVRParams = new OmIVRParams(enabled, poolSize, maximumPoolSize, port,appToAppVariable);

		logger.logInfo("PlatformConfigParser:> OmIVRServer is enabled: " + omIVRParams.isEnabled());
		logger.logInfo("PlatformConfigParser:> OmIVRServer pool size: " + omIVRParams.getPoolSize());
		logger.logInfo("PlatformConfigParser:> OmIVRServer max pool size: " + omIVRParams.getMaxPoolSize());
	}

	private void parseUserProfiling(Node node) {
		if (node == null) return;

		// The enabled attribute is mandatory. Only a case-insensitive "true" turns profiling on.
		boolean enabled = "true".equalsIgnoreCase(node.getAttributes().getNamedItem("enabled").getNodeValue());

		String ANIsToIgnore = "";
		int matchesOnLastDigits = 10;
		// When profiling is off, the ANIsToIgnore child and the matchOnLastDigits attribute are
		// not read, so the result is always disabled, 10 digits, empty ignore text.
		if (enabled) {
			NodeList nc = node.getChildNodes();
			for (int j = 0; j < nc.getLength(); j++) {
				if (isElementNode(nc.item(j))) {
					if ("ANIsToIgnore".equals(nc.item(j).getNodeName())) {
						// When several ANIsToIgnore children exist, the last one's value is kept.
						ANIsToIgnore = getElementValue(nc.item(j));
					}
				}
			}

			if (node.getAttributes().getNamedItem("matchOnLastDigits") != null) {
				String matchesOnLastDigitsValue = node.getAttributes().getNamedItem("matchOnLastDigits").getNodeValue();
				try {
					// An unparsable value keeps the default of 10 after a warning.
					matchesOnLastDigits = Integer.parseInt(matchesOnLastDigitsValue);
				}
				catch (NumberFormatException e) {
					logger.logWarning("PlatformConfigParser:> Cannot parse attribute '' of to a number! Ignoring it." +
							" Using the default value."
					);
				}
			}
		}

		profileOptions = new ProfileOptions(enabled, matchesOnLastDigits, ANIsToIgnore);
		logger.log(profileOptions.toString());
	}

	private void parseInstanceName(Node node) {
		if (node == null) return;

		// The value attribute is mandatory. url, cluster and site are optional; when absent they
		// keep whatever an earlier element or the constructor left, which is "" for the URL and
		// null for cluster and site.
		diamantInstanceName = node.getAttributes().getNamedItem("value").getNodeValue();

		if (node.getAttributes().getNamedItem("url") != null) {
			diamantURL = node.getAttributes().getNamedItem("url").getNodeValue();
		}
		logger.log("PlatformConfigParser:> Instance name: " + diamantURL);

		if (node.getAttributes().getNamedItem("cluster") != null) {
			diamantCluster = node.getAttributes().getNamedItem("cluster").getNodeValue();
		}
		logger.log("PlatformConfigParser:> Cluster: " + diamantCluster);

		if (node.getAttributes().getNamedItem("site") != null) {
			diamantSite = node.getAttributes().getNamedItem("site").getNodeValue();
		}
		logger.log("PlatformConfigParser:> Site: " + diamantSite);
	}

	private void parseAliases(Node node) {
		if (node == null) return;
		// A fresh map per element means a second Aliases or HostAliases element discards every
		// alias read before it.
		aliases = new HashMap<>();

		NodeList nc = node.getChildNodes();
		for (int i = 0; i < nc.getLength(); i++) {
			if (isElementNode(nc.item(i))) {
				// First child form: alias elements with name and value, both mandatory.
				if ("alias".equals(nc.item(i).getNodeName())) {
					String key = nc.item(i).getAttributes().getNamedItem("name").getNodeValue();
					String value = nc.item(i).getAttributes().getNamedItem("value").getNodeValue();
					// HashMap.put lets a later duplicate key overwrite the earlier value, across
					// both child forms.
					aliases.put(key, value);
					logger.log("alias name '" + key + "' parsed with value: " + value);
				}
			}
			if (isElementNode(nc.item(i))) {
				// Second child form: host elements, whose alias attribute is the key and url
				// attribute the value. Both are mandatory.
				if ("host".equals(nc.item(i).getNodeName())) {
					String key = nc.item(i).getAttributes().getNamedItem("alias").getNodeValue();
					String value = nc.item(i).getAttributes().getNamedItem("url").getNodeValue();
					aliases.put(key, value);
					logger.log("alias '" + key + "'set on: " + value);
				}
			}
		}
	}

	private void parseDialogId(Node node) {
		if (node == null) return;

		// Without a size attribute the current size is kept, which is 32 unless an earlier
		// DialogID element changed it.
		if (node.getAttributes().getNamedItem("size") != null) {
			String value = node.getAttributes().getNamedItem("size").getNodeValue();
			dialogIDSize = 0;
			try {
				// Any integer is stored as given, with no range check. For example, size="16"
				// stores 16, while size="abc" falls back to 32 in the catch.
				dialogIDSize = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				logger.logError("PlatformConfigParser:> Dialog ID size cannot be converted to number. Using default dialog size.");
				dialogIDSize = DEFAULT_DIALOG_ID_SIZE;
			}
			logger.logInfo("PlatformConfigParser:> Dialog ID size: " + dialogIDSize);
		}

		if (node.getAttributes().getNamedItem("prefix") != null) {
			// The prefix stays null unless some DialogID element carries a prefix attribute.
			dialogIDPrefix = node.getAttributes().getNamedItem("prefix").getNodeValue();
			logger.logInfo("PlatformConfigParser:> Dialog ID prefix: " + dialogIDPrefix);
		}
	}


	private void parseAutoComplete(Node node) {
		if (node == null) return;

		// The enabled attribute is mandatory. A missing one fails the parse, and any value other
		// than a case-insensitive "true" disables autocomplete.
		formAutoCompleteEnabled = "true".equalsIgnoreCase(node.getAttributes().getNamedItem("enabled").getNodeValue());
		logger.logInfo("PlatformConfigParser:> Form AutoComplete enabled: " + formAutoCompleteEnabled);
	}

	private void parseCheckCommasOnFloats(Node node) {
		if (node == null) return;

		// The value attribute is mandatory and read case-insensitively.
		checkCommasOnFloats = "true".equalsIgnoreCase(node.getAttributes().getNamedItem("value").getNodeValue());
		logger.logInfo("PlatformConfigParser:> CheckCommas on float numbers (for GVP platformms) set to: " + checkCommasOnFloats);
	}

	private void parseInactiveSessionTimeout(Node node) {
		if (node == null) return;

		// Both attributes are mandatory and are converted to milliseconds by DiaManTUtils.
		String timeoutValue = node.getAttributes().getNamedItem("timeout").getNodeValue();
		String checkIntervalValue = node.getAttributes().getNamedItem("checkInterval").getNodeValue();

		long timeoutValueLong = DiaManTUtils.parseTimeStringToMilliSeconds(timeoutValue);
		// Only a positive result is applied. Zero or a negative result keeps the previous value,
		// which is 0 unless set before.
		if (timeoutValueLong > 0) {
			inactiveSessionTimeout = timeoutValueLong;
		}

		long checkIntervalLong = DiaManTUtils.parseTimeStringToMilliSeconds(checkIntervalValue);
		if (checkIntervalLong > 0) {
			inactiveSessionCheckInterval = checkIntervalLong;
		}
		logger.logInfo("PlatformConfigParser:> Inactive session timeout: " + DiaManTUtils.parseTimeLongToString(inactiveSessionTimeout)
				+ ", Check iterval: " + DiaManTUtils.parseTimeLongToString(inactiveSessionCheckInterval));
	}


	private void parseAdminPageOptions(Node node) {
		if (node == null) return;

		// Both attributes are mandatory. Each becomes true only for a case-insensitive "true",
		// replacing the constructor defaults of true and false.
		showTodayReportsByDefault = "true".equalsIgnoreCase(node.getAttributes().getNamedItem("showTodayReportsByDefault").getNodeValue());
		showTodayLogsByDefault = "true".equalsIgnoreCase(node.getAttributes().getNamedItem("showTodayLogsByDefault").getNodeValue());
		logger.log("PlatformConfigParser:> AdminPage Options: "
				+ "showTodayReportsByDefault: " + showTodayReportsByDefault + ", " + "showTodayLogsByDefault: " + showTodayLogsByDefault);
	}


	private void parseLogRecycleService(Node node) {
		if (node == null) return;

		// enabled and timeToRun are both mandatory. timeToRun is stored as raw text even when
		// recycling is disabled.
		logRecyclingEnabled = "true".equalsIgnoreCase(node.getAttributes().getNamedItem("enabled").getNodeValue());
		logRecyclingTimeToRun = node.getAttributes().getNamedItem("timeToRun").getNodeValue();
		if (logRecyclingEnabled) {
			logger.log("LogRecycleService is active. Time to run: " + logRecyclingTimeToRun);
		} else {
			logger.log("LogRecycleService is not active.");
		}
	}

	private void parseSlotValueToIgnore(Node node) {
		if (node == null) return;

		// Each SlotValueToIgnore element appends one value and duplicates are kept. For example,
		// elements "N/A" then "none" give ["undefined", "N/A", "none"].
		String value = node.getAttributes().getNamedItem("value").getNodeValue();
		fieldValuesToIgnore.add(value);
		logger.log("PlatformConfigParser:> Slot values to ignore set to: " + fieldValuesToIgnore);
	}

	private void parseCopyCustomJarFiles(Node node) {
		if (node == null) return;

		// Replaces the constructor default of false. Only a case-insensitive "true" enables
		// copying.
		copyJarFiles = "true".equalsIgnoreCase(node.getAttributes().getNamedItem("value").getNodeValue());
		logger.logInfo("PlatformConfigParser:> CopyJarFiles set to: " + copyJarFiles);
	}

	private void parseLoadAppsOnStartup(Node node) {
		if (node == null) return;

		// Replaces the constructor default of true, so an element whose value is anything but
		// "true" turns loading off.
		loadAppsOnStartup = "true".equalsIgnoreCase(node.getAttributes().getNamedItem("value").getNodeValue());
		logger.logInfo("PlatformConfigParser:> LoadAppsOnStartup set to: " + loadAppsOnStartup);
	}


	/**
	 * Resolves "$DIAMANT_HOME" and relative paths against the home folder.
	 * "$DIAMANT_HOME/conf/a.xml" becomes home + separator + "conf/a.xml", because the prefix and
	 * the one character after it are cut off. A bare "$DIAMANT_HOME" gives the home folder. Null
	 * gives null.
	 */
	public static String replaceVariablesAtFilePath(final String filePath) {
		if (filePath == null) return null;
		String result = filePath;
		if (filePath.startsWith("$DIAMANT_HOME")) {
			// The extra character skips the separator after the prefix. Math.min keeps the index
			// in range: for the bare 13-character prefix, min(14, 13) = 13 gives an empty path
			// part.
			String path = filePath.substring(Math.min("$DIAMANT_HOME".length() + 1, filePath.length()));
			result = DialogManager.getInstance().getConfigurationManager().getDiamantHomeFolder() + File.separator + path;
		}
		else if (filePath.length() > 2 && !filePath.startsWith("/") && !filePath.startsWith("\\") && filePath.charAt(1) != ':') {
			// add the base folder
			result = DialogManager.getInstance().getConfigurationManager().getDiamantHomeFolder() + File.separator + filePath;
		}

		return result;
	}

	public String getDrtUrl() {
		return drtUrl;
	}

	public ProfileOptions getProfileOptions() {
		return profileOptions;
	}

	public int getDialogIDSize() {
		return dialogIDSize;
	}

	public String getDialogIDPrefix() {
		return dialogIDPrefix;
	}

	/**
	 * Null when the file had no Aliases or HostAliases element.
	 */
	public Map<String, String> getAliases() {
		return aliases;
	}

	/**
	 * Null when OmIVRServer was absent or ignored through the constructor flag.
	 */
	public OmIVRParams getOmIVRParams() {
		return omIVRParams;
	}

	public boolean isLogRecyclingEnabled() {
		return logRecyclingEnabled;
	}

	public String getLogRecyclingTimeToRun() {
		return logRecyclingTimeToRun;
	}

	/**
	 * Milliseconds; 0 when no positive timeout was configured.
	 */
	public long getInactiveSessionTimeout() {
		return inactiveSessionTimeout;
	}

	public long getInactiveSessionCheckInterval() {
		return inactiveSessionCheckInterval;
	}

	public boolean doCopyJarFiles() {
		return copyJarFiles;
	}

	/**
	 * Null when the file had no AsrManager element.
	 */
	public ASRManagerConfig getASRManagerConfig() {
		return asrManagerConfig;
	}

	/**
	 * Returns the parser's own list, so changes made by a caller are seen by every other caller.
	 */
	public List<String> getFieldValuesToIgnore() {
		return fieldValuesToIgnore;
	}

	public boolean doCheckCommas() {
		return checkCommasOnFloats;
	}

	public String getDiamantURL() {
		return diamantURL;
	}

	public String getDiamantInstanceName() {
		return diamantInstanceName;
	}

	public String getDiamantCluster() {
		return diamantCluster;
	}

	public String getDiamantSite() {
		return diamantSite;
	}

	/**
	 * Can change after parsing, because switchToAlternateHubotHost overwrites it.
	 */
	public String getHubotHost() {
		return hubotHost;
	}

	public String getAlternateHubotHost() {
		return alternateHubotHost;
	}

	/*
	 * Not thread safe.
	 */
	public void switchToAlternateHubotHost() {
		// After a switch both fields hold the alternate host. Later calls only repeat the
		// assignment and log, and this class keeps no copy of the original main host.
		if (alternateHubotHost == null) return; // no alternate host to switch to

		hubotHost = alternateHubotHost;
		logger.logInfo("PlatformConfigParser:> Hubot hosts now are [main: " + hubotHost + "] [alternate: " + alternateHubotHost + "]");
	}

	/**
	 * Null when the file had no AutoCorrect element.
	 */
	public AutoCorrectConfiguration getAutoCorrectConfiguration() {
		return autoCorrectConfiguration;
	}

	public String getOmAccountsHost() {
		return omAccountsHost;
	}

	public SecuritySettings getSecuritySettings() {
		return securitySettings;
	}

	public LicenseServer getLicenseServer() {
		return licenseServer;
	}

	public boolean hasDialogsApiToken() {
		return dialogsApiTokenEnabled;
	}

	/**
	 * Never null: it holds either the parsed DatabaseProvider settings or the builder defaults
	 * from the constructor.
	 */
	public DatabaseOptions getDatabaseOptions() {
		return databaseOptions;
	}
}
