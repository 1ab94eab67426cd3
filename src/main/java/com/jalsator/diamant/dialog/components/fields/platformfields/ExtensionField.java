/*
 * Holds the Extension platform field with an optional initial value and no realizer name. The
 * one-argument constructor leaves that value null, and getCopy passes the initial value on.
 * Equality and hashing come from Field.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * Class for Extension platform field
 */
public class ExtensionField extends Field {

    public static final String FIELD_NAME = "Extension";

    public ExtensionField(Application app) {
        this(app, null);
    }

    public ExtensionField(Application app, String extensionValue) {
        super(FIELD_NAME, extensionValue, app, "None");
    }

    @Override
    public ExtensionField getCopy() {
        return new ExtensionField(this.app, this.initialValue);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
