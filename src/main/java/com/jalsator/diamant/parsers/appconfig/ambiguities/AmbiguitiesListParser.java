/*
 * Builds an AmbiguitiesList from the "Ambiguity" element children of one configuration node.
 * parseElement walks the children and hands each one to buildAmbiguity, which reads its attributes
 * and picks one of four ambiguity kinds from them. The list is created once in the constructor, so
 * calling parseElement again adds to the same list. getAmbiguitiesList returns that list to the
 * caller after parsing.
 */
package com.jalsator.diamant.parsers.appconfig.ambiguities;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.knowledgebase.ambiguities.AcceptAmbiguity;
import com.jalsator.diamant.dialog.knowledgebase.ambiguities.AmbiguitiesList;
import com.jalsator.diamant.dialog.knowledgebase.ambiguities.IntentAmbiguity;
import com.jalsator.diamant.dialog.knowledgebase.ambiguities.SlotAmbiguity;
import com.jalsator.diamant.dialog.knowledgebase.ambiguities.ValueAmbiguity;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.GenericParser;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AmbiguitiesListParser extends GenericParser {

	/*
	 * Variable Declerations
	 */

	private AmbiguitiesList ambiguities;
	private PromptLibrary promptLibrary;

	/*
	 * Constructor
	 */

	public AmbiguitiesListParser(Application application, PromptLibrary promptLibrary) {
		super(application);
		// The list is created here rather than in parseElement, so entries from several parsed
		// nodes collect in one list.
		ambiguities = new AmbiguitiesList();
		this.promptLibrary = promptLibrary;
	}

	/*
	 * Public methods
	 */

	// Inherited Documentation.
	@Override
	public void parseElement(Node childNode) throws ApplicationException {
		DialogManager.getInstance().log("AppConfigParser:> Parsing Ambiguities...");
		NodeList ambiguitiesChildNodes = childNode.getChildNodes();

		for (int ii = 0; ii < ambiguitiesChildNodes.getLength(); ii++) {
			if (isElementNode(ambiguitiesChildNodes.item(ii))) {
				// Only element nodes named exactly "Ambiguity" are used; text, comments and other
				// tags between them are skipped without error.
				if ("Ambiguity".equals(ambiguitiesChildNodes.item(ii).getNodeName())) {
					buildAmbiguity(ambiguitiesChildNodes.item(ii));
				}

			}
		}
	}

	/*
	 * Private methods
	 */

	private void buildAmbiguity(Node node) throws ApplicationException {
		// Missing "name" or "slotSolver" attributes become empty strings, not null, before they
		// reach the ambiguity constructors.
		String name = "";
		if (node.getAttributes().getNamedItem("name") != null)
			name = node.getAttributes().getNamedItem("name").getNodeValue();
		String slotSolver = "";
		if (node.getAttributes().getNamedItem("slotSolver") != null)
			slotSolver = node.getAttributes().getNamedItem("slotSolver").getNodeValue();
		PromptID pid = null;
		// A prompt is parsed and registered under the label "Ambiguity:" plus the name only when
		// the node has children; otherwise pid stays null.
		if (node.hasChildNodes()) {
			pid = parseNRegisterPID(node, application, promptLibrary, "Ambiguity:" + name);
		}

		// The order of the checks decides the kind: type="ACCEPT_ALL" comes first, then "intent",
		// then "fields", then "field". So a node with both intent and fields becomes an
		// IntentAmbiguity, and the fields are ignored.
		if (node.getAttributes().getNamedItem("type") != null && "ACCEPT_ALL".equals(node.getAttributes().getNamedItem("type").getNodeValue())) {
			// In the ACCEPT_ALL case the field name is read from the "field" attribute.
			String fieldName = node.getAttributes().getNamedItem("field").getNodeValue();
			ambiguities.add(new AcceptAmbiguity(name, fieldName, slotSolver, pid));
		} else if (node.getAttributes().getNamedItem("intent") != null) {
			String intentList = node.getAttributes().getNamedItem("intent").getNodeValue();
			ambiguities.add(new IntentAmbiguity(name, intentList));
		} else if (node.getAttributes().getNamedItem("fields") != null) {
			String fieldNameList = node.getAttributes().getNamedItem("fields").getNodeValue();
			ArrayList<String> fieldNames = new ArrayList<String>();
			// Splits a comma list and trims each part. For example, fields="city, date" gives
			// ["city", "date"], and "a,,b" gives ["a", "b"], because StringTokenizer drops empty
			// tokens.
			StringTokenizer tokenizer = new StringTokenizer(fieldNameList, ",");
			while (tokenizer.hasMoreTokens()) {
				fieldNames.add(tokenizer.nextToken().trim());
			}
			ambiguities.add(new SlotAmbiguity(name, fieldNames, slotSolver, pid));
		} else if (node.getAttributes().getNamedItem("field") != null) {
			String fieldName = node.getAttributes().getNamedItem("field").getNodeValue();
			ArrayList<String> values = new ArrayList<String>();
			ArrayList<String> targetSolvers = new ArrayList<String>();
			NodeList attributeNodes = node.getChildNodes();
			// Each "AmbValue" child adds one entry to values and one to targetSolvers, so both
			// lists keep the same length and index i pairs a value with its solver.
			for (int i = 0; i < attributeNodes.getLength(); i++) {
				if (isElementNode(attributeNodes.item(i))) {
					if ("AmbValue".equals(attributeNodes.item(i).getNodeName())) {
						values.add(attributeNodes.item(i).getAttributes().getNamedItem("value").getNodeValue());
						// A missing targetSolver is stored as "" so that the two lists stay
						// aligned.
						targetSolvers.add(attributeNodes.item(i).getAttributes().getNamedItem("targetSolver") != null ? attributeNodes.item(i).getAttributes().getNamedItem("targetSolver").getNodeValue()
								: "");
					}
				}
			}
			ambiguities.add(new ValueAmbiguity(name, fieldName, values, targetSolvers, slotSolver, pid));
		} else {
			// Reached when the node has no ACCEPT_ALL type and none of intent, fields or field,
			// which aborts parsing of the configuration.
			throw new ApplicationException("Ambiguity node: does not contain tags slots or entityName or intent!");
		}
	}

	/**
	 * Returns the ambiguities List
	 * 
	 * @return the ambiguities List
	 */
	public AmbiguitiesList getAmbiguitiesList() {
		// Returns the shared list, including every ambiguity added so far.
		return ambiguities;
	}
}
