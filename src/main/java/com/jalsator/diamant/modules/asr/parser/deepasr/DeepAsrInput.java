package com.jalsator.diamant.modules.asr.parser.deepasr;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * Maps the input element: its text content is the utterance and its mode attribute is the mode.
 */
public class DeepAsrInput {

    /**
     * Both start as "", so an element without text or without a mode attribute gives "" rather
     * than null.
     */
    private String mode = "", utterance = "";

    /**
     * @return the utterance
     */
    public String getUtterarce() {
        return utterance;
    }

    /**
     * @param utterance the utterance to set
     */
    @XmlValue
    public void setUtterarce(String utterance) {

        this.utterance = utterance;
    }

    /**
     * @return the mode
     */
    public String getMode() {

        return mode;
    }

    /**
     * @param mode the mode to set
     */
    @XmlAttribute(name = "mode")
    public void setMode(String mode) {

        this.mode = mode;
    }
}
