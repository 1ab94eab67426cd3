/*
 * Declares the platform field that flags a critical error, with no starting value.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * Critical-error flag: undefined until the dialog sets it to "true" on a critical error.
 */
public class CriticalErrorField extends Field {

	public static final String FIELD_NAME = "CriticalError";

	/**
	 * Null starting value: unlike the counters, this field starts undefined rather than at "0".
	 */
	public CriticalErrorField(Application app) {
		super(FIELD_NAME, null, app, "None");
	}

	@Override
	public CriticalErrorField getCopy() {
		// Built fresh, so the copy is undefined again even when this field was set; only the
		// realizer is carried over.
		CriticalErrorField copy = new CriticalErrorField(this.app);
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
