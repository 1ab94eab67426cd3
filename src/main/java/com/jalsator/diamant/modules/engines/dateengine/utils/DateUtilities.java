package com.jalsator.diamant.modules.engines.dateengine.utils;

import com.jalsator.diamant.modules.engines.dateengine.timemodifier.TimeModifier;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;

/**
 * Date arithmetic of the DateEngine.
 */
public class DateUtilities {

    private DateUtilities() {}

    /**
     * Sets the day of the month, kept within the month: a day past the month's end gives its last
     * day and a day below 1 gives the 1st. For example 2023-02-10 with day 31 gives 2023-02-28.
     */
    public static LocalDate withDayOfMonth(LocalDate date, int dayOfMonth) {
        int day = Math.max(1, Math.min(dayOfMonth, date.lengthOfMonth()));
        return date.withDayOfMonth(day);
    }

    /**
     * Moves now by the modifier's amount in its unit. DAY, DAY_OF_MONTH and DATE move by days,
     * MONTH by months (the day is kept within the month) and YEAR by years. DAY_OF_WEEK with a
     * weekday description gives that weekday: amount n &gt; 0 is its n-th occurrence after now
     * (1 = next), n &lt; 0 its |n|-th occurrence before now (-1 = last) and 0 now or the next
     * one. For example, on Wednesday 2024-05-08, "Monday" with 1 gives 2024-05-13 and with -1
     * gives 2024-05-06. DAY_OF_WEEK without a weekday it knows moves by weeks. Any other unit
     * leaves the date at now.
     */
    public static LocalDate resolveDateRelativeToNow(TimeModifier timeModifier, LocalDate now) {
        int amount = timeModifier.getAmount();

        switch (timeModifier.getUnitType()) {
            case DAY:
            case DAY_OF_MONTH:
            case DATE:
                return now.plusDays(amount);

            case DAY_OF_WEEK:
                DayOfWeek dayOfWeek = parseDayOfWeek(timeModifier.getDescription());
                if (dayOfWeek == null) {
                    return now.plusWeeks(amount);
                }
                if (amount > 0) {
                    return now.with(TemporalAdjusters.next(dayOfWeek)).plusWeeks(amount - 1L);
                }
                if (amount < 0) {
                    return now.with(TemporalAdjusters.previous(dayOfWeek)).minusWeeks(-amount - 1L);
                }
                return now.with(TemporalAdjusters.nextOrSame(dayOfWeek));

            case MONTH:
                return now.plusMonths(amount);

            case YEAR:
                return now.plusYears(amount);

            default:
                return now;
        }
    }

    /**
     * Matches the weekday name, ignoring case, in English or in the default locale (the language
     * DateFormatter writes weekdays in); null when it matches none.
     */
    private static DayOfWeek parseDayOfWeek(String description) {
        if (description == null) {
            return null;
        }
        String name = description.trim();
        for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
            if (dayOfWeek.name().equalsIgnoreCase(name)
                    || dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault()).equalsIgnoreCase(name)) {
                return dayOfWeek;
            }
        }
        return null;
    }
}
