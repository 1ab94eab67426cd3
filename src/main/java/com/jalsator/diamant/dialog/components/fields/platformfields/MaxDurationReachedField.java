/*
 * Platform flag that the maximum dialog duration was reached, created under its fixed name with no
 * starting value, so it stays undefined until something sets it.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * Max-dialog-duration flag: undefined until the dialog sets it to "true" when the duration is reached.
 */
public class MaxDurationReachedField extends Field {

	public static final String FIELD_NAME = "MaxDurationReached";

	public MaxDurationReachedField(Application app) {
		super(FIELD_NAME, null, app, "None");
	}

	@Override
	public MaxDurationReachedField getCopy() {
		// The copy is built for the same application and gets this field's realizer; this method
		// carries over nothing else.
		MaxDurationReachedField copy = new MaxDurationReachedField(this.app);
		copy.setFieldRealizer(this.fieldRealizer);
		return copy;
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
