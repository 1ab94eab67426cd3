package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * Polarity of the last answer, filled by the NLU like any field; read by ConditionalReactions.
 */
public class PolarityField extends Field {

	public static final String FIELD_NAME = "Polarity";

	public PolarityField(Application app) {
		super(FIELD_NAME, null, app, "None");
	}

	@Override
	public PolarityField getCopy() {
		PolarityField copy = new PolarityField(this.app);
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
