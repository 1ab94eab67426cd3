/*
 * Declares the platform field that counts all dialog errors, starting at "0".
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * All errors of the dialog (no-inputs, no-matches, rejections, errors); kept by DialogState.
 */
public class ErrorsField extends Field {

	public static final String FIELD_NAME = "Errors";

	/**
	 * Starts at "0", kept as a string like the other counters.
	 */
	public ErrorsField(Application app) {
		super(FIELD_NAME, "0", app, "None");
	}

	@Override
	public ErrorsField getCopy() {
		// Fresh instance: the copy's count is "0", not this field's total; only the realizer is
		// handed over.
		ErrorsField copy = new ErrorsField(this.app);
		copy.setFieldRealizer(this.fieldRealizer);
		return copy;
	}

	/**
	 * Delegates to Field, matching hashCode.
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
