/*
 * Checks one configured condition against a dialog's state and reports whether it holds.
 * PreconditionBuilder gathers the attributes with defaults, and build() does not check them, so
 * validate() must run before isApplicable() is relied on. isApplicable() dispatches on the type,
 * reads fields, the intent, the target or the last action, then applies invertOperator. getCopy()
 * rebuilds the same precondition bound to another application.
 */
package com.jalsator.diamant.dialog.components.eventtrackers.preconditions;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.IntentPolicy;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.eventtrackers.Tracker;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.platformfields.IntentField;
import com.jalsator.diamant.dialog.components.targets.Target;
import com.jalsator.diamant.dialog.components.targets.TargetStatus;

import java.util.Arrays;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A tracker precondition: a check of the dialog's state when the tracker's events happened (see
 * PreconditionType). invertOperator negates the result. A value starting with "#P_" names a
 * dynamic property of the application whose value is used instead.
 */
public class Precondition {

    private final PreconditionType type;
    private final String item;
    private final String value;
    private final String match;
    private final boolean invertOperator;
    /**
     * Used only in FIELD_VALUE checks, where it is handed to Tracker.resolveValue with the value.
     */
    private final Application app;
    private final IntentPolicy.IntentPosition intentPosition;
    private final FieldStatus fieldStatus;
    /**
     * actionType, actionSubtype, name and field are read only by ACTION preconditions; an empty
     * one is not compared.
     */
    private final String actionType;
    private final String actionSubtype;
    private final String name;
    private final String field;

    private Precondition(PreconditionBuilder builder) {
        this.type = builder.type;
        this.item = builder.item;
        this.value = builder.value;
        this.match = builder.match;
        this.invertOperator = builder.invertOperator;
        this.app = builder.app;
        this.intentPosition = builder.intentPosition;
        this.fieldStatus = builder.fieldStatus;
        this.actionType = builder.actionType;
        this.actionSubtype = builder.actionSubtype;
        this.name = builder.name;
        this.field = builder.field;
    }

    /**
     * Field, intent and target preconditions need an item, a status precondition a status, an
     * action precondition at least one of actionType, actionSubtype, name and field, and the value of
     * a target precondition must be a target status.
     */
    public void validate() throws ApplicationException {
        // Checked first because the later getDeclaration() call and the switch in isApplicable
        // would throw a NullPointerException on a null type.
        if (type == null) {
            throw new ApplicationException("Precondition: \"" + item + "\" has no type!");
        }
        if (type == PreconditionType.ACTION) {
            if (StringUtils.isAllEmpty(actionType, actionSubtype, name, field)) {
                throw new ApplicationException("Precondition: action precondition names no action type, subtype, name or field!");
            }
            // Action preconditions return here, so they may have an empty item.
            return;
        }
        // isEmpty catches both an empty item and a null set through the builder.
        if (StringUtils.isEmpty(item)) {
            throw new ApplicationException("Precondition: " + type.getDeclaration() + " precondition has no items!");
        }
        // FIELD_VALUE may leave the status null (any status), but FIELD_STATUS compares with it
        // directly and so needs one.
        if (type == PreconditionType.FIELD_STATUS && fieldStatus == null) {
            throw new ApplicationException("Precondition: \"" + item + "\" has no status!");
        }
        // An empty value means any status; otherwise it must be a TargetStatus constant name with
        // exact case, since isApplicable compares it with name().
        if (type == PreconditionType.TARGET && StringUtils.isNotEmpty(value)
                && !EnumUtils.isValidEnum(TargetStatus.class, value)) {
            throw new ApplicationException("Precondition: \"" + value + "\" is not a target status!");
        }
    }

    /**
     * @param dialog     the dialog whose fields, intents and target are checked.
     * @param lastAction the dialog's last action, checked by action preconditions (which fail without one).
     */
    public boolean isApplicable(Dialog dialog, PromptAction lastAction) {
        // Each of the five PreconditionType constants has a case, so result is always set by the
        // switch.
        boolean result = false;
        switch (type) {
            case FIELD_VALUE: {
                // A missing field makes the result false, before inversion.
                Field itemField = dialog.getFieldList().getField(item);
                // A null expected value only needs the field to be answered; otherwise one of its
                // instance values must equal it exactly.
                String expected = Tracker.resolveValue(app, value);
                result = itemField != null
                        && (expected == null ? itemField.isAnswered() : itemField.getFieldInstanceValues().contains(expected))
                        && (fieldStatus == null || itemField.getStatus() == fieldStatus);
                break;
            }
            case FIELD_STATUS: {
                Field itemField = dialog.getFieldList().getField(item);
                // validate() guarantees fieldStatus is set here, so null is not compared.
                result = itemField != null && itemField.getStatus() == fieldStatus;
                break;
            }
            case INTENT: {
                // The position defaults to HEAD, so without one the intent at the head of the
                // stack is checked.
                IntentField intent = Tracker.getIntent(dialog, intentPosition);
                result = intent != null && item.equals(intent.getIntentEntityName())
                        && (fieldStatus == null || intent.getStatus() == fieldStatus);
                break;
            }
            case ACTION:
                // Without a last action the result is false, which an inverted precondition turns
                // into true.
                result = lastAction != null && isAction(lastAction);
                break;
            case TARGET: {
                Target target = dialog.getTarget();
                // The status is compared by constant name; an empty value accepts any status of
                // the named target.
                result = target != null && item.equals(target.getName())
                        && (StringUtils.isEmpty(value) || value.equals(target.getTargetStatus().name()));
                break;
            }
        }
        // Works as exclusive or: with invertOperator false the result is returned as is; with
        // true, false becomes true, so a missing field, intent or target satisfies an inverted
        // precondition.
        return invertOperator != result;
    }

    /**
     * The action type is compared with the ActionType name, case ignored; the others exactly.
     */
    private boolean isAction(PromptAction action) {
        // All four criteria must hold. For field, a null fieldsToElicit becomes empty, giving no
        // entries and no match; "Date, Time" splits into "Date" and " Time", trimming turns the
        // second into "Time", and it matches field "Time".
        return (StringUtils.isEmpty(actionType) || (action.getActionType() != null && actionType.equalsIgnoreCase(action.getActionType().name())))
                && (StringUtils.isEmpty(actionSubtype) || actionSubtype.equals(action.getActionSubtype()))
                && (StringUtils.isEmpty(name) || name.equals(action.getName()))
                && (StringUtils.isEmpty(field) || Arrays.stream(StringUtils.split(StringUtils.defaultString(action.getFieldsToElicit()), ","))
                        .map(String::trim).anyMatch(field::equals));
    }

    /**
     * The copy serves the given application.
     */
    public Precondition getCopy(Application application) {
        // Every attribute is carried over except app, which is replaced, so FIELD_VALUE values
        // resolve against the given application.
        return new PreconditionBuilder().type(type)
                .item(item)
                .value(value)
                .match(match)
                .invertOperator(invertOperator)
                .app(application)
                .intentPosition(intentPosition)
                .fieldStatus(fieldStatus)
                .actionType(actionType)
                .actionSubtype(actionSubtype)
                .name(name)
                .field(field)
                .build();
    }

    public String getMatch() {
        return match;
    }

    @Override
    public String toString() {
        // The value part is left out only when the value is null; an empty value still prints "=".
        return (invertOperator ? "NOT " : "") + "Precondition " + type + " " + item
                + (value == null ? "" : "=" + value)
                + (fieldStatus != null ? " [" + fieldStatus.getExternalValue() + "]" : "");
    }

    /**
     * Setters store the argument as given, so a null replaces a default; validate() treats a null
     * item like an empty one.
     */
    public static class PreconditionBuilder {
        /**
         * Unset strings are empty except the value, which stays null; the intent position is HEAD.
         */
        private PreconditionType type;
        private String item = "";
        private String value;
        private String match = "";
        private boolean invertOperator;
        private Application app;
        /**
         * Unlike EventBuilder, whose default is NONE, a precondition checks the head of the intent
         * stack unless told otherwise.
         */
        private IntentPolicy.IntentPosition intentPosition = IntentPolicy.IntentPosition.HEAD;
        private FieldStatus fieldStatus;
        private String actionType = "";
        private String actionSubtype = "";
        private String name = "";
        private String field = "";

        public PreconditionBuilder() {
        }

        /**
         * Builds without checking; call validate() on the result.
         */
        public Precondition build() {
            return new Precondition(this);
        }

        public PreconditionBuilder type(PreconditionType type) {
            this.type = type;
            return this;
        }

        public PreconditionBuilder item(String item) {
            this.item = item;
            return this;
        }

        public PreconditionBuilder value(String value) {
            this.value = value;
            return this;
        }

        public PreconditionBuilder match(String match) {
            this.match = match;
            return this;
        }

        public PreconditionBuilder invertOperator(boolean invertOperator) {
            this.invertOperator = invertOperator;
            return this;
        }

        public PreconditionBuilder app(Application app) {
            this.app = app;
            return this;
        }

        public PreconditionBuilder intentPosition(IntentPolicy.IntentPosition intentPosition) {
            this.intentPosition = intentPosition;
            return this;
        }

        public PreconditionBuilder fieldStatus(FieldStatus fieldStatus) {
            this.fieldStatus = fieldStatus;
            return this;
        }

        public PreconditionBuilder actionType(String actionType) {
            this.actionType = actionType;
            return this;
        }

        public PreconditionBuilder actionSubtype(String actionSubtype) {
            this.actionSubtype = actionSubtype;
            return this;
        }

        public PreconditionBuilder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Matched against each trimmed, comma-separated entry of the action's fields to elicit.
         */
        public PreconditionBuilder field(String field) {
            this.field = field;
            return this;
        }
    }
}
