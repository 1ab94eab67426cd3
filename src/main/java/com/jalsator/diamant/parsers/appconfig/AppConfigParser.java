/*
 * Reads an XML application configuration with a DOM parser, checks that its root element is
 * DiaManT.Application, and hands each top-level element to a section parser chosen by element
 * name. An Imports element makes parseFile run again, with the same parser and application, on
 * each listed file. The section parsers are kept in fields, and the public getters read their
 * results afterwards. When a section never appeared, the getters return new empty containers, or
 * null for grammars. Sections are handled in document order, and later ones take the field list,
 * target list and default step parameters from sections already parsed, so a section parsed too
 * early sees empty data.
 */
package com.jalsator.diamant.parsers.appconfig;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.dprops.DynamicProperty;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.application.transfer.TransferModule;
import com.jalsator.diamant.application.transfer.TransferToOperator;
import com.jalsator.diamant.dialog.components.actions.ActionList;
import com.jalsator.diamant.dialog.components.eventtrackers.TrackerList;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.fieldrealizers.RealizerList;
import com.jalsator.diamant.dialog.components.grammars.GrammarManager;
import com.jalsator.diamant.dialog.components.reactions.ReactionList;
import com.jalsator.diamant.dialog.components.targets.TargetList;
import com.jalsator.diamant.dialog.knowledgebase.Inference;
import com.jalsator.diamant.dialog.knowledgebase.ambiguities.AmbiguitiesList;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.appconfig.actionlist.ActionListParser;
import com.jalsator.diamant.parsers.appconfig.ambiguities.AmbiguitiesListParser;
import com.jalsator.diamant.parsers.appconfig.applicationinfo.ApplicationInfoParser;
import com.jalsator.diamant.parsers.appconfig.applicationoptions.ApplicationOptionsParser;
import com.jalsator.diamant.parsers.appconfig.biometric.BiometricParser;
import com.jalsator.diamant.parsers.appconfig.dialogtarget.DialogTargetParser;
import com.jalsator.diamant.parsers.appconfig.fieldlist.FieldListParser;
import com.jalsator.diamant.parsers.appconfig.fieldrealizers.FieldRealizerParser;
import com.jalsator.diamant.parsers.appconfig.grammarmanager.GrammarManagerParser;
import com.jalsator.diamant.parsers.appconfig.inferences.InferencesParser;
import com.jalsator.diamant.parsers.appconfig.nbestvalidation.NBestValidationListParser;
import com.jalsator.diamant.parsers.appconfig.reactions.ReactionsParser;
import com.jalsator.diamant.parsers.appconfig.trackers.TrackerParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AppConfigParser { 
	/**
	 * Path of the file that parseFile reads next; parseImports overwrites it with each Import's
	 * file attribute and does not put it back, so after imports it names the last imported file.
	 */
	private String configFilePath;
	private PromptLibrary promptLibrary;
	/**
	 * True while an imported file is parsed, which stops parseFile from replacing the home folder
	 * with the imported file's folder; parseImports saves and restores it around each nested call.
	 */
	private boolean parsingImport;
	
	/**
	 * Each section parser field holds the parser for the last element of that name; a repeated
	 * element, in the same file or in an import, builds a new parser that replaces the earlier
	 * one, so getters see only the latest results.
	 */
	private FieldListParser fieldListParser;
	private GrammarManagerParser grammarManagerParser;
	private DialogTargetParser dialogTargetParser;
	private ActionListParser actionListParser;
	private TrackerParser trackerParser;
	private NBestValidationListParser nBestValidationListParser;
	private ReactionsParser reactionsParser;
	private FieldRealizerParser fieldRealizerParser;
	private AmbiguitiesListParser ambiguitiesListParser;
	private ApplicationOptionsParser applicationOptionsParser;
	private InferencesParser inferencesParser;

	protected Application application;
	
	/**
	 * Passed unchanged to ApplicationOptionsParser; this class does not read it otherwise.
	 */
	private Map<String, DynamicProperty> dynamicProperties;
	
	public AppConfigParser(String configFilePath, Application application, Map<String, DynamicProperty> dynamicProperties) {
		this.configFilePath = configFilePath;
		this.application = application;
		this.dynamicProperties = dynamicProperties;
	}
	
	/**
	 * Builds a DOM for configFilePath and dispatches its root children; promptLibrary is stored
	 * for the section parsers, and fromProxy reaches only ApplicationOptionsParser.
	 * Parser-configuration, missing-file, XML-structure and read failures are logged with the full
	 * stack trace and rethrown as ApplicationException with a short message.
	 */
	public void parseFile(PromptLibrary promptLibrary, boolean fromProxy) throws ApplicationException {
		DialogManager logger = DialogManager.getInstance();
		logger.logInfo("AppConfigParser:> Parsing Configuration File for app: " + application.getId());
		logger.log("AppConfigParser:> Parsing XML App Configuration File: " + configFilePath);
		
		this.promptLibrary = promptLibrary;
		DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
		docBuildFactory.setIgnoringElementContentWhitespace(true);
		DocumentBuilder docBuilder;
		try {
			// external entities are not resolved
			docBuildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilder = docBuildFactory.newDocumentBuilder();
		} catch (ParserConfigurationException pce) {
			logger.logError("AppConfigParser:> Error in configuration parsing: " + ExceptionUtils.getStackTrace(pce));
			throw new ApplicationException("Error in configuration parsing: " + ExceptionUtils.getMessage(pce));
		}
		
		// load document
		File file = new File(configFilePath);
		// Runs before the existence check and only for the main file, so the home folder is the
		// parent of the main configuration file. getParent() returns null for a bare file
		// name with no directory part.
		if (!parsingImport) {
			application.setHomeFolder(file.getParent());
		}
		Document dom = null;
		// The existence check comes before parsing, so a missing file gets its own message instead
		// of an IOException from the DOM parser.
		if (!file.exists()) {
			logger.logError("AppConfigParser:> Application Configuration File does not exist");
			throw new ApplicationException("Application Configuration File does not exist");
		}
		try {
			dom = docBuilder.parse(file);
		} catch (SAXException se) {
			logger.logError("AppConfigParser:> Wrong XML file structure: " + ExceptionUtils.getStackTrace(se));
			throw new ApplicationException("Wrong XML file structure: " + ExceptionUtils.getRootCauseMessage(se));
		} catch(IOException ioe) {
			logger.logError("AppConfigParser:> Could not read source file: " + ExceptionUtils.getStackTrace(ioe));
			throw new ApplicationException("Could not read source file: " + ExceptionUtils.getRootCauseMessage(ioe));
		}
		
		// parse document elements
		Node rootNode = dom.getDocumentElement();
		parseRootChildren(rootNode, fromProxy);
	}

	/**
	 * Any exception from the root check or a section parser, including a NullPointerException from
	 * an Import without a file attribute, is logged and rethrown as ApplicationException carrying
	 * the root cause message.
	 */
	private void parseRootChildren(Node diamantNode, boolean fromProxy) throws ApplicationException {
		try {
			NodeList children = getRootChildNodes(diamantNode);
			for(int i=0; i<children.getLength(); i++){
				// Only element children are dispatched; whitespace text and comments between
				// sections are skipped.
				if (children.item(i).getNodeType() == Node.ELEMENT_NODE) { 
					parseConfigElement(children.item(i), fromProxy);
				}
			}
		} catch(Exception e) {
			DialogManager logger = DialogManager.getInstance();
			logger.logError("AppConfigParser:> Exception while parsing configuration: " + ExceptionUtils.getStackTrace(e));
			throw new ApplicationException("Exception while parsing Application Configuration File: " + 
									 	   ExceptionUtils.getRootCauseMessage(e));
		}
	}

	/**
	 * Dispatch is by exact, case-sensitive element name, and unknown names are ignored without a
	 * log entry. Example of the order rule: if ActionList comes before FieldList, getFieldList()
	 * returns a new empty FieldsContainer and ActionListParser is built with that instead of the
	 * parsed fields.
	 */
	private void parseConfigElement(Node node, boolean fromProxy) throws ApplicationException {
		if ("Imports".equals(node.getNodeName())) {
			parseImports(node, fromProxy);
		} else if ("ApplicationInfo".equals(node.getNodeName())) {
			new ApplicationInfoParser(application).parseElement(node);
		} else if ("ApplicationOptions".equals(node.getNodeName())) {
			applicationOptionsParser = new ApplicationOptionsParser(application, promptLibrary, fromProxy, dynamicProperties);
			applicationOptionsParser.parseElement(node);
		} else if ("NLGRealizers".equals(node.getNodeName())) {
			fieldRealizerParser = new FieldRealizerParser(application);
			fieldRealizerParser.parseElement(node);
		} else if ("FieldList".equals(node.getNodeName())) {
			fieldListParser = new FieldListParser(application);
			fieldListParser.parseElement(node);
		} else if ("EventTrackers".equals(node.getNodeName())) {
			// Trackers get the field and target lists as parsed so far, so FieldList and
			// DialogTargetsList have to come earlier in document order to be seen here.
			trackerParser = new TrackerParser(application, getFieldList(), getTargetList());
			trackerParser.parseElement(node);
		} else if ("NBestValidationList".equals(node.getNodeName())) {
			nBestValidationListParser = new NBestValidationListParser(application);
			nBestValidationListParser.parseElement(node);
		} else if ("AmbiguitiesList".equals(node.getNodeName())) {
			ambiguitiesListParser = new AmbiguitiesListParser(application, promptLibrary);
			ambiguitiesListParser.parseElement(node);
		} else if ("ActionList".equals(node.getNodeName())) {
			// The default dialog step parameters come from ApplicationOptions only if that element
			// was parsed before this one; otherwise an empty map is passed.
			actionListParser = new ActionListParser(application, getFieldList(), getTargetList(), promptLibrary, getDefaultDialogStepParameters());
			actionListParser.parseElement(node);
		} else if ("ReactionList".equals(node.getNodeName())) {
			reactionsParser = new ReactionsParser(application, promptLibrary);
			reactionsParser.parseElement(node);
		} else if ("DialogTargetsList".equals(node.getNodeName())) {
			dialogTargetParser = new DialogTargetParser(getFieldList(), application, promptLibrary);
			dialogTargetParser.parseElement(node);
		} else if ("Grammars".equals(node.getNodeName())) {
			grammarManagerParser = new GrammarManagerParser(application);
			grammarManagerParser.parseElement(node);
		} else if ("Inferences".equals(node.getNodeName())) {
			inferencesParser = new InferencesParser(application, getFieldList());
			inferencesParser.parseElement(node);
		} else if ("Biometric".equals(node.getNodeName())) {
			new BiometricParser(application).parseElement(node);
		}
	}
	
	/**
	 * Each Import is parsed fully, including its own Imports, before the next sibling. Its
	 * sections go through the same dispatch, so an imported section can replace one parsed earlier
	 * from the including file.
	 */
	private void parseImports(Node importsNode, boolean fromProxy) throws ApplicationException {
		NodeList children = importsNode.getChildNodes();
		for(int i=0; i<children.getLength(); i++){
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE &&
				"Import".equals(children.item(i).getNodeName())) {
				configFilePath = children.item(i).getAttributes().getNamedItem("file").getNodeValue();
				// Restoring the saved flag rather than setting false keeps an outer import marked
				// as an import after an inner one returns.
				boolean wasParsingImport = parsingImport;
				parsingImport = true;
				try {
					parseFile(promptLibrary, fromProxy);
				} finally {
					parsingImport = wasParsingImport;
				}
			}
		}
	}

	/**
	 * Applies to imported files too: each must have the same root element name.
	 */
	private NodeList getRootChildNodes(Node diamantNode) throws ApplicationException {
		if (!"DiaManT.Application".equals(diamantNode.getNodeName())) {
			throw new ApplicationException("DiaManT.Application Root node not found");
		}
		return diamantNode.getChildNodes();
	}
	
	public Map<String, String> getCustomModuleParams() {
		if (applicationOptionsParser != null) {
			return applicationOptionsParser.getCustomModuleParams();
		} else {
			return new HashMap<String, String>();
		}
	}
	
	/**
	 * Called by parseConfigElement during parsing as well as by callers afterwards, so mid-parse
	 * it reflects only the sections handled so far.
	 */
	public FieldsContainer getFieldList() {
		if (fieldListParser != null) {
			return fieldListParser.getFieldList();
		} else {
			return new FieldsContainer();
		}
	}
	
	public RealizerList  getRealizerList() {
		if (fieldRealizerParser != null) {
			return fieldRealizerParser.getRealizerList();
		} else {
			return new RealizerList("");
		}
	}
	
	public TrackerList getTrackerList() {
		if (trackerParser != null) {
			return trackerParser.getTrackerList();
		} else {
			return new TrackerList();
		}
	}
	
	/**
	 * Unlike the other getters, returns null when no Grammars section was parsed, so callers must
	 * check for null.
	 */
	public GrammarManager getGrammarManager() {
		if (grammarManagerParser != null) {
			return grammarManagerParser.getGrammarManager();
		} else {
			return null;
		}
	}
	
	public TargetList getTargetList() {
		if (dialogTargetParser != null) {
			return dialogTargetParser.getTargetList();
		} else {
			return new TargetList();
		}
	}
	
	/**
	 * The five action getters all read the same ActionListParser, so a later ActionList element
	 * replaces all of these lists together.
	 */
	public ActionList getActionList() {
		if (actionListParser != null) {
			return actionListParser.getActionList();
		} else {
			return new ActionList();
		}
	}
	public ActionList getAnnouncementList() {
		if (actionListParser != null) {
			return actionListParser.getAnnouncements();
		} else {
			return new ActionList();
		}
	}
	public ActionList getConfirmationActions() {
		if (actionListParser != null) {
			return actionListParser.getConfirmationActions();
		} else {
			return new ActionList();
		}
	}
	public ActionList getSuggestionActions() {
		if (actionListParser != null) {
			return actionListParser.getSuggestionActions();
		} else {
			return new ActionList();
		}
	}
	public ActionList getDisambiguationActions() {
		if (actionListParser != null) {
			return actionListParser.getDisambiguations();
		} else {
			return new ActionList();
		}
	}
	
	public ReactionList getReactionList() {
		if (reactionsParser != null) {
			return reactionsParser.getReactionList();
		} else {
			return new ReactionList();
		}
	}
	
	public List<String[]> getNBestValidationList() {
		if (nBestValidationListParser != null) {
			return nBestValidationListParser.getNBestValidationList();
		} else {
			return new ArrayList<String[]>();
		}
	}
	 
	public List<Inference> getInferenceList() {
		if (inferencesParser != null) {
			return inferencesParser.getInferenceList();
		} else {
			return new ArrayList<Inference>();
		}
	}
	
	public AmbiguitiesList getAmbiguitiesList() {
		if (ambiguitiesListParser != null) {
			return ambiguitiesListParser.getAmbiguitiesList();
		} else {
			return new AmbiguitiesList();
		}
	}
	
	/**
	 * On every call each module is passed through TransferModule::getCopy into a new list, while
	 * getTransferToOperatorList returns the parser's list without mapping.
	 */
	public List<TransferModule> getTransferModuleList() {
		if (applicationOptionsParser != null) {
			return applicationOptionsParser.getTransferModuleList()
										   .stream()
									  	   .map(TransferModule::getCopy)
									  	   .collect(Collectors.toList());
		} else {
			return new ArrayList<TransferModule>();
		}
	}
	
	public List<TransferToOperator> getTransferToOperatorList() {
		if (applicationOptionsParser != null) {
			return applicationOptionsParser.getTransferToOperatorList();
		} else {
			return new ArrayList<TransferToOperator>();
		}
	}
	
	private Map<String, String> getDefaultDialogStepParameters() {
		if (applicationOptionsParser != null) {
			return applicationOptionsParser.getDefaultDialogStepParameters();
		} else {
			return new HashMap<String, String>();
		}
	}
}
