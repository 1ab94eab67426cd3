package com.jalsator.diamant.modules.asr.parser.deepasr;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * Maps one word element: the text is the word, and start, end and confidence stay strings.
 * getNLUInput parses confidence as a float, so it must be numeric; start and end are not read
 * there.
 */
public class Word {

    private String start, end, confidence, word;

    /**
     * @return the start
     */
    public String getStart() {
        return start;
    }

    /**
     * @param start the start to set
     */
    @XmlAttribute(name = "start")
    public void setStart(String start) {
        this.start = start;
    }

    /**
     * @return the end
     */
    public String getEnd() {
        return end;
    }

    /**
     * @param end the end to set
     */
    @XmlAttribute(name = "end")
    public void setEnd(String end) {
        this.end = end;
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
     * @return the word
     */
    public String getWord() {
        return word;
    }

    /**
     * @param word the word to set
     */
    @XmlValue
    public void setWord(String word) {
        this.word = word;
    }

}
