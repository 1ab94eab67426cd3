/*
 * Holds one condition on a field that task applicability depends on: an optional list of accepted
 * values, an optional field status and a negation flag. matches checks all of these against the
 * live FieldsContainer, and Task.isTaskNotApplicable requires every condition to match.
 */
package com.jalsator.diamant.dialog.components.targets.tasks;

import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TaskCondition {

    private final String field;

    private final FieldStatus status;

    private final List<String> value;

    private final boolean negated;

    public TaskCondition(String field, String status, String value, boolean negated) {
        this.field = field;
        // Comma-separated text is split and trimmed, so "red, blue" gives [red, blue].
        // StringUtils.split drops empty tokens, so "red,,blue" gives the same two entries, and
        // null or empty text gives an empty list.
        this.value = StringUtils.isNotEmpty(value) ? Arrays.stream(StringUtils.split(value, ",")).map(String::trim).collect(Collectors
                .toList()) : new ArrayList<>();
        this.status = FieldStatus.getFieldStatusFromExternalValue(status);
        this.negated = negated;
    }

    public String getField() {
        return field;
    }

    public FieldStatus getStatus() {
        return status;
    }

    public List<String> getValue() {
        return value;
    }


    boolean matches(final FieldsContainer fieldsContainer) {
        // a missing value list or status always matches; otherwise the match is inverted when negated
        final Field f = fieldsContainer.getField(field);
        // Example: values [yes, no], negated, field value "maybe": anyMatch is false and !negated
        // is false, so hasValue is true; with field value "yes" it becomes false.
        final boolean hasValue = (CollectionUtils.isEmpty(value) || (!negated == value.stream().anyMatch(v -> v.equals(f.getFieldInstanceValue()))));
        final boolean hasStatus = (status == null || (!negated == status.equals(f.getStatus())));

        //determine the final outcome of the condition
        return hasValue && hasStatus;
    }
}
