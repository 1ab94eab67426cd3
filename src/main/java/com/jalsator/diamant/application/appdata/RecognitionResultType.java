/*
 * Maps the external text names of recognition result handling to enum constants, using a lookup
 * table built once when the class loads.
 */
package com.jalsator.diamant.application.appdata;

import java.util.EnumSet;
import java.util.HashMap;

public enum RecognitionResultType {
	LAST_RESULT_SLOTS ("lastresult.slots"),
	SERIALIZE_LAST_RESULT ("serialize.lastresult"),
	PARSE_NLSML ("parseNLSML");
	
	private String externalValue;
	/**
	 * Keyed by external value; filled in the static block below from every constant, so it always
	 * holds all three.
	 */
	private static final HashMap<String, RecognitionResultType> externalValueLookup = new HashMap<String, RecognitionResultType>();
    static {
        for (RecognitionResultType s : EnumSet.allOf(RecognitionResultType.class)) {
        	externalValueLookup.put(s.getExternalValue(), s);
        }
    }
	 
	RecognitionResultType(String externalValue) {
		this.externalValue = externalValue;
	}

	public String getExternalValue() {
		return externalValue;
	}
	
	/**
	 * Anything not in the table, including null or "parsenlsml" in the wrong case, yields
	 * LAST_RESULT_SLOTS.
	 */
	public static RecognitionResultType getRecognitionResultType(String externalValue) {
		RecognitionResultType resultType = externalValueLookup.get(externalValue);
		if (resultType == null) {
			resultType = RecognitionResultType.LAST_RESULT_SLOTS;
		}
		return resultType;
	}
}
