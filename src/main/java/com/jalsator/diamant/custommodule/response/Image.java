/*
 * Serializable label and URL pair used in response messages, built through ImageBuilder or the
 * empty constructor; both fields default to empty strings. Jackson omits null and empty values, so
 * a default image serializes with neither property.
 */
package com.jalsator.diamant.custommodule.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

import java.io.Serializable;

@Getter
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Image implements Serializable {

    /**
     * Generated serial version id
     */
    private static final long serialVersionUID = 9121568907596229752L;

    @JsonProperty("label")
    private String label;

    @JsonProperty("url")
    private String url;

    public Image() {
        this.label = "";
        this.url = "";
    }

    /**
     * Private, so the builder is the only way to set values; its fields copy straight across.
     */
    private Image(ImageBuilder imageBuilder) {
        this.label = imageBuilder.label;
        this.url = imageBuilder.url;
    }

    @Override
    public String toString() {
        return "Image{label='" + label + '\'' + ", url='" + url + '\'' + '}';
    }

    public static class ImageBuilder {

        private String label = "";
        private String url = "";

        public Image build() {
            return new Image(this);
        }

        public ImageBuilder label(String label) {
            this.label = label;
            return this;
        }

        public ImageBuilder url(String url) {
            this.url = url;
            return this;
        }
    }
}
