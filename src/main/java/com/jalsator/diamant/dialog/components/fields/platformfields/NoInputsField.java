/*
 * Platform counter of all no-inputs in a dialog, starting at "0". DialogState adds one for each
 * NO_INPUT turn and writes the count here only when it changed.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * All no-inputs of the dialog; kept by DialogState.
 */
public class NoInputsField extends Field {

	public static final String FIELD_NAME = "NoInputs";

	public NoInputsField(Application app) {
		super(FIELD_NAME, "0", app, "None");
	}

	@Override
	public NoInputsField getCopy() {
		// Besides the application, only the realizer is passed on; this method copies no count.
		NoInputsField copy = new NoInputsField(this.app);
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
