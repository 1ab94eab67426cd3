/*
 * Holds the user's last name as a field named "User.lastName", with realizerName set to the
 * platform field name given at construction.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields.user;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * Implementation of {@link Field} for storage of the user's last name.
 */
public class UserLastName extends Field {
    public final static String FIELD_NAME = "User.lastName";

    public UserLastName(Application app, String initialValue, String platformFieldName) {
        super(FIELD_NAME, initialValue, app, "None");
        realizerName = platformFieldName;
    }

    @Override
    public UserLastName getCopy() {
        // The copy is rebuilt from the same initial value and realizer name and receives this
        // field's realizer, so both resolve the same platform field.
        UserLastName user = new UserLastName(app, initialValue, realizerName);
        user.setFieldRealizer(fieldRealizer);
        return user;
    }
}
