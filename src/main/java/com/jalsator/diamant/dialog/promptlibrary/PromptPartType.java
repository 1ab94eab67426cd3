/*
 * Two kinds of prompt part, each with an external label. The static map, filled once from all
 * constants, turns a label back into its constant.
 */
package com.jalsator.diamant.dialog.promptlibrary;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PromptPartType{
    STATIC("static"),
    DYNAMIC("dynamic");

    private String value;
    PromptPartType(String s) {
        this.value = s;
    }


    private static final Map<String, PromptPartType> valuesByExternal = new HashMap();

    static {
        for(PromptPartType e: EnumSet.allOf(PromptPartType.class))
            valuesByExternal.put(e.getPromptPartTypeValue(), e);
    }

    public String getPromptPartTypeValue(){ return this.value; }
    /**
     * Unknown or null labels fall back to STATIC, so "Dynamic" (wrong case) gives STATIC.
     */
    public static PromptPartType getPromptPartTypeFromExternalValue(String externalLabel){ return valuesByExternal.getOrDefault(externalLabel, PromptPartType.STATIC); }

}
