/*
 * Holds what a conversation has collected for one dialog field as a list of FieldInstance values
 * plus a FieldStatus. Values arrive from NLU entities, backend ApiFields, explicit instance lists
 * or plain strings. Each path replaces the instance list, sets the status and, except for a null
 * backend field, reports an event to the attached TrackerList: type 1 for value updates, type 2
 * for status changes. changeStatus moves or clears instances depending on the new status and on
 * valueFresh, which updates set and markValueStale clears. Realization hands the first instance
 * value, or the ambiguity value, to the FieldRealizer, while log output is masked through
 * SensitiveDataMasker according to logMask.
 */
package com.jalsator.diamant.dialog.components.fields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.custommodule.DataPooler;
import com.jalsator.diamant.dialog.components.eventtrackers.TrackerList;
import com.jalsator.diamant.dialog.components.fields.fieldrealizers.FieldRealizer;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntity;
import com.jalsator.diamant.utils.SensitiveDataMasker;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This is where the framework keeps the collected information of a conversation.
 * Key features of the field:
 * 1. It stores field instances.
 * 2. Multiple field instances can reside to a field
 * 3. Fields have a related field realizer (: class responsible for returning the appropriate text per field value)
 * 4. Provides an API for the developer to update field instances
 */
public class Field {

    /**
     * Modes for storeValueToProfile, read by hasToStoreValueToProfile; any other int behaves like
     * STORE_VALUE_OFF.
     */
    public static final int STORE_VALUE_OFF = 0;
    public static final int STORE_VALUE_ON_ALWAYS = 1;
    public static final int STORE_VALUE_ON_WHEN_VALID = 2;

    protected String name;
    protected FieldStatus status;
    protected FieldRealizer fieldRealizer;
    protected DataPooler customModule;
    private TrackerList trackers;
    /**
     * Confidence of the ambiguous value; it is only printed by printField while valueAmbiguous is
     * true.
     */
    private float ambConf = -1.0f;
    private int storeValueToProfile = STORE_VALUE_OFF;
    protected boolean valueFresh;
    protected String realizerName;
    protected String initialValue;
    private String profileExpireStr;
    private String logMask;
    /**
     * Cook type used by getRealizedValue when the caller passes a null or empty one.
     */
    private String defaultCookType = "NONE";
    /**
     * Realized in place of the first instance while valueAmbiguous is true.
     */
    private String ambValue = "undefined";
    protected FieldType fieldType;
    private boolean explainedAtInfo;
    private boolean valueAmbiguous;
    private boolean restoreValueFromProfile;
    private boolean valueFromProfile;
    private boolean flagNoTracking;
    private boolean sensitive;
    private boolean dialogField;
    protected Application app;
    protected List<FieldInstance> fieldInstances;
    private List<FieldInstance> droppedFieldInstances;
    private List<String> relatedIntents;
    private List<String> relatedTargets;

    public Field(final String name,
                 final String initialValue,
                 final Application app,
                 final String logMask) {
        // app is assigned before applyInitialValue runs below, because a "#P_" initial value is
        // looked up through it.
        this.app                  = app;
        this.name                 = name;
        this.fieldInstances       = new ArrayList<>();
        this.droppedFieldInstances = new ArrayList<>();
        this.status               = FieldStatus.UNDEFINED;
        this.valueAmbiguous       = false;
        this.explainedAtInfo      = false;
        this.initialValue         = initialValue;
        this.logMask              = logMask;
        // Any mask other than the exact string "None", including null, marks the field sensitive;
        // for example "None" gives false and null gives true.
        this.sensitive            = !"None".equals(logMask);
        this.relatedIntents       = new ArrayList<>();
        this.relatedTargets       = new ArrayList<>();
        // trackers is still null here, so the initial value sets status and freshness but raises
        // no tracker event.
        if (initialValue != null) {
            applyInitialValue(initialValue);
        }
        // Set after applyInitialValue, so the initial update runs with fieldType null; the longer
        // constructor overwrites it again.
        this.fieldType            = FieldType.ENTITY;
    }

    public Field(final String name,
                 final String realizer,
                 final boolean flagNoTracking,
                 final String initialValue,
                 final int storeValueToProfile,
                 final boolean restoreValueFromProfile,
                 final String profileExpireStr,
                 final String logMask,
                 final Application app,
                 final String defaultCookType,
                 final FieldType fieldType) {
        // The delegated constructor applies the initial value before realizerName, flagNoTracking
        // and the profile settings below are assigned.
        this(name, initialValue, app, logMask);
        this.realizerName             = realizer;
        this.storeValueToProfile      = storeValueToProfile;
        this.restoreValueFromProfile  = restoreValueFromProfile;
        this.profileExpireStr         = profileExpireStr;
        this.flagNoTracking           = flagNoTracking;
        // Replaces the "NONE" default with whatever is passed, null included.
        this.defaultCookType          = defaultCookType;
        this.fieldType                = fieldType != null ? fieldType : FieldType.ENTITY;
    }

    /**
     * Updates the value instance of a field. The various values the field holds (->"field instances") are reflected by
     * Diamant Entity and its quality attributes, as these are extracted by the NLU engine.
     */
    public void updateInstanceFromNLU(final DiamantEntity diamantEntity) {
        // Captured before the list is replaced, so the tracker event says whether the field held
        // no instances before this update.
        boolean empty        = CollectionUtils.isEmpty(this.fieldInstances);
        // The entity's instances replace the current ones entirely; nothing is merged.
        this.fieldInstances  = diamantEntity.getDiamantEntityInstances().stream().map(ei -> FieldInstance.fromEntityInstance(ei)).collect(Collectors.toList());
        finishInstanceUpdate(empty);
    }

    /**
     * Updates the value instance of a field from the value of the given ApiField, as returned by a backend action.
     * A missing field clears the value without notifying the trackers.
     */
    public void updateInstanceFromBackendAction(final ApiField backendField) {
        boolean empty = CollectionUtils.isEmpty(this.fieldInstances);
        // A null backend field returns early, leaving valueFresh and valueAmbiguous as they were
        // and raising no event.
        if (backendField == null) {
            this.fieldInstances = new ArrayList<>();
            this.status         = FieldStatus.UNDEFINED;
            return;
        }
        this.fieldInstances  = new ArrayList<>();
        // An empty value or the sentinel "undefined" leaves the list empty and the status
        // UNDEFINED without marking the value fresh.
        if (StringUtils.isEmpty(backendField.getValue()) || "undefined".equals(backendField.getValue())) {
            this.status = FieldStatus.UNDEFINED;
        }
        else {
            // Backend values get confidence 100, one above the 99 used for plain string updates.
            FieldInstance newFieldInst = FieldInstance.builder()
                                                      .value(backendField.getValue())
                                                      .confidence(100f)
                                                      .build();
            this.fieldInstances.add(newFieldInst);
            // The backend's own status takes priority; only a null status falls back to DEFINED,
            // and hasConfidentInstance is not consulted on this path.
            this.status         = backendField.getStatus() != null ? backendField.getStatus() : FieldStatus.DEFINED;
            this.valueFresh     = true;
            this.valueAmbiguous = false;
        }
        // Reported for the UNDEFINED case as well, with an empty instance list.
        if (this.trackers != null) {
            this.trackers.declareFieldEvent(1, this.name, this.fieldInstances, empty, this.status);
        }
    }

    /**
     * Explicitly update the value instance of a field with the passed list of field instances.
     */
    public void updateInstanceValue(final List<FieldInstance> values) {
        boolean empty = CollectionUtils.isEmpty(this.fieldInstances);
        // Stores the result of getCopy for each passed instance rather than the passed objects; a
        // null list throws NullPointerException.
        this.fieldInstances = values.stream().map(fi -> fi.getCopy()).collect(Collectors.toList());
        finishInstanceUpdate(empty);
    }

    /**
     * Update the value instance of a field with the passed value and a fixed confidence of 99.
     */
    public void updateInstanceValue(final String value) {
        boolean empty       = CollectionUtils.isEmpty(this.fieldInstances);
        FieldInstance inst  = FieldInstance.builder()
                                           .value(value)
                                           .confidence(99.0f)
                                           .build();
        this.fieldInstances = new ArrayList<>();
        this.fieldInstances.add(inst);
        finishInstanceUpdate(empty);
    }

    /**
     * Values starting with "#P_" name a dynamic property of the application whose value is used instead.
     */
    private void applyInitialValue(final String initialValue) {
        if (StringUtils.isEmpty(initialValue)) {
            return;
        }
        // A value such as "#P_greeting" reads the dynamic property "greeting"; if the application
        // returns null, the field keeps no instances and stays UNDEFINED.
        if (initialValue.startsWith("#P_")) {
            String propName = initialValue.substring("#P_".length());
            String propVal  = this.app.getDynamicProperty(propName);
            if (propVal != null) {
                updateInstanceValue(propVal);
            }
        }
        else {
            updateInstanceValue(initialValue);
        }
    }

    /**
     * Shared tail of the NLU, list and string update paths; empty is the pre-update emptiness
     * captured by the caller.
     */
    private void finishInstanceUpdate(final boolean empty) {
        // DEFINED when at least one instance has a value, otherwise REFERENCED; an NLU entity with
        // no instances therefore yields REFERENCED, not UNDEFINED.
        this.status = hasConfidentInstance() ? FieldStatus.DEFINED : FieldStatus.REFERENCED;
        if (this.trackers != null) {
            this.trackers.declareFieldEvent(1, this.name, this.fieldInstances, empty, this.status);
        }
        // Freshness and ambiguity are reset after the tracker event, so a new value always clears
        // an earlier ambiguous state.
        this.valueFresh     = true;
        this.valueAmbiguous = false;
    }

    /**
     * Update the status of a field.
     * Dropped or rejected fields whose value is not fresh move their instances to the dropped instances.
     * Undefined fields and failed confirmations clear both the instances and the dropped instances.
     */
    public void changeStatus(final FieldStatus newStatus) {
        // The status is assigned before the switch, so the checks below already see the new
        // status.
        this.status = newStatus;
        switch (this.status) {
            case DROPPED:
            case REJECTED:
                // Only a value that is no longer fresh is moved aside; an instance set during the
                // current update stays in place even when the field is dropped or rejected.
                if (!this.valueFresh && isNotUndefined()) {
                    // With no current instances the previous dropped list is kept, so a repeated
                    // drop does not erase the last dropped value.
                    if (CollectionUtils.isNotEmpty(this.fieldInstances)) {
                        // The list is moved by reference and the field gets a new empty list, so
                        // the two never share an object afterwards.
                        this.droppedFieldInstances = this.fieldInstances;
                    }
                    this.fieldInstances = new ArrayList<>();
                }
                break;
            case UNDEFINED:
            case CONFIRMATION_FAILED:
                // Both lists are cleared here, unlike dropValue, which keeps the dropped
                // instances.
                this.droppedFieldInstances = new ArrayList<>();
                this.fieldInstances        = new ArrayList<>();
                break;
            default:
                break;
        }
        // Status events always pass false as the emptiness flag, whatever the list held before.
        if (this.trackers != null) this.trackers.declareFieldEvent(2, this.name, this.fieldInstances, false, this.status);
    }

    private boolean hasConfidentInstance() {
        // Checks that at least one instance has a value; an empty or null list gives false.
        return CollectionUtils.isNotEmpty(this.fieldInstances) && this.fieldInstances.stream().anyMatch(FieldInstance::hasValue);
    }

    public boolean isImplicitlyConfirmed() {
        return this.status == FieldStatus.IMPLICITLY_CONFIRMED;
    }

    public boolean isExplicitlyConfirmed() {
        return this.status == FieldStatus.EXPLICITLY_CONFIRMED;
    }

    public boolean isUndefined() {
        return this.status == FieldStatus.UNDEFINED;
    }

    boolean isNotUndefined() {
        return !isUndefined();
    }

    public boolean isDefined() {
        return this.status == FieldStatus.DEFINED;
    }

    public boolean isRejected() {
        return this.status == FieldStatus.REJECTED;
    }

    public boolean isNotAnswered() {
        // Any status outside these five, such as DEFINED or IMPLICITLY_CONFIRMED, counts as
        // answered.
        return this.status == FieldStatus.UNDEFINED || this.status == FieldStatus.REFERENCED ||
               this.status == FieldStatus.CONFIRMATION_FAILED || this.status == FieldStatus.REJECTED ||
               this.status == FieldStatus.DROPPED;
    }

    public boolean isAnswered() {
        return !isNotAnswered();
    }

    public boolean isAmbiguous() {
        return this.status == FieldStatus.AMBIGUOUS;
    }

    public boolean isOptioned() {
        return this.status == FieldStatus.OPTIONED;
    }

    public boolean isFulfilled() {
        return this.status == FieldStatus.FULFILLED;
    }

    public String getFieldInstanceValue() {
        // Returns the sentinel "undefined" for an empty or null list, the same string that
        // updateInstanceFromBackendAction and maskInstanceValue treat as no value.
        return CollectionUtils.isNotEmpty(this.fieldInstances) ? this.fieldInstances.get(0).getValue() : "undefined";
    }

    /**
     * Returns the actual values stored in the field
     */
    public List<String> getFieldInstanceValues() {
        // Returns a new empty list, never null, when there are no instances.
        return CollectionUtils.isNotEmpty(this.fieldInstances) ? this.fieldInstances.stream().map(FieldInstance::getValue).collect(Collectors.toList()) : new ArrayList<>();
    }

    /**
     * Returns the prompt ID of the message for the given field, realized with the given cook type
     * (or the default one if none is given).
     */
    public PromptID getRealizedValue(String cookType, final FieldsContainer fc, final DialogLogger log) {
        // The parameter is reassigned, so a null or empty cook type becomes defaultCookType before
        // realization.
        if (StringUtils.isEmpty(cookType)) {
            cookType = this.defaultCookType;
        }
        // fieldRealizer must have been set through setFieldRealizer beforehand, otherwise either
        // branch throws NullPointerException.
        if (this.valueAmbiguous) {
            return this.fieldRealizer.realizeValue(cookType, this.ambValue, fc, log);
        }
        else {
            // Only the first instance is realized; with no instances the realizer receives
            // "undefined".
            String value = CollectionUtils.isNotEmpty(this.fieldInstances) ? this.fieldInstances.get(0).getValue() : "undefined";
            return this.fieldRealizer.realizeValue(cookType, value, fc, log);
        }
    }

    public String getDroppedFieldInstance() {
        // Returns an empty string rather than "undefined" when nothing has been dropped.
        return CollectionUtils.isNotEmpty(this.droppedFieldInstances) ? this.droppedFieldInstances.get(0).getValue() : "";
    }

    public List<FieldInstance> getDroppedFieldInstances() {
        return this.droppedFieldInstances;
    }

    /**
     * Unlike setTrackers, this honors flagNoTracking, leaving trackers null so the field never
     * reports events.
     */
    void attachTrackers(final TrackerList trackers) {
        if (this.flagNoTracking) {
            return;
        }
        this.trackers = trackers;
    }

    public Field getCopy() {
        // The copy is rebuilt from configuration, so initialValue is applied again while current
        // instances, status, dropped instances, trackers, freshness and ambiguity are not carried
        // over.
        Field field = new Field(this.name,     this.realizerName,                this.flagNoTracking,
                                this.initialValue, this.storeValueToProfile, this.restoreValueFromProfile,
                                this.profileExpireStr, this.logMask, this.app,
                                this.defaultCookType, this.fieldType);
        field.setCustomModule(this.customModule);
        field.setFieldRealizer(this.fieldRealizer);
        // Related intent and target lists are passed as the same objects, so later additions on
        // either field show up on both.
        field.setRelatedIntents(this.relatedIntents);
        field.setRelatedTargets(this.relatedTargets);
        // sensitive is recomputed from logMask by the constructor, so a value set through
        // setSensitive is not copied.
        field.setDialogField(this.dialogField);
        return field;
    }

    @Override
    public String toString() {
        // Prints raw, unmasked values; printField is the masked alternative.
        String fields = this.fieldInstances.stream().map(FieldInstance::toString).collect(Collectors.joining(" | "));
        return this.name + ": Instances " + fields;
    }

    @Override
    public int hashCode() {
        // Hashes the name alone, while equals also compares fieldType and the instance lists.
        return Objects.hash(this.name);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Field other = (Field) obj;
        // Names are only compared when this field's name is non-null.
        if ((this.name != null) && !this.name.equals(other.name)) {
            return false;
        }
        if (this.fieldType != other.fieldType) {
            return false;
        }
        // Instance lists are compared with List.equals, so order and FieldInstance.equals decide
        // the result.
        return this.fieldInstances.equals(other.fieldInstances);
    }

    public boolean hasToStoreValueToProfile() {
        // With STORE_VALUE_ON_WHEN_VALID one instance gives true and none gives false; an unknown
        // mode such as 5 gives false.
        switch (this.storeValueToProfile) {
            case STORE_VALUE_ON_ALWAYS: return true;
            case STORE_VALUE_ON_WHEN_VALID: return CollectionUtils.isNotEmpty(this.fieldInstances);
            case STORE_VALUE_OFF: /*fall through*/
            default: return false;
        }
    }

    public String printField() {
        StringBuilder str = new StringBuilder();
        str.append("[").append(this.name).append("/ ");
        // Values come from masked copies, so sensitive data stays out of the output while the
        // stored instances remain unchanged.
        for (FieldInstance instance : copyInstances()) {
            str.append(instance.getValue())
               .append("/ ")
               .append(instance.getConfidence());
        }
        // The ambiguous value and its confidence are appended unmasked.
        if (this.valueAmbiguous) {
            str.append("(AMBIGUOUS: ")
               .append(this.ambValue)
               .append(" /")
               .append(this.ambConf)
               .append(")");
        }
        // status must be non-null here, otherwise getExternalValue throws NullPointerException.
        str.append("/ status: ")
           .append(this.status.getExternalValue())
           .append(")");
        if (this.flagNoTracking) {
            str.append("NoTracking");
        }
        str.append("]");
        return str.toString();
    }

    /**
     * Returns a copy of field instances. For each copied instance, mask its value according to the field's mask.
     */
    private List<FieldInstance> copyInstances() {
        // Masking is applied to the results of getCopy via setValue, not to the elements of the
        // field's own list.
        List<FieldInstance> copyInstances = this.fieldInstances.stream().map(FieldInstance::getCopy).collect(Collectors.toList());
        for (FieldInstance instance : copyInstances) {
            instance.setValue(maskInstanceValue(instance.getValue(), SensitiveDataMasker.FILE_LOG));
        }
        return copyInstances;
    }

    /**
     * Performs suppression on the passed value, depending on the field's sensitivity level
     */
    public String maskInstanceValue(final String instanceValue, final int maskGranularity) {
        // Non-sensitive fields and the sentinel "undefined" are returned unchanged, so the
        // sentinel is never passed to the masker.
        if (!this.sensitive || "undefined".equals(instanceValue)) {
            return instanceValue;
        }
        return SensitiveDataMasker.mask(this.logMask, instanceValue, maskGranularity, this.app);
    }

    /**
     * Returns the raw (un-realized) value of the first instance of this field. The value is masked according to field settings.
     */
    public String getMaskedRawValue(final int maskGranularity) {
        // Empty string when there are no instances, unlike getFieldInstanceValue, which returns
        // "undefined".
        if (CollectionUtils.isEmpty(this.fieldInstances)) {
            return "";
        }
        return maskInstanceValue(this.fieldInstances.get(0).getValue(), maskGranularity);
    }

    /**
     * Unlike changeStatus(UNDEFINED), this keeps droppedFieldInstances and valueFresh and raises
     * no tracker event.
     */
    public void dropValue() {
        this.fieldInstances = new ArrayList<>();
        this.status         = FieldStatus.UNDEFINED;
    }

    public int getSensitivityLevel() {
        // The rank is computed from logMask on each call and is not stored.
        return SensitiveDataMasker.rankSuppressionLevel(this.logMask, this.app);
    }

    /**
     * Clearing freshness allows a later changeStatus to DROPPED or REJECTED to move the instances
     * to the dropped list.
     */
    protected void markValueStale() {
        this.valueFresh = false;
    }

    public boolean isNotValueFresh() {
        return !this.valueFresh;
    }

    /**
     * Adds a list of related intents to the field. Appends list with passed items skipping repeated intents.
     */
    public void addRelatedIntents(final List<String> newRelatedIntents) {
        // Duplicates inside the passed list are skipped too, because each addition is visible to
        // the next contains check; ["a","a","b"] added to an empty list gives ["a","b"].
        for (String intent : newRelatedIntents) {
            if (!this.relatedIntents.contains(intent)) {
                this.relatedIntents.add(intent);
            }
        }
    }

    public boolean isRelatedToIntent(final String intent) {
        return this.relatedIntents.contains(intent);
    }

    /**
     * The target is added only if it is not already present, so the list keeps one entry per
     * distinct target.
     */
    public void addRelatedTarget(final String target) {
        if (!this.relatedTargets.contains(target)) {
            this.relatedTargets.add(target);
        }
    }

    public boolean isRelatedToTarget(final String target) {
        return this.relatedTargets.contains(target);
    }

    public String getName() {
        return name;
    }

    public FieldStatus getStatus() {
        return status;
    }

    public FieldRealizer getFieldRealizer() {
        return fieldRealizer;
    }

    public DataPooler getCustomModule() {
        return customModule;
    }

    public TrackerList getTrackers() {
        return trackers;
    }

    public float getAmbConf() {
        return ambConf;
    }

    public int getStoreValueToProfile() {
        return storeValueToProfile;
    }

    public boolean isValueFresh() {
        return valueFresh;
    }

    public String getRealizerName() {
        return realizerName;
    }

    public String getInitialValue() {
        return initialValue;
    }

    public String getProfileExpireStr() {
        return profileExpireStr;
    }

    public String getLogMask() {
        return logMask;
    }

    public String getDefaultCookType() {
        return defaultCookType;
    }

    public String getAmbValue() {
        return ambValue;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public boolean isExplainedAtInfo() {
        return explainedAtInfo;
    }

    public boolean isValueAmbiguous() {
        return valueAmbiguous;
    }

    public boolean isRestoreValueFromProfile() {
        return restoreValueFromProfile;
    }

    public boolean isValueFromProfile() {
        return valueFromProfile;
    }

    public boolean isFlagNoTracking() {
        return flagNoTracking;
    }

    public boolean isSensitive() {
        return sensitive;
    }

    public boolean isDialogField() {
        return dialogField;
    }

    public Application getApp() {
        return app;
    }

    /**
     * Returns the live list, so callers that modify it change the field without any status update
     * or tracker event.
     */
    public List<FieldInstance> getFieldInstances() {
        return fieldInstances;
    }

    public List<String> getRelatedIntents() {
        return relatedIntents;
    }

    public List<String> getRelatedTargets() {
        return relatedTargets;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setStatus(final FieldStatus status) {
        this.status = status;
    }

    public void setFieldRealizer(final FieldRealizer fieldRealizer) {
        this.fieldRealizer = fieldRealizer;
    }

    public void setCustomModule(final DataPooler customModule) {
        this.customModule = customModule;
    }

    /**
     * Assigns trackers without checking flagNoTracking.
     */
    public void setTrackers(final TrackerList trackers) {
        this.trackers = trackers;
    }

    public void setAmbConf(final float ambConf) {
        this.ambConf = ambConf;
    }

    public void setStoreValueToProfile(final int storeValueToProfile) {
        this.storeValueToProfile = storeValueToProfile;
    }

    public void setValueFresh(final boolean valueFresh) {
        this.valueFresh = valueFresh;
    }

    public void setRealizerName(final String realizerName) {
        this.realizerName = realizerName;
    }

    public void setInitialValue(final String initialValue) {
        this.initialValue = initialValue;
    }

    public void setProfileExpireStr(final String profileExpireStr) {
        this.profileExpireStr = profileExpireStr;
    }

    public void setLogMask(final String logMask) {
        this.logMask = logMask;
    }

    public void setDefaultCookType(final String defaultCookType) {
        this.defaultCookType = defaultCookType;
    }

    public void setAmbValue(final String ambValue) {
        this.ambValue = ambValue;
    }

    public void setFieldType(final FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public void setExplainedAtInfo(final boolean explainedAtInfo) {
        this.explainedAtInfo = explainedAtInfo;
    }

    public void setValueAmbiguous(final boolean valueAmbiguous) {
        this.valueAmbiguous = valueAmbiguous;
    }

    public void setRestoreValueFromProfile(final boolean restoreValueFromProfile) {
        this.restoreValueFromProfile = restoreValueFromProfile;
    }

    public void setValueFromProfile(final boolean valueFromProfile) {
        this.valueFromProfile = valueFromProfile;
    }

    public void setFlagNoTracking(final boolean flagNoTracking) {
        this.flagNoTracking = flagNoTracking;
    }

    /**
     * Overrides the sensitivity derived from logMask until the field is rebuilt, for example by
     * getCopy.
     */
    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    public void setDialogField(boolean dialogField) {
        this.dialogField = dialogField;
    }

    public void setApp(Application app) {
        this.app = app;
    }

    public void setFieldInstances(List<FieldInstance> fieldInstances) {
        this.fieldInstances = fieldInstances;
    }

    public void setDroppedFieldInstances(List<FieldInstance> droppedFieldInstances) {
        this.droppedFieldInstances = droppedFieldInstances;
    }

    public void setRelatedIntents(List<String> relatedIntents) {
        this.relatedIntents = relatedIntents;
    }

    public void setRelatedTargets(List<String> relatedTargets) {
        this.relatedTargets = relatedTargets;
    }
}
