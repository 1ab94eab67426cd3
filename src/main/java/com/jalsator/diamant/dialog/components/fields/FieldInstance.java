/*
 * Holds one recognised value for a field: its text value, its character span (begin, end), a
 * confidence, the covered text and a map of entity features. Instances come from the Lombok
 * builder, which fills in defaults for the value, confidence, covered text and features when they
 * are not set. fromEntityInstance builds one from an NLU entity instance, and getCopy builds a new
 * one from an existing instance. Equality and hashing use only value, begin, end and coveredText,
 * so two instances that differ only in confidence or features compare equal.
 */
package com.jalsator.diamant.dialog.components.fields;

import com.jalsator.diamant.modules.nlu.entity.DiamantEntityInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@Builder
@Setter
@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@ToString
public class FieldInstance {

    private static String defaultValue() {
        return "";
    }

    /**
     * -1.0 is what an instance built without a confidence carries. These default factories apply
     * only through the builder; the package-level all-args constructor stores whatever it is
     * given, including null.
     */
    private static float defaultConfidence() {
        return -1.0F;
    }

    private static String defaultCoveredText() {
        return "";
    }

    private static Map<String, String> defaultEntityFeatures() {
        return new HashMap<>();
    }

    @Builder.Default
    private String value = FieldInstance.defaultValue();
    /**
     * begin and end have no builder default, so they are 0 unless set.
     */
    private int begin;
    private int end;
    @Builder.Default
    private float confidence = FieldInstance.defaultConfidence();
    @Builder.Default
    private String coveredText = FieldInstance.defaultCoveredText();
    @Builder.Default
    private Map<String, String> entityFeatures = FieldInstance.defaultEntityFeatures();

    /**
     * Each builder setter is called explicitly, so a null from the entity instance replaces the
     * default rather than falling back to it. The features map is handed over by reference, so the
     * entity instance and this field share it.
     */
    static FieldInstance fromEntityInstance(final DiamantEntityInstance entityInstance) {
        return FieldInstance
                .builder()
                .value(entityInstance.getValue())
                .coveredText(entityInstance.getCoveredText())
                .begin(entityInstance.getBegin())
                .end(entityInstance.getEnd())
                .confidence(entityInstance.getConfidence())
                .entityFeatures(entityInstance.getEntityFeatures())
                .build();
    }

    /**
     * Returns false for null, for the empty string and for the literal text "null". For example, a
     * value of "null" gives false and "5" gives true.
     */
    boolean hasValue() {
        return StringUtils.isNotEmpty(value) && !"null".equals(value);
    }

    /**
     * Only the object itself is new: entityFeatures is the same map, so changing the copy's
     * features also changes the original's.
     */
    public FieldInstance getCopy() {
        return FieldInstance.builder()
                .value(value)
                .coveredText(coveredText)
                .begin(begin)
                .end(end)
                .confidence(confidence)
                .entityFeatures(entityFeatures)
                .build();
    }

    /**
     * Confidence and entityFeatures are ignored here. instanceof also accepts subclasses, and
     * coveredText is dereferenced directly, so it must not be null.
     */
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof FieldInstance)) {
            return false;
        }
        final FieldInstance other = (FieldInstance) o;
        if (begin != other.begin) {
            return false;
        }
        if (end != other.end) {
            return false;
        }
        if (!Objects.equals(value, other.value)) {
            return false;
        }
        return coveredText.equals(other.coveredText);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, using factor 31, which keeps the
        // hash code consistent with equals.
        int result = Objects.hashCode(value);
        result = 31 * result + begin;
        result = 31 * result + end;
        result = 31 * result + coveredText.hashCode();
        return result;
    }
}
