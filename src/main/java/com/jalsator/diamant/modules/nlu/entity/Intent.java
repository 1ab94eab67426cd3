/*
 * Plain holder for a recognized intent: its name, the matched text, the character span it covers
 * and a map of selection fields. A new instance starts with empty strings, an empty map and zero
 * offsets, and every property is read and replaced through getters and setters with no checks.
 */
package com.jalsator.diamant.modules.nlu.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Intent class that can hold the information of an Intent
 */
public class Intent {
    private String intentName;

    private String matchedString;

    private int fromCharacter;
    private int toCharacter;

    /**
     * Replaced wholesale by setSelectionFields, which stores the given map itself.
     */
    private Map<String, String> selectionFields;

    public Intent() {
        this.intentName = "";
        this.matchedString = "";
        this.selectionFields = new HashMap<>();
    }

    public String getIntentName() {
        return intentName;
    }

    public String getMatchedString() {
        return matchedString;
    }

    public int getFromCharacter() {
        return fromCharacter;
    }

    public int getToCharacter() {
        return toCharacter;
    }

    public Map<String, String> getSelectionFields() {
        return selectionFields;
    }

    public void setIntentName(String intentName) {
        this.intentName = intentName;
    }

    public void setMatchedString(String matchedString) {
        this.matchedString = matchedString;
    }

    public void setFromCharacter(int fromCharacter) {
        this.fromCharacter = fromCharacter;
    }

    public void setToCharacter(int toCharacter) {
        this.toCharacter = toCharacter;
    }

    public void setSelectionFields(Map<String, String> selectionFields) {
        this.selectionFields = selectionFields;
    }
}
