/*
 * Abstract base for dialog fields that add an auto-update setting to what Field holds. The
 * constructor passes every other argument unchanged to Field and keeps only the AutoUpdate value.
 * Subclasses must supply getCopy.
 */
package com.jalsator.diamant.dialog.components.fields.entities;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldType;
import com.jalsator.diamant.dialog.components.fields.enums.entities.AutoUpdate;

public abstract class Entity extends Field {

    private AutoUpdate autoUpdate;

    public Entity(String name, String fieldRealizerName, boolean flagNoTracking, String initialValue, int storeValueToProfile, boolean restoreValueFromProfile, String profileExpireStr, String logMask, Application app, String defaultCookType, AutoUpdate autoUpdate, FieldType fieldType) {
        super(name, fieldRealizerName, flagNoTracking, initialValue, storeValueToProfile, restoreValueFromProfile, profileExpireStr, logMask, app, defaultCookType, fieldType);
        this.autoUpdate = autoUpdate;
    }

    @Override
    public abstract Field getCopy();

    /**
     * Equality and hashing delegate to Field, so autoUpdate plays no part in them, and two
     * entities that differ only in it compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public AutoUpdate getAutoUpdate() {
        return this.autoUpdate;
    }

}
