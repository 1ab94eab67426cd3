/*
 * Serializable option for an output message, holding a semantics map, a label and a URL; the
 * private constructor leaves InteractiveOptionBuilder as the only way to create one. Lombok
 * supplies getters only, and under NON_EMPTY Jackson skips an empty map and empty strings, so an
 * option built with the builder's defaults serializes with no properties at all.
 */
package com.jalsator.diamant.custommodule.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@Getter
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class InteractiveOption implements Serializable {

    /**
     * Generated serial version id
     */
    private static final long serialVersionUID = -1119920588952167897L;

    @JsonProperty("semantics")
    private Map<String, String> semantics;
    @JsonProperty("label")
    private String label;
    @JsonProperty("url")
    private String url;

    private InteractiveOption(InteractiveOptionBuilder interactiveOptionBuilder) {
        // The builder's map is shared, not copied, so changes to it after build show in the
        // option.
        this.semantics = interactiveOptionBuilder.semantics;
        this.label = interactiveOptionBuilder.label;
        this.url = interactiveOptionBuilder.url;
    }

    @Override
    public String toString() {
        return "InteractiveOption{semantics=" + semantics + ", label='" + label + '\'' + ", url='" + url + '\'' + '}';
    }

    public static class InteractiveOptionBuilder {

        private Map<String, String> semantics;
        private String label;
        private String url;

        /**
         * Non-null defaults, so an unset property is empty rather than null.
         */
        public InteractiveOptionBuilder() {
            this.semantics = new HashMap<>();
            this.label = "";
            this.url = "";
        }

        public InteractiveOption build() {
            return new InteractiveOption(this);
        }

        public InteractiveOptionBuilder semantics(Map<String, String> semantics) {
            // Stores the caller's map reference; a null here replaces the empty default, and
            // Jackson then omits the property.
            this.semantics = semantics;
            return this;
        }

        public InteractiveOptionBuilder label(String label) {
            this.label = label;
            return this;
        }

        public InteractiveOptionBuilder url(String url) {
            this.url = url;
            return this;
        }

    }

}
