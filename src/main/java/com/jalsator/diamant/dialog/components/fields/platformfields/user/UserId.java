/*
 * Holds the user's ID as a field named "User.id", with realizerName set to the platform field name
 * given at construction.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields.user;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;

/**
 * Implementation of {@link Field} for storage of the user's ID.
 */
public class UserId extends Field {
    public final static String FIELD_NAME = "User.id";


    public UserId(Application app, String initialValue, String platformFieldName) {
        super(FIELD_NAME, initialValue, app,  "None");
        realizerName = platformFieldName;
    }

    @Override
    public UserId getCopy(){
        // The copy is rebuilt from the same initial value and realizer name and receives this
        // field's realizer, so both resolve the same platform field.
        UserId uid = new UserId(app, initialValue, realizerName);
        uid.setFieldRealizer(fieldRealizer);
        return uid;
    }
}
