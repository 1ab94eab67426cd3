package com.jalsator.diamant.modules.asr.parser.deepasr;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Maps one interpretation element: its grammar and confidence attributes, and its input and
 * instance children. Confidence stays a string; getNLUInput parses it as a float.
 */
public class DeepAsrInterpretation {

    private static final String MODE_DTMF = "dtmf";
    private static final String MODE_SPEECH = "speech";

    private String grammar, confidence;
    private DeepAsrInput input;
    private DeepAsrInstance instance;

    /**
     * @return the grammar
     */
    public String getGrammar() {
        return grammar;
    }

    /**
     * @param grammar the grammar to set
     */
    @XmlAttribute(name = "grammar")
    public void setGrammar(String grammar) {
        this.grammar = grammar;
    }

    /**
     * @return the confidence
     */
    public String getConfidence() {
        return confidence;
    }

    /**
     * @param confidence the confidence to set
     */
    @XmlAttribute(name = "confidence")
    public void setConfidence(String confidence) {
        this.confidence = confidence;
    }

    /**
     * @return the input, null when that element is absent
     */
    public DeepAsrInput getInput() {
        return input;
    }

    /**
     * @param input the input to set
     */
    @XmlElement(name = "input")
    public void setInput(DeepAsrInput input) {
        this.input = input;
    }

    /**
     * @return the instance, null when that element is absent
     */
    public DeepAsrInstance getInstance() {
        return instance;
    }

    /**
     * @param instance the instance to set
     */
    @XmlElement(name = "instance")
    public void setInstance(DeepAsrInstance instance) {
        this.instance = instance;
    }

    /**
     * True when the input mode is "dtmf" (exact match); false without an input element.
     */
    public boolean isDTMF() {
        return input != null && MODE_DTMF.equals(input.getMode());
    }

    /**
     * True when the input mode is "speech" (exact match); false without an input element.
     */
    public boolean isSpeech() {
        return input != null && MODE_SPEECH.equals(input.getMode());
    }
}
