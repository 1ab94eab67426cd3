package com.jalsator.diamant.dialog.components.fields.platformfields.temporalfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * Time relative to now as "amount;unit"; the DateEngine fills it from the entity of the same name.
 */
public class TimeRelativeToNowField extends Field {

	public static final String FIELD_NAME = "TimeRelativeToNow";

	public TimeRelativeToNowField(Application app) {
		super(FIELD_NAME, null, app, "None");
	}

	@Override
	public TimeRelativeToNowField getCopy() {
		TimeRelativeToNowField copy = new TimeRelativeToNowField(this.app);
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
