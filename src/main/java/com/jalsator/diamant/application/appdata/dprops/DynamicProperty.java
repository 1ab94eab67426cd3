/*
 * Abstract base for named, typed settings that hold a text value plus the user and time of the
 * last change. Jackson picks the concrete subclass from a type name in the JSON and skips unknown
 * fields. Each subclass validates the text in setValue before storing it. The protected
 * constructor, used when code creates a property, marks it fresh; the no-arg constructor used for
 * loading leaves fresh false.
 */
package com.jalsator.diamant.application.appdata.dprops;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({ @JsonSubTypes.Type(value = StringProperty.class, name = "StringProperty"),
        @JsonSubTypes.Type(value = NumericProperty.class, name = "NumericProperty"),
        @JsonSubTypes.Type(value = BooleanProperty.class, name = "BooleanProperty"),
        @JsonSubTypes.Type(value = EnumProperty.class, name = "EnumProperty"),
        @JsonSubTypes.Type(value = AnnouncementProperty.class, name = "AnnouncementProperty") })
public abstract class DynamicProperty {
    // Recorded as the user for values that code sets itself, such as defaults and re-checked
    // values.
    public static final String DEV_USERNAME = "[App.Developer]";

    // NumericProperty stores INT and FLOAT in their own formats and keeps any other type it is
    // given as a whole long.
    public enum DynamicPropertyType {
        STRING, INT, BIGINT, FLOAT, BOOLEAN, ENUM, ANNOUNCEMENT
    }

    @JsonProperty("name")
    protected String name;

    @JsonProperty("type")
    protected DynamicPropertyType type;

    @JsonProperty("value")
    protected String value;

    @JsonProperty("user")
    protected String user;

    @JsonProperty("updateTime")
    protected long updateTime;

    @JsonIgnore
    private boolean fresh = false;

    public DynamicProperty() {
        ;
    }

    protected DynamicProperty(DynamicPropertyType type, String name) {
        this.type = type;
        this.name = name;
        this.fresh = true;
    }

    @Override
    public String toString() {
        return "[" + type + "] " + name + " : '" + value + "'";
    }

    public abstract void setValue(String value, String user, long updateTime) throws Exception;

    // Has a side effect: a property with no user gets "[DiaManT]" and the current time. Returns
    // true only for a non-null, non-empty name.
    public @JsonIgnore boolean isValid() {
        if (user == null) {
            user = "[DiaManT]";
            updateTime = System.currentTimeMillis();
        }
        return (name != null) && !name.isEmpty();
    }

    public String getName() {
        return name;
    }

    public @JsonIgnore String getValue() {
        return value;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public boolean isFresh() {
        return fresh;
    }
}
