/*
 * Collects transcribed utterances for a dialog. Each value passed to updateInstanceValue is
 * appended to a private list and merged into one field instance. The first call creates that
 * instance with confidence 99, and later calls join onto it with " | ". getPreviousUtterance reads
 * back from the same list.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldInstance;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class TranscriptionField extends Field {
    public static final String FIELD_NAME = "Transcription";
    private List<String> utterances = new ArrayList<>();

    public TranscriptionField(Application app) {
        super(FIELD_NAME, null, app, "None");
    }

    @Override
    public void updateInstanceValue(String value) {
        utterances.add(value);
        if (CollectionUtils.isEmpty(fieldInstances)){
            FieldInstance fieldInstance = FieldInstance.builder()
                    .value(value)
                    .confidence(99.0F)
                    .build();
            fieldInstances.add(fieldInstance);

        }
        else{
            FieldInstance fieldInstance = fieldInstances.get(0);
            // Later values extend the first instance, e.g. "hi" then "yes" gives "hi | yes".
            fieldInstance.setValue( fieldInstance.getValue() + " | "+ value );
        }
    }

    public String getPreviousUtterance() {
        // One utterance returns itself; more return the second-to-last, e.g. size 3 gives index 1;
        // none gives "".
        if (utterances.size() == 1) {
            return utterances.get(0);
        } else if (utterances.size() > 1) {
            int index = utterances.size();
            return utterances.get(index - 2);
        }
        return "";
    }

    @Override
    public TranscriptionField getCopy(){
        // Utterances recorded so far are not carried into the copy.
        return new TranscriptionField(app);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
