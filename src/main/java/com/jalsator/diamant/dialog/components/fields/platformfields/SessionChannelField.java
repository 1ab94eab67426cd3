/*
 * Platform field holding the session channel, with no starting value. On every step,
 * DialogState.update writes dialog.getChannel().getValue() here, skipping the write when the value
 * is unchanged.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * The channel of the session (ivr, chat, ...); DialogState sets it from the dialog.
 */
public class SessionChannelField extends Field {

	public static final String FIELD_NAME = "SessionChannel";

	public SessionChannelField(Application app) {
		super(FIELD_NAME, null, app, "None");
	}

	@Override
	public SessionChannelField getCopy() {
		// Only the application and realizer are handed to the copy; this method passes on no
		// channel value.
		SessionChannelField copy = new SessionChannelField(this.app);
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
