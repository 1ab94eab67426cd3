/*
 * Platform counter of same-state events, starting at "0". DialogState.setLastAction raises it when
 * a recognised turn picks the same action name again and dm.sameStateDetection is on.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * All same-state events of the dialog; kept by DialogState.
 */
public class SameStateEventsField extends Field {

	public static final String FIELD_NAME = "SameStateEvents";

	public SameStateEventsField(Application app) {
		super(FIELD_NAME, "0", app, "None");
	}

	@Override
	public SameStateEventsField getCopy() {
		// The copy gets this field's application and realizer; this method carries over no count.
		SameStateEventsField copy = new SameStateEventsField(this.app);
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
