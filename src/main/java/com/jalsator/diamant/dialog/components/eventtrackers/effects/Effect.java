/*
 * Holds one effect of a fired tracker, built by EffectBuilder into final fields. validate checks,
 * at configuration time, that the fields its type needs are set; apply switches on the type to set
 * a field's value or status, drop an intent, reset a target's tasks or add log events, and skips
 * quietly when the field, intent or target is absent. Values are resolved through
 * Tracker.resolveValue at apply time, and getCopy binds a copy to the application whose dynamic
 * properties that resolution reads.
 */
package com.jalsator.diamant.dialog.components.eventtrackers.effects;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.IntentPolicy;
import com.jalsator.diamant.dialog.components.eventtrackers.Tracker;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.platformfields.IntentField;
import com.jalsator.diamant.dialog.components.targets.Target;
import com.jalsator.diamant.dialog.components.targets.TargetList;
import com.jalsator.diamant.dialog.components.targets.tasks.TaskType;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogEntry;
import com.jalsator.diamant.loggers.DialogLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A tracker effect: what a fired tracker does to the dialog (see EffectType). A value starting
 * with "#P_" names a dynamic property of the application whose value is used instead.
 */
public class Effect {
    /**
     * Prefix of the logger lines written by apply.
     */
    private static final String LOG_PREFIX = "Effect:> ";

    /**
     * Selects the branch in validate and apply; validate rejects null, and a switch over a null
     * enum in apply would throw NullPointerException.
     */
    private final EffectType type;
    /**
     * Field name for field effects, the intent entity name DROP_INTENT must match (empty matches
     * any), and passed on to resetTasks for RESET_TASK.
     */
    private final String item;
    /**
     * Null when unset, which is how validate tells a missing SET_FIELD_VALUE value apart.
     */
    private final String value;
    private final FieldStatus fieldStatus;
    /**
     * Field names passed to IntentField.drop for DROP_INTENT.
     */
    private final List<String> excludedIntentRelatedFieldsFromDrop;
    private final List<LogEntry> logEntries;
    /**
     * HEAD makes DROP_INTENT peek at the intent stack; any other position uses the dialog's Intent
     * field.
     */
    private final IntentPolicy.IntentPosition intentPosition;
    private final String taskStatus;
    private final TaskType taskType;
    private final String target;
    private final String message;
    /**
     * Source of dynamic properties for "#P_" values; null leaves values as written.
     */
    private final Application app;

    private Effect(EffectBuilder builder) {
        this.type = builder.type;
        this.item = builder.item;
        this.value = builder.value;
        this.fieldStatus = builder.fieldStatus;
        this.excludedIntentRelatedFieldsFromDrop = builder.excludedIntentRelatedFieldsFromDrop;
        this.logEntries = builder.logEntries;
        this.intentPosition = builder.intentPosition;
        this.taskStatus = builder.taskStatus;
        this.taskType = builder.taskType;
        this.target = builder.target;
        this.message = builder.message;
        this.app = builder.app;
    }

    /**
     * Field effects need an item, a value effect a value and a status effect a status. A task
     * effect needs a taskStatus, and its target, when named, must be in the target list (not
     * checked when the list is null). A log effect needs log entries.
     */
    public void validate(TargetList targetList) throws ApplicationException {
        if (type == null) {
            throw new ApplicationException("Effect: \"" + item + "\" has no type!");
        }
        // Only SET_FIELD_VALUE, SET_FIELD_STATUS, RESET_TASK and LOG_EVENT have requirements;
        // DROP_INTENT and any other type pass.
        switch (type) {
            case SET_FIELD_VALUE:
            case SET_FIELD_STATUS:
                // Rejects null and empty names, so the builder's empty default fails here.
                if (StringUtils.isEmpty(item)) {
                    throw new ApplicationException("Effect: " + type.getValue() + " effect has no items!");
                }
                // Checked only against null, so an empty value passes.
                if (type == EffectType.SET_FIELD_VALUE && value == null) {
                    throw new ApplicationException("Effect: \"" + item + "\" has no value!");
                }
                if (type == EffectType.SET_FIELD_STATUS && fieldStatus == null) {
                    throw new ApplicationException("Effect: \"" + item + "\" has no status!");
                }
                break;
            case RESET_TASK:
                if (StringUtils.isEmpty(taskStatus)) {
                    throw new ApplicationException("Effect: resetTask effect has no taskStatus!");
                }
                // An empty target means the dialog's own target at apply time, so only a named
                // target is looked up.
                if (StringUtils.isNotEmpty(target) && targetList != null && targetList.getTarget(target) == null) {
                    throw new ApplicationException("Effect: no target with name \"" + target + "\"!");
                }
                break;
            case LOG_EVENT:
                if (logEntries == null || logEntries.isEmpty()) {
                    throw new ApplicationException("Effect: logEvent effect has no Logger entries!");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the effect to the dialog. An effect on a field, intent or target the dialog does not
     * have does nothing.
     *
     * @param dialog     the dialog.
     * @param targetList the dialog's targets, where a task effect finds a named target.
     */
    public void apply(Dialog dialog, TargetList targetList) {
        DialogLogger logger = dialog.getLogger();
        switch (type) {
            case SET_FIELD_VALUE: {
                Field field = dialog.getFieldList().getField(item);
                if (field != null) {
                    logger.log(LOG_PREFIX + "Setting value of field '" + item + "'");
                    // With value "#P_city" and an app, the field gets the application's dynamic
                    // property "city"; without an app it gets "#P_city" itself.
                    field.updateInstanceValue(Tracker.resolveValue(app, value));
                }
                break;
            }
            case SET_FIELD_STATUS: {
                Field field = dialog.getFieldList().getField(item);
                if (field != null) {
                    // fieldStatus is dereferenced for the log, relying on validate having rejected
                    // a null status.
                    logger.log(LOG_PREFIX + "Setting status of field '" + item + "' to " + fieldStatus.getExternalValue());
                    field.changeStatus(fieldStatus);
                }
                break;
            }
            case DROP_INTENT: {
                IntentField intent = Tracker.getIntent(dialog, intentPosition);
                // With item "booking", an intent whose entity name is "travel" is left untouched;
                // an empty item drops whatever intent sits at the position.
                if (intent != null && (StringUtils.isEmpty(item) || item.equals(intent.getIntentEntityName()))) {
                    intent.drop(logger, excludedIntentRelatedFieldsFromDrop);
                }
                break;
            }
            case RESET_TASK: {
                // A named target is looked up in targetList; a null list or an unknown name yields
                // null, and nothing happens.
                Target taskTarget = StringUtils.isEmpty(target) ? dialog.getTarget()
                        : (targetList != null ? targetList.getTarget(target) : null);
                if (taskTarget != null) {
                    logger.log(LOG_PREFIX + "Setting " + taskType + " tasks of " + taskTarget + " as " + taskStatus);
                    taskTarget.resetTasks(logger, taskStatus, taskType, item, message);
                }
                break;
            }
            case LOG_EVENT:
                // Entries whose isApplicable is false for this dialog are skipped; each added one
                // goes through getCopy.
                for (LogEntry logEntry : logEntries) {
                    if (logEntry.isApplicable(dialog)) {
                        dialog.addEvent(logEntry.getCopy());
                    }
                }
                break;
        }
    }

    /**
     * The copy serves the given application and has its own copies of the log entries.
     */
    public Effect getCopy(Application application) {
        // logEntries must be non-null for forEach; the builder's default is an empty list.
        List<LogEntry> entries = new ArrayList<>();
        logEntries.forEach(logEntry -> entries.add(logEntry.getCopy()));
        // Other fields, the excluded-fields list included, are passed as they are, so the copy
        // shares that list with the original.
        return new EffectBuilder().type(type)
                .item(item)
                .value(value)
                .fieldStatus(fieldStatus)
                .excludedIntentRelatedFieldsFromDrop(excludedIntentRelatedFieldsFromDrop)
                .logEntries(entries)
                .intentPosition(intentPosition)
                .taskStatus(taskStatus)
                .taskType(taskType)
                .target(target)
                .message(message)
                .app(application)
                .build();
    }

    @Override
    public String toString() {
        return "Effect " + type + " " + item
                + (value == null ? "" : "=" + value)
                + (fieldStatus != null ? " [" + fieldStatus.getExternalValue() + "]" : "");
    }

    /**
     * Setters store their argument and return the builder for chaining; the private constructor
     * reads the builder's fields, taking the lists by reference.
     */
    public static class EffectBuilder {
        /**
         * Unset strings are empty except the value, which stays null; lists are empty, the intent
         * position is HEAD and the task type UNKNOWN.
         */
        private EffectType type;
        private String item = "";
        private String value;
        private FieldStatus fieldStatus;
        private List<String> excludedIntentRelatedFieldsFromDrop = new ArrayList<>();
        private List<LogEntry> logEntries = new ArrayList<>();
        /**
         * HEAD by default, so DROP_INTENT looks at the top of the intent stack unless set.
         */
        private IntentPolicy.IntentPosition intentPosition = IntentPolicy.IntentPosition.HEAD;
        private String taskStatus = "";
        /**
         * Passed to resetTasks as is, UNKNOWN included.
         */
        private TaskType taskType = TaskType.UNKNOWN;
        private String target = "";
        private String message = "";
        private Application app;

        public EffectBuilder() {
        }

        /**
         * Builds without checking anything; validate has to be called separately, with the
         * dialog's targets when available.
         */
        public Effect build() {
            return new Effect(this);
        }

        public EffectBuilder type(EffectType type) {
            this.type = type;
            return this;
        }

        public EffectBuilder item(String item) {
            this.item = item;
            return this;
        }

        public EffectBuilder value(String value) {
            this.value = value;
            return this;
        }

        public EffectBuilder fieldStatus(FieldStatus fieldStatus) {
            this.fieldStatus = fieldStatus;
            return this;
        }

        public EffectBuilder excludedIntentRelatedFieldsFromDrop(List<String> excludedIntentRelatedFieldsFromDrop) {
            this.excludedIntentRelatedFieldsFromDrop = excludedIntentRelatedFieldsFromDrop;
            return this;
        }

        public EffectBuilder logEntries(List<LogEntry> logEntries) {
            this.logEntries = logEntries;
            return this;
        }

        public EffectBuilder intentPosition(IntentPolicy.IntentPosition intentPosition) {
            this.intentPosition = intentPosition;
            return this;
        }

        public EffectBuilder taskStatus(String taskStatus) {
            this.taskStatus = taskStatus;
            return this;
        }

        public EffectBuilder taskType(TaskType taskType) {
            this.taskType = taskType;
            return this;
        }

        public EffectBuilder target(String target) {
            this.target = target;
            return this;
        }

        public EffectBuilder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Normally set through getCopy; when left null, "#P_" values are used literally.
         */
        public EffectBuilder app(Application app) {
            this.app = app;
            return this;
        }
    }
}
