/*
 * Holds the Ani platform field, built from a fixed name, an initial value and a realizer name. A
 * copy repeats those values and shares this field's realizer object. Equality and hashing come
 * from Field.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

public class AniField extends Field{

	public static final String FIELD_NAME = "Ani";
	
	public AniField(Application app, String initialValue, String realizerName) {
		super(FIELD_NAME, initialValue, app, "None");
		this.realizerName = realizerName;
	}

	@Override
	public AniField getCopy() {
		AniField copy = new AniField(app, this.initialValue,this.realizerName);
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
