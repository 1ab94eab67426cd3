package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * The current hour of the day ("HH", 00-23) from the clock; DialogState refreshes it on every step.
 */
public class CurrentHourField extends Field {

	public static final String FIELD_NAME = "CurrentHour";
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("HH");

	public CurrentHourField(Application app) {
		super(FIELD_NAME, LocalTime.now().format(FORMAT), app, "None");
	}

	/**
	 * Sets the value to the hour of the given time. The value is only replaced when it changes, so
	 * trackers see one event per change.
	 */
	public void refresh(LocalTime time) {
		String value = time.format(FORMAT);
		if (!value.equals(getFieldInstanceValue())) {
			updateInstanceValue(value);
		}
	}

	@Override
	public CurrentHourField getCopy() {
		CurrentHourField copy = new CurrentHourField(this.app);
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
