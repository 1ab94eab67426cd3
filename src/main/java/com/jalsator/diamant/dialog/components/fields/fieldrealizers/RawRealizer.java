/*
 * Pass-through realizer: realizeValue wraps the raw value in a PromptID unchanged,
 * realizeValueToString returns it as text with null and "undefined" turned into an empty string,
 * and there are no prompts to register.
 */
package com.jalsator.diamant.dialog.components.fields.fieldrealizers;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.loggers.DialogLogger;

public class RawRealizer implements FieldRealizer {

    protected DialogLogger logger;
    protected Application app;


    public PromptID realizeValue(String realizeType, String rawValue, FieldsContainer fieldsContainer, DialogLogger logger)
    {
        // The type, container and logger are ignored, and the raw value, null included, is handed
        // to PromptID as is.
        return new PromptID(rawValue);
    }

    public String realizeValueToString(String rawValue, FieldsContainer fieldsContainer, DialogLogger logger)
    {
        if (rawValue == null)
        {
            return "";
        }
        else if (rawValue.equals("undefined"))
        {
            return "";
        }
        else
        {
            return rawValue;
        }
    }

    public FieldRealizer getCopy()
    {
        // Returns this instance rather than a new one, so every holder shares it, along with its
        // logger and app fields.
        return this;
    }

    public void registerPrompts( PromptLibrary promptLibrary, String fieldRealizerName)
    {
    }


}
