/*
 * Reads the application's version attribute and Title child element, stores both on the
 * Application, logs them, and then validates the stored version.
 */
package com.jalsator.diamant.parsers.appconfig.applicationinfo;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationUtils;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.GenericParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationInfoParser extends GenericParser {

	/*
	 * Constructor
	 */

	public ApplicationInfoParser(Application application) {
		super(application);
	}

	/*
	 * Public methods
	 */

	// Inherited Documentation.
	@Override
	public void parseElement(Node childNode) throws ApplicationException {
		// The "version" attribute is read without a null check, so the element must carry it.
		String appVersion = childNode.getAttributes().getNamedItem("version").getNodeValue();
		// This default is kept when no Title element is present. If there are several, the last
		// one wins.
		String title = "AppTitle_unknown";
		NodeList appinfoChildNodes = childNode.getChildNodes();
		for (int jj = 0; jj < appinfoChildNodes.getLength(); jj++) {
			if (isElementNode(appinfoChildNodes.item(jj))) {
				if ("Title".equals(appinfoChildNodes.item(jj).getNodeName())) {
					title = this.getElementValue(appinfoChildNodes.item(jj));
				}
			}
		}
		application.setTitle(title);
		application.setVersion(appVersion);
		DialogManager.getInstance().logInfo("AppConfigParser:> Application:<b>" + application.getAppName() + "</b>, version: <b>" + appVersion + "</b>, title: <b>" + title + "</b>");
		// verify application version
		ApplicationUtils.validateApplicatioVersion(application.getVersion());
	}

}
