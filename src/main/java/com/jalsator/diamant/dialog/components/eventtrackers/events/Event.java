package com.jalsator.diamant.dialog.components.eventtrackers.events;

import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogEvent;
import com.jalsator.diamant.dialog.components.IntentPolicy;
import com.jalsator.diamant.dialog.components.eventtrackers.Tracker;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.platformfields.IntentField;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A tracker event, as configured in an Event element, or as declared by the TrackerList for what
 * happened in the step (a field value or status change, or a dialog event).
 * <p>
 * A configured event matches a declared one of its kind: FIELD_VALUE and FIELD_STATUS on the named
 * field (any field when the name is empty), with one of the values and the status when these are
 * given; DIALOG_EVENT on the named DialogEvent; INTENT on a new value of the Intent field that is
 * the named intent (any intent when the name is empty), with the status when given. An INTENT event
 * with the HEAD position also needs that intent at the head of the dialog's stack of intents.
 */
public class Event {
    private final EventType eventType;
    private final String name;
    private final List<String> value;
    private final String match;
    private final FieldStatus fieldStatus;
    private final IntentPolicy.IntentPosition intentPosition;

    private Event(EventBuilder builder) {
        this.eventType = builder.eventType;
        this.name = builder.name;
        this.value = builder.value;
        this.match = builder.match;
        this.fieldStatus = builder.fieldStatus;
        this.intentPosition = builder.intentPosition;
    }

    /**
     * A dialog event must name a DialogEvent constant exactly.
     */
    public void validate() throws ApplicationException {
        if (eventType == null) {
            throw new ApplicationException("Event: \"" + name + "\" has no type!");
        }
        if (eventType == EventType.DIALOG_EVENT && !EnumUtils.isValidEnum(DialogEvent.class, name)) {
            throw new ApplicationException("Event: \"" + name + "\" is not a dialog event!");
        }
    }

    /**
     * Whether one of the declared events of the step matches this event.
     */
    public boolean isDeclared(Dialog dialog, List<Event> stepEvents) {
        if (stepEvents == null) {
            return false;
        }
        for (Event declared : stepEvents) {
            if (matches(declared) && isAtIntentPosition(dialog, declared)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Event declared) {
        switch (eventType) {
            case FIELD_VALUE:
            case FIELD_STATUS:
                return declared.eventType == eventType && (StringUtils.isEmpty(name) || name.equals(declared.name))
                        && hasValue(declared) && hasStatus(declared);
            case DIALOG_EVENT:
                return declared.eventType == EventType.DIALOG_EVENT && name.equals(declared.name);
            case INTENT:
                return declared.eventType == EventType.FIELD_VALUE && IntentField.FIELD_NAME.equals(declared.name)
                        && (StringUtils.isEmpty(name) || declared.value.contains(name)) && hasStatus(declared);
            default:
                return false;
        }
    }

    private boolean hasValue(Event declared) {
        return CollectionUtils.isEmpty(value) || declared.value.stream().anyMatch(value::contains);
    }

    private boolean hasStatus(Event declared) {
        return fieldStatus == null || fieldStatus == declared.fieldStatus;
    }

    private boolean isAtIntentPosition(Dialog dialog, Event declared) {
        if (eventType != EventType.INTENT || intentPosition != IntentPolicy.IntentPosition.HEAD) {
            return true;
        }
        IntentField head = Tracker.getIntent(dialog, intentPosition);
        return head != null && (StringUtils.isEmpty(name) ? declared.value.contains(head.getIntentEntityName())
                : name.equals(head.getIntentEntityName()));
    }

    public String getMatch() {
        return match;
    }

    @Override
    public String toString() {
        return "Event " + eventType + " " + name
                + (CollectionUtils.isEmpty(value) ? "" : "=" + value)
                + (fieldStatus != null ? " [" + fieldStatus.getExternalValue() + "]" : "");
    }

    public static class EventBuilder {
        /**
         * Unset strings are empty, the values an empty list and the intent position NONE.
         */
        private EventType eventType;
        private String name = "";
        private List<String> value = new ArrayList<>();
        private String match = "";
        private FieldStatus fieldStatus;
        private IntentPolicy.IntentPosition intentPosition = IntentPolicy.IntentPosition.NONE;

        public EventBuilder() {
        }

        public Event build() {
            return new Event(this);
        }

        public EventBuilder eventType(EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public EventBuilder name(String name) {
            this.name = name;
            return this;
        }

        public EventBuilder value(List<String> value) {
            this.value = value;
            return this;
        }

        public EventBuilder match(String match) {
            this.match = match;
            return this;
        }

        public EventBuilder fieldStatus(FieldStatus fieldStatus) {
            this.fieldStatus = fieldStatus;
            return this;
        }

        public EventBuilder intentPosition(IntentPolicy.IntentPosition intentPosition) {
            this.intentPosition = intentPosition;
            return this;
        }
    }
}
