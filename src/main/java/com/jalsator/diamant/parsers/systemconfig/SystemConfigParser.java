package com.jalsator.diamant.parsers.systemconfig;

import com.jalsator.diamant.DiaManT;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationUtils;
import com.jalsator.diamant.application.appdata.ApplicationProperties;
import com.jalsator.diamant.application.appdata.WorkFlowConfiguration;
import com.jalsator.diamant.application.appdata.dprops.DynamicProperty;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.application.transfer.TransferModule;
import com.jalsator.diamant.application.transfer.TransferToOperator;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.modules.nlu.NLUConfiguration;
import com.jalsator.diamant.parsers.GenericParser;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses the application's system options. The same grammar serves the DiaManT_System_Config.xml
 * of the application's home folder (root SystemConfiguration, read by parseFile) and the
 * ApplicationOptions element of the application config (read by parseElement on the same
 * instance afterwards), so an option given in both places ends with the application value:
 *
 * <pre>
 * &lt;Properties&gt;&lt;Property name value/&gt;...&lt;/Properties&gt;             application properties, merged by name
 * &lt;NLUConfigurations&gt;
 *   &lt;NLUConfiguration srcFile [name] [locale]&gt;
 *     &lt;WorkFlow name [simultaneousAnalyzers]&gt;&lt;Property name value/&gt;...&lt;/WorkFlow&gt;...
 *   &lt;/NLUConfiguration&gt;...
 * &lt;/NLUConfigurations&gt;
 * &lt;CustomModule name jarFile [configFile]/&gt;
 * &lt;TransferModules&gt;&lt;TransferModule name [id] [type] [parameters] [transferBack] [closeSession]
 *     [customModuleMethod] [requiredFields] [monitorTransferCall] [customSIPHeaderPrefix] [omIVRTransferType]/&gt;...
 * &lt;/TransferModules&gt;
 * &lt;TransferToOperatorList&gt;&lt;TransferToOperator target reason [id] [attachedData]/&gt;...&lt;/TransferToOperatorList&gt;
 * &lt;DialogStepParameters&gt;&lt;Parameter name value/&gt;...&lt;/DialogStepParameters&gt;
 * </pre>
 *
 * File paths (srcFile, jarFile, configFile) may start with $APP_HOME or $DIAMANT_HOME; relative
 * ones are taken from the application's home folder. A list element replaces the list an earlier
 * pass gave.
 */
public class SystemConfigParser extends GenericParser {

	private static final String LOG_PREFIX = "AppConfigParser:> SystemConfigParser:> ";

	private PromptLibrary promptLibrary;

	private Map<String, String> properties;
	private Map<String, String> customModuleParams;
	private List<TransferModule> transferModuleList;
	private List<TransferToOperator> transferToOperatorList;
	private Map<String, String> defaultDialogStepParameters;

	/**
	 * The reload flag and the dynamic properties map are accepted from the application options
	 * parser; none of the options above reads them.
	 */
	public SystemConfigParser(Application application, PromptLibrary promptLibrary, boolean reloadFlag,
			Map<String, DynamicProperty> dynamicProperties) {
		super(application);
		this.promptLibrary = promptLibrary;
		this.properties = new HashMap<String, String>();
		this.customModuleParams = new HashMap<String, String>();
		this.transferModuleList = new ArrayList<TransferModule>();
		this.transferToOperatorList = new ArrayList<TransferToOperator>();
		this.defaultDialogStepParameters = new HashMap<String, String>();
	}

	/**
	 * Reads DiaManT_System_Config.xml from the application's home folder. A missing or malformed
	 * file is an ApplicationException.
	 */
	public void parseFile() throws ApplicationException {
		DialogManager logger = DialogManager.getInstance();
		File file = new File(application.getHomeFolder(), DiaManT.APP_SYSTEM_CONFIG_FILE);
		logger.log(LOG_PREFIX + "Parsing System Configuration File: " + file.getPath());

		DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
		docBuildFactory.setIgnoringElementContentWhitespace(true);
		Document dom;
		try {
			// external entities are not resolved
			docBuildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docBuildFactory.newDocumentBuilder();
			dom = docBuilder.parse(file);
		} catch (ParserConfigurationException | SAXException e) {
			logger.logError(LOG_PREFIX + "Wrong XML file structure: " + ExceptionUtils.getStackTrace(e));
			throw new ApplicationException("Wrong System Configuration File structure: " + ExceptionUtils.getRootCauseMessage(e));
		} catch (IOException e) {
			logger.logError(LOG_PREFIX + "Could not read source file: " + ExceptionUtils.getStackTrace(e));
			throw new ApplicationException("Could not read System Configuration File: " + ExceptionUtils.getRootCauseMessage(e));
		}

		Node rootNode = dom.getDocumentElement();
		if (!"SystemConfiguration".equals(rootNode.getNodeName())) {
			throw new ApplicationException("SystemConfiguration Root node not found");
		}
		parseElement(rootNode);
	}

	/**
	 * Parses the option elements under the node; unknown elements are ignored. When the node holds
	 * Properties, all properties gathered so far are validated, completed with their defaults and
	 * set on the application, and the prompt library rereads them. When it holds
	 * NLUConfigurations, the application gets that list; without any, the application keeps none
	 * and its start fails.
	 */
	@Override
	public void parseElement(Node optionsNode) throws ApplicationException {
		boolean hasProperties = false;
		NodeList children = optionsNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (!isElementNode(node)) {
				continue;
			}
			switch (node.getNodeName()) {
				case "Properties":
					properties.putAll(parseProperties(node, application, "SystemOptions"));
					hasProperties = true;
					break;
				case "NLUConfigurations":
					application.setNLUConfigurations(parseNLUConfigurations(node));
					break;
				case "CustomModule":
					customModuleParams = parseCustomModule(node);
					break;
				case "TransferModules":
					transferModuleList = parseTransferModules(node);
					break;
				case "TransferToOperatorList":
					transferToOperatorList = parseTransferToOperatorList(node);
					break;
				case "DialogStepParameters":
					defaultDialogStepParameters.putAll(parseParameters(node.getChildNodes()));
					break;
				default:
					break;
			}
		}

		if (hasProperties) {
			// The validation adds the defaults of the properties left out, and throws on a wrong
			// value. dm.locale, dm.attachedDataSource and both nbestProcessing must be given. It
			// runs on a copy: some inserted defaults ("-1", "") would fail a second validation.
			Map<String, String> validatedProperties = new HashMap<String, String>(properties);
			ApplicationUtils.validateApplicationProperties(DialogManager.getInstance().getLogger(), validatedProperties);
			ApplicationProperties applicationProperties = new ApplicationProperties();
			applicationProperties.setProperties(validatedProperties);
			application.setApplicationProperties(applicationProperties);
			promptLibrary.setParsedApplicationProperties();
			DialogManager.getInstance().log(LOG_PREFIX + "Application properties set: " + validatedProperties);
		}
	}

	/**
	 * The NLU application of each configuration is named after the application, the name and the
	 * locale. simultaneousAnalyzers defaults to NLUConfiguration.DEFAULT_SIMULTANEOUS_ANALYZERS.
	 */
	private List<NLUConfiguration> parseNLUConfigurations(Node node) throws ApplicationException {
		List<NLUConfiguration> configurations = new ArrayList<NLUConfiguration>();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node nluNode = children.item(i);
			if (!"NLUConfiguration".equals(nluNode.getNodeName())) {
				continue;
			}
			String srcFile = getAttributeValue(nluNode, "srcFile");
			if (srcFile == null) {
				throw new ApplicationException("NLUConfiguration without 'srcFile' attribute!");
			}
			Map<String, WorkFlowConfiguration> workFlows = new LinkedHashMap<String, WorkFlowConfiguration>();
			NodeList workFlowNodes = nluNode.getChildNodes();
			for (int j = 0; j < workFlowNodes.getLength(); j++) {
				Node workFlowNode = workFlowNodes.item(j);
				if ("WorkFlow".equals(workFlowNode.getNodeName())) {
					String analyzers = getAttributeValue(workFlowNode, "simultaneousAnalyzers");
					workFlows.put(workFlowNode.getAttributes().getNamedItem(ATTRIBUTE_NAME).getNodeValue(),
							new WorkFlowConfiguration(analyzers != null ? Integer.parseInt(analyzers) : NLUConfiguration.DEFAULT_SIMULTANEOUS_ANALYZERS,
									parseProperties(workFlowNode, application, "NLUConfiguration WorkFlow")));
				}
			}
			NLUConfiguration configuration = new NLUConfiguration(DiaManTUtils.replaceVariablesAtFilePath(application, srcFile),
					getAttributeValue(nluNode, ATTRIBUTE_NAME), getAttributeValue(nluNode, "locale"), workFlows);
			DialogManager.getInstance().log(LOG_PREFIX + "NLU configuration: " + configuration.getNluAppName(application.getId())
					+ " from " + configuration.getSrcFile());
			configurations.add(configuration);
		}
		return configurations;
	}

	/**
	 * The map holds the keys name, jarFile and configFile; an absent attribute is "".
	 */
	private Map<String, String> parseCustomModule(Node node) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", getString(node, ATTRIBUTE_NAME));
		params.put(JAR_FILE, DiaManTUtils.replaceVariablesAtFilePath(application, getString(node, JAR_FILE)));
		params.put("configFile", DiaManTUtils.replaceVariablesAtFilePath(application, getString(node, "configFile")));
		return params;
	}

	/**
	 * name is required. parameters and requiredFields are comma or space separated lists. An
	 * omIVRTransferType other than Transfer or Dial is an error.
	 */
	private List<TransferModule> parseTransferModules(Node node) throws ApplicationException {
		List<TransferModule> modules = new ArrayList<TransferModule>();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node moduleNode = children.item(i);
			if (!"TransferModule".equals(moduleNode.getNodeName())) {
				continue;
			}
			String name = moduleNode.getAttributes().getNamedItem(ATTRIBUTE_NAME).getNodeValue();
			String omIVRTransferTypeValue = getAttributeValue(moduleNode, "omIVRTransferType");
			TransferModule.OmIVRTransferType omIVRTransferType = TransferModule.OmIVRTransferType.getTypeFromExternalValue(omIVRTransferTypeValue);
			if (omIVRTransferType == null) {
				throw new ApplicationException("Unknown omIVRTransferType '" + omIVRTransferTypeValue + "' in TransferModule " + name);
			}
			TransferModule transferModule = new TransferModule(getString(moduleNode, "id"), name, getString(moduleNode, ATTRIBUTE_TYPE),
					getString(moduleNode, "parameters"), VALUE_TRUE.equals(getString(moduleNode, "transferBack")),
					VALUE_TRUE.equals(getString(moduleNode, "closeSession")), null, getString(moduleNode, "customModuleMethod"),
					getString(moduleNode, "requiredFields"), VALUE_TRUE.equals(getString(moduleNode, "monitorTransferCall")),
					getString(moduleNode, "customSIPHeaderPrefix"), omIVRTransferType);
			DialogManager.getInstance().log(LOG_PREFIX + "Transfer module: " + transferModule);
			modules.add(transferModule);
		}
		return modules;
	}

	/**
	 * target and reason are required; reason is one of Errors, Rejections, UserRequest,
	 * CriticalError and SetupError.
	 */
	private List<TransferToOperator> parseTransferToOperatorList(Node node) {
		List<TransferToOperator> transfers = new ArrayList<TransferToOperator>();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node transferNode = children.item(i);
			if ("TransferToOperator".equals(transferNode.getNodeName())) {
				transfers.add(new TransferToOperator(getString(transferNode, "id"),
						transferNode.getAttributes().getNamedItem("target").getNodeValue(),
						transferNode.getAttributes().getNamedItem("reason").getNodeValue(),
						getString(transferNode, "attachedData")));
			}
		}
		return transfers;
	}

	/**
	 * An absent attribute is "".
	 */
	private String getString(Node node, String attribute) {
		String value = getAttributeValue(node, attribute);
		return value != null ? value : "";
	}

	public Map<String, String> getCustomModuleParams() {
		return customModuleParams;
	}

	public List<TransferModule> getTransferModuleList() {
		return transferModuleList;
	}

	public List<TransferToOperator> getTransferToOperatorList() {
		return transferToOperatorList;
	}

	public Map<String, String> getDefaultDialogStepParameters() {
		return defaultDialogStepParameters;
	}
}
