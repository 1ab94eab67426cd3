/*
 * Feeds a series of recognition results to DialogState and checks the counter fields: the
 * continuous counters count bad turns in a row and return to zero after a clean result, while the
 * total counters keep their counts. counterFields adds the twelve counter fields and copies the
 * container, and DialogState writes its counts into that copy, which the asserts read back.
 */
package com.jalsator.diamant.dialog.dialogstate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousErrorsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousLowConfRejectionsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousNoInputsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousNoMatchesField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousRejectionsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousSameStateEventsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ErrorsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.LowConfRejectionsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.NoInputsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.NoMatchesField;
import com.jalsator.diamant.dialog.components.fields.platformfields.RejectionsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.SameStateEventsField;
import com.jalsator.diamant.dialog.exceptions.ResultError;
import com.jalsator.diamant.modules.ResultType;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class DialogStateTest {

    /**
     * The counter fields as FieldListParser adds them, copied for a dialog.
     */
    private static FieldsContainer counterFields() {
        FieldsContainer fields = new FieldsContainer();
        fields.add(new ContinuousNoInputsField(null));
        fields.add(new NoInputsField(null));
        fields.add(new ContinuousNoMatchesField(null));
        fields.add(new ContinuousRejectionsField(null));
        fields.add(new RejectionsField(null));
        fields.add(new NoMatchesField(null));
        fields.add(new ContinuousLowConfRejectionsField(null));
        fields.add(new ContinuousSameStateEventsField(null));
        fields.add(new ContinuousErrorsField(null));
        fields.add(new SameStateEventsField(null));
        fields.add(new LowConfRejectionsField(null));
        fields.add(new ErrorsField(null));
        return fields.getCopy();
    }

    @Test
    void recognisedTurnResetsTheContinuousCountersOnly() {
        FieldsContainer fields = counterFields();
        // The state updates the counters in the same container the test reads.
        DialogState state = new DialogState(fields, new HashMap<>());
        state.update(ResultType.NO_INPUT, "", null);
        state.update(ResultType.NO_MATCH, "blah", null);
        // A result that arrives with a low confidence error counts as a low confidence rejection,
        // and the result type becomes LOW_CONFIDENCE.
        state.update(ResultType.RESULTS_READY, "yes", new ResultError(ResultError.LOW_CONFIDENCE, "low"));
        assertEquals("1", fields.getContinuousNoInputsField().getFieldInstanceValue());
        assertEquals("1", fields.getContinuousLowConfRejectionsField().getFieldInstanceValue());
        // The error counter takes all three bad turns: one no input, one no match and one low
        // confidence result give 3.
        assertEquals("3", fields.getContinuousErrorsField().getFieldInstanceValue());
        assertEquals(ResultType.LOW_CONFIDENCE, state.getResultType());

        // A clean result sets every continuous counter back to 0 and the escalation level back to
        // NORMAL.
        state.update(ResultType.RESULTS_READY, "yes", null);
        assertEquals(EscalationLevel.NORMAL, state.getEscalationLevel());
        assertEquals("0", fields.getContinuousNoInputsField().getFieldInstanceValue());
        assertEquals("0", fields.getContinuousNoMatchesField().getFieldInstanceValue());
        assertEquals("0", fields.getContinuousErrorsField().getFieldInstanceValue());
        // The totals keep what they counted before the clean result: 1 no input, 1 low confidence
        // rejection, 3 errors.
        assertEquals("1", fields.getNoInputsField().getFieldInstanceValue());
        assertEquals("1", fields.getLowConfRejectionsField().getFieldInstanceValue());
        assertEquals("3", fields.getErrorsField().getFieldInstanceValue());
    }
}
