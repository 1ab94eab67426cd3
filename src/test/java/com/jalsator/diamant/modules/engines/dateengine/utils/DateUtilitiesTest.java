package com.jalsator.diamant.modules.engines.dateengine.utils;

import com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType;
import com.jalsator.diamant.modules.engines.dateengine.timemodifier.TimeModifier;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DateUtilitiesTest {

    /** A Wednesday. */
    private static final LocalDate NOW = LocalDate.of(2024, 5, 8);

    private static LocalDate resolve(int amount, UnitType unit, String description) {
        TimeModifier modifier = new TimeModifier();
        modifier.setEnabled(true);
        modifier.setAmount(amount);
        modifier.setUnitType(unit);
        modifier.setDescription(description);
        return DateUtilities.resolveDateRelativeToNow(modifier, NOW);
    }

    @Test
    void withDayOfMonthStaysInsideTheMonth() {
        assertEquals(LocalDate.of(2024, 5, 3), DateUtilities.withDayOfMonth(NOW, 3));
        assertEquals(LocalDate.of(2023, 2, 28), DateUtilities.withDayOfMonth(LocalDate.of(2023, 2, 10), 31));
        assertEquals(LocalDate.of(2024, 2, 29), DateUtilities.withDayOfMonth(LocalDate.of(2024, 2, 10), 30));
        assertEquals(LocalDate.of(2024, 5, 1), DateUtilities.withDayOfMonth(NOW, 0));
    }

    @Test
    void dayMonthAndYearUnitsShiftNow() {
        assertEquals(LocalDate.of(2024, 5, 7), resolve(-1, UnitType.DAY_OF_MONTH, null));
        assertEquals(LocalDate.of(2024, 5, 10), resolve(2, UnitType.DAY, null));
        assertEquals(LocalDate.of(2024, 5, 28), resolve(20, UnitType.DATE, null));
        assertEquals(LocalDate.of(2024, 2, 8), resolve(-3, UnitType.MONTH, null));
        assertEquals(LocalDate.of(2025, 5, 8), resolve(1, UnitType.YEAR, null));
        assertEquals(LocalDate.of(2024, 2, 29), DateUtilities.resolveDateRelativeToNow(modifier(1, UnitType.MONTH), LocalDate.of(2024, 1, 31)));
    }

    @Test
    void weekdayIsCountedFromNow() {
        assertEquals(LocalDate.of(2024, 5, 13), resolve(1, UnitType.DAY_OF_WEEK, "Monday"));
        assertEquals(LocalDate.of(2024, 5, 20), resolve(2, UnitType.DAY_OF_WEEK, "MONDAY"));
        assertEquals(LocalDate.of(2024, 5, 6), resolve(-1, UnitType.DAY_OF_WEEK, "monday"));
        // Next Wednesday on a Wednesday is a week later; amount 0 is today.
        assertEquals(LocalDate.of(2024, 5, 15), resolve(1, UnitType.DAY_OF_WEEK, "Wednesday"));
        assertEquals(NOW, resolve(0, UnitType.DAY_OF_WEEK, "Wednesday"));
    }

    @Test
    void weekdayWithoutKnownNameMovesByWeeksAndOtherUnitsKeepNow() {
        assertEquals(LocalDate.of(2024, 5, 22), resolve(2, UnitType.DAY_OF_WEEK, null));
        assertEquals(LocalDate.of(2024, 5, 1), resolve(-1, UnitType.DAY_OF_WEEK, "someday"));
        assertEquals(NOW, resolve(3, UnitType.HOUR, null));
    }

    private static TimeModifier modifier(int amount, UnitType unit) {
        TimeModifier modifier = new TimeModifier();
        modifier.setAmount(amount);
        modifier.setUnitType(unit);
        return modifier;
    }
}
