/*
 * Configures speaker-verification biometrics from one XML element. It reads the optional field,
 * filelist and returnSlot attributes, and each one missing stays null. It resolves variables in
 * the file list path and builds a Biometrics object with the dialog manager's logger and the
 * application's recognition module host and port. The result is stored on the Application and kept
 * for getBiometric.
 */
package com.jalsator.diamant.parsers.appconfig.biometric;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.knowledgebase.speakerverification.Biometrics;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.GenericParser;
import com.jalsator.diamant.utils.DiaManTUtils;

import org.w3c.dom.Node;

public class BiometricParser extends GenericParser {

	private Biometrics biometrics;

	public BiometricParser(Application application) {
		super(application);
	}

	@Override
	public void parseElement(Node biometricNode) throws ApplicationException {
		String field = null;
		String filelist = null;
		String returnSlot = null;
		// Attributes are read only when the node has an attribute map, and each missing attribute
		// leaves its variable null.
		if (biometricNode.getAttributes() != null) {
			if (biometricNode.getAttributes().getNamedItem("field") != null) {
				field = biometricNode.getAttributes().getNamedItem("field").getNodeValue();
			}
			if (biometricNode.getAttributes().getNamedItem("filelist") != null) {
				filelist = biometricNode.getAttributes().getNamedItem("filelist").getNodeValue();
			}
			if (biometricNode.getAttributes().getNamedItem("returnSlot") != null) {
				returnSlot = biometricNode.getAttributes().getNamedItem("returnSlot").getNodeValue();
			}
		}
		// The path is resolved through DiaManTUtils for this application before Biometrics
		// receives it.
		filelist = DiaManTUtils.replaceVariablesAtFilePath(application, filelist);
		// The host and port come from the application, so they must already be set when this
		// element is parsed.
		biometrics = new Biometrics(DialogManager.getInstance().getLogger(), field, filelist, returnSlot, application.getRecognitionModuleHost(), application.getRecognitionModulePort());
		application.setBiometric(biometrics);
		DialogManager.getInstance().log("AppConfigParser:> Biometric is set to: " + application.getBiometric().toString());
	}

	/**
	 * Returns null until parseElement has run.
	 */
	public Biometrics getBiometric() {
		return biometrics;
	}
}
