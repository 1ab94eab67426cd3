package com.jalsator.diamant.parsers.platformloggingconfig;

import com.jalsator.diamant.exceptions.InitializationException;
import com.jalsator.diamant.managers.healthmanager.events.HealthOptions;
import com.jalsator.diamant.managers.healthmanager.events.RealTimeCheck;
import com.jalsator.diamant.managers.healthmanager.events.RealTimeCheckType;
import com.jalsator.diamant.managers.healthmanager.events.ScheduledCheck;
import com.jalsator.diamant.managers.healthmanager.zabbix.ZabbixSettings;
import com.jalsator.diamant.parsers.GenericParser;
import com.jalsator.diamant.parsers.LogOptions;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the platform DiaManT_Logging_Config.xml from its in-memory stream during construction. The
 * grammar is the one of the application logging file (see AppLogConfigParser): a
 * LoggingConfiguration root with LogOptions elements, here for the logTargets Servlet and VXML, and
 * Property elements, plus one HealthManager element with the health options. Construction fails
 * with the XML parser's exception if the stream is malformed.
 */
public class PlatformLogConfigParser extends GenericParser {

	private LogOptions servletLogOptions;
	private LogOptions vxmlLogOptions;
	private HealthOptions healthOptions;
	private boolean useTimezone = false;

	/**
	 * The health options keep their defaults (manager disabled) when the file has no HealthManager
	 * element. The LogOptions of a missing logTarget stay null.
	 */
	public PlatformLogConfigParser(ByteArrayInputStream configStream) throws Exception {
		super(null);
		healthOptions = new HealthOptions();
		loadConfigStream(configStream);
	}

	private void loadConfigStream(ByteArrayInputStream configStream) throws Exception {
		DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
		docBuildFactory.setIgnoringElementContentWhitespace(true);
		// external entities are not resolved
		docBuildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docBuildFactory.newDocumentBuilder();

		// A reload whose file read fails parses the same stream object again, so it is rewound to
		// its start first.
		configStream.reset();
		Document dom = docBuilder.parse(configStream);

		parseElement(dom.getDocumentElement());
	}

	@Override
	public void parseElement(Node loggingNode) throws InitializationException {
		if (!"LoggingConfiguration".equals(loggingNode.getNodeName())) {
			throw new InitializationException("LoggingConfiguration Root node not found");
		}
		NodeList children = loggingNode.getChildNodes();

		for (int i=0; i<children.getLength(); i++) {
			Node node = children.item(i);
			if (isElementNode(node)) {
				if ("LogOptions".equals(node.getNodeName())) {
					// logTarget and level are required, as in the application logging file. Any
					// logTarget other than Servlet or VXML aborts parsing.
					String logTarget = node.getAttributes().getNamedItem("logTarget").getNodeValue();
					if ("Servlet".equals(logTarget)) {
						servletLogOptions = buildLogOptions(node);
					} else if ("VXML".equals(logTarget)) {
						vxmlLogOptions = buildLogOptions(node);
					} else {
						throw new InitializationException("LogOptions logTarget '" + logTarget + "' is unknown!");
					}
				} else if ("Property".equals(node.getNodeName())) {
					parseProperty(node);
				} else if ("HealthManager".equals(node.getNodeName())) {
					parseHealthManager(node);
				}
			}
		}
	}

	/**
	 * Same attributes as the application LogOptions. The file log path defaults to
	 * $DIAMANT_HOME/logs; the server file name must hold a dot, which the rolling pattern needs.
	 */
	private LogOptions buildLogOptions(Node logOptionsNode) {
		LogOptions logOptions = new LogOptions();
		logOptions.setRootLevel(logOptionsNode.getAttributes().getNamedItem("level").getNodeValue());
		if (logOptionsNode.getAttributes().getNamedItem("enabled") != null) {
			logOptions.setIsOn("true".equalsIgnoreCase(logOptionsNode.getAttributes().getNamedItem("enabled").getNodeValue()));
		}

		boolean hasCount = false;
		boolean hasSizeLimit = false;

		NodeList nestedChildren = logOptionsNode.getChildNodes();
		for (int j=0; j<nestedChildren.getLength(); j++) {
			Node child = nestedChildren.item(j);
			if ("FileLogs".equals(child.getNodeName())) {
				logOptions.setUseFileLogs(true);
				logOptions.setFileLogPath("$DIAMANT_HOME/logs");
				logOptions.setFileLogLevel("TRACE");
				if (child.getAttributes().getNamedItem("level") != null) {
					logOptions.setFileLogLevel(child.getAttributes().getNamedItem("level").getNodeValue());
				}
				if (child.getAttributes().getNamedItem("path") != null) {
					logOptions.setFileLogPath(child.getAttributes().getNamedItem("path").getNodeValue());
				}
				if (child.getAttributes().getNamedItem("filename") != null) {
					logOptions.setFileLogFilename(child.getAttributes().getNamedItem("filename").getNodeValue());
				}
				if (child.getAttributes().getNamedItem("append") != null) {
					logOptions.setFileLogAppend("true".equals(child.getAttributes().getNamedItem("append").getNodeValue()));
				}
				if (child.getAttributes().getNamedItem("sizeLimit") != null) {
					logOptions.setSizeLimit(Integer.parseInt(child.getAttributes().getNamedItem("sizeLimit").getNodeValue()));
					hasSizeLimit = true;
				}
				if (child.getAttributes().getNamedItem("count") != null) {
					logOptions.setCount(Integer.parseInt(child.getAttributes().getNamedItem("count").getNodeValue()));
					hasCount = true;
				}
				if (child.getAttributes().getNamedItem("compression") != null) {
					logOptions.setLogFileCompression("true".equals(child.getAttributes().getNamedItem("compression").getNodeValue()));
				}
			} else if ("ConsoleLogs".equals(child.getNodeName())) {
				logOptions.setUseConsoleLogs(true);
				logOptions.setConsoleLogLevel("INFO");
				if (child.getAttributes().getNamedItem("level") != null) {
					logOptions.setConsoleLogLevel(child.getAttributes().getNamedItem("level").getNodeValue());
				}
			}
		}
		// Paths are fixed once, after all children, so ConsoleLogs may come before FileLogs.
		if (logOptions.useFileLogs()) {
			logOptions.fixPaths();
		}
		// As in the application logging file, a size limit with a count turns compression off.
		if (hasCount && hasSizeLimit) {
			logOptions.setLogFileCompression(false);
		}

		return logOptions;
	}

	/**
	 * Only UseTimezone is known; its value is matched ignoring case. Other names are ignored.
	 */
	private void parseProperty(Node propertyNode) {
		String name = propertyNode.getAttributes().getNamedItem("name").getNodeValue();
		String value = "";
		if (propertyNode.getAttributes().getNamedItem("value") != null) {
			value = propertyNode.getAttributes().getNamedItem("value").getNodeValue();
		}

		if ("UseTimezone".equals(name)) {
			useTimezone = "true".equalsIgnoreCase(value);
		}
	}

	/**
	 * The HealthManager element: enabled and eventsHistorySize, then ScheduledCheck, RealTimeCheck,
	 * Mail and Zabbix children. Each type attribute is required and must be known.
	 */
	private void parseHealthManager(Node healthNode) throws InitializationException {
		HealthOptions health = new HealthOptions();
		if (healthNode.getAttributes().getNamedItem("enabled") != null) {
			health.setHealthManagerEnabled("true".equalsIgnoreCase(healthNode.getAttributes().getNamedItem("enabled").getNodeValue()));
		}
		if (healthNode.getAttributes().getNamedItem("eventsHistorySize") != null) {
			health.setEventsHistorySize(Integer.parseInt(healthNode.getAttributes().getNamedItem("eventsHistorySize").getNodeValue()));
		}

		NodeList children = healthNode.getChildNodes();
		for (int i=0; i<children.getLength(); i++) {
			Node node = children.item(i);
			if (!isElementNode(node)) {
				continue;
			}
			if ("ScheduledCheck".equals(node.getNodeName())) {
				String typeName = node.getAttributes().getNamedItem("type").getNodeValue();
				int type = ScheduledCheck.parseType(typeName);
				if (type < 0) {
					throw new InitializationException("Unknown ScheduledCheck type '" + typeName + "'!");
				}
				health.addScheduledCheck(new ScheduledCheck(type, getBoolean(node, "enabled"), getBoolean(node, "report"),
						getInt(node, "warningThreshold"), getInt(node, "errorThreshold"), getString(node, "script")));
			} else if ("RealTimeCheck".equals(node.getNodeName())) {
				String typeName = node.getAttributes().getNamedItem("type").getNodeValue();
				RealTimeCheckType type;
				try {
					type = RealTimeCheckType.valueOf(typeName);
				} catch (IllegalArgumentException e) {
					throw new InitializationException("Unknown RealTimeCheck type '" + typeName + "'!");
				}
				// report is "off", "always" or anything else for the first occurrence only.
				health.addRealTimeCheck(new RealTimeCheck(type, getBoolean(node, "enabled"),
						RealTimeCheck.parseRealTimeReportValue(getString(node, "report")),
						getBoolean(node, "aggregateReport"), getBoolean(node, "warnOnCriticalTransfers")));
			} else if ("Mail".equals(node.getNodeName())) {
				// Each Recipient child is one address of the mailing list.
				List<String> recipients = new ArrayList<>();
				NodeList mailChildren = node.getChildNodes();
				for (int j=0; j<mailChildren.getLength(); j++) {
					if ("Recipient".equals(mailChildren.item(j).getNodeName())) {
						recipients.add(getElementValue(mailChildren.item(j)));
					}
				}
				health.setMailSettings(getBoolean(node, "enabled"), getString(node, "smtpServer"), getString(node, "from"), recipients,
						getBoolean(node, "authentication"), getString(node, "user"), getString(node, "password"),
						getBoolean(node, "tls"), getBoolean(node, "debug"), getString(node, "port"));
			} else if ("Zabbix".equals(node.getNodeName())) {
				health.setZabbixSettings(new ZabbixSettings(getBoolean(node, "enabled"), getInt(node, "port"),
						getString(node, "host"), getString(node, "monitorHost")));
			}
		}
		healthOptions = health;
	}

	/**
	 * An absent attribute is false; a present one is true for "true" in any case.
	 */
	private boolean getBoolean(Node node, String attribute) {
		return "true".equalsIgnoreCase(getString(node, attribute));
	}

	/**
	 * An absent attribute is 0; a present one must be an integer.
	 */
	private int getInt(Node node, String attribute) {
		String value = getString(node, attribute);
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	public LogOptions getServletLogOptions() {
		return servletLogOptions;
	}

	public LogOptions getVXMLLogOptions() {
		return vxmlLogOptions;
	}

	public HealthOptions getHealthOptions() {
		return healthOptions;
	}

	/**
	 * True when the file sets the UseTimezone property; timestamps are then printed in the
	 * Europe/Athens time zone.
	 */
	public boolean useTimezone() {
		return useTimezone;
	}
}
