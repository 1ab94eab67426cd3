package com.jalsator.diamant.dialog.components.fields.platformfields.monetaryfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * The monetary amount of the last answer; the MonetaryEngine fills it from the entity of the same name.
 */
public class MonetaryAmountField extends Field {

	public static final String FIELD_NAME = "MonetaryAmount";

	public MonetaryAmountField(Application app) {
		super(FIELD_NAME, null, app, "None");
	}

	@Override
	public MonetaryAmountField getCopy() {
		MonetaryAmountField copy = new MonetaryAmountField(this.app);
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
