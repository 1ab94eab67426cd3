/*
 * Checks how DateUtilities.resolveDateRelativeToNow turns an enabled weekday TimeModifier into a
 * date counted from a fixed Wednesday. The amount picks which occurrence of the named weekday is
 * meant, and the weekday name is matched whatever its case.
 */
package com.jalsator.diamant.modules.engines.dateengine.utils;

import com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType;
import com.jalsator.diamant.modules.engines.dateengine.timemodifier.TimeModifier;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DateUtilitiesTest {

    /** A Wednesday. */
    private static final LocalDate NOW = LocalDate.of(2024, 5, 8);

    /**
     * Builds an enabled modifier and resolves it against NOW, so every case starts from the same
     * Wednesday, 2024-05-08.
     */
    private static LocalDate resolve(int amount, UnitType unit, String description) {
        TimeModifier modifier = new TimeModifier();
        modifier.setEnabled(true);
        modifier.setAmount(amount);
        modifier.setUnitType(unit);
        modifier.setDescription(description);
        return DateUtilities.resolveDateRelativeToNow(modifier, NOW);
    }

    @Test
    void weekdayIsCountedFromNow() {
        // The first Monday after Wednesday the 8th is the 13th; with amount 2 the result moves on
        // by a week to the 20th.
        assertEquals(LocalDate.of(2024, 5, 13), resolve(1, UnitType.DAY_OF_WEEK, "Monday"));
        assertEquals(LocalDate.of(2024, 5, 20), resolve(2, UnitType.DAY_OF_WEEK, "MONDAY"));
        // A negative amount counts backwards, so -1 gives the Monday before, the 6th.
        assertEquals(LocalDate.of(2024, 5, 6), resolve(-1, UnitType.DAY_OF_WEEK, "monday"));
        // Next Wednesday on a Wednesday is a week later; amount 0 is today.
        assertEquals(LocalDate.of(2024, 5, 15), resolve(1, UnitType.DAY_OF_WEEK, "Wednesday"));
        assertEquals(NOW, resolve(0, UnitType.DAY_OF_WEEK, "Wednesday"));
    }
}
