/*
 * Checks that the monetary and date engines copy NLU entities into their platform fields, that a
 * Day entity becomes a full date counted from a fixed reference date, and that a negated polarity
 * condition is false for that option. Fields are added to a container, which is then copied, and
 * the engines are given the copy so the asserts read the same fields the engines wrote. entity
 * builds a list that holds one entity with one instance.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.platformfields.monetaryfields.MonetaryAmountField;
import com.jalsator.diamant.dialog.components.fields.platformfields.temporalfields.TimeRelativeToNowField;
import com.jalsator.diamant.dialog.components.reactions.data.ConditionalReactionPrompt;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.modules.engines.dateengine.DateEngine;
import com.jalsator.diamant.modules.engines.monetaryengine.MonetaryEngine;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntity;
import com.jalsator.diamant.parsers.LogOptions;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlatformFieldsTest {

    /**
     * A logger with logging switched off, so the engines run without writing any log output.
     */
    private static DialogLogger logger() {
        LogOptions off = new LogOptions();
        off.setIsOn(false);
        return new DialogLogger("test", 0, off, false, "test");
    }

    private static List<DiamantEntity> entity(String name, String value, String timeUnit) {
        DiamantEntity entity = new DiamantEntity();
        entity.setEntityName(name);
        // Each entity has exactly one instance with the given value and a confidence of 99.
        entity.createDiamantEntityInstance(value, 99f, 0, 0, "");
        if (timeUnit != null) {
            // The time unit becomes a feature of that instance, under the key the date engine
            // reads.
            entity.getDiamantEntityInstances().get(0).getEntityFeatures().put(DateEngine.TIME_UNIT, timeUnit);
        }
        List<DiamantEntity> entities = new ArrayList<>();
        entities.add(entity);
        return entities;
    }

    @Test
    void monetaryAndRelativeTimeValuesComeFromTheirEngines() {
        FieldsContainer fields = new FieldsContainer();
        fields.add(new MonetaryAmountField(null));
        fields.add(new TimeRelativeToNowField(null));
        // From here on the engines and the asserts use the copy, not the container the fields were
        // added to.
        fields = fields.getCopy();

        MonetaryEngine monetaryEngine = new MonetaryEngine(null, logger(), fields);
        monetaryEngine.setOriginalDiamantEntities(entity("MonetaryAmount", "15.50", null));
        monetaryEngine.process();
        assertEquals("15.50", fields.getMonetaryAmountField().getFieldInstanceValue());

        // A fixed reference date makes the result the same whatever day the test runs.
        DateEngine dateEngine = new DateEngine(null, logger(), fields, LocalDate.of(2024, 5, 10));
        dateEngine.setOriginalDiamantEntities(entity("TimeRelativeToNow", "2", "Day"));
        dateEngine.process();
        // The value and the unit feature are joined with a semicolon: "2" and "Day" give "2;Day".
        assertEquals("2;Day", fields.getTimeRelativeToNowField().getFieldInstanceValue());
    }

    @Test
    void dayEntityBuildsTheDate() {
        FieldsContainer fields = new FieldsContainer();
        fields.add(new TimeRelativeToNowField(null));
        fields = fields.getCopy();
        DateEngine dateEngine = new DateEngine(null, logger(), fields, LocalDate.of(2024, 5, 10));
        dateEngine.setOriginalDiamantEntities(entity("Day", "20", null));
        dateEngine.process();
        // Day 20 against 10 May 2024 gives 20 May 2024 as the forward date.
        assertEquals(LocalDate.of(2024, 5, 20), dateEngine.getForwardDate().getDate());
    }

    @Test
    void negatedPolarityOptionExcludesThePrompt() {
        PolarityField polarity = new PolarityField(null);
        polarity.updateInstanceValue("yes");
        // "!yes" excludes the yes option, so a polarity of yes makes the condition false.
        assertFalse(new ConditionalReactionPrompt(new PromptID("a"), "!yes", null).isTrueWithPolarity(polarity));
    }
}
