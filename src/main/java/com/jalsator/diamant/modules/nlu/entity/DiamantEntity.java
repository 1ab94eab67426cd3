/*
 * Holds one NLU entity name with its recognized instances and decides, per instance, whether it
 * passes or is dropped under the configured scoring cases. A caller builds it from an engine
 * entity or from a single name/value pair through newInstance, which also derives the log mask
 * from the application's field settings. The caller then calls score with the set confidence, the
 * fields container and the required level. score selects one Case and drops every instance when
 * the level exceeds that case's maxLevel; otherwise it runs applyCase on each instance, which
 * tries the case's options in order and sets the instance's passed flag. Once markAsHandled is
 * called, later score calls do nothing.
 */
package com.jalsator.diamant.modules.nlu.entity;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.modules.nlu.scoring.Case;
import com.jalsator.diamant.modules.nlu.scoring.Parameter;
import com.jalsator.diamant.modules.nlu.scoring.ScoringParameters;
import com.jalsator.diamant.utils.SensitiveDataMasker;
import com.jalsator.nluengine.workflow.entities.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * An NLU entity with its instances, scored against the scoring parameters.
 */
public class DiamantEntity {

    protected String entityName;
    private String logMask;
    /**
     * Set by markAsHandled or setHandled; while true, score returns at once and leaves every
     * instance's passed flag as it was.
     */
    private boolean handled;
    /**
     * True when the name starts with "AUX_"; such entities can match aux cases and are never
     * looked up in the fields container.
     */
    private boolean auxiliaryField;
    /**
     * Decides whether toString masks instance values with the log mask.
     */
    private boolean sensitive;

    DialogLogger dialogLogger;
    protected Application app;
    List<DiamantEntityInstance> diamantEntityInstances;

    /**
     * Marks the entity sensitive when a log mask is given and is not the literal "None";
     * entityName must be non-null here because of the prefix check.
     */
    public DiamantEntity(DialogLogger dialogLogger, String entityName, List<DiamantEntityInstance> diamantEntityInstances, String logMask, Application app) {
        this.entityName = entityName;
        this.handled = false;
        this.auxiliaryField = entityName.startsWith("AUX_");
        this.logMask = logMask;
        this.sensitive = logMask != null && !logMask.equals("None");
        this.app = app;
        this.dialogLogger = dialogLogger;
        this.diamantEntityInstances = diamantEntityInstances;
    }

    /**
     * Leaves logger, app and log mask null and sensitive false; the factory methods fill these in
     * afterwards.
     */
    public DiamantEntity() {
        this.entityName = "";
        this.diamantEntityInstances = new ArrayList<>();
        this.handled = false;
    }

    /**
     * Converts every engine instance to a DiamantEntityInstance, or starts with an empty list when
     * there are none, then reads the log mask from app, which must therefore be non-null.
     */
    public static DiamantEntity newInstance(Entity entity, DialogLogger dialogLogger, Application app) {
        final DiamantEntity diamantEntity = new DiamantEntity();
        diamantEntity.dialogLogger = dialogLogger;
        diamantEntity.app = app;
        diamantEntity.entityName = entity.getName();
        diamantEntity.auxiliaryField = diamantEntity.entityName != null && diamantEntity.entityName.startsWith("AUX_");
        diamantEntity.diamantEntityInstances = CollectionUtils.isNotEmpty(entity.getEntityInstances()) ?
                entity.getEntityInstances().stream().map(DiamantEntityInstance::new).collect(Collectors.toList()) :
                new ArrayList<>();
        diamantEntity.updateLogMask();
        return diamantEntity;
    }

    public static DiamantEntity newInstance(String name, String value, DialogLogger dialogLogger, Application app) {
        final DiamantEntity diamantEntity = new DiamantEntity();
        diamantEntity.dialogLogger = dialogLogger;
        diamantEntity.app = app;
        diamantEntity.entityName = name;
        diamantEntity.auxiliaryField = name != null && name.startsWith("AUX_");

        // The single instance gets confidence 99, so it meets any field-confidence threshold up to
        // 99; its offsets are 0 and its covered text is empty.
        diamantEntity.createDiamantEntityInstance(value, 99.0F, 0, 0, "");
        diamantEntity.updateLogMask();
        return diamantEntity;
    }

    /**
     * Replaces any existing instances with a new list holding only the one built here.
     */
    public void createDiamantEntityInstance(String value, float confidence, int begin, int end, String text) {
        this.diamantEntityInstances = new ArrayList<>();

        final DiamantEntityInstance diamantEntityInstance = new DiamantEntityInstance.DiamantEntityInstanceBuilder()
                .value(value)
                .confidence(confidence)
                .begin(begin)
                .end(end)
                .coveredText(text)
                .build();

        this.diamantEntityInstances.add(diamantEntityInstance);
    }

    /**
     * Score this field, filling in the passed variable
     *
     * @param sp            The parameters of the scoring
     * @param setConf       The confidence of the set enclosing the field
     * @param fc            The team-of-fields
     * @param requiredLevel The required confirmation level of this field instance
     */
    public void score(ScoringParameters sp, float setConf, FieldsContainer fc, int requiredLevel) {
        if (CollectionUtils.isEmpty(diamantEntityInstances) || handled) {
            return;
        }

        List<Case> Cases = sp.getCases();

        // A case qualifies when it is aux and this entity is aux, or when it is not aux and its
        // slot is null or equals the name; for example, an entity "CITY" matches a non-aux case
        // without a slot and one for "CITY", but not one for "DATE".
        Cases = Cases.stream()
                .filter(c -> auxiliaryField && c.slotIsAux() || (!c.slotIsAux() && c.isForSlot(entityName)))
                .collect(Collectors.toList());

        // Aux entities get no field; a null field makes the "Field is Active" parameter compare
        // against false.
        Field field = auxiliaryField ? null : fc.getField(entityName);

        // With several candidates, only those naming this exact slot are kept, so in the example
        // above the slot-less case is discarded; if none names it, the list becomes empty and the
        // entity is skipped below.
        if (Cases.size() > 1) {
            Cases = Cases.stream()
                    .filter(c -> c.onlyForSlot(entityName))
                    .collect(Collectors.toList());
        }

        // When several cases still remain, only a warning is logged and the first in list order is
        // used.
        if (Cases.size() > 1) {
            dialogLogger.logWarning("More than one score cases were applicable to entityName: " + this);
        } else if (Cases.isEmpty()) {
            dialogLogger.logWarning("No score case was found for entityName: " + this);
            return;
        }

        Case caseToApply = Cases.get(0);

        // A required level above the case's maxLevel drops every instance without looking at any
        // option, for example level 3 against maxLevel 2.
        if (requiredLevel > caseToApply.getMaxLevel()) {
            dialogLogger.logWarning("Entity dropped:" + this + "\nResultLevel: " + requiredLevel + " is greater than the case maxLevel: " +
                    caseToApply.getMaxLevel());
            this.diamantEntityInstances.forEach(diamantEntityInstance -> diamantEntityInstance.setPassed(false));
            return;
        }

        this.diamantEntityInstances.forEach(diamantEntityInstance -> applyCase(diamantEntityInstance, caseToApply, field, setConf, requiredLevel));
    }

    /**
     * Process the Parameters of a case and apply them in the algorithm and in the log output
     *
     * @param diamantEntityInstance The entity instance to mark as passed or dropped
     * @param toApply               The case holding the parameters of the scoring
     * @param field                 The actual field that has the given name (or null, if it does not exist)
     * @param setConf               The confidence of the set enclosing the field
     * @param requiredLevel         The required confirmation level of this field instance
     */
    private void applyCase(final DiamantEntityInstance diamantEntityInstance, final Case toApply, final Field field, final float setConf, final int requiredLevel) {

        List<Parameter> parameters = toApply.getParameters();
        final int options = toApply.getOptions();
        boolean applied = false;

        // Options are tried in order, and the first one whose non-confidence parameters all hold
        // decides the outcome; later options are not looked at.
        for (int i = 0; i < options; i++) {
            boolean isApplicable = true;
            StringBuilder sb = new StringBuilder();
            // Thresholds reset to 100 for each option, so without an applicable confidence
            // parameter an instance passes only with a confidence of at least 100.
            int fieldConf = 100;
            int finalSetConf = 100;

            for (Parameter param : parameters) {
                String pname = param.getName();
                String pNameValue = param.printNameValue(i);
                sb.append("\t").append(pNameValue);

                boolean eval = false;
                boolean isConf = false;
                if (pname.equals(Parameter.NAME_FIELD_ACTIVE)) {
                    // Compares whether the field exists with the option's boolean value.
                    eval = param.evaluate(i, field != null ? true : false);
                } else if (pname.equals(Parameter.NAME_VALIDATION)) {
                    // Validation is checked against the fixed string "P"; any other option value
                    // makes the option inapplicable.
                    eval = param.evaluate(i, "P");
                } else if (pname.startsWith(Parameter.NAME_FIELD_CONF)) {
                    isConf = true;
                    // A threshold applies only when the required level reaches its own level, and
                    // if several apply, the one listed last wins; for example, at level 2, "Field
                    // Confidence" set to 70 followed by "Field ConfidenceLEVEL2" set to 85 leaves
                    // 85.
                    if (requiredLevel >= parseLevel(pname)) {
                        fieldConf = param.getIntValue(i);
                    }
                } else if (pname.startsWith(Parameter.NAME_SET_CONF)) {
                    isConf = true;
                    if (requiredLevel >= parseLevel(pname)) {
                        finalSetConf = param.getIntValue(i);
                    }
                }

                // Any parameter name not handled above leaves both flags false, so it makes the
                // option inapplicable.
                if (!isConf && !eval) {
                    isApplicable = false;
                    break;
                }
                sb.append(", ");
            }

            if (isApplicable) {
                String caseLog = "Scoring case was:\n" + sb + "\nParsed conf: Entity=" + diamantEntityInstance.getConfidence() +
                        ", Set=" + setConf + ", resultLevel is: " + requiredLevel;
                // An instance passes on its own confidence, or, when its confidence is -1 (none
                // given), on the set confidence; e.g. entity 80 against threshold 70 passes, while
                // -1 with set 90 against a set threshold of 95 is dropped.
                if (diamantEntityInstance.getConfidence() >= fieldConf || (diamantEntityInstance.getConfidence() == -1 && setConf >= finalSetConf)) {
                    dialogLogger.log("Entity passed:" + this + "\n" + caseLog);
                    diamantEntityInstance.setPassed(true);
                } else {
                    dialogLogger.logWarning("Entity dropped:" + this + "\n" + caseLog);
                    diamantEntityInstance.setPassed(false);
                }
                applied = true;
                break;

            }
        }
        // When no option applies, the instance's passed flag is left unchanged and only a warning
        // is logged.
        if (!applied)
            dialogLogger.logWarning("No option applicable for entityName: " + this + " in case: " + toApply.toString());
    }

    /**
     * Parse the level from Parameter names of the form "&lt;name&gt;LEVEL&lt;n&gt;"
     * Names without a level default to level 1
     *
     * @param pname parameter name
     * @return returns the level of the parameter name
     */
    private int parseLevel(String pname) {
        // Examples: "Set Confidence" gives 1 and "Field ConfidenceLEVEL3" gives 3; text after
        // "LEVEL" must be an integer or parseInt throws NumberFormatException.
        if (Parameter.NAME_SET_CONF.equals(pname)) {
            return 1;
        }

        if (Parameter.NAME_FIELD_CONF.equals(pname)) {
            return 1;
        }
        int index = pname.indexOf("LEVEL");
        if (index < 0) {
            return 1;
        }
        return Integer.parseInt(pname.substring(index + "LEVEL".length()));
    }

    public void setValues(DiamantEntity diamantEntity) {
        if (diamantEntity == null) {
            return;
        }

        // Adopts the other entity's list object, so both entities then share the same instances
        // and passed flags.
        this.diamantEntityInstances = diamantEntity.getDiamantEntityInstances();
    }

    public void markAsHandled() {
        this.handled = true;
    }

    /**
     * Update log-mask from respective app field
     */
    private void updateLogMask() {
        // Asks the application whether this name is sensitive; non-sensitive fields get the mask
        // "None", which keeps sensitive false.
        logMask = app.fieldIsSensitive(entityName) ? app.getFieldLogMask(entityName) : "None";
        sensitive = !"None".equals(logMask);
    }

    @Override
    public String toString() {
        // Produces "[name:value / confidence | value / confidence]", with each value masked when
        // the entity is sensitive.
        String toString = "[" + entityName + ":";
        toString += diamantEntityInstances.stream().map(
                diamantEntityInstance -> maskValue(diamantEntityInstance.getValue()) + " / " + diamantEntityInstance.getConfidence())
                .collect(Collectors.joining(" | "));
        toString += "]";

        return toString;
    }

    private String maskValue(String value) {
        // Only values of sensitive entities go through SensitiveDataMasker; others are returned
        // unchanged.
        return sensitive ? SensitiveDataMasker.mask(logMask, value, 0, app) : value;
    }

    /**
     * Returns "undefined" when the list is null or empty rather than failing.
     */
    public String getFirstInstanceValue() {
        return CollectionUtils.isNotEmpty(diamantEntityInstances) ?
                diamantEntityInstances.get(0).getValue() : "undefined";
    }

    public String getEntityName() {
        return entityName;
    }

    public String getLogMask() {
        return logMask;
    }

    public boolean isHandled() {
        return handled;
    }

    public boolean isAuxiliaryField() {
        return auxiliaryField;
    }

    public boolean isSensitive() {
        return sensitive;
    }

    public DialogLogger getDialogLogger() {
        return dialogLogger;
    }

    public Application getApp() {
        return app;
    }

    /**
     * Returns the live list, not a copy, so changes through it affect scoring and toString.
     */
    public List<DiamantEntityInstance> getDiamantEntityInstances() {
        return diamantEntityInstances;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setLogMask(String logMask) {
        this.logMask = logMask;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public void setAuxiliaryField(boolean auxiliaryField) {
        this.auxiliaryField = auxiliaryField;
    }

    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    public void setDialogLogger(DialogLogger dialogLogger) {
        this.dialogLogger = dialogLogger;
    }

    public void setApp(Application app) {
        this.app = app;
    }

    public void setDiamantEntityInstances(List<DiamantEntityInstance> diamantEntityInstances) {
        this.diamantEntityInstances = diamantEntityInstances;
    }
}
