/*
 * Holds a dynamic property for a spoken announcement: its text, an on/off flag, an audio file name
 * and a locale code, serialized to JSON by Jackson. The text lives in the inherited value field,
 * while getValue reports only the flag. setValue changes the text through setValues and leaves the
 * flag as it is. A static helper pulls a message id out of a "[MSG:...]" tag inside a string.
 */
package com.jalsator.diamant.application.appdata.dprops;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalsator.diamant.dialog.Locale;

@JsonTypeName("AnnouncementProperty")
public class AnnouncementProperty extends DynamicProperty {
    @JsonProperty("@type")
    private static final String typeName = "AnnouncementProperty";

    public static final String TAG_PREFIX = "[MSG:";

    public static final String TAG_POSTFIX = "]";

    @JsonProperty("enabled")
    private boolean enabled;

    @JsonProperty("filename")
    private String filename;

    @JsonProperty("locale")
    private String locale;

    /**
     * Jackson skips this field, so a loaded announcement has index 0 until setPromptIndex is
     * called.
     */
    @JsonIgnore
    private int promptIndex;

    public AnnouncementProperty() {
        ;
    }

    /**
     * The text becomes both the name and the value. The announcement starts disabled and is
     * attributed to DEV_USERNAME.
     */
    public AnnouncementProperty(Locale locale, String text, int promptIndex, long updateTime) {
        super(DynamicPropertyType.ANNOUNCEMENT, text);

        this.enabled = false;
        this.value = text;
        this.promptIndex = promptIndex;
        this.user = DEV_USERNAME;
        this.updateTime = updateTime;
        this.locale = locale.getValue();
    }

    @Override
    public String toString() {
        return name + ": " + enabled  + " : '" + value + "'";
    }

    @JsonIgnore
    public String getTaggedTranscription() {
        return "[MSG]" + value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Formats the index with an "M-" prefix, so index 3 gives "M-3".
     */
    @JsonIgnore
    public String getPromptIndex() {
        return "M-" + promptIndex;
    }

    public void setPromptIndex(int promptIndex) {
        this.promptIndex = promptIndex;
    }

    /**
     * Replaces the text but keeps the current enabled flag. A null text is rejected here, whereas
     * setValues would keep the old text.
     */
    @Override
    public void setValue(String value, String user, long updateTime) throws Exception {
        if (value == null) {
            throw new Exception("Value of dynamic property '" + name + "' is invalid: " + value);
        }
        setValues(enabled, value, user, updateTime);
    }

    /**
     * Updates the time, user and flag in every case; a null value leaves the stored text
     * unchanged.
     */
    public void setValues(boolean enabled, String value, String user, long updateTime) {
        this.updateTime = updateTime;
        this.user = user;
        this.enabled = enabled;
        if (value != null) {
            this.value = value;
        }
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Builds the file name from the property name, e.g. "Welcome" gives "DMT_Welcome.wav".
     */
    public void setDefaultFileName() {
        this.filename = "DMT_" + this.name + ".wav";
    }

    /**
     * Reports the flag as "ON" or "OFF" rather than the stored text; toString reads the text field
     * directly instead.
     */
    @Override
    public @JsonIgnore String getValue() {
        return enabled ? "ON" : "OFF";
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    public @JsonIgnore Locale getLocale() {
        return Locale.getLocale(locale);
    }

    /**
     * Finds the first "[MSG:" and the first "]" after it, and returns the trimmed text between
     * them. For example, "Say [MSG: hello ] now" gives "hello". Without a prefix or a closing
     * bracket it returns null.
     */
    public static String extractMessageId(String step) {
        int openIdx = step.indexOf(TAG_PREFIX);
        if(openIdx == -1) {
            return null;
        }
        // Searching from openIdx means a "]" earlier in the string is ignored.
        int closeIdx = step.indexOf(TAG_POSTFIX, openIdx);
        if(closeIdx <= openIdx) {
            return null;
        }
        return step.substring(openIdx + TAG_PREFIX.length(), closeIdx).trim();
    }
}
