package com.jalsator.diamant.dialog.components.eventtrackers;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.IntentPolicy;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.activationconditions.group.EventGroup;
import com.jalsator.diamant.dialog.components.activationconditions.group.PreconditionGroup;
import com.jalsator.diamant.dialog.components.eventtrackers.effects.Effect;
import com.jalsator.diamant.dialog.components.eventtrackers.effects.EffectList;
import com.jalsator.diamant.dialog.components.eventtrackers.events.Event;
import com.jalsator.diamant.dialog.components.eventtrackers.events.EventList;
import com.jalsator.diamant.dialog.components.eventtrackers.preconditions.Precondition;
import com.jalsator.diamant.dialog.components.eventtrackers.preconditions.PreconditionList;
import com.jalsator.diamant.dialog.components.fields.platformfields.IntentField;
import com.jalsator.diamant.dialog.components.targets.TargetList;

import java.util.List;
import java.util.function.Predicate;

/**
 * A named rule: when its events happened in the step and its preconditions hold, its effects are
 * applied to the dialog.
 * <p>
 * The events are the Event list, checked all together (eventsTriggerType true, the default) or
 * any one of them (false, eventsTrigger="any"), and the EventGroup; both must hold when both are
 * given. The preconditions are read the same way (preConditionsTriggerType, PreconditionGroup);
 * none means they hold.
 */
public class Tracker {
    private static final String DYNAMIC_PROPERTY_PREFIX = "#P_";

    private final String name;
    private final EventList events;
    private final PreconditionList preconditions;
    private final EffectList effects;
    private final boolean eventsTriggerType;
    private final boolean preConditionsTriggerType;
    private final PreconditionGroup preconditionsGroup;
    private final EventGroup eventsGroup;

    private Tracker(TrackerBuilder builder) {
        this.name = builder.name;
        this.events = builder.events;
        this.preconditions = builder.preconditions;
        this.effects = builder.effects;
        this.eventsTriggerType = builder.eventsTriggerType;
        this.preConditionsTriggerType = builder.preConditionsTriggerType;
        this.preconditionsGroup = builder.preconditionsGroup;
        this.eventsGroup = builder.eventsGroup;
    }

    /**
     * Whether the tracker's events are among the step's declared events and its preconditions hold.
     *
     * @param dialog     the dialog.
     * @param stepEvents the events declared in the step.
     * @param lastAction the dialog's last action, for action preconditions (may be null).
     */
    public boolean isTriggered(Dialog dialog, List<Event> stepEvents, PromptAction lastAction) {
        boolean eventsHappened = holds(events.list(), eventsTriggerType, event -> event.isDeclared(dialog, stepEvents));
        if (eventsHappened && eventsGroup != null) {
            eventsHappened = eventsGroup.isConditionTreeApplicable(dialog, dialog.getTarget(), stepEvents, null);
            eventsGroup.resetNodes();
        }
        if (!eventsHappened) {
            return false;
        }
        boolean preconditionsHold = holds(preconditions.list(), preConditionsTriggerType,
                precondition -> precondition.isApplicable(dialog, lastAction));
        if (preconditionsHold && preconditionsGroup != null) {
            preconditionsHold = preconditionsGroup.isConditionTreeApplicable(dialog, dialog.getTarget(), lastAction, null);
            preconditionsGroup.resetNodes();
        }
        return preconditionsHold;
    }

    /**
     * An empty list holds.
     */
    private static <T> boolean holds(List<T> list, boolean all, Predicate<T> test) {
        if (list.isEmpty()) {
            return true;
        }
        return all ? list.stream().allMatch(test) : list.stream().anyMatch(test);
    }

    /**
     * Applies the effects in their configured order.
     *
     * @param dialog     the dialog.
     * @param targetList the dialog's targets, where task effects find named targets.
     */
    public void applyEffects(Dialog dialog, TargetList targetList) {
        for (Effect effect : effects.list()) {
            effect.apply(dialog, targetList);
        }
    }

    /**
     * The intent at the position: the head of the dialog's stack of intents for HEAD (null when
     * the stack is empty), otherwise the dialog's Intent field.
     */
    public static IntentField getIntent(Dialog dialog, IntentPolicy.IntentPosition position) {
        if (position == IntentPolicy.IntentPosition.HEAD) {
            IntentPolicy intentPolicy = dialog.getIntentPolicy();
            return intentPolicy != null ? intentPolicy.getStackOfIntents().peek() : null;
        }
        return dialog.getFieldList().getIntent();
    }

    /**
     * The value, or, when it starts with "#P_", the value of the application's dynamic property it
     * names (the value as it is without an application).
     */
    public static String resolveValue(Application app, String value) {
        if (app != null && value != null && value.startsWith(DYNAMIC_PROPERTY_PREFIX)) {
            return app.getDynamicProperty(value.substring(DYNAMIC_PROPERTY_PREFIX.length()));
        }
        return value;
    }

    /**
     * The copy has its own groups (evaluation state) and serves the given application.
     */
    public Tracker getCopy(Application application) {
        PreconditionList preconditionsCopy = new PreconditionList();
        preconditions.list().forEach(precondition -> preconditionsCopy.add(precondition.getCopy(application)));
        EffectList effectsCopy = new EffectList();
        effects.list().forEach(effect -> effectsCopy.add(effect.getCopy(application)));
        return new TrackerBuilder().name(name)
                .events(events)
                .preconditions(preconditionsCopy)
                .effects(effectsCopy)
                .eventsTriggerType(eventsTriggerType)
                .preConditionsTriggerType(preConditionsTriggerType)
                .preconditionsGroup(preconditionsGroup != null ? preconditionsGroup.getCopy() : null)
                .eventsGroup(eventsGroup != null ? eventsGroup.getCopy() : null)
                .build();
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Tracker " + name + ": events(" + (eventsTriggerType ? "all" : "any") + ") " + events.list()
                + (eventsGroup != null ? " " + eventsGroup : "")
                + ", preconditions(" + (preConditionsTriggerType ? "all" : "any") + ") " + preconditions.list()
                + (preconditionsGroup != null ? " " + preconditionsGroup : "")
                + ", effects " + effects.list();
    }

    public static class TrackerBuilder {
        private String name;
        private EventList events = new EventList();
        private PreconditionList preconditions = new PreconditionList();
        private EffectList effects = new EffectList();
        private boolean eventsTriggerType = true;
        private boolean preConditionsTriggerType = true;
        private PreconditionGroup preconditionsGroup;
        private EventGroup eventsGroup;

        public TrackerBuilder() {
        }

        public Tracker build() {
            return new Tracker(this);
        }

        public TrackerBuilder name(String name) {
            this.name = name;
            return this;
        }

        public TrackerBuilder events(EventList events) {
            this.events = events;
            return this;
        }

        public TrackerBuilder preconditions(PreconditionList preconditions) {
            this.preconditions = preconditions;
            return this;
        }

        public TrackerBuilder effects(EffectList effects) {
            this.effects = effects;
            return this;
        }

        public TrackerBuilder eventsTriggerType(boolean eventsTriggerType) {
            this.eventsTriggerType = eventsTriggerType;
            return this;
        }

        public TrackerBuilder preConditionsTriggerType(boolean preConditionsTriggerType) {
            this.preConditionsTriggerType = preConditionsTriggerType;
            return this;
        }

        public TrackerBuilder preconditionsGroup(PreconditionGroup preconditionsGroup) {
            this.preconditionsGroup = preconditionsGroup;
            return this;
        }

        public TrackerBuilder eventsGroup(EventGroup eventsGroup) {
            this.eventsGroup = eventsGroup;
            return this;
        }
    }
}
