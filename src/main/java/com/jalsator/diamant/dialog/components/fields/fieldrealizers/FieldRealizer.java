/*
 * Contract for turning a field's raw value into output. realizeValue gives a PromptID for a
 * requested type, realizeValueToString gives plain text, getCopy supplies an instance for another
 * holder, and registerPrompts lets an implementation register its prompts under the realizer's
 * name.
 */
package com.jalsator.diamant.dialog.components.fields.fieldrealizers;

import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.loggers.DialogLogger;

public interface FieldRealizer {

    public PromptID realizeValue(String type, String rawValue, FieldsContainer fieldsContainer, DialogLogger logger);
    public String realizeValueToString(String rawValue, FieldsContainer fieldsContainer, DialogLogger logger);

    public FieldRealizer getCopy();
    public void registerPrompts( PromptLibrary promptLibrary, String fieldRealizerName);

}
