/*
 * Loads system-wide options and then overlays options specific to the application. parseElement
 * creates a SystemConfigParser, has it read the system config file, and then, if the given node
 * has element children, passes that node to the same parser so that its entries override the
 * file's. The getters pass through to that parser's results and return fresh empty collections
 * when parseElement has not run yet. Results are read only through the getters, so parseElement
 * must be called first to get anything other than empty values.
 */
package com.jalsator.diamant.parsers.appconfig.applicationoptions;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.dprops.DynamicProperty;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.application.transfer.TransferModule;
import com.jalsator.diamant.application.transfer.TransferToOperator;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.GenericParser;
import com.jalsator.diamant.parsers.systemconfig.SystemConfigParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationOptionsParser extends GenericParser {

	/*
	 * Variable Declerations
	 */

	private SystemConfigParser systemConfigParser;
	/**
	 * Passed through unchanged to SystemConfigParser; this class does not read it itself.
	 */
	private boolean flag = false;
	private PromptLibrary promptLibrary;
	private Map<String, DynamicProperty> dynamicProperties;

	/*
	 * Constructor
	 */

	/**
	 * Class Constructor
	 */
	public ApplicationOptionsParser(Application application, PromptLibrary promptLibrary, boolean flag, Map<String, DynamicProperty> dynamicProperties) {
		super(application);
		this.promptLibrary = promptLibrary;
		this.flag = flag;
		this.dynamicProperties = dynamicProperties;
	}

	/*
	 * Public methods
	 */

	// Inherited Documentation.
	@Override
	public void parseElement(Node childNode) throws ApplicationException {
		// A new parser is built on each call, so a second call drops the results of the first.
		systemConfigParser = new SystemConfigParser(application, promptLibrary, flag, dynamicProperties);
		DialogManager.getInstance().logInfo("AppConfigParser:> Parsing System Options from System Config File.");
		// The system file is parsed before the node, and this order is what lets the application
		// options override the system ones.
		systemConfigParser.parseFile();
		if (childNode.hasChildNodes()) {
			// Only element children count; a node that holds only whitespace or comments does not
			// trigger a second parse.
			boolean hasElementNodes = false;
			NodeList appOptionsChildNodes = childNode.getChildNodes();
			for (int jj = 0; jj < appOptionsChildNodes.getLength(); jj++) {
				if (isElementNode(appOptionsChildNodes.item(jj))) {
					hasElementNodes = true;
					break;
				}
			}
			if (hasElementNodes) {
				DialogManager.getInstance()
						.logInfo("AppConfigParser:> Found Application Specific Options. Note that if the same options have been declared in System Config File they will be overridden.");
				// Parsing the node with the same parser instance writes over settings the file
				// already set.
				systemConfigParser.parseElement(childNode);
			}
		}
	}

	/**
	 * Before parseElement runs, each getter returns a new empty collection on every call, so
	 * changes made to it are not kept.
	 */
	public Map<String, String> getCustomModuleParams() {
		if (systemConfigParser != null)
			return systemConfigParser.getCustomModuleParams();
		return new HashMap<String, String>();
	}

	public List<TransferModule> getTransferModuleList() {
		if (systemConfigParser != null)
			return systemConfigParser.getTransferModuleList();
		return new ArrayList<TransferModule>();
	}

	public List<TransferToOperator> getTransferToOperatorList() {
		if (systemConfigParser != null)
			return systemConfigParser.getTransferToOperatorList();
		return new ArrayList<TransferToOperator>();
	}

	public Map<String, String> getDefaultDialogStepParameters() {
		if (systemConfigParser != null)
			return systemConfigParser.getDefaultDialogStepParameters();
		return new HashMap<String, String>();
	}

}
