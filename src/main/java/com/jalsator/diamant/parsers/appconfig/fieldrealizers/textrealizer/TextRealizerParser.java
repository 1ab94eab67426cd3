/*
 * Loads a text realizer XML file into a TextRealizerConfig tree with JAXB. The constructor builds
 * one Unmarshaller that every fromXML call reuses. Errors in either step are written to the logger
 * instead of being thrown.
 */
package com.jalsator.diamant.parsers.appconfig.fieldrealizers.textrealizer;

import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.nio.file.Path;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class TextRealizerParser
{
    private Unmarshaller unmarshaller;
    private GenericLogger logger;

    public TextRealizerParser(GenericLogger logger)
    {
        try
        {
            unmarshaller = JAXBContext.newInstance(TextRealizerConfig.class).createUnmarshaller();
            // Assigned only after the Unmarshaller is created, so a JAXB failure leaves both
            // fields null.
            this.logger = logger;
        }
        catch (JAXBException e)
        {
            logger.logError("TextRealizerParser:> Error while initializing "
                    + "TextRealizerParser: "
                    + DiaManTUtils.getStackTrace(e));
        }
    }

    public TextRealizerConfig fromXML(Path realizerConfigPath)
    {
        // Starts from an empty config so a parse failure returns an object whose getPromptGroups
        // gives an empty list rather than null.
        TextRealizerConfig configAsOBJ = new TextRealizerConfig();
        try
        {
            configAsOBJ = (TextRealizerConfig) unmarshaller.unmarshal(realizerConfigPath.toFile());
        }
        catch (JAXBException e)
        {
            logger.logError("TextRealizerParser:> Error while parsing "
                    + "TextRealizerConfig file: "
                    + DiaManTUtils.getStackTrace(e));
        }
        return configAsOBJ;
    }
}
