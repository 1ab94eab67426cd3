/*
 * Platform counter of rejections, starting at "0". DialogState raises it when scoring throws an
 * error whose type is not low confidence, then rewrites the field only if the value differs.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * All rejections for low scoring in the dialog; kept by DialogState.
 */
public class RejectionsField extends Field {

	public static final String FIELD_NAME = "Rejections";

	public RejectionsField(Application app) {
		super(FIELD_NAME, "0", app, "None");
	}

	@Override
	public RejectionsField getCopy() {
		// Only the application and the realizer reach the copy through this method.
		RejectionsField copy = new RejectionsField(this.app);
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
