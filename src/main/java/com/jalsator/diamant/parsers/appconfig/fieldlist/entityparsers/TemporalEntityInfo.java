/*
 * Carries the four temporal settings read by EntityParser.parseTemporalEntity; they are set once
 * in the constructor and exposed only through getters.
 */
package com.jalsator.diamant.parsers.appconfig.fieldlist.entityparsers;

import com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.AutoResolution;
import com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.ResolutionDirection;
import com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType;

public class TemporalEntityInfo
{
    private UnitType               unitType;
    private ResolutionDirection    resolutionDirection;
    private AutoResolution         autoResolution;
    /**
     * True only when the shiftInvalidDate attribute read as "true" in any letter case.
     */
    private boolean                shiftInvalidDate;

    /**
     * When built by EntityParser, unitType is never UNSUPPORTED, and the other arguments hold
     * FORWARD, ON and false whenever their attributes were missing or not recognised.
     */
    public TemporalEntityInfo(UnitType unitType,
                              ResolutionDirection resolutionDirection,
                              AutoResolution autoResolution,
                              boolean shiftInvalidDate)
    {
        this.unitType = unitType;
        this.resolutionDirection = resolutionDirection;
        this.autoResolution = autoResolution;
        this.shiftInvalidDate = shiftInvalidDate;
    }

    /**
     * @return the unitType
     */
    public UnitType getUnitType()
    {
        return unitType;
    }

    /**
     * @return the resolutionDirection
     */
    public ResolutionDirection getResolutionDirection()
    {
        return resolutionDirection;
    }

    /**
     * @return the autoResolution
     */
    public AutoResolution getAutoResolution()
    {
        return autoResolution;
    }

    /**
     * @return the shiftInvalidDate
     */
    public boolean isShiftInvalidDate()
    {
        return shiftInvalidDate;
    }

}
