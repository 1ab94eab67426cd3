/*
 * Reads the NLGRealizers element of the application configuration into a RealizerList.
 * parseElement creates a new list named by the optional package attribute, then walks the
 * element's children. By RealizerType it hands each TTS, text or custom realizer element to its
 * own private method, which reads attributes and registers the realizer on the shared realizerList
 * field. getRealizerList returns that list, so it must be called after parseElement; element
 * children of other types are skipped silently.
 */
package com.jalsator.diamant.parsers.appconfig.fieldrealizers;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.components.fields.fieldrealizers.RealizerList;
import com.jalsator.diamant.dialog.components.fields.fieldrealizers.RealizerType;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.GenericParser;
import com.jalsator.diamant.utils.DiaManTUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FieldRealizerParser extends GenericParser
{
    /**
     * Replaced by each parseElement call and filled by the three parse*Realizer methods; null
     * until parseElement has run.
     */
    private RealizerList realizerList;

    public FieldRealizerParser(Application application)
    {
        super(application);
    }

    @Override
    public void parseElement(Node node) throws ApplicationException
    {
        DialogManager.getInstance().log("AppConfigParser:> " + "Parsing NLGRealizers...");
        // An absent package attribute gives an empty package name rather than null.
        String realizerListPackage = "";
        if (node.getAttributes().getNamedItem("package") != null)
        {
            realizerListPackage = node.getAttributes().getNamedItem("package").getNodeValue();
        }
        realizerList = new RealizerList(realizerListPackage);
        NodeList configNodes = node.getChildNodes();
        // getChildNodes also counts text and comment nodes, so this only catches a truly empty
        // element; one holding only whitespace passes and yields an empty list.
        if (configNodes.getLength() == 0)
        {
            throw new ApplicationException("No Realizers in the NLGRealizers node.");
        }
        for (int i = 0; i < configNodes.getLength(); i++)
        {
            // Only element children describe realizers; whitespace text and comments between them
            // are skipped.
            if (configNodes.item(i) instanceof Element == false)
            {
                continue;
            }
            switch (RealizerType.getRealizerType(configNodes.item(i).getNodeName()))
            {
                case TTS_REALIZER:
                    parseTTSRealizer(configNodes.item(i));
                    break;
                case TEXT_REALIZER:
                    parseTextRealizer(configNodes.item(i));
                    break;
                case CUSTOM_REALIZER:
                    parseCustomRealizer(configNodes.item(i));
                    break;
                // Element names that RealizerType maps to no handled type are ignored without
                // error.
                default:
                    break;
            }
        }
    }

    /**
     * Registers a custom realizer. The name attribute is required, since getNamedItem returns null
     * for a missing attribute and getNodeValue would then throw. class and preposition default to
     * empty strings, and autoGrammarEnabled defaults to false.
     */
    private void parseCustomRealizer(Node customRealizerElement)
    {
        RealizerType realizerType = RealizerType.CUSTOM_REALIZER;
        String name = customRealizerElement.getAttributes().getNamedItem("name").getNodeValue();
        String className = "";
        if (customRealizerElement.getAttributes().getNamedItem("class") != null)
        {
            className = customRealizerElement.getAttributes().getNamedItem("class").getNodeValue();
        }
        String preposition = "";
        if (customRealizerElement.getAttributes().getNamedItem("preposition") != null)
        {
            preposition = customRealizerElement.getAttributes().getNamedItem("preposition").getNodeValue();
            // A value with the file: marker is treated as a path: replace strips every occurrence
            // of the marker and variables in the path are then substituted, so file:prompts/p.txt
            // becomes prompts/p.txt before substitution; other values are kept as written.
            if (preposition.startsWith("file:"))
            {
                preposition = preposition.replace("file:", "");
                preposition = DiaManTUtils.replaceVariablesAtFilePath(application, preposition);
            }
        }
        boolean autoGrammarEnabled = false;
        if (customRealizerElement.getAttributes().getNamedItem("autoGrammarEnabled") != null)
        {
            autoGrammarEnabled = "true".equalsIgnoreCase(customRealizerElement.getAttributes()
                    .getNamedItem("autoGrammarEnabled")
                    .getNodeValue());
        }
        // addRealizer is positional: for custom realizers the third slot carries the class name
        // and the fourth the preposition, and multiple-value support is always off.
        realizerList.addRealizer(realizerType,
                                 name,
                                 className,
                                 preposition,
                                 autoGrammarEnabled,
                                 false);
    }

    /**
     * Registers a text realizer; name and configFile are both required, and the config path always
     * goes through variable substitution, unlike the custom preposition.
     */
    private void parseTextRealizer(Node textRealizerElement)
    {
        RealizerType realizerType = RealizerType.TEXT_REALIZER;
        String name = textRealizerElement.getAttributes().getNamedItem("name").getNodeValue();
        String configFilePath = textRealizerElement.getAttributes().getNamedItem("configFile").getNodeValue();
        configFilePath = DiaManTUtils.replaceVariablesAtFilePath(application, configFilePath);
        boolean autoGrammarEnabled = textRealizerElement.getAttributes().getNamedItem("autoGrammarEnabled") == null ? false
                : "true".equalsIgnoreCase(textRealizerElement.getAttributes()
                        .getNamedItem("autoGrammarEnabled")
                        .getNodeValue());
        // Kept as a string: any value other than "true" in some letter case, or no attribute at
        // all, leaves it null; this string goes into the fourth addRealizer slot.
        String useTTSwhenNotFound = null;
        if (textRealizerElement.getAttributes().getNamedItem("useTTSwhenNotFound") != null)
        {
            useTTSwhenNotFound = "true".equalsIgnoreCase(textRealizerElement.getAttributes()
                    .getNamedItem("useTTSwhenNotFound")
                    .getNodeValue()) ? "true" : null;
        }
        boolean supportMultipleValues = textRealizerElement.getAttributes()
                .getNamedItem("supportMultipleValues") == null ? false
                        : "true".equalsIgnoreCase(textRealizerElement.getAttributes()
                                .getNamedItem("supportMultipleValues")
                                .getNodeValue());
        realizerList.addRealizer(realizerType,
                                 name,
                                 configFilePath,
                                 useTTSwhenNotFound,
                                 autoGrammarEnabled,
                                 supportMultipleValues);
    }

    /**
     * Registers a TTS realizer with only name required. lang, rate, volume and interpret-as stay
     * null when absent and are passed on as raw strings. interjectSpace is true only for "true" in
     * any case.
     */
    private void parseTTSRealizer(Node ttsRealizerElement)
    {
        RealizerType realizerType = RealizerType.TTS_REALIZER;
        String name = ttsRealizerElement.getAttributes().getNamedItem("name").getNodeValue();
        String lang = ttsRealizerElement.getAttributes().getNamedItem("lang") == null ? null
                : ttsRealizerElement.getAttributes().getNamedItem("lang").getNodeValue();
        String rate = ttsRealizerElement.getAttributes().getNamedItem("rate") == null ? null
                : ttsRealizerElement.getAttributes().getNamedItem("rate").getNodeValue();
        String volume = ttsRealizerElement.getAttributes().getNamedItem("volume") == null ? null
                : ttsRealizerElement.getAttributes().getNamedItem("volume").getNodeValue();
        String interpretAs = ttsRealizerElement.getAttributes().getNamedItem("interpret-as") == null ? null
                : ttsRealizerElement.getAttributes().getNamedItem("interpret-as").getNodeValue();
        boolean interjectSpace = ttsRealizerElement.getAttributes().getNamedItem("interjectSpace") == null ? false
                : "true".equalsIgnoreCase(ttsRealizerElement.getAttributes()
                        .getNamedItem("interjectSpace")
                        .getNodeValue());
        realizerList.addTTSRealizer(realizerType,
                                    name,
                                    lang,
                                    rate,
                                    volume,
                                    interpretAs,
                                    interjectSpace);
    }

    /**
     * @return the realizerList
     */
    public RealizerList getRealizerList()
    {
        return realizerList;
    }

}
