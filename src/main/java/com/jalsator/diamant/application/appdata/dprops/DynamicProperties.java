/*
 * Reply payload that carries the audio path and the list of dynamic properties, each one written
 * with its own subtype fields through DynamicProperty's Jackson type info.
 */
package com.jalsator.diamant.application.appdata.dprops;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalsator.diamant.application.appdata.Reply;

import java.util.List;

public class DynamicProperties extends Reply {
    @JsonProperty("audioPath")
    private String audioPath;

    @JsonProperty("properties")
    private List<DynamicProperty> properties;

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public void setDynamicPropertiesList(List<DynamicProperty> properties) {
        this.properties = properties;
    }
}
