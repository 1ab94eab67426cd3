/*
 * Result of a custom backend action: output parameters keyed by label plus output messages, both
 * non-null after the no-argument constructor.
 */
package com.jalsator.diamant.custommodule.response;

import com.jalsator.diamant.dialog.components.fields.ApiField;

import java.util.HashMap;
import java.util.Map;

public class BackendReponse {

    private Map<String, ApiField> outputParams;
    private OutputMessages outputMessages;

    public BackendReponse() {
        this.outputParams = new HashMap<>();
        this.outputMessages = new OutputMessages();
    }

    public ApiField getOutputParam(String label) {
        return outputParams.get(label);
    }

    public Map<String, ApiField> getOutputParams() {
        return outputParams;
    }

    public OutputMessages getOutputMessages() {return outputMessages;}

    public void setOutputParams(Map<String, ApiField> outputs) {
        // Stores the given map itself, so later changes by the caller show here; the adaptor's
        // default passes null.
        outputParams = outputs;
    }

    public void setOutputMessages(OutputMessages outputMessages) {this.outputMessages = outputMessages;}

}
