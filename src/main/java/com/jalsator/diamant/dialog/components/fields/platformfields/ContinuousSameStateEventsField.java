package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * Consecutive same-state events (the same action chosen again after a recognised turn); kept by
 * DialogState and set back to 0 when another action is chosen.
 */
public class ContinuousSameStateEventsField extends Field {

	public static final String FIELD_NAME = "ContinuousSameStateEvents";

	public ContinuousSameStateEventsField(Application app) {
		super(FIELD_NAME, "0", app, "None");
	}

	@Override
	public ContinuousSameStateEventsField getCopy() {
		ContinuousSameStateEventsField copy = new ContinuousSameStateEventsField(this.app);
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
