/*
 * Holds the dialog locale as a platform field, initialised from the application property
 * "dm.locale" or from an explicit value. getLocaleValue converts the first instance's value with
 * Locale.getLocale, so it expects at least one instance. Copies keep the initial value.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * Class for Locale platform field
 */
public class LocaleField extends Field {

	public static final String FIELD_NAME = "Locale";

	public LocaleField(Application app) {
		super(FIELD_NAME, app.getApplicationProperty("dm.locale"), app, "None");
	}

	public LocaleField(Application app, String initialValue) {
		super(FIELD_NAME, initialValue, app, "None");
	}

	/**
	 * @return returns the locale value of the field
	 */
	public Locale getLocaleValue() {
		return Locale.getLocale(fieldInstances.get(0).getValue());
	}

	@Override
	public LocaleField getCopy() {
		return new LocaleField(this.app, this.initialValue);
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
