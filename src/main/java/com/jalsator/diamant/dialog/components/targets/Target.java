/*
 * Tracks one dialog target's progress through its tasks. Each evaluateTasks call re-evaluates
 * every task against the current fields and keeps the first applicable task plus later applicable
 * tasks of the same type. It then moves the status from INACTIVE to INITIATED, PARTIALLY_COMPLETED
 * or COMPLETED, and on completion marks the intent field fulfilled when the target fulfills
 * intents. setLastAnnounceTaskAsCompleted and updateCompletedTaskReferents read the
 * applicableTasks built by the last evaluation, so they belong after evaluateTasks.
 * getTargetAction returns the configured action or, for a request-intent action, picks one from a
 * list, and it throws TargetChange when nothing fits. Equality and hashing use the name alone.
 */
package com.jalsator.diamant.dialog.components.targets;

import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.actions.ActionType;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.activationconditions.ActivationConditionTree;
import com.jalsator.diamant.dialog.components.activationconditions.group.ConditionGroup;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.platformfields.IntentField;
import com.jalsator.diamant.dialog.components.targets.tasks.Task;
import com.jalsator.diamant.dialog.components.targets.tasks.TaskList;
import com.jalsator.diamant.dialog.components.targets.tasks.TaskResetType;
import com.jalsator.diamant.dialog.components.targets.tasks.TaskType;
import com.jalsator.diamant.dialog.dialogstate.DialogState;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.parsers.appconfig.dialogtarget.TargetAttributes;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class Target {
    private static final String logPrefix = "Target:> ";
    public static final String AUTO_SELECT = "#AUTO";
    private final String name;
    private PromptID introPrompt;
    private ConditionGroup activationConditions;
    private PromptAction targetAction;
    private TaskList fullTaskList;
    private TargetStatus targetStatus;
    private TargetAttributes targetAttributes;
    /**
     * Taken from fullTaskList.list() at construction; setFullTaskList does not refresh it.
     */
    private List<Task> targetTasks;
    /**
     * Rebuilt on every evaluateTasks call; all entries share the type of the first applicable
     * task.
     */
    private List<Task> applicableTasks;
    /**
     * Tasks of the last played announce action, used to offer an announcement again when a repeat
     * is requested.
     */
    private List<Task> lastPlayedAnnouncement;
    private final boolean fulfillsIntent;
    /**
     * Stays false until the first evaluation that finds applicable tasks, which sets INITIATED
     * instead of checking completion.
     */
    private boolean initiated;
    private List<String> fulfilledIntents;

    public Target(String name, TargetAttributes targetAttributes, PromptID introPrompt,
                  TaskList fullTaskList, ConditionGroup activationConditions, PromptAction targetAction) {
        this.name = name;
        this.targetAttributes = targetAttributes;
        this.introPrompt = introPrompt;
        this.fullTaskList = fullTaskList;
        this.targetTasks = this.fullTaskList.list();
        this.activationConditions = activationConditions;
        this.targetAction = targetAction;
        this.targetStatus = TargetStatus.INACTIVE;
        fulfilledIntents = new ArrayList<>();
        // Without an explicit attribute, a request-intent action guarded by an intent condition fulfills the intent.
        this.fulfillsIntent = this.targetAttributes.fulfillsIntent() == null ? hasTargetAction() && targetAction.getActionType() == ActionType.REQUEST_INTENT && hasIntentConditionGroup() :
                "true".equals(this.targetAttributes.fulfillsIntent());
        this.applicableTasks = new ArrayList<>();
        // Must run after fulfillsIntent and activationConditions are assigned, since it reads
        // both.
        loadFulfilledIntents();

        this.lastPlayedAnnouncement = new ArrayList<>();
    }

    /**
     * Otherwise fulfilledIntents stays the empty list set in the constructor.
     */
    private void loadFulfilledIntents() {
        if (fulfillsIntent && activationConditions != null) {
            fulfilledIntents = activationConditions.getConditionIntents();
        }
    }

    private boolean hasIntentConditionGroup() {
        return activationConditions != null && activationConditions.hasIntentCondition();
    }

    /**
     * The isFulfilled check keeps a target that completes again from changing and logging the
     * intent a second time.
     */
    private void markIntentFulfilled(Dialog dialog, FieldsContainer fieldsContainer) {
        IntentField currentIntentField = fieldsContainer.getIntent();
        if (fulfillsIntent && !currentIntentField.isFulfilled()) {
            currentIntentField.changeStatus(FieldStatus.FULFILLED);
            currentIntentField.logIntent(dialog, false);
        }
    }

    /**
     * There are three outcomes. If the intent stack holds at least one unfulfilled intent, the
     * policy moves to the next intent and a TargetChange with no suggested target is thrown. A
     * null action list also throws. Otherwise the first request-intent action whose condition tree
     * applies, or which has no tree, is returned with its pre-prompt cleared. An empty stack skips
     * the first branch.
     */
    private PromptAction selectRequestIntentAction(@NotNull Dialog dialog, List<PromptAction> promptActions) throws TargetChange {
        Deque<IntentField> stackOfIntents = dialog.getIntentPolicy().getStackOfIntents();
        if (!stackOfIntents.isEmpty() && !stackOfIntents.stream().allMatch(intent -> intent.getStatus() == FieldStatus.FULFILLED)) {
            FieldsContainer fieldList = dialog.getFieldList();
            dialog.getLogger().logInfo(logPrefix + "Found remaining intents in the stack. Proceeding with next intent.");
            dialog.getIntentPolicy().updateIntent(dialog, fieldList.getDialogAct(), this, dialog.getFieldList());
            throw new TargetChange(null, new PromptID(), "");
        } else if (promptActions == null) {
            throw new TargetChange(null, new PromptID(), "");
        } else {
            List<PromptAction> applicableActions = new ArrayList<>();
            for (PromptAction action : promptActions) {
                if (!action.isRequestIntentAction()) {
                    continue;
                }
                ActivationConditionTree activationConditionTree = action.getActivationConditionTree();
                if (activationConditionTree != null) {
                    boolean isApplicable = activationConditionTree.isConditionTreeApplicable(dialog, this, null, null);
                    // Runs on both outcomes, since the result is already held in isApplicable.
                    activationConditionTree.resetNodes();
                    if (isApplicable) {
                        applicableActions.add(action);
                    }
                } else {
                    applicableActions.add(action);
                }
            }
            if (CollectionUtils.isNotEmpty(applicableActions)) {
                // List order of promptActions decides which applicable action wins.
                PromptAction selectedAction = applicableActions.get(0);
                selectedAction.clearPrePrompt();
                return selectedAction;
            }
        }
        // Reached when no action in the list is applicable.
        throw new TargetChange(null, new PromptID(), "");
    }

    /**
     * Checks run in order. No target tasks or no applicable tasks gives COMPLETED. The first
     * evaluation with applicable tasks only gives INITIATED. Later, a target-completing task whose
     * field is answered and unambiguous gives COMPLETED, as do applicable tasks that are all
     * completed, and anything else gives PARTIALLY_COMPLETED.
     */
    private void updateTargetStatus(Dialog dialog, FieldsContainer fieldsContainer, List<Task> applicableTasks) {
        if (CollectionUtils.isEmpty(targetTasks)) {
            this.targetStatus = TargetStatus.COMPLETED;
            markIntentFulfilled(dialog, fieldsContainer);
            return;
        } else if (CollectionUtils.isEmpty(applicableTasks)) {
            this.targetStatus = TargetStatus.COMPLETED;
            markIntentFulfilled(dialog, fieldsContainer);
            return;
        } else if (!initiated) {
            this.targetStatus = TargetStatus.INITIATED;
            this.initiated = true;
        } else {
            // Searches all target tasks, not only the applicable ones, so a completing task can
            // end the target early.
            Task targetTask = findCompletingTask();
            if (targetTask != null) {
                Field currentField = fieldsContainer.getField(targetTask.getField());
                if (currentField.isAnswered() && !currentField.isAmbiguous()) {
                    this.targetStatus = TargetStatus.COMPLETED;
                    markIntentFulfilled(dialog, fieldsContainer);
                    return;
                }
            }
            if (applicableTasks.stream().allMatch(Task::isCompleted)) {
                this.targetStatus = TargetStatus.COMPLETED;
                markIntentFulfilled(dialog, fieldsContainer);
            } else {
                this.targetStatus = TargetStatus.PARTIALLY_COMPLETED;
            }
        }
    }

    /**
     * Returns the first task in list order that completes the target, or null if there is none.
     */
    private Task findCompletingTask() {
        return targetTasks.stream()
                .filter(Task::completesTarget)
                .findFirst()
                .orElse(null);
    }


    /**
     * SUGGESTION and DISAMBIGUATION go through request evaluation because the type is recomputed
     * from field state each time. Any other task type is left unchanged.
     */
    private void evaluateTask(@NotNull Task task, Field field, FieldsContainer fieldsContainer, DialogLogger logger, DialogState dialogState) {
        switch (task.getType()) {
            case REQUEST:
            case SUGGESTION:
            case DISAMBIGUATION:
                evaluateRequestTask(task, field, fieldsContainer, logger);
                break;
            case ANNOUNCEMENT:
                evaluateAnnouncementTask(task, fieldsContainer, logger, dialogState);
                break;
            case EXPLICIT_CONFIRMATION:
                evaluateConfirmationTask(task, field, fieldsContainer, logger);
                break;
        }
    }

    /**
     * Reclassifies the task from its field. An unanswered or already fulfilled field gives
     * REQUEST. An ambiguous field gives DISAMBIGUATION and an optioned field gives SUGGESTION. An
     * answered field whose own value or referents changed is reset to UNDEFINED and requested
     * again. Otherwise the task completes and records its referents.
     */
    private void evaluateRequestTask(@NotNull Task task, Field field, FieldsContainer fieldsContainer, DialogLogger logger) {
        if (task.isTaskNotApplicable(fieldsContainer)) {
            task.setApplicable(false);
            logger.log(task + ": not applicable");
            return;
        }

        if (field.isNotAnswered() || field.isFulfilled()) {
            task.setType(TaskType.REQUEST);
            task.setCompleted(false);
        } else {
            if (field.isAmbiguous()) {
                task.setType(TaskType.DISAMBIGUATION);
                task.setCompleted(false);
            } else if (field.isOptioned()) {
                task.setType(TaskType.SUGGESTION);
                task.setCompleted(false);
            } else {
                if (task.hasFieldOrReferentsUpdated(fieldsContainer, logger)) {
                    task.setType(TaskType.REQUEST);
                    field.changeStatus(FieldStatus.UNDEFINED);
                    task.setCompleted(false);
                } else {
                    task.setCompleted(true);
                    task.updateTaskReferentsFields(fieldsContainer);
                }
            }
        }

        // isApplicable is read after the completion flag changed above, so the log shows the new
        // state.
        if (task.isApplicable()) {
            logger.log(task + ": applicable");
        } else {
            logger.log(task + ": completed.");
        }
    }

    /**
     * Order matters. A repeat request re-opens the last played announcement before the played-once
     * rule can close it, and an announcement played once without replay completes before any field
     * check. An announcement with an undefined field is dropped.
     */
    private void evaluateAnnouncementTask(Task task, FieldsContainer fieldsContainer, DialogLogger logger, DialogState dialogState) {
        if (dialogState.hasRepeatRequestFlag() && lastPlayedAnnouncement.contains(task)) {
            task.setCompleted(false);
            logger.log(task + ": applicable because repeat requested.");
            return;
        }
        if (task.isAnnouncementPlayedOnce() && !task.replay()) {
            task.setCompleted(true);
            task.updateTaskReferentsFields(fieldsContainer);
            logger.log(task + ": completed as it's already played once. ");
        } else if (task.hasField() && fieldsContainer.getField(task.getField()).isUndefined()) {
            logger.log(task + ": not applicable as it's field is undefined. ");
            task.setApplicable(false);
        } else if (task.isTaskNotApplicable(fieldsContainer)) {
            task.setApplicable(false);
            logger.log(task + ": not applicable.");
        } else {
            // An announcement stays completed only if it was already completed and nothing it
            // depends on changed; otherwise it is offered again.
            if (task.isCompleted() && !task.hasFieldOrReferentsUpdated(fieldsContainer, logger)) {
                logger.log(task + ": completed.");
                task.setCompleted(true);
                task.updateTaskReferentsFields(fieldsContainer);
            } else {
                task.setCompleted(false);
                logger.log(task + ": applicable.");
            }
        }
    }

    /**
     * Confidence comes from the field's first instance. A defined field below the task's threshold
     * needs explicit confirmation. Implicit confirmation counts only when the task's confidence
     * type is "implicit", and the remaining cases close the task as completed.
     */
    private void evaluateConfirmationTask(Task task, Field field, FieldsContainer fieldsContainer, DialogLogger logger) {
        if (task.isTaskNotApplicable(fieldsContainer)) {
            task.setApplicable(false);
            logger.log(task + ": not applicable. ");
        } else if (field.isDefined() && task.isTaskConfidenceHigherThanSemanticConfidence(field.getFieldInstances().get(0).getConfidence())) {
            task.setType(TaskType.EXPLICIT_CONFIRMATION);
            task.setCompleted(false);
            logger.log(task + ": applicable. ");
        } else if ((field.isImplicitlyConfirmed() && "implicit".equals(task.getConfidenceType())) || field.isExplicitlyConfirmed()) {
            logger.log(task + ": completed. ");
            task.setCompleted(true);
        } else {
            logger.log(task + ": not applicable.");
            task.setCompleted(true);
        }
    }

    /**
     * For example, with tasks [announcement a, request r, announcement b] all applicable,
     * applicableTasks becomes [a, b]. r is skipped because its type differs from a's, and the type
     * compared is the one after evaluateTask may have changed it.
     */
    public void evaluateTasks(Dialog dialog, FieldsContainer fieldsContainer, DialogLogger logger) {
        applicableTasks = new ArrayList<>();

        for (Task task : targetTasks) {
            evaluateTask(task, fieldsContainer.getField(task.getField()), fieldsContainer, logger, dialog.getDialogState());

            if (task.isApplicable()) {
                if (CollectionUtils.isNotEmpty(applicableTasks)) {
                    if (applicableTasks.get(0).getType() == task.getType()) {
                        applicableTasks.add(task);
                    }
                } else {
                    applicableTasks.add(task);
                }
            }
        }

        // Once a non-announcement task leads, the played announcement is forgotten; an empty
        // result keeps it.
        if (CollectionUtils.isNotEmpty(applicableTasks) && !applicableTasks.get(0).isAnnouncement()) {
            lastPlayedAnnouncement = new ArrayList<>();
        }

        updateTargetStatus(dialog, fieldsContainer, applicableTasks);

        logger.log("Dialog Target " + name + " has status: " + targetStatus);
        logger.log("Applicable tasks for target " + name + "\n" + applicableTasks.toString());
    }

    /**
     * ASK, TRANSFER and EXIT return the configured action as is. REQUEST_INTENT selects from the
     * given actions. A missing action or any other type throws TargetChange.
     */
    public PromptAction getTargetAction(Dialog dialog, List<PromptAction> actions) throws TargetChange {
        dialog.getLogger().logInfo(logPrefix + "Retrieving Target action.");
        if (!hasTargetAction()) {
            dialog.getLogger().logError(logPrefix + "Target hasn't got Action. Throwing a TargetChange...");
            throw new TargetChange("", new PromptID(), null);
        }

        ActionType actionType = targetAction.getActionType();
        switch (actionType) {
            case ASK:
            case TRANSFER:
            case EXIT:
                return targetAction;
            case REQUEST_INTENT:
                return selectRequestIntentAction(dialog, actions);
            default:
                dialog.getLogger().logError(logPrefix + "Unknown Target Action. Throwing a TargetChange...");
                throw new TargetChange("", new PromptID(), null);
        }
    }

    public boolean hasTargetAction() {
        return targetAction != null;
    }

    /**
     * Applies the flag to every announcement task, applicable or not.
     */
    public void setAllAnnounceTaskCompleted(boolean completed) {
        if (CollectionUtils.isEmpty(targetTasks)) {
            return;
        }
        targetTasks.stream()
                .filter(Task::isAnnouncement)
                .forEach(task -> task.setCompleted(completed));
    }

    /**
     * Acts only when the last evaluation led with an announcement. All of the action's tasks are
     * recorded as last played, but only those also in applicableTasks are marked completed,
     * flagged as played once and have their referents recorded.
     */
    public void setLastAnnounceTaskAsCompleted(FieldsContainer fieldsContainer, PromptAction announceAction) {
        if (CollectionUtils.isEmpty(applicableTasks) || targetTasks.isEmpty()) {
            return;
        }
        if (!applicableTasks.get(0).isAnnouncement()) {
            return;
        }
        lastPlayedAnnouncement = new ArrayList<>(announceAction.getActionTasks().list());
        applicableTasks.stream()
                .filter(lastPlayedAnnouncement::contains)
                .forEach(playedTask -> {
                    playedTask.setCompleted(true);
                    playedTask.setAnnouncementPlayedOnce(true);
                    playedTask.updateTaskReferentsFields(fieldsContainer);
                });
    }


    /**
     * Records referents only for applicable tasks the action carried that have a field whose value
     * is fresh.
     */
    public void updateCompletedTaskReferents(PromptAction promptAction, FieldsContainer fieldsContainer) {
        if (promptAction == null) {
            return;
        }
        List<Task> actionTasks = promptAction.getActionTasks().list();
        if (CollectionUtils.isEmpty(actionTasks)) {
            return;
        }
        applicableTasks.stream()
                .filter(actionTasks::contains)
                .filter(Task::hasField)
                .filter(task -> fieldsContainer.getField(task.getField()).isValueFresh())
                .forEach(completedTask -> completedTask.updateTaskReferentsFields(fieldsContainer));
    }

    /**
     * True when a request task's field name equals intentName and its reset types include
     * ON_INTENT. intentName must be non-null whenever a request task exists.
     */
    public boolean hasRequestTaskResetOnIntent(String intentName) {
        return CollectionUtils.isNotEmpty(targetTasks) && targetTasks.stream()
                .filter(Task::isRequest)
                .filter(task -> intentName.equals(task.getField()))
                .anyMatch(task -> task.getTaskReset().stream()
                        .anyMatch(TaskResetType.ON_INTENT::equals));
    }

    /**
     * Re-opens announcement tasks whose reset types include ON_INTENT, so the next evaluation can
     * offer them again.
     */
    public void evaluateAnnouncementsOnIntentUpdate() {
        if (CollectionUtils.isEmpty(targetTasks)) {
            return;
        }
        targetTasks.stream()
                .filter(Task::isAnnouncement)
                .filter(task -> task.getTaskReset().stream()
                        .anyMatch(TaskResetType.ON_INTENT::equals))
                .forEach(announceTask -> announceTask.setCompleted(false));
    }

    /**
     * Matches target tasks by Task.equals against a probe built from type, field and message only,
     * then resets each match.
     */
    public void resetTasks(DialogLogger logger, String taskResetName, TaskType task, String fieldName, String message) {
        if (CollectionUtils.isEmpty(targetTasks)) {
            return;
        }
        Task taskDefinition = new Task.TaskBuilder().taskType(task)
                .field(fieldName)
                .message(message)
                .build();

        targetTasks.stream()
                .filter(taskDefinition::equals)
                .forEach(resetTask -> resetTask.resetTask(logger, taskResetName));
    }

    /**
     * True when any given entity type is among the target's referents; an empty list on either
     * side gives false.
     */
    public boolean isReferent(List<String> entityTypes) {
        return CollectionUtils.isNotEmpty(entityTypes) &&
                CollectionUtils.isNotEmpty(targetAttributes.getReferents()) &&
                entityTypes.stream()
                        .anyMatch(targetAttributes.getReferents()::contains);
    }

    /**
     * Always false when the target does not fulfill intents, even if fulfilledIntents was filled
     * through the setter.
     */
    public boolean isFulfilledIntent(String intent) {
        return fulfillsIntent && fulfilledIntents.contains(intent);
    }

    boolean isDefaultTarget() {
        return targetAttributes.isDefault();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Target && name.equals(((Target) obj).getName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return "DialogTarget: " + name;
    }

    /**
     * Copies configuration through each component's getCopy and passes nulls through. Runtime
     * state is not carried over, so the copy starts INACTIVE, not initiated, with empty applicable
     * and played lists, and its fulfillsIntent is derived again.
     */
    public Target getCopy() {
        return new Target(name, 
                targetAttributes.getCopy(), 
                (introPrompt != null ? introPrompt.getCopy() : null),
                fullTaskList.getCopy(), 
                (activationConditions != null ? activationConditions.getCopy() : null), 
                (hasTargetAction() ? targetAction.getCopy() : null));
    }

    int getPriority() {
        return targetAttributes.getPriority();
    }

    public String getName() {
        return name;
    }

    public PromptID getIntroPrompt() {
        return introPrompt;
    }

    public ConditionGroup getActivationConditions() {
        return activationConditions;
    }

    public PromptAction getTargetAction() {
        return targetAction;
    }

    public TaskList getFullTaskList() {
        return fullTaskList;
    }

    public TargetStatus getTargetStatus() {
        return targetStatus;
    }

    public TargetAttributes getTargetAttributes() {
        return targetAttributes;
    }

    public List<Task> getTargetTasks() {
        return targetTasks;
    }

    public List<Task> getApplicableTasks() {
        return applicableTasks;
    }

    public List<Task> getLastPlayedAnnouncement() {
        return lastPlayedAnnouncement;
    }

    public boolean isFulfillsIntent() {
        return fulfillsIntent;
    }

    public boolean isInitiated() {
        return initiated;
    }

    public List<String> getFulfilledIntents() {
        return fulfilledIntents;
    }

    public void setIntroPrompt(PromptID introPrompt) {
        this.introPrompt = introPrompt;
    }

    public void setActivationConditions(ConditionGroup activationConditions) {
        this.activationConditions = activationConditions;
    }

    public void setTargetAction(PromptAction targetAction) {
        this.targetAction = targetAction;
    }

    public void setFullTaskList(TaskList fullTaskList) {
        this.fullTaskList = fullTaskList;
    }

    public void setTargetStatus(TargetStatus targetStatus) {
        this.targetStatus = targetStatus;
    }

    public void setTargetAttributes(TargetAttributes targetAttributes) {
        this.targetAttributes = targetAttributes;
    }

    public void setTargetTasks(List<Task> targetTasks) {
        this.targetTasks = targetTasks;
    }

    public void setApplicableTasks(List<Task> applicableTasks) {
        this.applicableTasks = applicableTasks;
    }

    public void setLastPlayedAnnouncement(List<Task> lastPlayedAnnouncement) {
        this.lastPlayedAnnouncement = lastPlayedAnnouncement;
    }

    public void setInitiated(boolean initiated) {
        this.initiated = initiated;
    }

    public void setFulfilledIntents(List<String> fulfilledIntents) {
        this.fulfilledIntents = fulfilledIntents;
    }

}
