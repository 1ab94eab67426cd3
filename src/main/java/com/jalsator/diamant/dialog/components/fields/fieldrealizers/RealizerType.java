/*
 * Kinds of realizer, each with the string it is looked up by; getRealizerType maps such a string
 * back to its constant.
 */
package com.jalsator.diamant.dialog.components.fields.fieldrealizers;

import java.util.Arrays;

public enum RealizerType {
    SYSTEM_RAW_REALIZER("SystemRawRealizer"),
    CUSTOM_REALIZER("CustomRealizer"),
    TEXT_REALIZER("TextRealizer"),
    TTS_REALIZER("TTSRealizer");

    private String value;

    RealizerType(String value) {
        this.value = value;
    }

    public String getValue() { return this.value; }

    /**
     * Exact match only; unknown or null strings give null, not a default constant. String
     * concatenation shows the constant name, not this value.
     */
    public static RealizerType getRealizerType(String type) { return Arrays.asList(RealizerType.values()).stream().filter(realizerType -> realizerType.value.equals(type)).findAny().orElse(null); }
    
}
