/*
 * Holds a dialog's fields in a HashMap keyed by name, and offers lookups by name, by field type
 * and by status. add stores every field in the map and also binds certain platform field types to
 * dedicated members, which their getters return directly. Other platform fields are read from the
 * map under fixed names and cast. Bulk operations that configure fields skip the field named
 * "dummy". Name lookups that fail log through the logger, so setLogger must be called first;
 * getCopy rebuilds a container from field copies but leaves its logger unset.
 */
package com.jalsator.diamant.dialog.components.fields;

import com.jalsator.diamant.api.model.ResponseField;
import com.jalsator.diamant.custommodule.DataPooler;
import com.jalsator.diamant.dialog.components.eventtrackers.TrackerList;
import com.jalsator.diamant.dialog.components.fields.entities.MonetaryEntity;
import com.jalsator.diamant.dialog.components.fields.entities.TemporalEntity;
import com.jalsator.diamant.dialog.components.fields.platformfields.AniField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousErrorsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousLowConfRejectionsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousNoInputsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousNoMatchesField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousRejectionsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousSameStateEventsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.CriticalErrorField;
import com.jalsator.diamant.dialog.components.fields.platformfields.CurrentHourField;
import com.jalsator.diamant.dialog.components.fields.platformfields.CurrentTimeField;
import com.jalsator.diamant.dialog.components.fields.platformfields.DBConnectionErrorField;
import com.jalsator.diamant.dialog.components.fields.platformfields.DialogAct;
import com.jalsator.diamant.dialog.components.fields.platformfields.DialogIDField;
import com.jalsator.diamant.dialog.components.fields.platformfields.DnisField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ErrorsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ExtensionField;
import com.jalsator.diamant.dialog.components.fields.platformfields.InputModeField;
import com.jalsator.diamant.dialog.components.fields.platformfields.IntentField;
import com.jalsator.diamant.dialog.components.fields.platformfields.LineTypeField;
import com.jalsator.diamant.dialog.components.fields.platformfields.LocaleField;
import com.jalsator.diamant.dialog.components.fields.platformfields.LowConfRejectionsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.MaxDurationReachedField;
import com.jalsator.diamant.dialog.components.fields.platformfields.NoInputsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.NoMatchesField;
import com.jalsator.diamant.dialog.components.fields.platformfields.PolarityField;
import com.jalsator.diamant.dialog.components.fields.platformfields.RejectionsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.SameStateEventsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.SessionChannelField;
import com.jalsator.diamant.dialog.components.fields.platformfields.SpeechActField;
import com.jalsator.diamant.dialog.components.fields.platformfields.TermCharField;
import com.jalsator.diamant.dialog.components.fields.platformfields.TimestampField;
import com.jalsator.diamant.dialog.components.fields.platformfields.TranscriptionField;
import com.jalsator.diamant.dialog.components.fields.platformfields.monetaryfields.MonetaryAmountField;
import com.jalsator.diamant.dialog.components.fields.platformfields.temporalfields.TimeRelativeToNowField;
import com.jalsator.diamant.dialog.components.fields.platformfields.user.UserEmail;
import com.jalsator.diamant.dialog.components.fields.platformfields.user.UserFirstName;
import com.jalsator.diamant.dialog.components.fields.platformfields.user.UserId;
import com.jalsator.diamant.dialog.components.fields.platformfields.user.UserLastName;
import com.jalsator.diamant.dialog.components.fields.platformfields.user.UserPhoneNumber;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.nluengine.nlu.components.nluapplication.NLUApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class FieldsContainer {

    public static final String REQUEST_FIELD = "REQUEST";
    public static final String ANSWER_FIELD = "ANSWER";
    public static final String ACCEPT_FIELD = "ACCEPT";
    public static final String CONVENTIONAL_FIELD = "CONVENTIONAL";
    public static final String GREET_FIELD = "GREET";
    public static final String CLOSING_FIELD = "CLOSING";
    public static final String THANKING_FIELD = "THANKING";
    public static final String NON_UNDERSTANDING_FIELD = "NON_UNDERSTANDING";
    public static final String ACKNOWLEDGE_FIELD = "ACKNOWLEDGE";
    public static final String STATEMENT_ACT_FIELD = "STATEMENT_ACT";
    public static final String AGENT_REQUEST_FIELD = "AGENT_REQUEST";
    public static final String CHANGE_MODALITY_FIELD = "CHANGE_MODALITY";
    public static final String HOLD_FIELD = "HOLD";
    public static final String NON_COOPERATIVE_FIELD = "NON_COOPERATIVE";
    public static final String REPEAT_REQUEST_FIELD = "REPEAT_REQUEST";
    public static final String REJECT_FIELD = "REJECT";
    public static final String CHANGE_REFERENT_FIELD = "CHANGE_REFERENT";
    public static final String ACTION_DIRECTIVE_FIELD = "ACTION_DIRECTIVE";

    /**
     * Null until setLogger is called. getField checks for null, but getFieldInstanceValueByName
     * and getFieldRealizedValue call it unconditionally on a miss.
     */
    private DialogLogger logger;
    /**
     * This name is excluded by getFieldNames, setCustomModule, registerTrackers and markNotFresh,
     * but it is still returned by findField, getAllFields, toString and the entity-list scans.
     */
    private static final String DUMMY_FIELD_NAME = "dummy";
    /**
     * Keys are the field's getName() at the time of add; adding another field with the same name
     * replaces the earlier entry.
     */
    private Map<String, Field> fields = new HashMap<>();

    /**
     * Typed references set by add. Each one holds the last field of its type that was added.
     * Replacing a map entry with a field of another type leaves the old reference here unchanged.
     */
    private IntentField intent;
    private LocaleField locale;
    private NoInputsField noInputs;
    private NoMatchesField noMatches;
    private LowConfRejectionsField lowConfRejections;
    private ErrorsField errors;
    private SameStateEventsField sameStateEvents;
    private RejectionsField rejections;
    private DialogAct dialogAct;
    private UserId userId;
    private UserEmail userEmail;
    private UserFirstName userFirstName;
    private UserLastName userLastName;
    private UserPhoneNumber userPhoneNumber;
    private ContinuousNoInputsField continuousNoInputs;
    private ContinuousNoMatchesField continuousNoMatches;
    private ContinuousLowConfRejectionsField continuousLowConfRejections;
    private ContinuousErrorsField continuousErrors;
    private ContinuousSameStateEventsField continuousSameStateEvents;
    private ContinuousRejectionsField continuousRejections;
    private DnisField dnis;
    private AniField ani;

    /**
     * Returns the field's instance value, or an empty string after logging an error when no field
     * has that name.
     */
    public String getFieldInstanceValueByName(final String fieldName){
        final Field field = findField(fieldName);
        if (field != null){
            return field.getFieldInstanceValue();
        }
        logger.logError("FieldsContainer:> getFieldInstanceValueByName: Name: " + fieldName + " was not found!");
        return "";
    }

    /**
     * A name containing "_" and longer than five characters is split positionally, with the first
     * four characters as story name and everything from index 5 as entity name. For example,
     * "ABCD_Amount" gives story "ABCD" and entity "Amount". The split assumes the underscore sits
     * at index 4.
     */
    public PromptID getFieldRealizedValue(final String fieldName) {
        String storyName = "";
        String entityName = fieldName;

        if (fieldName.contains("_") && fieldName.length() > 5) {
            storyName = fieldName.substring(0, 4);
            entityName = fieldName.substring(5);
        }

        final Field field = findField(entityName);

        if (field != null) {
            // The container itself is passed so the field can consult other fields while realising
            // its value. The field's sensitivity is then stamped onto the resulting prompt.
            final PromptID promptID = field.getRealizedValue(storyName, this, logger);
            promptID.setSensitivityLevel(field.isSensitive());
            return promptID;
        } else {
            logger.logError("Field '" + fieldName + "' was not found!");
        }
        // On a miss the caller still receives a PromptID, carrying an error text, rather than
        // null.
        return new PromptID("ERROR: Value for: \"" + entityName + "\" not found");
    }

    /**
     * A null or empty name returns null silently; any other miss returns null and logs a warning
     * only if a logger has been set.
     */
    public Field getField(final String name) {
        if (StringUtils.isEmpty(name)) {
            return null;
        }

        final Field field = findField(name);
        if (field != null) {
            return field;
        }
        if (logger != null) {
            logger.logWarning("Entity '" + name + "' was not found!");
        }
        return null;
    }

    /**
     * Each field is copied and passed through add, so the typed references are rebuilt for the
     * copy. The logger is not carried over, so the copy's logger is null until setLogger is
     * called.
     */
    public FieldsContainer getCopy() {
        final FieldsContainer copy = new FieldsContainer();
        fields.forEach((s, field) -> copy.add(field.getCopy()));
        return copy;
    }

    /**
     * Add a field into the fields container
     *
     * @param field new field to be added
     */
    public void add(Field field) {
        // Only the first matching instanceof branch runs, so a field is bound to at most one typed
        // member. Fields that match no branch are reachable only through the map.
        if (field instanceof IntentField) {
            this.intent = (IntentField) field;
        } else if (field instanceof NoInputsField) {
            this.noInputs = (NoInputsField) field;
        } else if (field instanceof NoMatchesField) {
            this.noMatches = (NoMatchesField) field;
        } else if (field instanceof LowConfRejectionsField) {
            this.lowConfRejections = (LowConfRejectionsField) field;
        } else if (field instanceof ContinuousNoInputsField) {
            this.continuousNoInputs = (ContinuousNoInputsField) field;
        } else if (field instanceof ContinuousNoMatchesField) {
            this.continuousNoMatches = (ContinuousNoMatchesField) field;
        } else if (field instanceof ContinuousLowConfRejectionsField) {
            this.continuousLowConfRejections = (ContinuousLowConfRejectionsField) field;
        } else if (field instanceof ContinuousErrorsField) {
            this.continuousErrors = (ContinuousErrorsField) field;
        } else if (field instanceof ErrorsField) {
            this.errors = (ErrorsField) field;
        } else if (field instanceof ContinuousSameStateEventsField) {
            this.continuousSameStateEvents = (ContinuousSameStateEventsField) field;
        } else if (field instanceof SameStateEventsField) {
            this.sameStateEvents = (SameStateEventsField) field;
        } else if (field instanceof ContinuousRejectionsField) {
            this.continuousRejections = (ContinuousRejectionsField) field;
        } else if (field instanceof RejectionsField) {
            this.rejections = (RejectionsField) field;
        } else if (field instanceof LocaleField) {
            this.locale = (LocaleField) field;
        } else if (field instanceof DialogAct) {
            this.dialogAct = (DialogAct) field;
        } else if (field instanceof UserId) {
            this.userId = (UserId) field;
        } else if (field instanceof UserFirstName) {
            this.userFirstName = (UserFirstName) field;
        } else if (field instanceof UserLastName) {
            this.userLastName = (UserLastName) field;
        } else if (field instanceof UserEmail) {
            this.userEmail = (UserEmail) field;
        } else if (field instanceof UserPhoneNumber) {
            this.userPhoneNumber = (UserPhoneNumber) field;
        }
        else if (field instanceof DnisField) {
            this.dnis = (DnisField) field;
        }
        else if (field instanceof AniField) {
            this.ani = (AniField) field;
        }

        // Every field, typed or not, ends up in the map. The field must not be null: null passes
        // all the instanceof checks and then fails on getName.
        fields.put(field.getName(), field);
    }

    /**
     * Get all fields names excluding dummy field
     */
    public List<String> getFieldNames() {
        // Names are taken from the field objects rather than the map keys, and their order follows
        // HashMap iteration, which is unspecified.
        return fields.entrySet().stream().filter(field -> !DUMMY_FIELD_NAME.equals(field.getValue().getName()))
                .map(field -> field.getValue().getName())
                .collect(Collectors.toList());
    }

    /**
     * Find a field given a name in a fieldsContainer
     *
     * @return field if found, else return null
     */
    public Field findField(final String fieldName) {
        // Linear scan comparing keys with equals; for a non-null name it gives the same result as
        // fields.get, and a null name matches nothing and yields null.
        return fields
                .entrySet()
                .stream()
                .filter(entry -> entry.getKey().equals(fieldName))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
    }

    /**
     * Collects every field whose isRelatedToIntent accepts the intent name, including the dummy
     * field if it matches. Set membership follows Field's own equals.
     */
    public Set<Field> getIntentsFulfillmentFields(String intentName) {
        return fields.entrySet()
                .stream()
                .map(Map.Entry::getValue)
                .filter(field -> field.isRelatedToIntent(intentName))
                .collect(Collectors.toSet());
    }

    /**
     * Hands the same module instance to every non-dummy field.
     */
    public void setCustomModule(DataPooler customModule) {
        fields.forEach((fieldName, field) -> {
            if (!DUMMY_FIELD_NAME.equals(field.getName()))
            field.setCustomModule(customModule);
        });
    }

    /**
     * Attaches the shared tracker list to every non-dummy field.
     */
    public void registerTrackers(final TrackerList trackers) {
        fields.forEach((fieldName,field) -> {
            if (!DUMMY_FIELD_NAME.equals(field.getName())) field.attachTrackers(trackers);
        });
    }

    /**
     * Marks every non-dummy field's value as no longer fresh; getIntentRelatedFieldsWithValueFresh
     * then drops these fields until their values are refreshed.
     */
    public void markNotFresh() {
        fields.forEach((fieldName,field) -> {
            if (!DUMMY_FIELD_NAME.equals(field.getName())) field.markValueStale();
        });
    }

    /**
     * Lists every field, the dummy field included, in HashMap order; an empty container prints
     * "Fields:  Empty".
     */
    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder("Fields: ");
        if (fields.size() == 0) {
            stringBuilder.append(" Empty");
        } else {
            fields.forEach((fieldName, field) -> stringBuilder.append("\n --> ").append(field.printField()));
        }
        return stringBuilder.toString();
    }

    /**
     * Linear key scan with the same outcome as fields.containsKey for a non-null name.
     */
    private boolean containsField(final String entityName) {
        return fields.entrySet().stream().anyMatch(entry -> entry.getKey().equals(entityName));
    }

    public boolean doesNotContainField(final String entityName) {
        return !containsField(entityName);
    }

    /**
     * Each field whose status is not undefined is converted with ResponseField.newInstance; the
     * dummy field is not excluded.
     */
    public List<ResponseField> getDefinedFields() {
        return fields.entrySet()
                .stream()
                .map(Map.Entry::getValue)
                .filter(Field::isNotUndefined)
                .map(ResponseField::newInstance)
                .collect(Collectors.toList());
    }

    public void setLogger(DialogLogger logger){
        this.logger = logger;
    }

    /**
     * Returns the live internal map, not a copy. Entries put through it bypass add, so the typed
     * references are not updated.
     */
    public Map<String, Field> getAllFields(){
        if (fields != null){
            return fields;
        }
        return new HashMap<>();
    }

    /**
     * Re-keys by Field::getName; if two fields report the same name, Collectors.toMap throws
     * IllegalStateException.
     */
    public Map<String, Field> getAllFieldsWithStatusNotUndefined() {
        return fields.entrySet().stream()
                .map(Map.Entry::getValue)
                .filter(Field::isNotUndefined)
                .collect(Collectors.toMap(Field::getName, Function.identity()));
    }

    /**
     * Keeps the original map keys and selects only the fields whose isDialogField is true.
     */
    private Map<String, Field> getDialogFields(){
        if (fields != null){
            return fields.entrySet().stream().filter(e -> e.getValue().isDialogField())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        return new HashMap<>();
    }

    /**
     * Provide dialog fields with 'not undefined' state
     * @return map with fields names and values
     */
    public Map<String, Field> getDialogFieldsWithNotUndefinedStatus() {
        return getDialogFields().entrySet().stream()
                .filter(f -> f.getValue().isNotUndefined())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Provide a map with intent related fields (based on application entities) with status 'not undefined'
     * @param application - application providing the intent related entities
     * @return a map with related fields with state 'not undefined'
     */
    public Map<String, Field> getIntentRelatedFieldsWithStatusNotUndefined(final NLUApplication application){
        // Each intent-related entity name is resolved through getField, so unknown names are
        // dropped, with a warning if a logger is set. If the list names the same entity twice,
        // both resolve to one field and toMap throws IllegalStateException on the duplicate key.
        return application.getIntentRelatedEntities().stream()
                .map(this::getField)
                .filter(Objects::nonNull)
                .filter(Field::isNotUndefined)
                .collect(Collectors.toMap(Field::getName, Function.identity()));
    }

    /**
     * Provide a map with intent related fields (based on application entities) with fresh values
     * @param application - application providing the intent related entities
     * @return a map with related fields whose values are fresh
     */
    public Map<String, Field> getIntentRelatedFieldsWithValueFresh(final NLUApplication application){
        // Narrows the not-undefined intent-related fields to those whose value is still fresh,
        // i.e. not marked stale by markNotFresh since it was last set.
        return getIntentRelatedFieldsWithStatusNotUndefined(application).entrySet().stream()
                .map(Map.Entry::getValue)
                .filter(Field::isValueFresh)
                .collect(Collectors.toMap(Field::getName, Function.identity()));
    }

    /**
     * These getters look up a fixed name and cast. They return null when no field has that name,
     * and throw ClassCastException if a field of another type is stored under it.
     */
    public TranscriptionField getTranscriptionField(){
        return (TranscriptionField) fields.get("Transcription");
    }

    public ExtensionField getExtensionField(){
        final Field f = fields.get("Extension");
        // The null check gives the same result as a plain cast, since casting null yields null.
        return f != null ? (ExtensionField) f : null;
    }

    public LineTypeField getLineTypeField(){
        return (LineTypeField) fields.get("LineType");
    }

    public SessionChannelField getSessionChannelField(){
        return (SessionChannelField) fields.get("SessionChannel");
    }

    public DialogIDField getDialogIDField(){
        return (DialogIDField) fields.get("DialogID");
    }

    public PolarityField getPolarityField(){
        return (PolarityField) fields.get("Polarity");
    }

    public InputModeField getInputModeField(){
        return (InputModeField) fields.get("InputMode");
    }

    public SpeechActField getSpeechActField(){
        return (SpeechActField) fields.get("SpeechAct");
    }

    public CriticalErrorField getCriticalErrorField(){
        return (CriticalErrorField) fields.get("CriticalError");
    }

    public DBConnectionErrorField getDBConnectionErrorField(){
        return (DBConnectionErrorField) fields.get("DBConnectionError");
    }

    public MaxDurationReachedField getMaxDurationReachedField(){
        return (MaxDurationReachedField) fields.get("MaxDurationReached");
    }

    public CurrentHourField getCurrentHourField(){
        return (CurrentHourField) fields.get("CurrentHour");
    }

    public CurrentTimeField getCurrentTimeField(){
        return (CurrentTimeField) fields.get("CurrentTime");
    }

    public TimestampField getTimestampField(){
        return (TimestampField) fields.get("Timestamp");
    }

    public TimeRelativeToNowField getTimeRelativeToNowField(){
        return (TimeRelativeToNowField) fields.get("TimeRelativeToNow");
    }

    public MonetaryAmountField getMonetaryAmountField(){
        return (MonetaryAmountField) fields.get("MonetaryAmount");
    }

    public TermCharField getTermCharField(){
        return (TermCharField) fields.get("TermChar");
    }

    /**
     * Scans every stored field, the dummy field included, by runtime type; the list order follows
     * HashMap iteration.
     */
    public List<TemporalEntity> getTemporalEntities(){
        final List<TemporalEntity> temporalEntities = new ArrayList<>();
        for (Field f: getAllFields().values()) {
            if (f instanceof TemporalEntity){
                temporalEntities.add((TemporalEntity) f);
            }
        }
        return temporalEntities;
    }

    /**
     * Same scan as getTemporalEntities, selecting monetary entities instead.
     */
    public List<MonetaryEntity> getMonetaryEntities(){
        final List<MonetaryEntity> monetaryEntities = new ArrayList<>();
        for (Field f : getAllFields().values()) {
            if (f instanceof MonetaryEntity) {
                monetaryEntities.add((MonetaryEntity) f);
            }
        }
        return monetaryEntities;
    }

    /**
     * This getter and those below return the references bound in add, or null if no field of that
     * type has been added.
     */
    public IntentField getIntent() {
        return intent;
    }

    public LocaleField getLocale() {
        return locale;
    }

    public NoInputsField getNoInputsField() {
        return noInputs;
    }

    public NoMatchesField getNoMatchesField() {
        return noMatches;
    }

    public LowConfRejectionsField getLowConfRejectionsField() {
        return lowConfRejections;
    }

    public ErrorsField getErrorsField() {
        return errors;
    }

    public SameStateEventsField getSameStateEventsField() {
        return sameStateEvents;
    }

    public RejectionsField getRejectionsField() {
        return rejections;
    }

    public DialogAct getDialogAct() {
        return dialogAct;
    }

    public UserId getUserId() {
        return userId;
    }

    public UserEmail getUserEmail() {
        return userEmail;
    }

    public UserFirstName getUserFirstName() {
        return userFirstName;
    }

    public UserLastName getUserLastName() {
        return userLastName;
    }

    public UserPhoneNumber getUserPhoneNumber() {
        return userPhoneNumber;
    }

    public ContinuousNoInputsField getContinuousNoInputsField() {
        return continuousNoInputs;
    }

    public ContinuousNoMatchesField getContinuousNoMatchesField() {
        return continuousNoMatches;
    }

    public ContinuousLowConfRejectionsField getContinuousLowConfRejectionsField() {
        return continuousLowConfRejections;
    }

    public ContinuousErrorsField getContinuousErrorsField() {
        return continuousErrors;
    }

    public ContinuousSameStateEventsField getContinuousSameStateEventsField() {
        return continuousSameStateEvents;
    }

    public ContinuousRejectionsField getContinuousRejectionsField() {
        return continuousRejections;
    }

    public DnisField getDnisField() {
        return dnis;
    }

    public AniField getAniField() {
        return ani;
    }
}
