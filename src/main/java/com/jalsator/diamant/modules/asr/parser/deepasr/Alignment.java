package com.jalsator.diamant.modules.asr.parser.deepasr;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Maps the alignment element. The unit_msecs and type attributes are kept as raw strings and never
 * parsed here.
 */
public class Alignment {

    private String unitMsecs;

    private String type;

    private ArrayList<Word> wordList;

    /**
     * @return the unitmsecs
     */
    @XmlAttribute(name = "unit_msecs")
    public String getUnitmsecs() {
        return unitMsecs;
    }

    /**
     * @param unitmsecs the unitmsecs to set
     */
    public void setUnitmsecs(String unitmsecs) {
        this.unitMsecs = unitmsecs;
    }

    /**
     * @return the type
     */
    @XmlAttribute(name = "type")
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the wordList
     */
    public ArrayList<Word> getWordList() {
        // Creates an empty list when no word elements were present, so callers can iterate without
        // a null check. The live list is returned.
        if (wordList == null)
            wordList = new ArrayList<>();
        return wordList;
    }

    /**
     * @param wordList the wordList to set
     */
    @XmlElement(name = "word")
    public void setWordList(ArrayList<Word> wordList) {
        this.wordList = wordList;
    }
}
