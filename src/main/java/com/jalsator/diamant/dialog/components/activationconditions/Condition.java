package com.jalsator.diamant.dialog.components.activationconditions;

import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.targets.Target;
import com.jalsator.diamant.dialog.components.targets.TargetStatus;

/**
 * One activation condition on a field value, a field status or the target in context, as read by
 * Parser.parseCondition.
 */
public class Condition {

    public enum ConditionType {
        FIELD_VALUE, FIELD_STATUS, TARGET
    }

    private final ConditionType type;
    /**
     * The field name, or the target name for TARGET.
     */
    private final String name;
    private final String value;
    private final FieldStatus fieldStatus;
    private final boolean negated;
    private final String groupId;
    private final TargetStatus targetStatus;

    public Condition(ConditionType type, String name, String value, FieldStatus fieldStatus, boolean negated, String groupId,
                     TargetStatus targetStatus) {
        this.type = type;
        this.name = name;
        this.value = value;
        this.fieldStatus = fieldStatus;
        this.negated = negated;
        this.groupId = groupId;
        this.targetStatus = targetStatus;
    }

    /**
     * FIELD_VALUE holds when one of the field's values equals the value (and the field has the status, if one is
     * given). FIELD_STATUS holds when the field has the status, or is answered when no status is given. TARGET holds
     * when the given target has this name (and the status, if one is given). Negation is applied last; an unknown
     * field or a null target does not hold.
     */
    public boolean isApplicable(FieldsContainer fieldsContainer, Target target) {
        boolean result = false;
        switch (type) {
            case FIELD_VALUE: {
                Field field = fieldsContainer != null ? fieldsContainer.getField(name) : null;
                result = field != null && field.getFieldInstanceValues().contains(value)
                        && (fieldStatus == null || field.getStatus() == fieldStatus);
                break;
            }
            case FIELD_STATUS: {
                Field field = fieldsContainer != null ? fieldsContainer.getField(name) : null;
                result = field != null && (fieldStatus != null ? field.getStatus() == fieldStatus : field.isAnswered());
                break;
            }
            case TARGET:
                result = target != null && name.equals(target.getName())
                        && (targetStatus == null || target.getTargetStatus() == targetStatus);
                break;
        }
        return negated != result;
    }

    public ConditionType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isNegated() {
        return negated;
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public String toString() {
        return (negated ? "NOT " : "") + type + " " + name
                + (value == null || value.isEmpty() ? "" : "=" + value)
                + (fieldStatus != null ? " [" + fieldStatus.getExternalValue() + "]" : "")
                + (targetStatus != null ? " [" + targetStatus + "]" : "");
    }
}
