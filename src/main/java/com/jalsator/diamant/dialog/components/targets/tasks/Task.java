/*
 * Models one unit of work inside a dialog target, built through TaskBuilder from fixed
 * configuration plus a few mutable runtime flags. updateTaskReferentsFields takes snapshots of the
 * task field's instances and of each referent field's instances from a FieldsContainer. Later,
 * hasFieldOrReferentsUpdated compares the live container against those snapshots to decide whether
 * the task is applicable again. setCompleted and resetTask drive the completed/applicable pair,
 * while the TaskCondition list gates applicability through isTaskNotApplicable. getCopy rebuilds
 * only the configuration, so a copy starts with fresh runtime state.
 */
package com.jalsator.diamant.dialog.components.targets.tasks;

import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldInstance;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.loggers.DialogLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class Task {

    /**
     * The only configuration field that is not final; setType can change it after build, which
     * changes the branch hasFieldOrReferentsUpdated takes.
     */
    private TaskType type;

    private final String field;

    private final String supportSlot;

    private final String message;

    private final String confidenceType;

    private final List<String> referenceSlots;

    private final List<String> values;

    /**
     * Names of fields whose changes can reopen the task; each one must resolve in the container
     * passed to updateTaskReferentsFields.
     */
    private final List<String> referents;

    private final List<TaskCondition> taskConditions;

    private final boolean completesTarget;

    /**
     * Wrapped as unmodifiable in the constructor, so reset types cannot be added through
     * getTaskReset.
     */
    private final List<TaskResetType> taskReset;

    private final boolean replay;

    //runtime variables

    private boolean announcementPlayedOnce;

    /**
     * Compared strictly against a score in isTaskConfidenceHigherThanSemanticConfidence; the
     * builder leaves it at 0 unless set.
     */
    private final float confidenceThreshold;

    private boolean completed;

    /**
     * Starts true; setCompleted keeps it as the inverse of completed, but setApplicable can set it
     * independently.
     */
    private boolean applicable;

    /**
     * Snapshot keyed by referent field name; it starts as an empty map, so until a snapshot is
     * taken no referent is ever reported as updated.
     */
    private Map<String, List<FieldInstance>> referentsWithValues;

    /**
     * Snapshot of the task's own field instances; null until updateTaskReferentsFields or the
     * setter runs.
     */
    private List<FieldInstance> taskFieldInstances;

    private boolean bound;

    private Task(TaskBuilder taskBuilder) {
        this.type = taskBuilder.type;
        this.field = taskBuilder.field;
        this.referenceSlots = taskBuilder.referenceSlots;
        this.supportSlot = taskBuilder.supportSlot;
        this.message = taskBuilder.message;
        this.values = taskBuilder.values;
        this.taskConditions = taskBuilder.taskConditions;
        this.completesTarget = taskBuilder.completesTarget;
        this.confidenceThreshold = taskBuilder.confidenceThreshold;
        this.confidenceType = taskBuilder.confidenceType;
        this.applicable = true;
        this.referents = taskBuilder.referents;
        // Collections.unmodifiableList throws NullPointerException on null, so the builder's
        // taskReset must not be set to null; its default is an empty list.
        this.taskReset = Collections.unmodifiableList(taskBuilder.taskReset);
        this.replay = taskBuilder.replay;
        this.referentsWithValues = new HashMap<>();
    }

    /**
     * Coverage depends only on the field name, not on type or message; two tasks built without a
     * field both hold "" and so cover each other.
     */
    public boolean covers(final Task other) {
        return this.field.equals(other.field);
    }

    public void updateTaskReferentsFields(final FieldsContainer deserializedTargetFieldsContainer) {
        // Stores the results of FieldInstance.getCopy rather than the live list, so later
        // comparisons are against the values as they were at this call; a task without a field
        // gets an empty list.
        taskFieldInstances = StringUtils.isNotEmpty(this.field) ? deserializedTargetFieldsContainer.getField(this.field)
                .getFieldInstances().stream().map(FieldInstance::getCopy).collect(Collectors.toList()) : new ArrayList<>();
        // A referent listed twice makes Collectors.toMap throw IllegalStateException for the
        // duplicate key.
        referentsWithValues = this.referents.stream().map(deserializedTargetFieldsContainer::getField).collect(Collectors
                .toMap(Field::getName,
                        field -> field.getFieldInstances().stream().map(FieldInstance::getCopy)
                                .collect(Collectors.toList())));
    }

    /**
     * Returns true when at least one condition fails. Example: conditions [matches, fails] give
     * allMatch false, so the result is true. An empty condition list gives allMatch true, so the
     * task counts as applicable.
     */
    public boolean isTaskNotApplicable(final FieldsContainer fieldsContainer) {
        return !this.getTaskConditions().stream().allMatch(condition -> condition.matches(fieldsContainer));
    }

    public boolean hasFieldOrReferentsUpdated(final FieldsContainer fieldsContainer, final DialogLogger dialogLogger) {
        // A non-announcement task whose own field just received a fresh value is reported as not
        // updated, before any referent is examined.
        if (this.type != TaskType.ANNOUNCEMENT && hasField() && fieldsContainer.getField(this.field).isValueFresh()) {
            return false;
        }
        if (this.type == TaskType.ANNOUNCEMENT && StringUtils.isNotEmpty(this.field)) {
            // List equality depends on element order and FieldInstance.equals. If no snapshot was
            // taken, taskFieldInstances is null, equals returns false, and the announcement counts
            // as updated.
            final boolean updated = !fieldsContainer.getField(this.field).getFieldInstances().equals(taskFieldInstances);
            if (updated) {
                dialogLogger.log("Task field has been updated. Task is applicable");
                return true;
            }
        }

        // Only tasks configured with ON_REFERENT go on to compare referents; all others stop here
        // with false.
        if (this.taskReset.stream().noneMatch(TaskResetType.ON_REFERENT::equals)) {
            return false;
        }
        boolean referentUpdated = false;
        String referent = "";
        // The loop stops at the first referent whose instances differ from its snapshot, so only
        // that one is logged; with several changed, HashMap order decides which is named.
        for (final Map.Entry<String, List<FieldInstance>> entry : referentsWithValues.entrySet()) {
            if (!fieldsContainer.getField(entry.getKey()).getFieldInstances().equals(entry.getValue())) {
                referentUpdated = true;
                referent = entry.getKey();
                break;
            }
        }

        if (referentUpdated) {
            dialogLogger.log("Referent '" + referent + "' has been updated. Task is applicable");
        }
        return referentUpdated;
    }

    /**
     * The comparison is strictly greater: threshold 0.8 with score 0.8 gives false, and threshold
     * 0.8 with score 0.75 gives true.
     */
    public boolean isTaskConfidenceHigherThanSemanticConfidence(float confidenceScore) {
        return this.confidenceThreshold > confidenceScore;
    }

    /**
     * Equality uses field, type and message, while hashCode uses only field and type, which still
     * gives equal tasks equal hashes.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof Task) {
            final Task otherTask = (Task) obj;
            return Objects.equals(this.field, otherTask.field) &&
                    Objects.equals(this.type, otherTask.type) &&
                    Objects.equals(this.message, otherTask.message);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.field, this.type);
    }

    /**
     * The slot, value and condition lists are rebuilt into new lists, with null becoming an empty
     * list. The referents list is passed as the same reference, and taskReset is passed through
     * and rewrapped. Runtime state is not carried over: completed, announcementPlayedOnce and
     * bound are false, applicable is true, the referent snapshot is empty and the field snapshot
     * is null.
     */
    public Task getCopy() {
        return new TaskBuilder()
                .taskType(this.type)
                .field(this.field)
                .referenceSlots(this.referenceSlots != null ? this.referenceSlots.stream().map(String::new).collect(Collectors.toList()) : new ArrayList<>())
                .supportSlot(this.supportSlot)
                .values(this.values != null ? this.values.stream().map(String::new).collect(Collectors.toList()) : new ArrayList<>())
                .message(this.message)
                .taskConditions(this.taskConditions != null ? new ArrayList<>(this.taskConditions) : new ArrayList<>())
                .completesTarget(this.completesTarget)
                .confidenceThreshold(this.confidenceThreshold)
                .confidenceType(this.confidenceType)
                .referents(this.referents)
                .taskReset(this.taskReset)
                .replay(this.replay)
                .build();
    }

    @Override
    public String toString() {
        String str = "[TASK: " + this.type + " /";
        str += StringUtils.isNotEmpty(field) ? " Field : " + this.field : "";
        str += StringUtils.isNotEmpty(message) ? " Message : " + this.message : "";
        str += "]";
        return str;
    }

    public void resetTask(final DialogLogger dialogLogger, final String resetValue) {
        // The early return keeps null out of the switch, where it would throw
        // NullPointerException. Only the exact strings "Completed" and "NotCompleted" change
        // state; any other value is ignored.
        if (StringUtils.isEmpty(resetValue)) {
            return;
        }
        switch (resetValue) {
            case "Completed":
                dialogLogger.logInfo(this + " set as completed.");
                this.setCompleted(true);
                break;
            case "NotCompleted":
                dialogLogger.logInfo(this + " set as not completed.");
                this.setCompleted(false);
                break;
            default:
                break;
        }
    }

    /**
     * Package-private; TaskList.containConfirmationTask uses it.
     */
    boolean isExplicitConfirmation() {
        return this.type == TaskType.EXPLICIT_CONFIRMATION;
    }

    public boolean isAnnouncement() {
        return this.type == TaskType.ANNOUNCEMENT;
    }

    public boolean isRequest() {
        return this.type == TaskType.REQUEST;
    }

    public boolean hasMessage() {
        return StringUtils.isNotEmpty(this.message);
    }

    public void setCompleted(final boolean completed) {
        this.completed = completed;
        this.applicable = !completed;
    }

    public boolean hasField() {
        return StringUtils.isNotEmpty(this.field);
    }

    public TaskType getType() {
        return type;
    }

    public String getField() {
        return field;
    }

    public String getSupportSlot() {
        return supportSlot;
    }

    public String getMessage() {
        return message;
    }

    public String getConfidenceType() {
        return confidenceType;
    }

    public List<String> getReferenceSlots() {
        return referenceSlots;
    }

    public List<String> getValues() {
        return values;
    }

    public List<String> getReferents() {
        return referents;
    }

    public List<TaskCondition> getTaskConditions() {
        return taskConditions;
    }

    public boolean completesTarget() {
        return completesTarget;
    }

    public List<TaskResetType> getTaskReset() {
        return taskReset;
    }

    public boolean replay() {
        return replay;
    }

    public boolean isAnnouncementPlayedOnce() {
        return announcementPlayedOnce;
    }

    public float getConfidenceThreshold() {
        return confidenceThreshold;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isApplicable() {
        return applicable;
    }

    public Map<String, List<FieldInstance>> getReferentsWithValues() {
        return referentsWithValues;
    }

    public List<FieldInstance> getTaskFieldInstances() {
        return taskFieldInstances;
    }

    public boolean isBound() {
        return bound;
    }

    public void setType(TaskType type) {
        this.type = type;
    }

    public void setAnnouncementPlayedOnce(boolean announcementPlayedOnce) {
        this.announcementPlayedOnce = announcementPlayedOnce;
    }

    public void setApplicable(boolean applicable) {
        this.applicable = applicable;
    }

    public void setReferentsWithValues(Map<String, List<FieldInstance>> referentsWithValues) {
        this.referentsWithValues = referentsWithValues;
    }

    public void setTaskFieldInstances(List<FieldInstance> taskFieldInstances) {
        this.taskFieldInstances = taskFieldInstances;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    /**
     * field and message default to "", so hasField and hasMessage stay false unless set. replay
     * defaults to true and taskReset to an empty list. The other lists stay null, which getCopy
     * turns into empty lists for reference slots, values and conditions.
     */
    public static class TaskBuilder {
        private TaskType type;

        private String field = "";

        private List<String> referenceSlots;

        private List<String> referents;

        private String supportSlot;

        private List<String> values;

        private String message = "";

        private String confidenceType;

        private List<TaskCondition> taskConditions;

        private boolean completesTarget;

        private float confidenceThreshold;

        private List<TaskResetType> taskReset = new ArrayList<>();

        private boolean replay = true;

        public TaskBuilder() {
            // empty builder constructor
        }

        public Task build() {
            return new Task(this);
        }

        public TaskBuilder taskType(TaskType taskType) {
            this.type = taskType;
            return this;
        }

        public TaskBuilder field(String field) {
            this.field = field;
            return this;
        }


        public TaskBuilder referenceSlots(List<String> referenceSlots) {
            this.referenceSlots = referenceSlots;
            return this;
        }

        public TaskBuilder supportSlot(String supportSlot) {
            this.supportSlot = supportSlot;
            return this;
        }

        public TaskBuilder values(List<String> values) {
            this.values = values;
            return this;
        }

        public TaskBuilder message(String message) {
            this.message = message;
            return this;
        }

        public TaskBuilder taskConditions(List<TaskCondition> taskConditions) {
            this.taskConditions = taskConditions;
            return this;
        }

        public TaskBuilder completesTarget(boolean completesTarget) {
            this.completesTarget = completesTarget;
            return this;
        }

        public TaskBuilder confidenceThreshold(float confidenceThreshold) {
            this.confidenceThreshold = confidenceThreshold;
            return this;
        }

        public TaskBuilder confidenceType(String confidenceType) {
            this.confidenceType = confidenceType;
            return this;
        }

        public TaskBuilder referents(List<String> referents) {
            this.referents = referents;
            return this;
        }

        public TaskBuilder taskReset(List<TaskResetType> taskReset) {
            this.taskReset = taskReset;
            return this;
        }

        public TaskBuilder replay(boolean replay) {
            this.replay = replay;
            return this;
        }
    }
}
