/*
 * Serializable entry in a backend response, holding an index, header, details, coordinates, an
 * optional image and interactive options, created only through OutputMessageBuilder. Strings
 * default to empty, while image and the option list stay null unless set; NON_EMPTY drops nulls
 * and empty strings when serializing. Lombok supplies getters only, so a built message has no
 * setters.
 */
package com.jalsator.diamant.custommodule.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

import java.io.Serializable;
import java.util.List;

@Getter
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class OutputMessage implements Serializable {

    /**
     * Generated serial version id
     */
    private static final long serialVersionUID = -8773286679360579129L;

    /**
     * Has no JsonProperty annotation, so its serialized name comes from the Lombok getter; it is 0
     * unless the builder's index() is called.
     */
    private int index;
    @JsonProperty("header")
    private String header;
    @JsonProperty("details")
    private String details;
    @JsonProperty("image")
    private Image image;
    @JsonProperty("coordinates")
    private String coordinates;
    @JsonProperty("interactive_option")
    private List<InteractiveOption> interactiveOptions;

    /**
     * Copies the builder's references, so an options list or image passed to the builder is shared
     * with the message.
     */
    private OutputMessage(OutputMessageBuilder outputMessageBuilder) {
        this.details = outputMessageBuilder.details;
        this.header = outputMessageBuilder.header;
        this.image = outputMessageBuilder.image;
        this.interactiveOptions = outputMessageBuilder.interactiveOptions;
        this.index = outputMessageBuilder.index;
        this.coordinates = outputMessageBuilder.coordinates;
    }

    @Override
    public String toString() {
        // Image and options print through their own toString; a null one prints as null.
        return "OutputMessage{index=" + index + ", header='" + header + '\'' + ", details='" + details + '\''
                + ", coordinates='" + coordinates + '\'' + ", " + image + ", " + interactiveOptions + '}';
    }

    public static class OutputMessageBuilder {

        private int index;
        private String header;
        private String details;
        private String coordinates;
        private Image image;
        private List<InteractiveOption> interactiveOptions;

        /**
         * Only the strings get defaults; index starts at 0, and image and interactiveOptions at
         * null.
         */
        public OutputMessageBuilder() {
            this.header = "";
            this.details = "";
            this.coordinates = "";
        }

        public OutputMessage build() {
            return new OutputMessage(this);
        }

        public OutputMessageBuilder header(String header) {
            this.header = header;
            return this;
        }

        public OutputMessageBuilder details(String details) {
            this.details = details;
            return this;
        }

        public OutputMessageBuilder coordinates(String coordinates) {
            this.coordinates = coordinates;
            return this;
        }

        public OutputMessageBuilder interactiveOptions(List<InteractiveOption> interactiveOptions) {
            // Stores the list reference itself, so later edits to it show in the built message.
            this.interactiveOptions = interactiveOptions;
            return this;
        }

        public OutputMessageBuilder image(Image image) {
            this.image = image;
            return this;
        }

        /**
         * Any int is accepted, including negatives; no range is checked.
         */
        public OutputMessageBuilder index(int index) {
            this.index = index;
            return this;
        }
    }

}
