/*
 * Lists the kinds of field declaration, each tied to the string used to declare it. A static map
 * built at class load resolves a declaration string to its constant, and an unknown string is
 * rejected with an exception.
 */
package com.jalsator.diamant.dialog.components.fields;

import com.jalsator.diamant.application.exception.ApplicationException;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum FieldType {
    ENTITY("Entity"),
    MONETARY_ENTITY("MonetaryEntity"),
    TEMPORAL_ENTITY("TemporalEntity"),
    LOCATION_ENTITY("LocationEntity");

    private String value;
    private static final Map<String, FieldType> fieldTypeByDeclaration = new HashMap<>();

    static {
        for (FieldType fieldType : EnumSet.allOf(FieldType.class)) {
            fieldTypeByDeclaration.put(fieldType.value, fieldType);
        }
    }

    FieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive lookup: "Entity" gives ENTITY, but "entity" or null finds nothing, so
     * an ApplicationException is thrown instead of returning null.
     */
    public static FieldType getFieldTypeFromDeclaration(String fieldTypeDeclaration) throws ApplicationException {
        FieldType fieldType = fieldTypeByDeclaration.get(fieldTypeDeclaration);
        if (fieldType == null){
            throw new ApplicationException("Unknown field type: " + fieldTypeDeclaration);
        }
        return fieldType;
    }
}
