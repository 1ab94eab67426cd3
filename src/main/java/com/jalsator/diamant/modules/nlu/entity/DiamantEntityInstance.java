/*
 * Carries one recognized value of an entity with its text offsets, confidence, covered text, extra
 * features and the passed flag that scoring sets. Instances come from an engine instance, from the
 * builder or from the default constructor, and Lombok supplies the getters, setters and toString.
 */
package com.jalsator.diamant.modules.nlu.entity;

import com.jalsator.nluengine.workflow.entities.EntityInstance;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class DiamantEntityInstance {
    private String value;
    private int begin;
    private int end;
    private float confidence;
    private String coveredText;
    /**
     * False until DiamantEntity scoring sets it.
     */
    private boolean passed;

    private Map<String, String> entityFeatures;

    public DiamantEntityInstance() {
        this.value = "";
        this.begin = 0;
        this.end = 0;
        // A confidence of -1 marks a missing confidence, which scoring handles by falling back to
        // the set confidence.
        this.confidence = -1;
        this.coveredText = "";
        this.entityFeatures = new HashMap<>();
    }

    DiamantEntityInstance(EntityInstance entityInstance) {
        this.value = entityInstance.getValue();
        this.begin = entityInstance.getBegin();
        this.end = entityInstance.getEnd();
        this.confidence = entityInstance.getConfidence();
        this.coveredText = entityInstance.getCoveredText();
        // Keeps the engine's feature map object rather than copying it.
        this.entityFeatures = entityInstance.getEntityFeatures();
    }

    private DiamantEntityInstance(DiamantEntityInstanceBuilder diamantEntityInstanceBuilder) {
        this.value = diamantEntityInstanceBuilder.value;
        this.begin = diamantEntityInstanceBuilder.begin;
        this.end = diamantEntityInstanceBuilder.end;
        this.confidence = diamantEntityInstanceBuilder.confidence;
        this.coveredText = diamantEntityInstanceBuilder.coveredText;
        // Builder-made instances always start with an empty feature map.
        this.entityFeatures = new HashMap<>();
    }

    /**
     * Only the literal text "null" counts as invalid; an empty value is still valid.
     */
    boolean isValid() {
        return !"null".equals(this.value);
    }

    public boolean isNotPassed() {
        return !isPassed();
    }

    /**
     * Unset fields keep their defaults: empty value and covered text, offsets 0 and confidence -1.
     */
    public static class DiamantEntityInstanceBuilder {
        private String value = "";
        private String coveredText = "";
        private int begin;
        private int end;
        private float confidence = -1;

        public DiamantEntityInstance build() {
            return new DiamantEntityInstance(this);
        }

        public DiamantEntityInstanceBuilder value(String value) {
            this.value = value;
            return this;
        }

        DiamantEntityInstanceBuilder coveredText(String text) {
            this.coveredText = text;
            return this;
        }

        public DiamantEntityInstanceBuilder begin(int begin) {
            this.begin = begin;
            return this;
        }

        public DiamantEntityInstanceBuilder end(int end) {
            this.end = end;
            return this;
        }

        public DiamantEntityInstanceBuilder confidence(float confidence) {
            this.confidence = confidence;
            return this;
        }
    }
}
