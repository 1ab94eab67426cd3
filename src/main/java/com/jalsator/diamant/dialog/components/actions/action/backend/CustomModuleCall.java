package com.jalsator.diamant.dialog.components.actions.action.backend;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The custom-module function a backend action calls: the fields it sends and the fields and output
 * messages it gets back, and how long to wait (ms) before the first and each further wait prompt
 * and at most. Built only through the builder.
 */
@Getter
public class CustomModuleCall {

    private final String function;
    private final List<String> inputFieldNames;
    private final List<String> outputFieldNames;
    private final List<String> outputMessages;
    private final long initialWait;
    private final long additionalWait;
    private final long maxWait;

    private CustomModuleCall(CustomModuleCallBuilder builder) {
        this.function = builder.function;
        this.inputFieldNames = builder.inputFieldNames;
        this.outputFieldNames = builder.outputFieldNames;
        this.outputMessages = builder.outputMessages;
        this.initialWait = builder.initialWait;
        this.additionalWait = builder.additionalWait;
        this.maxWait = builder.maxWait;
    }

    @Override
    public String toString() {
        return "CustomModuleCall{function='" + function + "', inputFields=" + inputFieldNames + ", outputFields="
                + outputFieldNames + ", outputMessages=" + outputMessages + ", initialWait=" + initialWait
                + ", additionalWait=" + additionalWait + ", maxWait=" + maxWait + "}";
    }

    /**
     * Unset values give an empty call: an empty function name, empty lists and no waits.
     */
    public static class CustomModuleCallBuilder {
        private String function = "";
        private List<String> inputFieldNames = new ArrayList<>();
        private List<String> outputFieldNames = new ArrayList<>();
        private List<String> outputMessages = new ArrayList<>();
        private long initialWait;
        private long additionalWait;
        private long maxWait;

        public CustomModuleCallBuilder() {
            // public, as the action list parser builds calls from another package
        }

        public CustomModuleCallBuilder function(String function) {
            this.function = function;
            return this;
        }

        public CustomModuleCallBuilder inputFieldNames(List<String> inputFieldNames) {
            this.inputFieldNames = inputFieldNames;
            return this;
        }

        public CustomModuleCallBuilder outputFieldNames(List<String> outputFieldNames) {
            this.outputFieldNames = outputFieldNames;
            return this;
        }

        public CustomModuleCallBuilder outputMessages(List<String> outputMessages) {
            this.outputMessages = outputMessages;
            return this;
        }

        public CustomModuleCallBuilder initialWait(long initialWait) {
            this.initialWait = initialWait;
            return this;
        }

        public CustomModuleCallBuilder additionalWait(long additionalWait) {
            this.additionalWait = additionalWait;
            return this;
        }

        public CustomModuleCallBuilder maxWait(long maxWait) {
            this.maxWait = maxWait;
            return this;
        }

        public CustomModuleCall build() {
            return new CustomModuleCall(this);
        }
    }
}
