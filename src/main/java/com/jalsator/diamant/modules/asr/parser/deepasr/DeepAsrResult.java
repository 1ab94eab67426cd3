/*
 * JAXB binding for the root result element, holding its interpretation children in document order
 * and reporting the input kind from the first one. getInterpretation creates an empty list when
 * none was bound, so it never returns null. isDTMF and isSpeech read the field directly and return
 * false for a missing or empty list.
 */
package com.jalsator.diamant.modules.asr.parser.deepasr;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
public class DeepAsrResult {

    private List<DeepAsrInterpretation> interpretations;

    /**
     * @return the interpretation
     */
    public List<DeepAsrInterpretation> getInterpretation() {
        if (interpretations == null) {
            interpretations = new ArrayList<>();
        }
        return interpretations;
    }

    /**
     * @param interpretation the interpretation to set
     */
    @XmlElement(name = "interpretation")
    public void setInterpretation(List<DeepAsrInterpretation> interpretation) {
        this.interpretations = interpretation;
    }

    public boolean isDTMF() {
        return interpretations != null && (!interpretations.isEmpty()
                && interpretations.get(0).isDTMF());
    }

    public boolean isSpeech() {
        return interpretations != null && (!interpretations.isEmpty()
                && interpretations.get(0).isSpeech());
    }
}
