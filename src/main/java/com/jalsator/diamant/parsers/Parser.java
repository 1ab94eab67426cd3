/*
 * Declares a single-method parser contract for DOM nodes and supplies default helpers that
 * implementations share while walking configuration XML. getElementValue and isElementNode are the
 * low-level readers the other helpers build on. parseParameters and parseProperties turn Parameter
 * and Property children into string maps, while parseCustomExpressionProperties takes only the
 * Property entries whose names start with "custom.", so the two property methods split one
 * Properties node between them. parseNRegisterPID registers utt children with a PromptLibrary, and
 * parseCondition checks field or target references against the given containers before appending a
 * Condition. Errors surface as ApplicationException, and duplicate property declarations are
 * logged through the DialogManager singleton and recorded as startup warnings on the Application.
 */
package com.jalsator.diamant.parsers;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.AppStartUpWarning;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.activationconditions.Condition;
import com.jalsator.diamant.dialog.components.activationconditions.ConditionList;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.targets.TargetList;
import com.jalsator.diamant.dialog.components.targets.TargetStatus;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.exceptions.InitializationException;
import com.jalsator.diamant.managers.DialogManager;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Interface for the parsers.
 *
 */
@FunctionalInterface
public interface Parser {

	/**
	 * Method that parses a Node into the Component inside.
	 * For example, it parses a Target NodeElement into a Target instance. 
	 * 
	 * @param node the Node to be parsed.
	 * @throws ApplicationException on a logic bug.
	 * @throws InitializationException on bad initialization.
	 */
	void parseElement(Node node) throws ApplicationException, InitializationException;
	
	/**
	 * Returns the value directly inside a tag
	 * 
	 * @return a String value.
	 */
	default public String getElementValue( Node node )
	{
		// Returns the trimmed value of the first direct TEXT_NODE child only; a null node, a node
		// without children, or one whose children are all non-text gives null. For <utt> Hello
		// <b/> world</utt> the result is "Hello", because the loop stops at the first text child.
		if (node != null) 
		{
			if (node.hasChildNodes()) 
			{
			    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) 	
				{
			        if (child.getNodeType() == Node.TEXT_NODE)
			        	return child.getNodeValue().trim();
				}   		
			}	
		}
		return null;
	} 
	
	default public Map<String, String> parseParameters(NodeList nodes) 
	{
		// A new map is returned even for null input, so callers never receive null. Only element
		// children named Parameter are read, and a repeated name replaces the earlier value
		// without any warning.
		Map<String, String> parameterMap = new HashMap<String, String>();
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				if (isElementNode(nodes.item(i))) {
					if ("Parameter".equals(nodes.item(i).getNodeName())) {
						// Each Parameter element must carry both name and value attributes, since
						// both are read without a null check.
						parameterMap.put(nodes.item(i).getAttributes()
								.getNamedItem("name").getNodeValue(), nodes
								.item(i).getAttributes().getNamedItem("value")
								.getNodeValue());
					}
				}
			}
		}
		return parameterMap;
	}
	
	/**
	 * A helper method to parse and add the prompt found in {@link Node} to
	 * {@link PromptLibrary}.
	 * 
	 * @param node
	 *            of the prompt.
	 * @param application
	 * @param promptLibrary
	 * @param errorContextName
	 * @throws ApplicationException
	 */
	default public PromptID parseNRegisterPID(Node node, Application application, PromptLibrary promptLibrary, String errorContextName) 
			throws ApplicationException{		
		// Every child named utt is registered with the library, but only the PromptID from the
		// last one is returned; text nodes and other children fail the name test and are skipped.
		NodeList nodeList = node.getChildNodes();

		PromptID promptID = null;
		for (int i = 0; i < nodeList.getLength(); i++) 
			if ("utt".equals(nodeList.item(i).getNodeName())) 
			{

				// The locale defaults to the application's dm.locale property and is replaced by
				// the utt's own locale attribute when present; an unrecognised attribute value
				// aborts the parse instead of falling back to the default.
				Locale locale = Locale.getLocale(application.getApplicationProperty("dm.locale"));
				if (nodeList.item(i).getAttributes().getNamedItem("locale") != null) 
				{
					String localeName = nodeList.item(i).getAttributes().getNamedItem("locale").getNodeValue();
					if (!Locale.isValidLocale(localeName)) 
						throw new ApplicationException("Unknown locale '" + localeName + "' at utt under " + node.getNodeName());
					locale = Locale.getLocale(localeName);
				}

				boolean isQuestion = false;
				if (nodeList.item(i).getAttributes().getNamedItem("isQuestion") != null) 
					isQuestion = "true".equals( nodeList.item(i).getAttributes().getNamedItem("isQuestion").getNodeValue());

				// When bargeIn is present it overrides forcePlay: bargeIn="false" gives forcePlay
				// true, and any other bargeIn value gives false, even if forcePlay="true" is also
				// set. Both of these ignore case, while isQuestion is matched case-sensitively.
				boolean forcePlay = false;
				if (nodeList.item(i).getAttributes().getNamedItem("forcePlay") != null) 
					forcePlay = "true".equalsIgnoreCase(nodeList.item(i).getAttributes().getNamedItem("forcePlay").getNodeValue());

				if (nodeList.item(i).getAttributes().getNamedItem("bargeIn") != null)					
					forcePlay = !"true".equalsIgnoreCase(nodeList.item(i).getAttributes().getNamedItem("bargeIn").getNodeValue());	

				// The prompt text comes from getElementValue, so a utt without a direct text child
				// passes null as the text.
				promptID = promptLibrary.registerPrompt( locale, getElementValue( nodeList.item(i) ), isQuestion, errorContextName, forcePlay);
			}

		// A node without any utt child ends here with an exception.
		if (promptID == null)
			throw new ApplicationException("No prompt was found in the node:"+node.getNodeName());

		return promptID;
	}
	
	/**
	 * Check if the {@link Node} is {@link Node#ELEMENT_NODE} type.
	 * 
	 * @param node
	 * 
	 * @return true if the node is {@link Node#ELEMENT_NODE} type.
	 */
	default public boolean isElementNode(Node node) 
	{
		if (node != null && node.getNodeType() == Node.ELEMENT_NODE) 
			return true;
		
		return false;
	}
	
	default public void parseCondition(Node node, ConditionList conditionList, FieldsContainer fields, TargetList targets) throws ApplicationException
	{
		String fieldName;
		String fieldValue;
		String fieldStatus;
		String targetName;
		TargetStatus targetStatus = null;
		FieldStatus status = null;
		Condition condition = null;
		// match defaults to an empty group id, and invertOperator negates the condition only for a
		// case-insensitive "true". Both are read before deciding whether the condition concerns a
		// field or a target.
		String groupId = node.getAttributes().getNamedItem("match")!=null?node.getAttributes().getNamedItem("match").getNodeValue():"";
		boolean isNegated = (node.getAttributes().getNamedItem("invertOperator") != null) && "true".equalsIgnoreCase(node.getAttributes().getNamedItem("invertOperator").getNodeValue());

		// The field attribute takes precedence: a node that carries both field and target is
		// parsed as a field condition, and its target is ignored.
		if( node.getAttributes().getNamedItem("field") != null )	// field
		{
			fieldName = node.getAttributes().getNamedItem("field").getNodeValue();
			fieldValue = node.getAttributes().getNamedItem("value") != null ? node.getAttributes().getNamedItem("value").getNodeValue() : "";
			fieldStatus = node.getAttributes().getNamedItem("status") != null ? node.getAttributes().getNamedItem("status").getNodeValue() : "";		

			// The field must already be declared in the container. Referencing it marks it as a
			// dialogue field, so parsing a condition also changes the FieldsContainer the caller
			// passed in.
			if (fields.getField( fieldName ) == null)
				throw new ApplicationException("Error in target or action, no field with name " + fieldName + " is declared in the FieldList!");
			else
				fields.getField( fieldName ).setDialogField( true ); // At this point we are sure that the field can be used in the dialogue		

			// A missing or empty status leaves status null instead of failing.
			if( !fieldStatus.isEmpty() )
			{
				status = FieldStatus.getFieldStatusFromExternalValue(fieldStatus);
				if (status == null)
					throw new ApplicationException("Error: field status value '"+fieldStatus+"' is not recognized in a condition!");
			}

			// A non-empty value produces a FIELD_VALUE condition; otherwise the result is
			// FIELD_STATUS with the empty string as its value. For example, field="city" with only
			// a status attribute gives FIELD_STATUS.
			if( !fieldValue.isEmpty() )
				condition = new Condition(Condition.ConditionType.FIELD_VALUE, fieldName, fieldValue, status, isNegated, groupId, null);			
			else
				condition = new Condition(Condition.ConditionType.FIELD_STATUS, fieldName, fieldValue, status, isNegated, groupId, null);
		}
		else if( node.getAttributes().getNamedItem("target") != null)	// target
		{
			targetName = node.getAttributes().getNamedItem("target").getNodeValue();
			// The status must match a TargetStatus constant name exactly, because Enum.valueOf is
			// case-sensitive; a missing status leaves targetStatus null.
			try {
				targetStatus  = node.getAttributes().getNamedItem("status") != null ? TargetStatus.valueOf( node.getAttributes().getNamedItem("status").getNodeValue()) : null;			
			} 
			catch(IllegalArgumentException ex) {
				throw new ApplicationException("Unknown target status " + node.getAttributes().getNamedItem("status").getNodeValue());
			}

			// Passing null targets skips the existence check, so any target name is then accepted.
			if( targets != null && targets.getTarget(targetName) == null)	// We have targets to compare-unittests might not have them
				throw new ApplicationException("Error in action list: No target with name " + targetName );

			condition = new Condition(Condition.ConditionType.TARGET, targetName, "", null, isNegated, groupId, targetStatus);
		}

		// Reached when the node has neither a field nor a target attribute.
		if( condition == null)
			throw new ApplicationException("ConditionParser :> Condition is null probably because of inconsistent attributes. ");

		conditionList.add( condition );
	}
	
	/**
	 * Parses the property elements.
	 *
	 * @param propertiesNode the properties node
	 * @param application the dependent {@link Application}.
	 * @param sourceName the source name meant for debugging purposes. 
	 * @return the map of properties found in the element ready to be passed
	 * to the application.
	 */
	public default Map<String, String> parseProperties(Node propertiesNode,
			Application application, String sourceName) {
		if (propertiesNode == null) {
			return new HashMap<String, String>();
		}
		// Only Property elements whose names do not start with "custom." are kept. A missing name
		// becomes the empty-string key, and a missing value becomes an empty string.
		Map<String, String> properties = new HashMap<String, String>();
		NodeList childNodes = propertiesNode.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			if (isElementNode(childNodes.item(i))
					&& "Property".equals(childNodes.item(i).getNodeName())) {
				String propName = (childNodes.item(i).getAttributes()
						.getNamedItem("name") != null) ? childNodes.item(i)
						.getAttributes().getNamedItem("name").getNodeValue()
						: "";

				// skip custom properties, they are collected by parseCustomExpressionProperties
				if (!propName.startsWith("custom.")) {
					String propValue = (childNodes.item(i).getAttributes()
							.getNamedItem("value") != null) ? childNodes.item(i)
							.getAttributes().getNamedItem("value")
							.getNodeValue() : "";

					// A repeated name is logged and added to the application's startup warnings,
					// then put replaces it, so the last declaration wins: entries a=1 followed by
					// a=2 leave a mapped to 2.
					if (properties.containsKey(propName)) {
						DialogManager
								.getInstance()
								.logWarning(
										"AppConfigParser:> Double declaration found for property: '"
												+ propName + "' on "
												+ sourceName
												+ ". Ignoring previous...");
						application
								.addStartupWarning(new AppStartUpWarning(
										AppStartUpWarning.WarningType.APP_CONFIG,
										"Double declaration found for property: '"
												+ propName
												+ "' on "
												+ sourceName
												+ ". Ignoring previous..."));
					}
					properties.put(propName, propValue);
				}
			}
		}
		return properties;
	}
	
	public default Map<String, String> parseCustomExpressionProperties(Node propertiesNode,
			Application application, String sourceName) throws ApplicationException {
		// A null node gives an empty map, as in parseProperties.
		if (propertiesNode == null) {
			return new HashMap<String, String>();
		}
		Map<String, String> properties = new HashMap<String, String>();
		NodeList childNodes = propertiesNode.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			if (isElementNode(childNodes.item(i))
					&& "Property".equals(childNodes.item(i).getNodeName())) {
				String propName = (childNodes.item(i).getAttributes()
						.getNamedItem("name") != null) ? childNodes.item(i)
						.getAttributes().getNamedItem("name").getNodeValue()
						: "";

				// Only names with the "custom." prefix are taken here. Each such entry must carry
				// an expr attribute; one without it is logged as an error and stops the parse with
				// an exception.
				if (propName.startsWith("custom.")) {
					if (childNodes.item(i).getAttributes().getNamedItem("expr") == null){
						DialogManager
								.getInstance()
								.logError(
										"Application property '"
												+ propName
												+ "' has no 'expr' attribute!");
						throw new ApplicationException(
								"Application property '"
										+ propName
										+ "' deos not have an 'expr' attribute!");
					}
					
					String precedingExpr = childNodes.item(i).getAttributes().getNamedItem("expr").getNodeValue();

					// Duplicates are detected by expression, not by name. Two custom names that
					// share one expr leave only the later name, while one name used with different
					// exprs produces both entries.
					if (properties.containsKey(precedingExpr)) {
						DialogManager
								.getInstance()
								.logWarning(
										"AppConfigParser:> Double declaration found for expression: '"
												+ precedingExpr + "' on "
												+ sourceName
												+ ". Ignoring previous...");
						application
								.addStartupWarning(new AppStartUpWarning(
										AppStartUpWarning.WarningType.APP_CONFIG,
										"Double declaration found for expression: '"
												+ precedingExpr
												+ "' on "
												+ sourceName
												+ ". Ignoring previous..."));
					}
					// The entry is inverted: the expr becomes the key and the name without its
					// prefix becomes the value. For example, name="custom.total" with expr="x+y"
					// yields the entry x+y mapped to total.
					properties.put(precedingExpr, propName.substring("custom.".length()));
				}
			}
		}
		return properties;
	}
}
