/*
 * Selection kinds with external labels. A static map filled from every constant turns a label back
 * into its constant.
 */
package com.jalsator.diamant.dialog.promptlibrary;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SelectionType {
    FIELD_VALUE("field_value"),
    RAPPORT("rapport"),
    WEIGHTED("weighted"),
    ALWAYS("");

    private String value;
    SelectionType(String s) {
        this.value = s;
    }

    private static final Map<String, SelectionType> valuesByExternal = new HashMap();

    static {
        for(SelectionType e: EnumSet.allOf(SelectionType.class))
            valuesByExternal.put(e.getType(), e);
    }

    public String getType(){
        return this.value;
    }

    /**
     * ALWAYS owns the empty label, so "", null and any unknown label all give ALWAYS.
     */
    public static SelectionType getSelectionTypeFromExternalValue(String externalLabel){ return valuesByExternal.getOrDefault(externalLabel, SelectionType.ALWAYS); }
}
