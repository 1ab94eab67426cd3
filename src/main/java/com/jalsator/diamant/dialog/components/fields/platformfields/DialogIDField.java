/*
 * Declares the platform field that holds the dialog id, undefined at first.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * The dialog id; DialogState sets it from the dialog.
 */
public class DialogIDField extends Field {

	public static final String FIELD_NAME = "DialogID";

	/**
	 * No starting value; the value stays null until it is set from the dialog.
	 */
	public DialogIDField(Application app) {
		super(FIELD_NAME, null, app, "None");
	}

	@Override
	public DialogIDField getCopy() {
		// The copy starts without an id; only the realizer is taken from this field.
		DialogIDField copy = new DialogIDField(this.app);
		copy.setFieldRealizer(this.fieldRealizer);
		return copy;
	}

	/**
	 * Defers to Field, as hashCode does.
	 */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
