/*
 * Dynamic property whose value must be one of a list of allowed strings. The constructor stores
 * the list before calling setValue, because setValue refuses to run while the list is null or
 * empty. resetOptionsAndCheck swaps in a new list and then keeps or replaces the current value.
 */
package com.jalsator.diamant.application.appdata.dprops;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalsator.diamant.managers.DialogManager;

import java.util.ArrayList;

@JsonTypeName("EnumProperty")
public class EnumProperty extends DynamicProperty {
    @JsonProperty("@type")
    private static final String typeName = "EnumProperty";

    @JsonProperty("enumValues")
    private ArrayList<String> enumValues;

    public EnumProperty() {
        ;
    }

    public EnumProperty(String name, String defaultValue, ArrayList<String> enumValues, long updateTime) throws Exception {
        super(DynamicPropertyType.ENUM, name);
        this.enumValues = enumValues;
        setValue(defaultValue, DEV_USERNAME, updateTime);
    }

    @Override
    public void setValue(String value, String user, long updateTime) throws Exception {
        if (value == null) {
            throw new Exception("Value of dynamic property '" + name + "' is invalid: " + value);
        }

        if (enumValues == null || enumValues.isEmpty()) {
            throw new Exception("Allowed values of dynamic property '" + name + "' are not set");
        }

        if (enumValues.contains(value)) {
            this.updateTime = updateTime;
            this.user = user;
            this.value = value;
        } else {
            throw new Exception("Value of dynamic property '" + name + "' is invalid: " + value);
        }
    }

    /**
     * Lists are compared by their toString text, so the same entries in another order count as a
     * change. When the current value is still allowed, it is re-set with DEV_USERNAME and the new
     * time. Otherwise defaultVal is applied, and that throws if it is not in the new list.
     */
    public void resetOptionsAndCheck(String defaultVal, ArrayList<String> enumValues, long updateTime) throws Exception {
        if (!this.enumValues.toString().equals(enumValues.toString())) {
            DialogManager.getInstance().logInfo("Spotted new enum values for prop '" + name + "'");
            this.enumValues = enumValues;
            if (!enumValues.contains(this.value)) {
                setValue(defaultVal, DEV_USERNAME, updateTime);
            } else {
                setValue(this.value, DEV_USERNAME, updateTime);
            }
        }
    }
}
