/*
 * Declares the platform field that counts consecutive low-confidence rejections, starting at "0".
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * Consecutive rejections for low confidence; kept by DialogState and set back to 0 after a recognised turn.
 */
public class ContinuousLowConfRejectionsField extends Field {

	public static final String FIELD_NAME = "ContinuousLowConfRejections";

	/**
	 * The count starts as the string "0", so a new field begins at zero rather than with no value.
	 */
	public ContinuousLowConfRejectionsField(Application app) {
		super(FIELD_NAME, "0", app, "None");
	}

	@Override
	public ContinuousLowConfRejectionsField getCopy() {
		// Built through the constructor, so the copy holds "0" and not this field's current count;
		// only the realizer is carried over.
		ContinuousLowConfRejectionsField copy = new ContinuousLowConfRejectionsField(this.app);
		copy.setFieldRealizer(this.fieldRealizer);
		return copy;
	}

	/**
	 * Defers to Field, as hashCode does, so the two stay consistent.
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
