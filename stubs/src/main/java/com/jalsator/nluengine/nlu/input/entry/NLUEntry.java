/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.nlu.input.entry;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * One n-best entry: its text, confidence (0-100), words and the grammar that produced it.
 */
@Setter
public class NLUEntry {

    @Getter
    private String utteranceText;
    @Getter
    private float entryConfidence;
    private String grammar;
    @Setter(AccessLevel.NONE)
    private List<WordConfidence> words = new ArrayList<>();

    /**
     * Every caller passes false for the flag; what it meant in the original library is unknown,
     * and it is not used here.
     */
    public static NLUEntry newInstance(String utterance, boolean flag) {
        NLUEntry entry = new NLUEntry();
        entry.utteranceText = utterance;
        return entry;
    }

    public void addWord(String word, float confidence) {
        words.add(WordConfidence.builder().word(word).confidence(confidence).startIndex(words.size() + 1).endIndex(words.size() + 2).build());
    }
}
