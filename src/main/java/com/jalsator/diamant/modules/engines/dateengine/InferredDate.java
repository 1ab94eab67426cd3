/*
 * Holds one direction's date parts as strings, along with the LocalDate resolved from them and a
 * freshness flag. DateEngine writes the parts and reads them back through get.
 */
package com.jalsator.diamant.modules.engines.dateengine;

import com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class InferredDate {
	/**
	 * Set by DateEngine when a complete date was resolved from a day or from a modifier.
	 */
	private boolean fresh;
	private LocalDate date;
	private String year;
	private String month;
	private String dayOfMonth;
	private String dayOfWeek;
	private String dayPeriod;
	private String hour;
	private String properTimeInstant;
	private String properTimeInterval;
	private String dateString;

	/**
	 * Maps a unit to its stored string. DAY and DAY_OF_MONTH share dayOfMonth, and unlisted units
	 * give null.
	 */
	public String get(UnitType unitType) {
		switch (unitType) {
			case YEAR:
				return getYear();

			case MONTH:
				return getMonth();

			case DAY_OF_MONTH:
			case DAY:
				return getDayOfMonth();

			case DAY_OF_WEEK:
				return getDayOfWeek();

			case DAY_PERIOD:
				return getDayPeriod();

			case HOUR:
				return getHour();

			case PROPER_TIME_INSTANT:
				return getProperTimeInstant();

			case PROPER_TIME_INTERVAL:
				return getProperTimeInterval();

			case DATE:
				return getDateString();

			default:
				return null;
		}
	}
}
