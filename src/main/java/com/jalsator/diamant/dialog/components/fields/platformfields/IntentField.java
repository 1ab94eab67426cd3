/*
 * Tracks a dialog's active intent together with the fields tied to it. update adopts the intent at
 * the top of the IntentPolicy stack and sets this field's value and status. refreshSelectionFields
 * then drops stale fields of the previous intent, logs the new intent, and rebuilds the selection
 * and fulfillment sets. The sets describe the last adopted intent, so the drops must read them
 * before they are replaced. drop clears the intent and its selection fields.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationUtils;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.IntentPolicy;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.eventlogger.logevent.LogEvent;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogEntry;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogStatus;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogTask;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogTaskType;
import com.jalsator.diamant.dialog.knowledgebase.ambiguities.AmbiguitiesList;
import com.jalsator.diamant.dialog.knowledgebase.ambiguities.Ambiguity;
import com.jalsator.diamant.dialog.knowledgebase.ambiguities.IntentAmbiguity;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.modules.nlu.entity.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class IntentField extends Field {

	public static final String FIELD_NAME = "Intent";
	
	private Set<Field> selectionFields;
	private Set<Field> fulfillmentFields;
	private Intent intent;

	/**
	 * Set from outside and cleared by markValueStale; while it is true, isValueUpdated reports
	 * false even for a fresh value.
	 */
	private boolean newIntentSameAsOld;

	public IntentField(Application app, String initialValue, String realizerName) {
		super(FIELD_NAME, initialValue, app, "None");
		this.realizerName = realizerName;
		this.selectionFields = new HashSet<Field>();
		this.fulfillmentFields = new HashSet<Field>();
		this.intent = new Intent();
	}

	private void refreshSelectionFields(Dialog dialog) {

		// Runs while the old sets are still in place, so it drops fields of the previous intent.
		dropFulfillmentFields(dialog);		
		dialog.getTarget().evaluateAnnouncementsOnIntentUpdate();
		
		logIntent(dialog, true);
		
		// The new intent's selection field names are resolved through the dialog's field list, and
		// names with no matching field are left out.
		Set<Field> runtimeSelectionFields = intent.getSelectionFields()
				.keySet()
				.stream()
				.map(dialog.getFieldList()::findField)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
		
		dialog.getLogger().logInfo("Dropping previous intent's selection fields.");
		// An old selection field is dropped only if its value is not fresh, the semantic results
		// carry no entity of its name, and the new intent does not reuse it. When the new intent
		// has no selection fields, every such old field is dropped.
		selectionFields
				.stream()
				.filter(Objects::nonNull)
				.filter(Field::isNotValueFresh)
				.filter(field -> (dialog.getSemanticResults() == null || !dialog.getSemanticResults().hasEntity(field.getName())))
				.filter(field -> CollectionUtils.isEmpty(runtimeSelectionFields) || !runtimeSelectionFields.contains(field))
				.forEach(field -> {
					field.changeStatus(FieldStatus.DROPPED);
					dialog.getLogger().logInfo("Dropped value for previous intent's selection field '" + field.getName() + "'");
				});
		
		this.selectionFields = runtimeSelectionFields;
		this.fulfillmentFields = dialog.getFieldList().getIntentsFulfillmentFields(intent.getIntentName());
	}
	
	private void dropFulfillmentFields(Dialog dialog) {
		dialog.getLogger().logInfo("Dropping fields that fulfill previous intent.");
		// Besides the freshness and semantic-result checks, a field is dropped only if the target
		// reports hasRequestTaskResetOnIntent for its name.
		fulfillmentFields
				.stream()
				.filter(Objects::nonNull)
				.filter(Field::isNotValueFresh)
				.filter(field -> (dialog.getSemanticResults() == null || !dialog.getSemanticResults().hasEntity(field.getName())))
				.filter(field -> dialog.getTarget().hasRequestTaskResetOnIntent(field.getName()))
				.forEach(field -> {
					field.changeStatus(FieldStatus.DROPPED);
					dialog.getLogger().logInfo("Dropped value for field '" + field.getName() + "'");
				});
	}

	/**
	 * Returns true at the first intent-type ambiguity naming the current intent; a null or empty
	 * list gives false.
	 */
	private boolean isAmbiguousIntent() {
		boolean ambiguousIntentFound = false;
		AmbiguitiesList ambiguities = app.getAmbiguitiesList();
		if (ambiguities != null && !ambiguities.isEmpty()) {
			for (Ambiguity ambiguity : ambiguities.list()) {
				// only intent ambiguities (type 3) are considered
				if (ambiguity.getType() != Ambiguity.INTENT_AMBIGUITY) continue;

				ambiguousIntentFound = matchesAmbiguousIntent((IntentAmbiguity) ambiguity);
				if (ambiguousIntentFound) break;
			}
			return ambiguousIntentFound;
		}
		return false;
	}

	private boolean matchesAmbiguousIntent(IntentAmbiguity intentAmbiguity) {
		boolean result = false;
		if (this.intent != null && StringUtils.isNotEmpty(this.intent.getIntentName())) {
			String ambiguousIntent = intentAmbiguity.getAmbiguousIntent();
			if (this.intent.getIntentName().equals(ambiguousIntent)) {
				result = true;
			}
		}
		return result;
	}

	public void update(Dialog dialog, IntentPolicy domainPolicy) {
		IntentField newIntent = domainPolicy.getStackOfIntents().peek();

		if (newIntent == null || StringUtils.isEmpty(newIntent.getIntentEntityName())) {
			return;
		}

		// An equal intent is skipped unless this field is REJECTED and the incoming status
		// differs, so a rejected intent that returns with another status is processed again.
		if (equals(newIntent) && (status != FieldStatus.REJECTED || status == newIntent.getStatus())) return;

		dialog.getLogger().log("Updating intent...");
		this.intent = newIntent.intent;
		this.updateInstanceValue(newIntent.intent.getIntentName());
		dialog.getLogger().logInfo("New intent is '" + getFieldInstanceValue() + "'");

		// Ambiguity takes priority over the incoming status, and an UNDEFINED incoming status
		// leaves this field's status unchanged.
		if (isAmbiguousIntent()) {
			dialog.getLogger().logInfo("Intent value '" + getFieldInstanceValue() + "' is ambiguous. Disambiguation action will be applied.");
			this.changeStatus(FieldStatus.AMBIGUOUS);
		} else if (newIntent.getStatus() != FieldStatus.UNDEFINED) {
			this.changeStatus(newIntent.getStatus());
		}

		refreshSelectionFields(dialog);
		domainPolicy.replaceHead(this);
	}
	
	/**
	 * @param event true if an intent event should be logged
	 */
	public void logIntent(Dialog dialog, boolean event) {
		
		if (this.intent == null || StringUtils.isEmpty(this.intent.getIntentName())) {
			return;
		}
		
		if (status == FieldStatus.OPTIONED) {
			dialog.getLogger().log("Intent '" + intent.getIntentName() + "' is Optioned. Skip logging.");
			return;
		}
		
		boolean isSelfServeIntent = ApplicationUtils.isSelfServiceIntent(app, intent.getIntentName());
		String logName = ApplicationUtils.getIntentLogName(app, intent.getIntentName());
		
		// Falls back to the intent name when the application defines no log name for the intent.
		if (StringUtils.isEmpty(logName)) logName = this.intent.getIntentName();
		
		if (isSelfServeIntent) {
			/*
			 * A Self Serve Intent logs an intent event (if requested) and a Self Serve task.
			 * The task is marked completed if the intent is FULFILLED, otherwise initiated.
			 */
			if (event) dialog.addEvent(new LogEntry(new LogEvent.LogEventBuilder().event(LogEvent.LogEventType.INTENT.getEventValue()).logName(logName).comment("[AS]").build()));
			LogStatus logStatus = (status == FieldStatus.FULFILLED) ? LogStatus.COMPLETED : LogStatus.INITIATED;
			dialog.addEvent(new LogEntry(new LogTask.LogTaskBuilder().activeIntent(intent.getIntentName()).task(LogTaskType.SELF_SERVE).name(logName).status(logStatus).build()));
		} else if (status != FieldStatus.FULFILLED && event){ // don't add intent event if fulfilled
			dialog.addEvent(new LogEntry(new LogEvent.LogEventBuilder().event(LogEvent.LogEventType.INTENT.getEventValue()).logName(logName).build()));
		}
	
	}

	public String getIntentGroupName() {
		return ApplicationUtils.getIntentGroup(app, getFieldInstanceValue());
	}

	public void drop(DialogLogger logger, List<String> omitFields) {
		String dropLog = "Effect:> Dropping Intent ";
		if (CollectionUtils.isNotEmpty(omitFields)) dropLog +=  "and related fields: " + StringUtils.join(omitFields, ",");
		logger.log(dropLog);

		// Selection fields named in omitFields keep their values and the rest become UNDEFINED.
		// Every UNDEFINED field is then removed from the set.
		selectionFields
				.stream()
				.filter(field -> !omitFields.contains(field.getName()))
				.forEach(field -> {
					field.changeStatus(FieldStatus.UNDEFINED);
					logger.logInfo("Dropped value for field '" + field.getName() + "'");
				});
		selectionFields.removeIf(Field::isUndefined);
		this.intent = new Intent();
		changeStatus(FieldStatus.DROPPED);
	}

	public String getIntentEntityName() {return this.intent != null ? this.intent.getIntentName() : "undefined";}
	
	@Override
	public IntentField getCopy() {
		// The copy keeps the initial value, realizer name, field realizer and custom module, but
		// starts with an empty intent and empty field sets.
		IntentField copy = new IntentField(app, this.initialValue,this.realizerName);
		copy.setFieldRealizer(this.fieldRealizer);
		copy.setCustomModule(this.customModule);
		return copy;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only to another IntentField with equal instances and the same non-null intent
		// name.
		return (obj instanceof IntentField) &&
				intent != null &&
				intent.getIntentName() != null &&
				fieldInstances.equals(((IntentField) obj).fieldInstances) &&
				intent.getIntentName().equals(((IntentField) obj).intent.getIntentName());
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.name);
	}

	@Override
	protected void markValueStale() {
		super.markValueStale();
		this.newIntentSameAsOld = false;
	}

	public boolean isValueUpdated() {
		return valueFresh && !isNewIntentSameAsOld();
	}

	public void setIntentEntity(Intent intent) {
		this.intent = intent;
	}

	public Set<Field> getSelectionFields() {
		return selectionFields;
	}

	public boolean isNewIntentSameAsOld() {
		return newIntentSameAsOld;
	}

	public void setNewIntentSameAsOld(boolean newIntentSameAsOld) {
		this.newIntentSameAsOld = newIntentSameAsOld;
	}
}
