package com.jalsator.diamant.dialog.components.eventtrackers.events;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Kinds of tracker events, with the name used in the type attribute of an Event element.
 */
public enum EventType {
    /**
     * A field got a value (declared by the field on each value update).
     */
    FIELD_VALUE("fieldValue"),
    /**
     * A field's status changed (declared by the field on each status change).
     */
    FIELD_STATUS("fieldStatus"),
    /**
     * A dialog event (DialogEvent constant) was declared.
     */
    DIALOG_EVENT("dialogEvent"),
    /**
     * The Intent field got one of the named intents.
     */
    INTENT("intent");

    private final String declaration;
    private static final Map<String, EventType> eventTypeByDeclaration = new HashMap<>();

    static {
        for (EventType eventType : EnumSet.allOf(EventType.class)) {
            eventTypeByDeclaration.put(eventType.declaration, eventType);
        }
    }

    EventType(String declaration) {
        this.declaration = declaration;
    }

    /**
     * Exact, case-sensitive match on the declaration; unknown or null input returns null.
     */
    public static EventType getEventTypeFromDeclaration(String declaration) {
        return eventTypeByDeclaration.get(declaration);
    }
}
