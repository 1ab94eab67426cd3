package com.jalsator.diamant.dialog.components.eventtrackers;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogEvent;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.eventtrackers.events.Event;
import com.jalsator.diamant.dialog.components.eventtrackers.events.EventType;
import com.jalsator.diamant.dialog.components.fields.FieldInstance;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.targets.TargetList;
import com.jalsator.diamant.utils.GenericList;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * The trackers of an application, and, in a dialog's copy, the state of the current step: the
 * events declared so far (by the fields the list is registered to, and by the dialog) and the
 * trackers fired.
 * <p>
 * A dialog registers its copy to its fields (FieldsContainer.registerTrackers), fires the trackers
 * with applyTrackers once the step's events are declared, and calls resetStep when the step is
 * over.
 */
public class TrackerList extends GenericList<Tracker> {
    /**
     * Event kinds passed to declareFieldEvent by the fields.
     */
    private static final int FIELD_VALUE_EVENT = 1;
    private static final int FIELD_STATUS_EVENT = 2;

    private final List<Event> stepEvents = new ArrayList<>();
    private final List<Tracker> trackersPerStep = new ArrayList<>();
    private boolean fieldChangedFromUndefined;
    private boolean fieldConfirmationFailed;
    private boolean fieldExplConfirmed;

    public TrackerList() {
        super();
    }

    /**
     * Declares a field event of the step.
     *
     * @param eventKind 1 for a value update, 2 for a status change; other kinds are ignored.
     * @param fieldName the field.
     * @param instances the field's instances after the change.
     * @param wasEmpty  whether the field had no instances before a value update.
     * @param status    the field's status after the change.
     */
    public void declareFieldEvent(int eventKind, String fieldName, List<FieldInstance> instances, boolean wasEmpty, FieldStatus status) {
        EventType eventType;
        if (eventKind == FIELD_VALUE_EVENT) {
            eventType = EventType.FIELD_VALUE;
            if (wasEmpty && CollectionUtils.isNotEmpty(instances)) {
                fieldChangedFromUndefined = true;
            }
        } else if (eventKind == FIELD_STATUS_EVENT) {
            eventType = EventType.FIELD_STATUS;
            if (status == FieldStatus.CONFIRMATION_FAILED) {
                fieldConfirmationFailed = true;
            } else if (status == FieldStatus.EXPLICITLY_CONFIRMED) {
                fieldExplConfirmed = true;
            }
        } else {
            return;
        }
        List<String> values = instances == null ? new ArrayList<>()
                : instances.stream().map(FieldInstance::getValue).collect(Collectors.toList());
        stepEvents.add(new Event.EventBuilder().eventType(eventType)
                .name(fieldName)
                .value(values)
                .fieldStatus(status)
                .build());
    }

    /**
     * Declares a dialog event of the step.
     *
     * @param dialogEvent the event.
     * @param eventData   data of the event, kept as its value when not null.
     */
    public void declareDialogEvent(DialogEvent dialogEvent, String eventData) {
        List<String> values = new ArrayList<>();
        if (eventData != null) {
            values.add(eventData);
        }
        stepEvents.add(new Event.EventBuilder().eventType(EventType.DIALOG_EVENT)
                .name(dialogEvent.name())
                .value(values)
                .build());
    }

    /**
     * Fires, in list order, each tracker not yet fired in this step whose events were declared and
     * whose preconditions hold: its effects are applied at once, so later trackers see the events
     * they declare. Can be called more than once per step.
     *
     * @param dialog     the dialog.
     * @param targetList the dialog's targets, where task effects find named targets.
     * @param lastAction the dialog's last action, checked by action preconditions (may be null).
     */
    public void applyTrackers(Dialog dialog, TargetList targetList, PromptAction lastAction) {
        for (Tracker tracker : new ArrayList<>(items)) {
            if (trackersPerStep.contains(tracker)
                    || !tracker.isTriggered(dialog, stepEvents, lastAction)) {
                continue;
            }
            dialog.getLogger().log("Tracker '" + tracker.getName() + "' fired.");
            trackersPerStep.add(tracker);
            tracker.applyEffects(dialog, targetList);
        }
    }

    /**
     * Forgets the step's events and fired trackers.
     */
    public void resetStep() {
        stepEvents.clear();
        trackersPerStep.clear();
        fieldChangedFromUndefined = false;
        fieldConfirmationFailed = false;
        fieldExplConfirmed = false;
    }

    /**
     * The trackers fired in this step, in firing order.
     */
    public List<Tracker> getTrackersPerStep() {
        return trackersPerStep;
    }

    /**
     * Whether a field with no value got one in this step.
     */
    public boolean someFieldChangedFromUndefined() {
        return fieldChangedFromUndefined;
    }

    /**
     * Whether a field's confirmation failed in this step.
     */
    public boolean someFieldConfirmationFailed() {
        return fieldConfirmationFailed;
    }

    /**
     * Whether a field was explicitly confirmed in this step.
     */
    public boolean someFieldExplConfirmed() {
        return fieldExplConfirmed;
    }

    /**
     * A copy of the trackers for a dialog of the given application, with no step state.
     */
    public TrackerList getCopy(Application application) {
        TrackerList copy = new TrackerList();
        for (Tracker tracker : list()) {
            copy.add(tracker.getCopy(application));
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Trackers List:");
        for (Tracker tracker : list()) {
            sb.append("\n --> ").append(tracker.toString());
        }
        return sb.toString();
    }
}
