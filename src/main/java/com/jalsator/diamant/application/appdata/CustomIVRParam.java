/*
 * Holds one immutable mapping from a JSON key to a target field name, plus an optional simulated
 * value.
 */
package com.jalsator.diamant.application.appdata;

public class CustomIVRParam {
	
	private final String key;
	private final String toField;
	private final String simValue;
	
	public CustomIVRParam(String key, String toField, String simValue) {
		this.key = key;
		this.toField = toField;
		this.simValue = simValue;
	}
	
	public String getKey() {
		return key;
	}

	public String getToField() {
		return toField;
	}
	
	/**
	 * Package-private, so only classes in this package, such as CustomIVRVariable, read the
	 * simulated value.
	 */
	String getSimValue() {
		return simValue;
	}

	@Override
	public String toString() {
		String ret = "";
		ret += "\n\t\t\tkey: " + key + ", toField: " + toField;
		// A null or empty simValue is left out of the text, so "key: k, toField: f" is printed
		// alone.
		if (simValue != null && !simValue.isEmpty()) {
			ret += ", simValue: " + simValue;
		}
		return ret;
	}

}
