/*
 * Reads the child elements of one XML element into a list of field and method name pairs, each
 * stored as a two-element string array. parseElement hands every element child to parseValidation,
 * which takes only ValidateNBest tags and throws ApplicationException for any other tag. Pairs
 * accumulate across calls, and getNBestValidationList returns that same list.
 */
package com.jalsator.diamant.parsers.appconfig.nbestvalidation;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.GenericParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("JavadocReference")
public class NBestValidationListParser extends GenericParser {

    /**
     * Each array holds the field attribute at index 0 and the method attribute at index 1, in
     * document order.
     */
    private List<String[]> validations;

    public NBestValidationListParser(Application app) {
        super(app);
        validations = new ArrayList<String[]>();
    } // NBestValidationListParser


    @Override
    public void parseElement(Node node) throws ApplicationException {
        DialogManager.getInstance().log("AppConfigParser:> Parsing NBestValidationList...");
        
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
                parseValidation(children.item(i));
        }
    } // parseElement

    /**
     * The method is called when an element is to be parsed,
     * and creates the corresponding objects.
     *
     * @param child  the current node being parsed
     * @throws com.jalsator.diamant.application.exception.ApplicationException
     */
    private void parseValidation(Node child) throws ApplicationException {
        String errorReport = null;
        boolean fail = false;
        String tag = child.getNodeName();

        // Children parsed before an unrecognized tag stay in the list, because the exception is
        // thrown only after they were added.
        if ("ValidateNBest".equals(tag)) {
            String[] validation = new String[2];
            // A missing field or method attribute makes getNamedItem return null, which leads to
            // NullPointerException.
            validation[0] = child.getAttributes().getNamedItem("field").getNodeValue();
            validation[1] = child.getAttributes().getNamedItem("method").getNodeValue();
            validations.add(validation);
            fail = false;
        } else
            fail = true;


        if (fail) {
            errorReport = "The nBestValidation node \"" + tag + "\" of the configuration file, is not recognized!";
            throw new ApplicationException(errorReport);
        }
    } // parseValidation


    /**
     * Returns the internal list, not a copy.
     */
    public List<String[]> getNBestValidationList() {
        return validations;
    } // getNBestValidationList

} // NBestValidationListParser
