/*
 * Static helpers that turn date and time values into fixed text forms. Hour strings, whether
 * single hours or ranges, become zero-padded HH:mm. A LocalDate is rendered as the part named by a
 * UnitType.
 */
package com.jalsator.diamant.modules.engines.dateengine.utils;

import com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

public class DateFormatter {

    private static final String NOW_PLACEHOLDER = "T0";

    private DateFormatter() {}

    /**
     * A dash marks a range whose two ends are formatted separately, so "9-17:30" becomes
     * "09:00-17:30"; only the first two pieces of the split are used.
     */
    public static String formatHourFromNLU(String hour) {
        String formattedHour;
        if (hour.contains("-")) { // Range
            String[] hourRange = hour.split("-");
            String startTime = formatTime(hourRange[0]);
            String endTime = formatTime(hourRange[1]);
            formattedHour = startTime + "-" + endTime;
        } else {
            formattedHour = formatTime(hour);
        }
        return formattedHour;
    }

    public static String formatValue(UnitType unitType, LocalDate date) {
        if (date == null) {
            return null;
        }

        // unitType must be non-null here, since a switch on a null enum throws; unit types not
        // listed fall through to the null return below.
        switch (unitType) {
            case DAY_OF_WEEK:
                return date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault());
            case DAY_OF_MONTH:
            case DAY:
                return String.format("%02d", date.getDayOfMonth());
            case MONTH:
                return String.format("%02d", date.getMonthValue());
            case YEAR:
                return String.valueOf(date.getYear());
            case DATE:
                return date.format(DateTimeFormatter.BASIC_ISO_DATE);
        }
        return null;
    }

    private static String formatTime(String timeString) {
        timeString = timeString.trim();
        // The T0 placeholder means the current local time, which is then formatted like any other
        // input, so 9 hours and 5 minutes give "09:05".
        if (NOW_PLACEHOLDER.equals(timeString)) {
            LocalDateTime now = LocalDateTime.now();
            timeString = now.getHour() + ":" + now.getMinute();
        }

        String[] timeTable = timeString.split(":");

        String formattedHours = padTwoDigits(timeTable[0]);
        String formattedMinutes = timeTable.length == 2 ? padTwoDigits(timeTable[1]) : "00";

        return formattedHours + ":" + formattedMinutes;
    }

    private static String padTwoDigits(String s) {
        return s.length() == 1 ? "0" + s : s;
    }
}
