/*
 * Declares the platform field for the caller's line type, with no starting value.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * Line type of the caller; the dialog sets it from its device type.
 */
public class LineTypeField extends Field {

	public static final String FIELD_NAME = "LineType";

	/**
	 * Null starting value: the field stays undefined until a line type is set.
	 */
	public LineTypeField(Application app) {
		super(FIELD_NAME, null, app, "None");
	}

	@Override
	public LineTypeField getCopy() {
		// The copy is built undefined whatever this field holds; only the realizer is carried
		// over.
		LineTypeField copy = new LineTypeField(this.app);
		copy.setFieldRealizer(this.fieldRealizer);
		return copy;
	}

	/**
	 * Defers to Field, as hashCode does.
	 */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
