/*
 * Key-value log record, created through its nested builder, with key and value defaulting to empty
 * strings.
 */
package com.jalsator.diamant.dialog.eventlogger.kvps;

import com.jalsator.diamant.dialog.eventlogger.EventLogger;

@SuppressWarnings("unused")
public class LogKvps extends EventLogger {

    private static final long serialVersionUID = -1235065685841972124L;
    private static final String typeName = "LogKvps";
    private final String key;
    private final String value;

    private LogKvps(LogKvpsBuilder builder) {
        this.key = builder.key;
        this.value = builder.value;
    }

    /**
     * Copies only key and value, so the copy's inherited log name, exit reason, comment and index
     * keep their defaults.
     */
    @Override
    public LogKvps copyInstance() {
        return new LogKvpsBuilder().key(key)
                .value(value)
                .build();
    }

    /**
     * Key-value records always render as an empty string.
     */
    @Override
    public String format() {
        return "";
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Setters return the builder for chaining, and build hands it to the private constructor,
     * which is the only way to create an instance.
     */
    public static class LogKvpsBuilder {
        private String key = "";
        private String value = "";

        public LogKvpsBuilder() {
        }

        public LogKvps build() {
            return new LogKvps(this);
        }

        public LogKvpsBuilder key(final String key) {
            this.key = key;
            return this;
        }

        public LogKvpsBuilder value(final String value) {
            this.value = value;
            return this;
        }
    }
}
