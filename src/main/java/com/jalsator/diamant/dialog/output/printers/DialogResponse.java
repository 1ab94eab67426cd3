/*
 * Carries everything one dialog step produces (utterance, interpretation, action, prompt, events,
 * grammars, hand-off and encryption details) as a mutable bean that Jackson writes to JSON and
 * that Java serialization can also copy. Jackson reads the fields directly and ignores the getters
 * and setters, so JSON key names come only from the field annotations. The constructor fills every
 * list and most nested objects up front, so callers can add to lists without null checks. The
 * inclusion rule then keeps lists that are still empty out of the output. mustBeEncrypted is the
 * only logic: it decides from the sensitivity label whether the step needs encryption.
 */
package com.jalsator.diamant.dialog.output.printers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalsator.diamant.api.model.AsrData;
import com.jalsator.diamant.api.model.DialogMetadata;
import com.jalsator.diamant.api.model.Entity;
import com.jalsator.diamant.api.model.Grammars;
import com.jalsator.diamant.api.model.HandOffData;
import com.jalsator.diamant.api.model.Intent;
import com.jalsator.diamant.api.model.ResponseField;
import com.jalsator.diamant.api.model.SemanticInterpretationResponse;
import com.jalsator.diamant.api.model.Target;
import com.jalsator.diamant.api.model.action.Action;
import com.jalsator.diamant.custommodule.response.WebServiceStatus;
import com.jalsator.diamant.dialog.eventlogger.EventLogger;
import com.jalsator.diamant.dialog.eventlogger.kvps.LogKvps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Null values, empty strings and empty lists are dropped from the JSON, so the empty lists created
 * in the constructor only appear once something has been added to them.
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class DialogResponse implements Serializable {

	/**
	 * Fixed version id for Java serialization; changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 3202525544258117771L;

	@JsonProperty("dialogId")
	private String dialogId;

	@JsonProperty("dialog_metadata")
	private DialogMetadata dialogMetadata;

	@JsonProperty("step")
	private int step = 0;

	@JsonProperty("utterance")
	private String utterance = "";

	@JsonProperty("semantic_interpretation")
	private SemanticInterpretationResponse semanticInterpretation;

	/**
	 * Marked transient, so Java serialization leaves this list out. A deserialized copy holds null
	 * here rather than an empty list, because no constructor of this class runs during
	 * deserialization.
	 */
	@JsonProperty("annotations")
	private transient List<Entity> annotations;

	/**
	 * Transient like annotations: skipped by Java serialization and null, not empty, after
	 * deserialization.
	 */
	@JsonProperty("fields")
	private transient List<ResponseField> fields;

	@JsonProperty("trackers")
	private List<String> trackers;

	@JsonProperty("action")
	private Action action;

	@JsonProperty("dialog_step_events")
	private List<EventLogger> dialogEventsPerStep;

	@JsonProperty("all_dialog_events")
	private List<EventLogger> allEvents;

	@JsonProperty("grammars")
	private Grammars grammars;

	@JsonProperty("handoff_data")
	private HandOffData handOffData;

	@JsonProperty("prompt")
	private String prompt = "";

	@JsonProperty("prompt_duration")
	private int promptDuration;

	@JsonProperty("reactions")
	private List<String> reactions;

	@JsonProperty("intent")
	private Intent intent;

	@JsonProperty("target")
	private Target target;

	@JsonProperty("sensitivity")
	private String sensitivity;

	@JsonProperty("step_timestamp")
	private long stepTimestamp;	

	@JsonProperty("asr_data")
	private AsrData asrData;

	@JsonProperty("locale")
	private String locale;

	@JsonProperty("input_modality")
	private String inputModality;

	@JsonProperty("encrypted_key")
	private String encryptedKey;
	
	@JsonProperty("has_encrypted_data")
	private boolean hasEncryptedData;
	
	@JsonProperty("encrypted")
	private int encrypted;
	
	@JsonProperty("step_kvps")
	private List<LogKvps> stepKvps;
	
	@JsonProperty("ws_status")
	private WebServiceStatus webServiceStatus;
	
	/**
	 * Bookkeeping flag kept out of the JSON; it still travels through Java serialization because
	 * it is not transient.
	 */
	@JsonIgnore
	private boolean logged;
	
	/**
	 * Also excluded from the JSON but kept in Java serialization.
	 */
	@JsonIgnore
	private boolean databaseError;

	/**
	 * Builds empty lists and default nested objects so their getters do not start out null.
	 * dialogId, semanticInterpretation, action, intent, sensitivity, locale, inputModality and
	 * encryptedKey are not touched here and stay null until set.
	 */
	public DialogResponse() {
		this.dialogMetadata =
				DialogMetadata.builder()
				.build();
		this.reactions = new ArrayList<>();
		this.annotations = new ArrayList<>();
		this.fields = new ArrayList<>();
		this.trackers = new ArrayList<>();
		this.dialogEventsPerStep = new ArrayList<>();
		this.handOffData = new HandOffData();
		this.target = Target.builder()
				.build();
		this.asrData = new AsrData();
		this.stepKvps = new ArrayList<>();
		this.allEvents = new ArrayList<>();
		this.grammars = new Grammars();
		this.webServiceStatus = WebServiceStatus.builder().build();
	}

	/**
	 * Compares the sensitivity label exactly and case-sensitively against four labels. A null
	 * label, or any other value such as a lowercase variant, gives false, because each check calls
	 * equals on the literal rather than on the field.
	 */
	public boolean mustBeEncrypted() {
		return "CustomEncryption".equals(this.sensitivity) ||
				"CC_CustomEncryption".equals(this.sensitivity) ||
				"FullEnvelopeEncryption".equals(this.sensitivity) ||
				"CCEnvelopeEncryption".equals(this.sensitivity);
	}

	public String getDialogId() {
		return dialogId;
	}

	public DialogMetadata getDialogMetadata() {
		return dialogMetadata;
	}

	public int getStep() {
		return step;
	}

	public String getUtterance() {
		return utterance;
	}

	public SemanticInterpretationResponse getSemanticInterpretation() {
		return semanticInterpretation;
	}

	/**
	 * Returns the live list, not a copy, so callers that add entities change this response
	 * directly; the other list getters behave the same way.
	 */
	public List<Entity> getAnnotations() {
		return annotations;
	}

	public List<ResponseField> getFields() {
		return fields;
	}

	public List<String> getTrackers() {
		return trackers;
	}

	public Action getAction() {
		return action;
	}

	public List<EventLogger> getDialogEventsPerStep() {
		return dialogEventsPerStep;
	}

	public List<EventLogger> getAllEvents() {
		return allEvents;
	}

	public Grammars getGrammars() {
		return grammars;
	}

	public HandOffData getHandOffData() {
		return handOffData;
	}

	public String getPrompt() {
		return prompt;
	}

	public int getPromptDuration() {
		return promptDuration;
	}

	public List<String> getReactions() {
		return reactions;
	}

	public Intent getIntent() {
		return intent;
	}

	public Target getTarget() {
		return target;
	}

	public String getSensitivity() {
		return sensitivity;
	}

	public long getStepTimestamp() {
		return stepTimestamp;
	}

	public AsrData getAsrData() {
		return asrData;
	}

	public String getLocale() {
		return locale;
	}

	public String getInputModality() {
		return inputModality;
	}

	public String getEncryptedKey() {
		return encryptedKey;
	}

	/**
	 * The getter name only follows bean style for booleans; the JSON key is has_encrypted_data
	 * from the field annotation, since getters are not auto-detected.
	 */
	public boolean isHasEncryptedData() {
		return hasEncryptedData;
	}

	public int getEncrypted() {
		return encrypted;
	}

	public List<LogKvps> getStepKvps() {
		return stepKvps;
	}
	
	public WebServiceStatus getWebServiceStatus() {
		return webServiceStatus;
	}

	public boolean isLogged() {
		return logged;
	}

	public boolean isDatabaseError() {
		return databaseError;
	}

	public void setDialogId(String dialogId) {
		this.dialogId = dialogId;
	}

	public void setDialogMetadata(DialogMetadata dialogMetadata) {
		this.dialogMetadata = dialogMetadata;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public void setUtterance(String utterance) {
		this.utterance = utterance;
	}

	public void setSemanticInterpretation(SemanticInterpretationResponse semanticInterpretation) {
		this.semanticInterpretation = semanticInterpretation;
	}

	/**
	 * Replaces the list reference itself; passing null makes later getters return null and drops
	 * the key from the JSON.
	 */
	public void setAnnotations(List<Entity> annotations) {
		this.annotations = annotations;
	}

	public void setFields(List<ResponseField> fields) {
		this.fields = fields;
	}

	public void setTrackers(List<String> trackers) {
		this.trackers = trackers;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public void setDialogEventsPerStep(List<EventLogger> dialogEventsPerStep) {
		this.dialogEventsPerStep = dialogEventsPerStep;
	}

	public void setAllEvents(List<EventLogger> allEvents) {
		this.allEvents = allEvents;
	}

	public void setGrammars(Grammars grammars) {
		this.grammars = grammars;
	}

	public void setHandOffData(HandOffData handOffData) {
		this.handOffData = handOffData;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public void setPromptDuration(int promptDuration) {
		this.promptDuration = promptDuration;
	}

	public void setReactions(List<String> reactions) {
		this.reactions = reactions;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public void setTarget(Target target) {
		this.target = target;
	}

	/**
	 * Feeds mustBeEncrypted; only the four exact labels checked there turn encryption on.
	 */
	public void setSensitivity(String sensitivity) {
		this.sensitivity = sensitivity;
	}

	public void setStepTimestamp(long stepTimestamp) {
		this.stepTimestamp = stepTimestamp;
	}

	public void setAsrData(AsrData asrData) {
		this.asrData = asrData;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setInputModality(String inputModality) {
		this.inputModality = inputModality;
	}

	public void setEncryptedKey(String encryptedKey) {
		this.encryptedKey = encryptedKey;
	}

	public void setHasEncryptedData(boolean hasEncryptedData) {
		this.hasEncryptedData = hasEncryptedData;
	}

	public void setEncrypted(int encrypted) {
		this.encrypted = encrypted;
	}

	public void setStepKvps(List<LogKvps> stepKvps) {
		this.stepKvps = stepKvps;
	}
	
	public void setWebServiceStatus(WebServiceStatus webServiceStatus) {
		this.webServiceStatus = webServiceStatus;
	}

	public void setLogged(boolean logged) {
		this.logged = logged;
	}

	public void setDatabaseError(boolean databaseError) {
		this.databaseError = databaseError;
	}	
}
