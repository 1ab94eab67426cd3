/*
 * Holds one optional shift of a date or time: whether it is active, an int amount, a unit type and
 * a text description, with plain accessors and a reset back to the empty state.
 */
package com.jalsator.diamant.modules.engines.dateengine.timemodifier;

import com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType;

public class TimeModifier {

    private boolean enabled;
    private int amount;
    private String description;
    private UnitType unitType;

    /**
     * Restores the state a new instance starts with (disabled, amount 0, no description, no unit),
     * so one instance can be reused from one parse to the next.
     */
    public void reset() {
        setEnabled(false);
        setAmount(0);
        setDescription(null);
        setUnitType(null);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUnitType(UnitType unitType) {
        this.unitType = unitType;
    }

    @Override
    public String toString() {
        return "TimeModifier(enabled=" + this.isEnabled() + ", amount=" + this.getAmount() + ", description=" + this.getDescription() + ", unitType=" + this.getUnitType() + ")";
    }
}
