package com.jalsator.diamant.dialog.components.actions;

import com.jalsator.diamant.dialog.components.targets.tasks.TaskList;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Attributes common to all actions: the field condition (whenField/hasValue), the nice-response
 * permission, forcePlay, the fields to elicit, the tasks, the tag and the fields confirmed
 * implicitly. Fixed once built; built only through the builder.
 */
@Getter
public class ActionAttributes {

    private final String conditionSlot;
    private final String conditionValue;
    private final boolean initialAllowNiceResponse;
    private final boolean forcePlay;
    private final String fields;
    private final TaskList taskList;
    private final String tag;
    private final List<String> confirmImplicitly;

    private ActionAttributes(ActionAttributesBuilder builder) {
        this.conditionSlot = builder.conditionSlot;
        this.conditionValue = builder.conditionValue;
        this.initialAllowNiceResponse = builder.initialAllowNiceResponse;
        this.forcePlay = builder.forcePlay;
        this.fields = builder.fields;
        this.taskList = builder.taskList;
        this.tag = builder.tag;
        this.confirmImplicitly = builder.confirmImplicitly;
    }

    /**
     * The copy has its own task list (tasks carry runtime state) and its own list of fields to
     * confirm.
     */
    public ActionAttributes getCopy() {
        return new ActionAttributesBuilder()
                .conditionSlot(conditionSlot)
                .conditionValue(conditionValue)
                .initialAllowNiceResponse(initialAllowNiceResponse)
                .forcePlay(forcePlay)
                .fields(fields)
                .taskList(taskList.getCopy())
                .tag(tag)
                .confirmImplicitly(new ArrayList<>(confirmImplicitly))
                .build();
    }

    @Override
    public String toString() {
        return "ActionAttributes{fields='" + fields + "', tag='" + tag + "', whenField='" + conditionSlot
                + "', hasValue='" + conditionValue + "', forcePlay=" + forcePlay + ", allowNiceResponse="
                + initialAllowNiceResponse + ", confirmImplicitly=" + confirmImplicitly + "}";
    }

    /**
     * Unset values default to no condition, nice response allowed, no forcePlay, no fields, no
     * tasks, an empty tag and no implicit confirmations, so the getters never give a null string,
     * list or task list.
     */
    public static class ActionAttributesBuilder {
        private String conditionSlot;
        private String conditionValue;
        private boolean initialAllowNiceResponse = true;
        private boolean forcePlay;
        private String fields = "";
        private TaskList taskList = new TaskList();
        private String tag = "";
        private List<String> confirmImplicitly = new ArrayList<>();

        public ActionAttributesBuilder() {
            // public, as the parsers build attributes from other packages
        }

        public ActionAttributesBuilder conditionSlot(String conditionSlot) {
            this.conditionSlot = conditionSlot;
            return this;
        }

        public ActionAttributesBuilder conditionValue(String conditionValue) {
            this.conditionValue = conditionValue;
            return this;
        }

        public ActionAttributesBuilder initialAllowNiceResponse(boolean initialAllowNiceResponse) {
            this.initialAllowNiceResponse = initialAllowNiceResponse;
            return this;
        }

        public ActionAttributesBuilder forcePlay(boolean forcePlay) {
            this.forcePlay = forcePlay;
            return this;
        }

        public ActionAttributesBuilder fields(String fields) {
            this.fields = fields != null ? fields : "";
            return this;
        }

        public ActionAttributesBuilder taskList(TaskList taskList) {
            this.taskList = taskList != null ? taskList : new TaskList();
            return this;
        }

        public ActionAttributesBuilder tag(String tag) {
            this.tag = tag != null ? tag : "";
            return this;
        }

        public ActionAttributesBuilder confirmImplicitly(List<String> confirmImplicitly) {
            this.confirmImplicitly = confirmImplicitly != null ? confirmImplicitly : new ArrayList<>();
            return this;
        }

        public ActionAttributes build() {
            return new ActionAttributes(this);
        }
    }
}
