/*
 * Display payload for a backend response: a map of named OutputMessage lists, plus an image, a
 * layout direction and presentation strings such as type, subtype, template name, title, subtitle
 * and tip. Two construction paths give different defaults: the public constructor, which
 * BackendReponse uses, sets only an empty message map and leaves every other field null, while
 * OutputMessagesBuilder starts all strings empty, direction HORIZONTAL and the map empty. Lombok
 * generates getters only, so no setters exist.
 */
package com.jalsator.diamant.custommodule.response;

import lombok.Getter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Getter
public class OutputMessages {

    /**
     * String keys, each mapped to a list of messages; the builder path stores the caller's map
     * reference, not a copy.
     */
    private Map<String, List<OutputMessage>> outputMessageMap;
    private Image image;
    private Direction direction;
    private String type;
    private String templateName;
    private String outputMessage;
    private String title;
    private String subtype;
    private String subtitle;
    private String tip;

    public OutputMessages() {
        // Initializes only the map, leaving image, direction and every string null.
        this.outputMessageMap = new HashMap<>();
    }

    /**
     * Copies the builder's values, so the map and image objects are shared with the builder.
     */
    private OutputMessages(OutputMessagesBuilder builder) {
        this.templateName = builder.templateName;
        this.type = builder.type;
        this.outputMessage = builder.outputMessage;
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        this.tip = builder.tip;
        this.outputMessageMap = builder.outputMessageMap;
        this.image = builder.image;
        this.subtype = builder.subtype;
        this.direction = builder.direction;
    }

    @Override
    public String toString() {
        // Prints subtype under the label subType and quotes direction as if it were a string.
        return "OutputMessages{outputMessageMap=" + outputMessageMap
                + ", image=" + image + ", type='" + type + '\''
                + ", templateName='" + templateName + '\'' + ", outputMessage='"
                + outputMessage + '\'' + ", title='" + title + '\'' + ", subType='"
                + subtype + '\'' + ", subtitle='" + subtitle + '\''
                + ", direction='" + direction + '\'' + ", tip='" + tip + '\''
                + '}';
    }

    public static class OutputMessagesBuilder {

        private String type;
        private String subtype;
        private String templateName;
        private String outputMessage;
        private String title;
        private String subtitle;
        private String tip;
        private Direction direction;
        private Map<String, List<OutputMessage>> outputMessageMap;
        private Image image;

        /**
         * Every field except image gets a non-null default, with direction starting as HORIZONTAL.
         */
        public OutputMessagesBuilder() {
            this.type = "";
            this.subtype = "";
            this.templateName = "";
            this.outputMessage = "";
            this.title = "";
            this.subtitle = "";
            this.tip = "";
            this.direction = Direction.HORIZONTAL;
            this.outputMessageMap = new HashMap<>();
        }

        public OutputMessages build() {
            return new OutputMessages(this);
        }

        public OutputMessagesBuilder type(String type) {
            this.type = type;
            return this;
        }

        public OutputMessagesBuilder outputMessage(String outputMessage) {
            this.outputMessage = outputMessage;
            return this;
        }

        /**
         * Named subType, while the field and its getter use subtype.
         */
        public OutputMessagesBuilder subType(String subtype) {
            this.subtype = subtype;
            return this;
        }

        public OutputMessagesBuilder templateName(String templateName) {
            this.templateName = templateName;
            return this;
        }

        public OutputMessagesBuilder title(String title) {
            this.title = title;
            return this;
        }

        public OutputMessagesBuilder direction(Direction direction) {
            this.direction = direction;
            return this;
        }

        public OutputMessagesBuilder subtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public OutputMessagesBuilder tip(String tip) {
            this.tip = tip;
            return this;
        }

        /**
         * The method is named outputMessagesMap but sets outputMessageMap; passing null replaces
         * the empty default map.
         */
        public OutputMessagesBuilder outputMessagesMap(Map<String, List<OutputMessage>> outputMessages) {
            this.outputMessageMap = outputMessages;
            return this;
        }

        /**
         * image is the only builder field without a default, so it stays null unless set here.
         */
        public OutputMessagesBuilder image(Image image) {
            this.image = image;
            return this;
        }
    }

}
