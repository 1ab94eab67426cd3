/*
 * A field entity for time values: besides Entity's auto-update setting it keeps a unit type, a
 * resolution direction, an auto-resolution mode and a shiftInvalid flag, all fixed at construction
 * and read through getters. getCopy rebuilds an equivalent instance through the constructor and
 * then sets the realizer, custom module and related intents and targets, which the constructor
 * does not take.
 */
package com.jalsator.diamant.dialog.components.fields.entities;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldType;
import com.jalsator.diamant.dialog.components.fields.enums.entities.AutoUpdate;
import com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.AutoResolution;
import com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.ResolutionDirection;
import com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType;

public class TemporalEntity extends Entity {

    private UnitType unitType;

    private ResolutionDirection resolutionDirection;

    private AutoResolution autoResolution;

    private boolean shiftInvalid;

    /**
     * The parameter order puts autoResolution before unitType and resolutionDirection, unlike the
     * field declarations, so any caller, getCopy included, must pass them in this order.
     */
    public TemporalEntity(String name, String fieldRealizerName, boolean flagNoTracking, String initialValue, int storeValueToProfile, boolean restoreValueFromProfile, String profileExpireStr, String logMask, Application app, String defaultCookType, AutoUpdate autoUpdate, AutoResolution autoResolution, UnitType unitType, ResolutionDirection resolutionDirection, boolean shiftInvalid, FieldType fieldType) {
        super(name, fieldRealizerName, flagNoTracking, initialValue, storeValueToProfile, restoreValueFromProfile, profileExpireStr, logMask, app, defaultCookType, autoUpdate, fieldType);
        this.unitType = unitType;
        this.autoResolution = autoResolution;
        this.resolutionDirection = resolutionDirection;
        this.shiftInvalid = shiftInvalid;
    }

    @Override
    public Field getCopy() {
        // The four temporal values come straight from this instance's fields, the inherited values
        // from Field's getters, and app and fieldType from the inherited members.
        Field toReturn = new TemporalEntity(getName(), getRealizerName(), isFlagNoTracking(), getInitialValue(), getStoreValueToProfile(), isRestoreValueFromProfile(), getProfileExpireStr(), getLogMask(), app, getDefaultCookType(), getAutoUpdate(), autoResolution, unitType, resolutionDirection, shiftInvalid, fieldType);
        // These setters run after construction because the constructor has no parameters for them;
        // the copy receives the references the getters return.
        toReturn.setFieldRealizer(getFieldRealizer());
        toReturn.setCustomModule(getCustomModule());
        toReturn.setRelatedIntents(getRelatedIntents());
        toReturn.setRelatedTargets(getRelatedTargets());
        return toReturn;
    }

    public UnitType getUnitType() {
        return this.unitType;
    }

    public ResolutionDirection getResolutionDirection() {
        return this.resolutionDirection;
    }

    public AutoResolution getAutoResolution() {
        return this.autoResolution;
    }

    public boolean isShiftInvalid() {
        return this.shiftInvalid;
    }
}
