/*
 * Turns the child elements named Inference of one XML element into Inference objects and collects
 * them in a list. Each inference gets a name plus two lists of field names, taken from the
 * comma-separated inputFields and inferredFields attributes with each part trimmed. parseElement
 * walks the element children, parseInferenceNode filters them by tag, and parseInference builds
 * each object and appends it to the shared list that getInferenceList returns. The FieldsContainer
 * passed to the constructor must already hold every input field before parsing, because each input
 * field is looked up there.
 */
package com.jalsator.diamant.parsers.appconfig.inferences;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.knowledgebase.Inference;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.GenericParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("JavadocReference")
public class InferencesParser extends GenericParser {

    /**
     * Grows with every parseElement call and is never cleared, so parsing two elements gives the
     * inferences of both, in document order.
     */
    private List<Inference> inferences;
    private FieldsContainer fieldsContainer;

    public InferencesParser(Application app, FieldsContainer fc) {
        super(app);
        this.inferences = new ArrayList<Inference>();
        this.fieldsContainer = fc;
    } // InferencesParser


    @Override
    public void parseElement(Node node) throws ApplicationException {
        DialogManager.getInstance().log("AppConfigParser:> Parsing Inferences...");
        
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
                parseInferenceNode(children.item(i));
        }
    } // parseElement

        /**
     * The method is called when an element is to be parsed,
     * and creates the corresponding objects.
     *
     * @param child  the current node being parsed
     * @throws com.jalsator.diamant.application.exception.ApplicationException
     */
    private void parseInferenceNode(Node child) throws ApplicationException {
        if (child == null)
            return;

        // Element children with any other tag name are skipped without an error.
        if ("Inference".equals(child.getNodeName())) {
            parseInference(child);
        }
    } // parseInferenceNode



    private void parseInference(Node current) throws ApplicationException {

        if (current == null)
            return;

        // If an attribute is absent, getNamedItem returns null and the chained getNodeValue call
        // throws NullPointerException, not ApplicationException.
        String name = current.getAttributes().getNamedItem("name").getNodeValue();

        // StringUtils.split drops empty tokens between adjacent commas, so "a, b,,c" becomes [a,
        // b, c] after trimming.
        List<String> inputFields = Arrays.stream(StringUtils.split(current.getAttributes().getNamedItem("inputFields").getNodeValue(),",")).map(String::trim).collect(Collectors.toList());

        List<String> inferredFields = Arrays.stream(StringUtils.split(current.getAttributes().getNamedItem("inferredFields").getNodeValue(),",")).map(String::trim).collect(Collectors.toList());

        // Only input fields are checked against the container; inferred fields are kept exactly as
        // written. The check runs before the build, so a bad reference leaves the list unchanged.
        for (String field: inputFields){
            if(fieldsContainer.getField(field) == null){
                throw new ApplicationException("Referenced field '" + field + "' does not exist.");
            }
        }

        Inference inference = Inference
                .builder()
                .name(name)
                .inputFields(inputFields)
                .inferredFields(inferredFields)
                .build();

        inferences.add(inference);
    } // parseInference


    /**
     * Returns the internal list itself, so callers see later additions and can change it.
     */
    public List<Inference> getInferenceList() {
        return this.inferences;
    } // getInferenceList

} // InferencesParser
