/*
 * Holds a timestamp platform field that has no initial value, plus a date-time pattern exposed by
 * getFormat. Without an explicit pattern it uses "yyyy-MM-dd HH:mm:ss.SSS", down to milliseconds.
 * getCopy builds a fresh field that keeps the pattern.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * Class for Timestamp platform field
 */
public class TimestampField extends Field {

	public static final String FIELD_NAME = "Timestamp";
	private String format;
	
	public TimestampField(Application app, String format) {
		super(FIELD_NAME, null, app, "None");
		this.format = format;
	}

	public TimestampField(Application app) {
		super(FIELD_NAME, null, app, "None");
		this.format = "yyyy-MM-dd HH:mm:ss.SSS";
	}

	public String getFormat() {
		return format;
	}

	@Override
	public TimestampField getCopy() {
		return new TimestampField(this.app,this.format);
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
}
