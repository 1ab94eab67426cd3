package com.jalsator.diamant.parsers.systemconfig;

import com.jalsator.diamant.DiaManT;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationUtils;
import com.jalsator.diamant.application.appdata.ApplicationProperties;
import com.jalsator.diamant.application.appdata.ConnectionIdOptions;
import com.jalsator.diamant.application.appdata.CustomIVRParam;
import com.jalsator.diamant.application.appdata.CustomIVRVariable;
import com.jalsator.diamant.application.appdata.CustomIVRVariables;
import com.jalsator.diamant.application.appdata.Platform;
import com.jalsator.diamant.application.appdata.RecognitionResultType;
import com.jalsator.diamant.application.appdata.WorkFlowConfiguration;
import com.jalsator.diamant.application.appdata.dprops.BooleanProperty;
import com.jalsator.diamant.application.appdata.dprops.DynamicProperty;
import com.jalsator.diamant.application.appdata.dprops.EnumProperty;
import com.jalsator.diamant.application.appdata.dprops.NumericProperty;
import com.jalsator.diamant.application.appdata.dprops.StringProperty;
import com.jalsator.diamant.application.ctioptions.OmCtiOptions;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.application.transfer.ADParam;
import com.jalsator.diamant.application.transfer.AttachedDataModule;
import com.jalsator.diamant.application.transfer.TelephonyProvider;
import com.jalsator.diamant.application.transfer.TransferModule;
import com.jalsator.diamant.application.transfer.TransferToOperator;
import com.jalsator.diamant.dialog.output.exit.ExitModule;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.modules.nlu.NLUConfiguration;
import com.jalsator.diamant.parsers.GenericParser;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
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
 * &lt;AttachedDataParams&gt;&lt;AttachedDataParam key [field] [toConnectionId] [toDnis] [toAni] [simulations]/&gt;...&lt;/AttachedDataParams&gt;
 * &lt;ConnectionIdOptions type [urlParam] [toField]/&gt;
 * &lt;OmCtiOptions wsdlUrl [timeout] [enabled]/&gt;
 * &lt;TelephonyProvider type [host] [prefix] [lookupField] [context]&gt;&lt;Case key value/&gt;...&lt;/TelephonyProvider&gt;
 * &lt;CustomIVRVariables [readOnFirstStep]&gt;
 *   &lt;CustomIVRVariable name expr&gt;&lt;Param key toField [simValue]/&gt;...&lt;/CustomIVRVariable&gt;...
 * &lt;/CustomIVRVariables&gt;
 * &lt;ExitModule type&gt;&lt;Property name value/&gt;...&lt;/ExitModule&gt;
 * &lt;VxmlSessionParameters&gt;&lt;Parameter name value/&gt;...&lt;/VxmlSessionParameters&gt;
 * &lt;DynamicProperties&gt;&lt;DynamicProperty name type [default] [min] [max] [values]/&gt;...&lt;/DynamicProperties&gt;
 * &lt;<i>Option</i> value/&gt;                                                   one scalar option, see parseOption
 * </pre>
 *
 * File paths (srcFile, jarFile, configFile) may start with $APP_HOME or $DIAMANT_HOME; relative
 * ones are taken from the application's home folder. A list element replaces the list an earlier
 * pass gave. Booleans are true only for "true"; comma or space separated lists are split as the
 * transfer module lists are.
 */
public class SystemConfigParser extends GenericParser {

	private static final String LOG_PREFIX = "AppConfigParser:> SystemConfigParser:> ";

	private PromptLibrary promptLibrary;
	private Map<String, DynamicProperty> dynamicProperties;

	private Map<String, String> properties;
	private Map<String, String> customModuleParams;
	private List<TransferModule> transferModuleList;
	private List<TransferToOperator> transferToOperatorList;
	private Map<String, String> defaultDialogStepParameters;

	/**
	 * The reload flag is accepted from the application options parser and not read. The dynamic
	 * properties map (null when only the configuration is checked) receives the DynamicProperties
	 * declarations.
	 */
	public SystemConfigParser(Application application, PromptLibrary promptLibrary, boolean reloadFlag,
			Map<String, DynamicProperty> dynamicProperties) {
		super(application);
		this.promptLibrary = promptLibrary;
		this.dynamicProperties = dynamicProperties;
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
				case "AttachedDataParams":
					application.setAttachedDataParams(parseAttachedDataParams(node));
					break;
				case "ConnectionIdOptions":
					application.setConnectionIdOptions(parseConnectionIdOptions(node));
					break;
				case "OmCtiOptions":
					application.setOmCtiOptions(new OmCtiOptions(node.getAttributes().getNamedItem("wsdlUrl").getNodeValue(),
							DiaManTUtils.parseTimeStringToMilliSeconds(getString(node, "timeout")), VALUE_TRUE.equals(getString(node, ATTRIBUTE_ENABLED))));
					break;
				case "TelephonyProvider":
					application.setTelephonyProvider(parseTelephonyProvider(node));
					break;
				case "CustomIVRVariables":
					application.setCustomeIVRVariables(parseCustomIVRVariables(node));
					break;
				case "ExitModule":
					ExitModule exitModule = new ExitModule(ExitModule.ExitModuleType.valueOf(getString(node, ATTRIBUTE_TYPE)));
					exitModule.setProperties(new HashMap<String, String>(parseProperties(node, application, "ExitModule")));
					application.setExitModule(exitModule);
					break;
				case "VxmlSessionParameters":
					application.setVxmlSessionParametersMap(parseParameters(node.getChildNodes()));
					break;
				case "DynamicProperties":
					parseDynamicProperties(node);
					break;
				default:
					parseOption(node);
					break;
			}
		}

		if (hasProperties) {
			// The validation adds the defaults of the properties left out, and throws on a wrong
			// value. dm.locale must be given; dm.attachedDataSource defaults to merge and both
			// nbestProcessing to untilValid. It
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
	 * Sets the scalar option the element is named after (the name of its Application setter) from
	 * the value attribute; other element names are ignored. Platform and SetupFailureAction take
	 * their enum constant names (OMIVR, GENERIC, ...; NO_ACTION, ALERT_ONLY, DECLARE_ACTION).
	 * RecResultsType and AttachedDataModule take the external values of their enums
	 * (lastresult.slots, serialize.lastresult, parseNLSML; Genesys_Object, Genesys_OCS, X-Genesys,
	 * CustomModule, omCTI), where an unknown one gives the first. ConnIdType is 0 for the
	 * connection id from the platform parameter, 1 for one from attached data. MobilePrefixes and
	 * UnknownANIFormats are lists.
	 */
	private void parseOption(Node node) {
		String value = getAttributeValue(node, ATTRIBUTE_VALUE);
		switch (node.getNodeName()) {
			case "Platform":
				application.setPlatform(Platform.valueOf(value));
				break;
			case "VxmlLocale":
				application.setVxmlLocale(value);
				break;
			case "DialogServletUrl":
				application.setDialogServletUrl(value);
				break;
			case "DialogRootUrl":
				application.setDialogRootUrl(value);
				break;
			case "DialogLogServletUrl":
				application.setDialogLogServletUrl(value);
				break;
			case "UseDiamantSessionID":
				application.setUseDiamantSessionID(VALUE_TRUE.equals(value));
				break;
			case "UseVXMLOnly":
				application.setUseVXMLOnly(VALUE_TRUE.equals(value));
				break;
			case "VxmlToWebBrowser":
				application.setVxmlToWebBrowser(VALUE_TRUE.equals(value));
				break;
			case "VXMLLogger":
				application.setVXMLLogger(VALUE_TRUE.equals(value));
				break;
			case "LogAllParametersSent":
				application.setLogAllParametersSent(VALUE_TRUE.equals(value));
				break;
			case "LogAudioIndexes":
				application.setLogAudioIndexes(VALUE_TRUE.equals(value));
				break;
			case "RecognitionModule":
				application.setRecognitionModule(value);
				break;
			case "RecognitionModuleHost":
				application.setRecognitionModuleHost(value);
				break;
			case "RecognitionModulePort":
				application.setRecognitionModulePort(value);
				break;
			case "AsrSupportGramParams":
				application.setAsrSupportGramParams(VALUE_TRUE.equals(value));
				break;
			case "ASRInfoToken":
				application.setASRInfoToken(value);
				break;
			case "AppStateTokensPrefix":
				application.setAppStateTokensPrefix(value);
				break;
			case "RecResultsType":
				application.setRecResultsType(RecognitionResultType.getRecognitionResultType(value));
				break;
			case "ReadNlsml":
				application.setReadNlsml(VALUE_TRUE.equals(value));
				break;
			case "NlsmlVariable":
				application.setNlsmlVariable(value);
				break;
			case "SerializeResults":
				application.setSerializeResults(VALUE_TRUE.equals(value));
				break;
			case "SerializeConfSlot":
				application.setSerializeConfSlot(value);
				break;
			case "ConfidenceLowThreshold":
				application.setConfidenceLowThreshold(Float.parseFloat(value));
				break;
			case "PredictionCountMinimumThreshold":
				application.setPredictionCountMinimumThreshold(Integer.parseInt(value));
				break;
			case "PredictionCountMediumThreshold":
				application.setPredictionCountMediumThreshold(Integer.parseInt(value));
				break;
			case "PredictionCountHighThreshold":
				application.setPredictionCountHighThreshold(Integer.parseInt(value));
				break;
			case "ConfirmationSlot":
				application.setConfirmationSlot(value);
				break;
			case "PositiveConfirmationValue":
				application.setPositiveConfirmationValue(value);
				break;
			case "NegativeConfirmationValue":
				application.setNegativeConfirmationValue(value);
				break;
			case "HupAfterTransfer":
				application.setHupAfterTransfer(VALUE_TRUE.equals(value));
				break;
			case "TransferOnCriticalError":
				application.setTransferOnCriticalError(VALUE_TRUE.equals(value));
				break;
			case "SetupFailureAction":
				application.setSetupFailureAction(Application.SetupFailureAction.valueOf(value));
				break;
			case "MobilePrefixes":
				application.setMobilePrefixes(StringUtils.split(value, ", "));
				break;
			case "UnknownANIFormats":
				application.setUnknownANIFormats(StringUtils.split(value, ", "));
				break;
			case "UserProfiling":
				application.setUserProfiling(VALUE_TRUE.equals(value));
				break;
			case "ProfileSet":
				application.setProfileSet(value);
				break;
			case "ProfileUserID":
				application.setProfileUserID(value);
				break;
			case "AttachedDataEnabled":
				application.setAttachedDataEnabled(VALUE_TRUE.equals(value));
				break;
			case "AttachedDataModule":
				application.setAttachedDataModule(AttachedDataModule.getRecognitionResultType(value));
				break;
			case "ReadAttachedDataFirst":
				application.setReadAttachedDataFirst(VALUE_TRUE.equals(value));
				break;
			case "UseAttachedDataParser":
				application.setUseAttachedDataParser(VALUE_TRUE.equals(value));
				break;
			case "UseAttachedDataSimulation":
				application.setUseAttachedDataSimulation(VALUE_TRUE.equals(value));
				break;
			case "LogAttachedData":
				application.setLogAttachedData(VALUE_TRUE.equals(value));
				break;
			case "SendAttachedDataAtNearHup":
				application.setSendAttachedDataAtNearHup(VALUE_TRUE.equals(value));
				break;
			case "SendAttachedDataAtFarHup":
				application.setSendAttachedDataAtFarHup(VALUE_TRUE.equals(value));
				break;
			case "ConnIdType":
				application.setConnIdType(Integer.parseInt(value));
				break;
			default:
				return;
		}
		DialogManager.getInstance().log(LOG_PREFIX + node.getNodeName() + " set to: " + value);
	}

	/**
	 * key is required; field names the field the value goes to.
	 */
	private List<ADParam> parseAttachedDataParams(Node node) {
		List<ADParam> params = new ArrayList<ADParam>();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node paramNode = children.item(i);
			if ("AttachedDataParam".equals(paramNode.getNodeName())) {
				params.add(new ADParam(paramNode.getAttributes().getNamedItem("key").getNodeValue(), getAttributeValue(paramNode, FIELD),
						VALUE_TRUE.equals(getAttributeValue(paramNode, "toConnectionId")), getAttributeValue(paramNode, "simulations"),
						VALUE_TRUE.equals(getAttributeValue(paramNode, "toDnis")), VALUE_TRUE.equals(getAttributeValue(paramNode, "toAni"))));
			}
		}
		DialogManager.getInstance().log(LOG_PREFIX + "Attached data params: " + params);
		return params;
	}

	/**
	 * Only the type ucid is valid; other options are kept but unused, and a warning says why.
	 */
	private ConnectionIdOptions parseConnectionIdOptions(Node node) {
		ConnectionIdOptions options = new ConnectionIdOptions(getAttributeValue(node, ATTRIBUTE_TYPE));
		if (hasAttribute(node, "urlParam")) {
			options.setUrlParam(getAttributeValue(node, "urlParam"));
		}
		options.setToField(getAttributeValue(node, "toField"));
		if (options.isValid()) {
			DialogManager.getInstance().log(LOG_PREFIX + "Connection id options: " + options);
		} else {
			DialogManager.getInstance().logWarning(LOG_PREFIX + "ConnectionIdOptions:" + options.getErrorMessage());
		}
		return options;
	}

	/**
	 * type is an external value of TelephonyProviderType (RAW, TEL, SIP, AvayaSIP, AvayaSIP2,
	 * AvayaSIPBridge, AvayaSIPNoAttachedData, OmIVRSIP); any other is an error. Each Case maps a
	 * value of the lookupField to the host a SIP transfer goes to.
	 */
	private TelephonyProvider parseTelephonyProvider(Node node) throws ApplicationException {
		TelephonyProvider provider = new TelephonyProvider(
				TelephonyProvider.TelephonyProviderType.getTelephonyProviderTypeFromValue(getAttributeValue(node, ATTRIBUTE_TYPE)),
				getString(node, "host"), getString(node, "prefix"), getAttributeValue(node, "lookupField"), getString(node, "context"));
		provider.verifyTelephonyProvider();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node caseNode = children.item(i);
			if ("Case".equals(caseNode.getNodeName())) {
				provider.addCase(caseNode.getAttributes().getNamedItem("key").getNodeValue(),
						caseNode.getAttributes().getNamedItem(ATTRIBUTE_VALUE).getNodeValue());
			}
		}
		DialogManager.getInstance().log(LOG_PREFIX + "Telephony provider: " + provider);
		return provider;
	}

	/**
	 * name and expr of a variable are required, and key and toField of its params.
	 */
	private CustomIVRVariables parseCustomIVRVariables(Node node) {
		List<CustomIVRVariable> variables = new ArrayList<CustomIVRVariable>();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node variableNode = children.item(i);
			if (!"CustomIVRVariable".equals(variableNode.getNodeName())) {
				continue;
			}
			List<CustomIVRParam> params = new ArrayList<CustomIVRParam>();
			NodeList paramNodes = variableNode.getChildNodes();
			for (int j = 0; j < paramNodes.getLength(); j++) {
				Node paramNode = paramNodes.item(j);
				if ("Param".equals(paramNode.getNodeName())) {
					params.add(new CustomIVRParam(paramNode.getAttributes().getNamedItem("key").getNodeValue(),
							paramNode.getAttributes().getNamedItem("toField").getNodeValue(), getAttributeValue(paramNode, "simValue")));
				}
			}
			variables.add(new CustomIVRVariable(variableNode.getAttributes().getNamedItem(ATTRIBUTE_NAME).getNodeValue(),
					variableNode.getAttributes().getNamedItem(ATTRIBUTE_EXPR).getNodeValue(), params, null));
		}
		CustomIVRVariables customIVRVariables = new CustomIVRVariables(variables, VALUE_TRUE.equals(getAttributeValue(node, "readOnFirstStep")));
		DialogManager.getInstance().log(LOG_PREFIX + customIVRVariables);
		return customIVRVariables;
	}

	/**
	 * Declares the dynamic properties into the map the application loaded from its props file
	 * (into a throwaway map when there is none, so the declarations are still checked). type is
	 * STRING, INT, BIGINT, FLOAT, BOOLEAN or ENUM; min and max bound the length of a STRING and
	 * the value of a number; values lists the ENUM values. A property the file already holds with
	 * the same kind keeps its value; a number or enum gets the declared options, falling back to
	 * the default when its value no longer fits. Any other declaration makes a new property with
	 * the default value (STRING "", numbers 0, BOOLEAN false; an ENUM needs one of its values).
	 */
	private void parseDynamicProperties(Node node) throws ApplicationException {
		Map<String, DynamicProperty> declared = dynamicProperties != null ? dynamicProperties : new HashMap<String, DynamicProperty>();
		long updateTime = application.getPublishTime();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node propertyNode = children.item(i);
			if (!"DynamicProperty".equals(propertyNode.getNodeName())) {
				continue;
			}
			String name = propertyNode.getAttributes().getNamedItem(ATTRIBUTE_NAME).getNodeValue();
			DynamicProperty.DynamicPropertyType type = DynamicProperty.DynamicPropertyType.valueOf(getString(propertyNode, ATTRIBUTE_TYPE));
			String defaultValue = getAttributeValue(propertyNode, "default");
			String min = getAttributeValue(propertyNode, "min");
			String max = getAttributeValue(propertyNode, "max");
			DynamicProperty existing = declared.get(name);
			try {
				switch (type) {
					case STRING:
						if (!(existing instanceof StringProperty)) {
							declared.put(name, new StringProperty(name, defaultValue != null ? defaultValue : StringProperty.DEFAULT_VALUE,
									min != null ? Integer.parseInt(min) : StringProperty.DEFAULT_MIN_LENGTH,
									max != null ? Integer.parseInt(max) : StringProperty.DEFAULT_MAX_LENGTH, updateTime));
						}
						break;
					case BOOLEAN:
						if (!(existing instanceof BooleanProperty)) {
							declared.put(name, new BooleanProperty(name, defaultValue != null ? VALUE_TRUE.equals(defaultValue) : BooleanProperty.DEFAULT_VALUE, updateTime));
						}
						break;
					case ENUM:
						ArrayList<String> values = new ArrayList<String>(Arrays.asList(StringUtils.split(getString(propertyNode, "values"), ", ")));
						if (existing instanceof EnumProperty) {
							((EnumProperty) existing).resetOptionsAndCheck(defaultValue, values, updateTime);
						} else {
							declared.put(name, new EnumProperty(name, defaultValue, values, updateTime));
						}
						break;
					case INT:
					case BIGINT:
					case FLOAT:
						BigDecimal numericDefault = defaultValue != null ? new BigDecimal(defaultValue) : NumericProperty.DEFAULT_VALUE;
						BigDecimal minValue = min != null ? new BigDecimal(min) : null;
						BigDecimal maxValue = max != null ? new BigDecimal(max) : null;
						if (existing instanceof NumericProperty) {
							((NumericProperty) existing).resetOptionsAndCheck(type, numericDefault, minValue, maxValue, updateTime);
						} else {
							declared.put(name, new NumericProperty(type, name, numericDefault, minValue, maxValue, updateTime));
						}
						break;
					default:
						// announcements are declared by their prompts
						break;
				}
			} catch (Exception e) {
				throw new ApplicationException("Dynamic property '" + name + "' cannot be declared: " + e.getMessage());
			}
			DialogManager.getInstance().log(LOG_PREFIX + "Dynamic property declared: " + declared.get(name));
		}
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
