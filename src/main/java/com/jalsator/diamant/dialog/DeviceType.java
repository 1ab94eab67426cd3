/*
 * Enumerates device kinds, each paired with the lowercase string that getValue returns.
 */
package com.jalsator.diamant.dialog;

public enum DeviceType
{
	MOBILE("mobile"), LANDLINE("landline"), UNKNOWN("unknown"), UNDEFINED("undefined");
	private String value;

	DeviceType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
