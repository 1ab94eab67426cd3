/*
 * Loads the scoring configuration XML from the application's home folder and turns it into one
 * ScoringParameters object. getRootElement reads and parses the file into a DOM and returns its
 * root element, which is the node parseElement expects. parseElement checks the root's name and
 * reads its version and default maximum level. It then hands each Case child to buildScoringCase,
 * which builds the Case and passes it to parseParameters2 to add a Parameter for each Param child.
 * Everything accumulates in the single scoringParameters field that getScoringParameters returns.
 */
package com.jalsator.diamant.parsers.scoringconfigparser;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.modules.nlu.scoring.Case;
import com.jalsator.diamant.modules.nlu.scoring.Parameter;
import com.jalsator.diamant.modules.nlu.scoring.ScoringParameters;
import com.jalsator.diamant.parsers.GenericParser;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The ScoringConfigParser class is the parser of the 'Scoring Parameters' XML file.
 * It parses the XML tree and builds the scoring configuration of the application.
 */
public class ScoringConfigParser 	extends GenericParser
{
	// ---
	// -----	Private Members
	// ---
	private ScoringParameters		scoringParameters;
	/**
	 * Absolute path of the configuration file, fixed in the constructor; getRootElement parses
	 * this file and logs the path.
	 */
	private String					configFilePath;
	
	
	/**
	 * Constructor
	 * 
	 * @param application
	 */
	public ScoringConfigParser(Application application)
	//-------------------------------------------------------------------------------------------------
	{
		super(application);
		// The file name is fixed and joined to the home folder with the platform separator, e.g.
		// home folder /opt/app on Unix gives /opt/app/DiaManT_Scoring_Config.xml.
		configFilePath = application.getHomeFolder() + File.separator + "DiaManT_Scoring_Config.xml";
		// Created empty here, so getScoringParameters never returns null, even before any parse.
		scoringParameters = new ScoringParameters();
	}
	//-------------------------------------------------------------------------------------------------

	

	public Node getRootElement() throws ApplicationException
	{
		DialogManager	dm = DialogManager.getInstance();

		dm.logInfo("AppConfigParser:> Loading Scoring Configuration from file: " + configFilePath);
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringElementContentWhitespace(true);

        DocumentBuilder			builder;
		try {
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
		} 
		catch (ParserConfigurationException e) {
			// A factory that rejects one of these features fails here; the root cause message is
			// both logged and carried in the ApplicationException, so callers see one exception
			// type.
			dm.logError( "AppConfigParser:> Exception StackTrace: " + ExceptionUtils.getRootCauseMessage(e) );
			throw new ApplicationException("Error in configuration parsing:" + ExceptionUtils.getRootCauseMessage(e));
		}
		
		Document				document;
		try {
			document = builder.parse(new File(configFilePath));
		}
		catch (SAXException e) {
			// SAXException must be caught before the general Exception clause because it is a
			// subclass of it; this branch reports malformed XML, and the next one reports read
			// errors such as a missing or unreadable file.
			dm.logError("AppConfigParser:> Wrong XML file structure: " + ExceptionUtils.getRootCauseMessage(e));
			throw new ApplicationException("Error in configuration parsing:" + ExceptionUtils.getRootCauseMessage(e));
		}
		catch (Exception e) {
			dm.logError("AppConfigParser:> Could not read source file: " + ExceptionUtils.getRootCauseMessage(e));
			throw new ApplicationException("Error in configuration parsing:" + ExceptionUtils.getRootCauseMessage(e));
		}
				
		// Only the root element is returned; the Document is not kept in a field.
		return document.getDocumentElement();
	}


	/**
	 * Fills scoringParameters from the root element; a null element returns without logging, and a
	 * root with any other name stops the parse with an ApplicationException.
	 */
	@Override
	public void parseElement(Node element) throws ApplicationException 
	//-------------------------------------------------------------------------------------------------
	{
		if(element == null) return;
		
		DialogManager	dm = DialogManager.getInstance();
		
		if( !"DiaManT_Scoring_Parameters".equals(element.getNodeName()) )
		{
			dm.logError("AppConfigParser:> Root node: 'DiaManT_Scoring_Parameters' not found!");
			throw new ApplicationException("Root node: 'DiaManT_Scoring_Parameters' not found!");
		}
		
		String	versionStr = "unknown";		// Optional
		// Without a version attribute the text stays unknown, which is only logged.
		if(element.getAttributes().getNamedItem("version") != null) versionStr = element.getAttributes().getNamedItem("version").getNodeValue();

		dm.logInfo("Scoring Config version is '" + versionStr + "'.");
		
		// Check for defaults
		if(element.getAttributes().getNamedItem("defaultMaxLevel") != null) 
		{
			// The default must be stored before the Case loop below, because buildScoringCase
			// starts each case from it; a non-numeric value makes Integer.parseInt throw
			// NumberFormatException, which is not wrapped in ApplicationException.
			int	defMaxLevel = Integer.parseInt(element.getAttributes().getNamedItem("defaultMaxLevel").getNodeValue());
			scoringParameters.setDefaultMaxLevel(defMaxLevel);
		}
		
		// Parse scoring cases
		NodeList	scoringCases = element.getChildNodes();
		// Only direct children named exactly Case are built, in document order; text nodes,
		// comments and other elements between them fail the name check and are skipped.
		for(int i=0; i<scoringCases.getLength(); i++) 
		{
			if( "Case".equals(scoringCases.item(i).getNodeName()) ) buildScoringCase(scoringCases.item(i)); 
		}
		
		dm.logInfo("AppConfigParser:> Scoring Configuration Loaded.");
	}
	//-------------------------------------------------------------------------------------------------


	/**
	 * Builds a scoring case and stores it
	 * 
	 * @param element
	 */
	private void buildScoringCase(Node element)
	//-------------------------------------------------------------------------------------------------
	{
		// Each case starts from the default, e.g. defaultMaxLevel 3 and no maxLevel attribute
		// gives 3, while maxLevel="5" gives 5.
		int	maxLevel = scoringParameters.getDefaultMaxLevel();
		
		boolean	fieldIsAUX = false;
		// Only the exact lowercase text true turns the flag on; TRUE, yes or a missing attribute
		// all leave it false.
		if(element.getAttributes().getNamedItem("fieldIsAUX") != null) fieldIsAUX = "true".equals(element.getAttributes().getNamedItem("fieldIsAUX").getNodeValue());
		
		String	field = null;
		// Without onlyForField, field stays null when it is passed to the Case constructor.
		if(element.getAttributes().getNamedItem("onlyForField") != null) field = element.getAttributes().getNamedItem("onlyForField").getNodeValue();

		// Check if there is a local maxLevel value
		if(element.getAttributes().getNamedItem("maxLevel") != null) maxLevel = Integer.parseInt(element.getAttributes().getNamedItem("maxLevel").getNodeValue());  

		// Obtain options
		int		pressedOptions = Integer.parseInt( element.getAttributes().getNamedItem("options").getNodeValue() );

		// Build Scoring Case
		Case	scoringCase = new Case(fieldIsAUX, field, pressedOptions, maxLevel);
		
		// Parameters are parsed after the Case exists because each Parameter takes the case's
		// options value; options is read above without a null check, so every Case element must
		// carry it.
		parseParameters2(element, scoringCase);
		
		// Store case
		scoringParameters.addCase(scoringCase);
	}
	//-------------------------------------------------------------------------------------------------

	
	/**
	 * Parses the scoring parameters for a given scoring case
	 * 
	 * @param element
	 * @param scoringCase
	 */
	private void parseParameters2(Node element, Case scoringCase)
	//-------------------------------------------------------------------------------------------------
	{
		// Walks the case's direct children and uses only elements named Param; name, passIf and
		// valueType are read without null checks, so each Param must carry all three.
		NodeList	params = element.getChildNodes();
		
		for(int i=0; i < params.getLength(); i++)
		{
			Node	param = params.item(i);
			
			if( "Param".equals(param.getNodeName()) )
			{
				// Retrieve 'name', 'passIf' and valueType
				String		name = param.getAttributes().getNamedItem("name").getNodeValue();
				String		passIf = param.getAttributes().getNamedItem("passIf").getNodeValue();
				String		valueType = param.getAttributes().getNamedItem("valueType").getNodeValue();
				
				// Create case parameter
				Parameter	caseParam = new Parameter(name, scoringCase.getOptions(), passIf, valueType);
				
				// Get parameter values
				String		paramValues = getElementValue(param);
				// The element text returned by the inherited getElementValue is stored as one
				// string, and the same string feeds the confidence check below.
				caseParam.setValues(paramValues);
				
				// Store the parameter in the case
				scoringCase.addParameter(caseParam);
				
				// The match is a case-sensitive substring test, so MinConfidence triggers
				// findLowerConfidence while confidence does not; the parameter is already in the
				// case when this runs.
				if( name.contains("Confidence") )
				{
					scoringCase.findLowerConfidence(paramValues);
				}
				
			}
		}
		
	}
	//-------------------------------------------------------------------------------------------------

	
	/**
	 * Returns the scoring parameters
	 * 
	 * @return
	 */
	public ScoringParameters getScoringParameters()
	//-------------------------------------------------------------------------------------------------
	{
		// Returns the same instance that parseElement fills, not a copy; before a parse it holds
		// only what the ScoringParameters constructor set.
		return scoringParameters;
	}
	//-------------------------------------------------------------------------------------------------
	
}
