/*
 * Holds a target's parsed attributes, all of them final except referents, and is built only
 * through the nested builder. The builder's setters are package-private while build is public, so
 * only code in this package can fill the values. getCopy rebuilds an instance with the same values
 * through the builder and passes the referents list by reference. The copy and the original
 * therefore share that list until setReferents replaces it on one of them.
 */
package com.jalsator.diamant.parsers.appconfig.dialogtarget;

import java.util.List;

public class TargetAttributes {

    private final boolean defaultTarget;
    private final String fulfillsIntent;
    private final int priority;
    private final String infoReactionName;
    /**
     * Not final, because setReferents may swap the list after construction; the parser may hand
     * over a list that its tasks also share.
     */
    private List<String> referents;

    private TargetAttributes(TargetAttributesBuilder builder) {
        defaultTarget = builder.defaultTarget;
        priority = builder.priority;
        infoReactionName = builder.infoReactionName;
        fulfillsIntent = builder.fulfillsIntent;
        referents = builder.referents;
    }

    /**
     * The copy shares the referents list instance with this object.
     */
    public TargetAttributes getCopy() {
        return new TargetAttributes.TargetAttributesBuilder()
                .setDefaultTarget(defaultTarget)
                .setInfoReactionName(infoReactionName)
                .setPriority(priority)
                .setFulfillsIntent(fulfillsIntent)
                .setReferents2(referents)
                .build();
    }

    public boolean isDefault() {
        return defaultTarget;
    }

    public String fulfillsIntent() {
        return fulfillsIntent;
    }

    public int getPriority() {
        return priority;
    }

    public String getInfoReactionName() {
        return infoReactionName;
    }

    public List<String> getReferents() {
        return referents;
    }

    public void setReferents(List<String> referents) {
        this.referents = referents;
    }

    /**
     * Setters that are never called leave their defaults: false, null, 0, null and null.
     */
    public static class TargetAttributesBuilder {
        private boolean defaultTarget;
        private String fulfillsIntent;
        private int priority;
        private String infoReactionName;
        private List<String> referents;

        public TargetAttributes build() {
            return new TargetAttributes(this);
        }


        TargetAttributesBuilder setFulfillsIntent(String fulfillsIntent) {
            this.fulfillsIntent = fulfillsIntent;
            return this;
        }

        TargetAttributesBuilder setDefaultTarget(boolean defaultTarget) {
            this.defaultTarget = defaultTarget;
            return this;
        }

        TargetAttributesBuilder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        TargetAttributesBuilder setInfoReactionName(String infoReactionName) {
            this.infoReactionName = infoReactionName;
            return this;
        }

        TargetAttributesBuilder setReferents2(List<String> referents) {
            this.referents = referents;
            return this;
        }
    }
}
