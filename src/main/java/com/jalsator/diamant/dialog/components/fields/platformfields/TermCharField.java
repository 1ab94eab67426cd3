package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * The DTMF termination character pressed in the last turn; DialogState sets it from the result handler.
 */
public class TermCharField extends Field {

	public static final String FIELD_NAME = "TermChar";

	public TermCharField(Application app) {
		super(FIELD_NAME, null, app, "None");
	}

	@Override
	public TermCharField getCopy() {
		TermCharField copy = new TermCharField(this.app);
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
