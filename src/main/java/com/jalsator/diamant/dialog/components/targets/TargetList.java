package com.jalsator.diamant.dialog.components.targets;

import com.jalsator.diamant.custommodule.CustomModule;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.activationconditions.ActivationConditionTree;
import com.jalsator.diamant.dialog.components.fields.ApiField;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.targets.tasks.Task;
import com.jalsator.diamant.dialog.components.targets.tasks.TaskResetType;
import com.jalsator.diamant.dialog.knowledgebase.Inference;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.utils.GenericList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Ordered list of dialog targets. List order decides ties when picking a target and which default
 * target is found first.
 */
public class TargetList extends GenericList<Target> {

    public TargetList() {
        super();
    }

    /**
     * A target with no activation condition tree is always applicable. The tree is reset after
     * each evaluation, so the result is read before resetNodes runs.
     */
    private boolean checkActivationConditions(final Target target, final Dialog dialog) {
        if (target.getActivationConditions() == null) {
            return true;
        }
        final ActivationConditionTree activationConditions = target.getActivationConditions();
        final boolean activationConditionsResult = activationConditions.isConditionTreeApplicable(dialog, target, null,
                null);
        activationConditions.resetNodes();

        return activationConditionsResult;
    }

    /**
     * No applicable targets gives the default target, which is null when no target is flagged
     * default. One gives that target. Several go to priority selection.
     */
    private Target pickTarget(final DialogLogger logger, final List<Target> applicableTargets) {
        final Target selectedTarget;
        if (CollectionUtils.isEmpty(applicableTargets)) {
            logger.log("No Target found. Selecting the default target.");
            selectedTarget = getDefault();
        } else if (applicableTargets.size() > 1) {
            logger.log("More than one Targets are applicable. Selecting target with highest priority.");
            logger.log("Applicable targets are: " + applicableTargets.stream()
                    .map(target -> target.getName() + "/" + target.getPriority()).collect(Collectors.joining(", ")));
            selectedTarget = pickHighestPriorityTarget(logger, applicableTargets);
        } else {
            selectedTarget = applicableTargets.get(0);
        }
        return selectedTarget;
    }

    /**
     * The comparison is strict, so on a tie the earliest target in list order wins. For example,
     * priorities 2, 5, 5 select the first 5. If every priority is -1 or lower, nothing beats the
     * start value and the first applicable target is returned.
     */
    private Target pickHighestPriorityTarget(final DialogLogger dialogLogger, final List<Target> applicableTargets) {
        if (CollectionUtils.isEmpty(applicableTargets)) {
            dialogLogger.log("No Target found. Selecting the default target.");
            return this.getDefault();
        }
        int priority = -1;
        Target selectedTarget = null;
        dialogLogger.log("Selecting Target with highest priority.");
        for (final Target target : applicableTargets) {
            final int targetPriority = target.getPriority();
            if (targetPriority > priority) {
                priority = targetPriority;
                selectedTarget = target;
            }
        }
        if (selectedTarget != null) {
            dialogLogger.log("Target with highest priority is '" + selectedTarget.getName() + " with priotity '" + selectedTarget.getPriority() + "'.");
            return selectedTarget;
        } else {
            return applicableTargets.get(0);
        }
    }

    /**
     * Each task of every target takes copies of its current field and referent instances. Later
     * change detection compares against these copies.
     */
    public void setReferentsToTasks(final FieldsContainer fieldsContainer) {
        this.list().stream().flatMap(t -> t.getTargetTasks().stream())
                .forEach(task -> task.updateTaskReferentsFields(fieldsContainer));
    }

    /**
     * Applies the pending inferences, evaluates the activation conditions of all targets and selects one.
     *
     * @param dialog the dialog instance {@link Dialog}
     * @return the applicable target with the highest priority, or the default target if no target matches the
     * activation conditions
     */
    public Target selectTarget(final Dialog dialog) {

        // Inferences run before any activation condition is evaluated, so conditions see the
        // inferred values of this step.
        applyInferences((CustomModule) dialog.getCustomModule(), dialog.getInferences(), dialog.getLogger());
        dialog.getLogger().logInfo("Selecting target.");

        final List<Target> applicableTargets = new ArrayList<>();
        for (final Target target : this.list()) {
            if (checkActivationConditions(target, dialog)) {
                applicableTargets.add(target);
            }
        }

        return pickTarget(dialog.getLogger(), applicableTargets);
    }

    /**
     * Checks the inferences that have an input field with a fresh value and
     * have not been yet called in the current dialog step.
     * If any, calls the custom module for each one and updates the inferred fields from the returned values
     *
     * @param customModule the dialog custom module
     * @param inferences   the list of inferences
     */
    private void applyInferences(final CustomModule customModule, final List<Inference> inferences,
                                 final DialogLogger logger) {
        if (CollectionUtils.isEmpty(inferences)) {
            return;
        }
        for (final Inference inference : inferences) {
            // Check if any input field of the inference has a fresh value
            final boolean isInputFieldValueFresh = inference.getInputFields().stream()
                    .anyMatch(Field::isValueFresh);
            // The flag is set before the custom module is called, so each inference runs at most
            // once per step even if selectTarget is called again.
            if (!inference.isCalledAtThisStep() && isInputFieldValueFresh) {
                inference.setCalledAtThisStep(true);

                // Collectors.toMap throws IllegalStateException if two inferred fields share a
                // name. Input fields go into a LinkedHashMap instead, which keeps their order and
                // lets a later duplicate replace an earlier one.
                final Map<String, ApiField> mapOfInferredFields = inference.getInferredFields().stream()
                        .map(f -> ApiField.builder().name(f.getName()).valueFresh(f.isValueFresh())
                                .droppedValue(f.getDroppedFieldInstance()).value(f.getFieldInstanceValue())
                                .values(f.getFieldInstanceValues()).status(f.getStatus()).build())
                        .collect(Collectors.toMap(ApiField::getName, Function.identity()));

                final Map<String, ApiField> mapOfInputFields = new LinkedHashMap<>();
                for (final Field field : inference.getInputFields()) {
                    final ApiField calculatedInputField = ApiField.builder().name(field.getName())
                            .valueFresh(field.isValueFresh()).droppedValue(field.getDroppedFieldInstance())
                            .value(field.getFieldInstanceValue()).values(field.getFieldInstanceValues())
                            .status(field.getStatus()).build();

                    mapOfInputFields.put(calculatedInputField.getName(), calculatedInputField);
                }
                logger.logInfo("Calling inference '" + inference.getName() + "'.");

                customModule.applyInference(inference.getName(), mapOfInputFields, mapOfInferredFields);
                // An empty inferred map skips only this inference. Later inferences in the list
                // are still considered in this call.
                if (MapUtils.isEmpty(mapOfInferredFields)) {
                    continue;
                }
                // Only inferred fields whose name is still a key in the returned map are updated.
                // Others keep their value.
                for (final Field inferredField : inference.getInferredFields()) {
                    final ApiField apiField = mapOfInferredFields.get(inferredField.getName());
                    if (apiField != null) {
                        inferredField.updateInstanceFromBackendAction(apiField);
                    }
                }
            }
        }
    }

    /**
     * Returns all the field of tasks that have task reset with a referent that given.
     * Used to perform the reset on those fields when changing target.
     *
     * @param referent the referent the cause the task to be reset
     * @return all the field of tasks that have task reset with a referent that given.
     */
    public Set<String> getTaskFieldsByReferent(final String referent) {
        // Only tasks that have a field, reset ON_REFERENT and list the given referent are counted.
        // The set drops duplicate field names.
        return items.stream().map(
                Target::getTargetTasks)
                .flatMap(Collection::stream)
                .filter(Task::hasField)
                .filter(t -> t.getTaskReset().stream().anyMatch(TaskResetType.ON_REFERENT::equals))
                .filter(t -> t.getReferents().stream().anyMatch(referent::equals))
                .map(Task::getField)
                .collect(Collectors.toSet());
    }

    public Target getDefault() {
        return this.list().stream().filter(Target::isDefaultTarget).findFirst().orElse(null);
    }

    /**
     * Names are compared exactly. Returns null when no target matches.
     */
    public Target getTarget(String name) {
        for (final Target t : this.list()) {
            if (t.getName().equals(name)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Dialog Targets List:");
        for (Target i : this.list()) {
            sb.append("\n --> ").append(i.toString());
        }
        return sb.toString();
    }


    /**
     * Each target is copied with its own getCopy, so the new list shares no Target objects with
     * this one.
     */
    @Override
    public TargetList getCopy() {
        final TargetList newTargetList = new TargetList();
        for (final Target target : list()) {
            newTargetList.add(target.getCopy());
        }
        return newTargetList;
    }
}
