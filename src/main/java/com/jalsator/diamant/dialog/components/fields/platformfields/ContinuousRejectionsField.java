package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * Consecutive rejections for low scoring; kept by DialogState and set back to 0 after a recognised turn.
 */
public class ContinuousRejectionsField extends Field {

	public static final String FIELD_NAME = "ContinuousRejections";

	public ContinuousRejectionsField(Application app) {
		super(FIELD_NAME, "0", app, "None");
	}

	@Override
	public ContinuousRejectionsField getCopy() {
		ContinuousRejectionsField copy = new ContinuousRejectionsField(this.app);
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
