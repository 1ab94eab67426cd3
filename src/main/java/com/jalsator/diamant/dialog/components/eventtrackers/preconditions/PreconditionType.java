package com.jalsator.diamant.dialog.components.eventtrackers.preconditions;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Kinds of tracker preconditions, with the name used in the type attribute of a Precondition
 * element.
 */
public enum PreconditionType {
    /**
     * The field (item) has the value, or is answered when no value is given.
     */
    FIELD_VALUE("fieldValue"),
    /**
     * The field (item) has the status.
     */
    FIELD_STATUS("fieldStatus"),
    /**
     * The intent at the queue position is the intent (item).
     */
    INTENT("intent"),
    /**
     * The dialog's last action has the given actionType, actionSubtype, name and elicits the given field.
     */
    ACTION("action"),
    /**
     * The dialog's current target is the target (item), with the status (value) when given.
     */
    TARGET("target");

    private final String declaration;
    private static final Map<String, PreconditionType> preconditionTypeByDeclaration = new HashMap<>();

    static {
        for (PreconditionType preconditionType : EnumSet.allOf(PreconditionType.class)) {
            preconditionTypeByDeclaration.put(preconditionType.declaration, preconditionType);
        }
    }

    PreconditionType(String declaration) {
        this.declaration = declaration;
    }

    public String getDeclaration() {
        return declaration;
    }

    /**
     * Exact, case-sensitive match on the declaration; unknown or null input returns null.
     */
    public static PreconditionType getPreconditionTypeFromDeclaration(String declaration) {
        return preconditionTypeByDeclaration.get(declaration);
    }
}
