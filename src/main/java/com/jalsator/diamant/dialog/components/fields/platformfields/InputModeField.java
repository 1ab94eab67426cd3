package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * Input mode of the last turn, "dtmf" or "voice"; DialogState sets it from the result handler.
 */
public class InputModeField extends Field {

	public static final String FIELD_NAME = "InputMode";

	public InputModeField(Application app) {
		super(FIELD_NAME, null, app, "None");
	}

	@Override
	public InputModeField getCopy() {
		InputModeField copy = new InputModeField(this.app);
		// The constructor does not set the realizer, so it is copied explicitly.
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
