/*
 * Stores a yes/no dynamic property, keeping both the parsed boolean and the text it came from.
 */
package com.jalsator.diamant.application.appdata.dprops;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalsator.diamant.application.exception.ApplicationException;

@JsonTypeName("BooleanProperty")
public class BooleanProperty extends DynamicProperty {
    @JsonProperty("@type")
    private static final String typeName = "BooleanProperty";

    public static final boolean DEFAULT_VALUE = false;

    private boolean booleanValue;

    public BooleanProperty() {
        ;
    }

    /**
     * The default is passed as "true" or "false" text, so it goes through the same check as later
     * updates.
     */
    public BooleanProperty(String name, boolean defaultValue, long updateTime) throws ApplicationException {
        super(DynamicPropertyType.BOOLEAN, name);
        setValue(defaultValue + "", DEV_USERNAME, updateTime);
    }

    @Override
    public void setValue(String value, String user, long updateTime) throws ApplicationException {
        if (value == null || value.isEmpty()) {
            throw new ApplicationException("Value of dynamic property '" + name + "' is invalid: " + value);
        }
        try {
            booleanValue = Boolean.parseBoolean(value);
        } catch (NumberFormatException e) {
            throw new ApplicationException("Value of dynamic property '" + name + "' is invalid: " + value);
        }
        this.updateTime = updateTime;
        // User and time change only after the text passes the check.
        this.user = user;
        this.value = value;
    }

    @Override
    public String toString() {
        return "["+ type + "] " + name + " : " + value + "";
    }

    public boolean getBooleanValue() { return booleanValue; }
}
