/*
 * Wraps one NLU interpretation for the dialog layer: its entities, the intents, the utterance, a
 * set-level confidence and the log-masking state. Both newInstance factories first turn their
 * input into DiamantEntity objects and then call populate, which builds the JSON log annotation,
 * detects sensitive entities, settles the log mask and ranks the suppression level. After that,
 * callers edit the shared diamantEntities list through addResultEntity, scoreEntities, the two
 * package-private prune methods and markEntity. They read it back through toNBestResult, toString
 * and the query methods, where logSuppressionLevel decides whether the utterance and word
 * confidences are shown.
 */
package com.jalsator.diamant.modules.nlu;

import com.jalsator.diamant.api.model.NBestResult;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntity;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntityInstance;
import com.jalsator.diamant.modules.nlu.entity.Intent;
import com.jalsator.diamant.modules.nlu.scoring.ScoringParameters;
import com.jalsator.diamant.modules.nlu.scoring.WordConfs;
import com.jalsator.diamant.utils.SensitiveDataMasker;
import com.jalsator.nluengine.nlu.output.SemanticResult;
import com.jalsator.nluengine.workflow.entities.Entity;
import com.jalsator.nluengine.workflow.intents.IntentRequestResult;
import com.jalsator.nluengine.workflow.intents.IntentResult;
import com.jalsator.nluengine.workflow.intents.SelectionEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class SemanticResultDM {
	/**
	 * Update modes for addResultEntity: UPDATE_CONFIDENCE sets only the confidence and
	 * UPDATE_VALUE sets only the value. Any other int, including UPDATE_VALUE_CONFIDENCE, falls
	 * into the last branch and sets both.
	 */
	public static final int UPDATE_CONFIDENCE = 0;
	public static final int UPDATE_VALUE = 1;
	public static final int UPDATE_VALUE_CONFIDENCE = 2;

	@Getter @Setter private List<DiamantEntity> diamantEntities;
	@Getter @Setter private List<Intent> intents;  // list of every intent recognized by NLU engine
	@Getter @Setter private DialogLogger logger;
	@Getter @Setter private ScoringParameters scoringParameters;
	@Getter @Setter private Application app;
	@Getter @Setter private WordConfs wordConfs;
	@Getter @Setter private String markerPassed;
	@Setter private String utterance;
	private @Getter
	@Setter
	String jsonAnnotation; // annotation ontologized (for logging) in Json format
	private @Setter String logMask;
	
	// Highest suppression rank derived from the log masks of this result
	@Getter private int logSuppressionLevel; 
	/**
	 * Set-level confidence, 0.0 until a caller sets it. scoreEntities passes it to every scored
	 * entity, and toNBestResult copies it out.
	 */
	@Getter @Setter private float confidence;
	
	/**
	 * populate recomputes this from the entities. When it is false, addResultEntity gives new
	 * entities a null log mask.
	 */
	@Getter @Setter private boolean containsSensitiveData;


	/**
	 * Ranks the suppression level right away from logMask and app. Unlike the no-arg constructor,
	 * it leaves utterance null.
	 */
	public SemanticResultDM(final DialogLogger logger, ScoringParameters params, final boolean containsSensitiveData,
							final Application app, final String logMask) {
		this.logger = logger;
		this.scoringParameters = params;
		this.confidence = 0.0f;
		this.diamantEntities = new ArrayList<>();
		this.markerPassed = "";
		this.containsSensitiveData = containsSensitiveData;
		this.app = app;
		this.logMask = logMask;
		this.logSuppressionLevel = SensitiveDataMasker.rankSuppressionLevel(this.logMask, app);
	}
	
	/**
	 * Used by both factories. It leaves logger, app, scoringParameters and logMask unset and
	 * logSuppressionLevel at 0 until populate fills them in.
	 */
	public SemanticResultDM() {
		this.confidence = 0.0f;
		this.diamantEntities = new ArrayList<>();
		this.markerPassed = "";
		this.containsSensitiveData = false;
		this.utterance = "";
	}

	/**
	 * Even when semantic is null, populate still runs with no entities and utterance "". So app
	 * and logMask must be non-null, because populate calls logMask.equals and
	 * app.getScoringParams(). In that case intents stays null.
	 */
	public static SemanticResultDM newInstance(final SemanticResult semantic, final DialogLogger logger, final Application app,
										String logMask, final String markerPassed) {
		final SemanticResultDM semanticResultDM = new SemanticResultDM();
		final List<DiamantEntity> entities = new ArrayList<>();
		String utterance = "";

		if (semantic != null) {
			utterance = semantic.getUtterance();
			// A null or empty marker keeps the constructor default "".
			if(StringUtils.isNotEmpty(markerPassed)) {
				semanticResultDM.setMarkerPassed(markerPassed);
			}

			// populate the entity value
			final Map<String, Entity> entityMap = semantic.getEntities();
			if (entityMap != null) {
				for (final Entity e : entityMap.values()) {
					entities.add(DiamantEntity.newInstance(e, logger, app));
				}
			}
			// Builds one Intent per IntentRequestResult that has at least one IntentResult.
			List<Intent> intentList = new ArrayList<>();
			final List<IntentRequestResult> intentRequestResults = semantic.getIntentRequestResults(); //iterate on top level list of IntentRequestResult
			if(CollectionUtils.isNotEmpty(intentRequestResults)) {
				for(IntentRequestResult intentRequestResult: intentRequestResults) {
					List<IntentResult> intentResults = intentRequestResult.getIntentResults();
					if (CollectionUtils.isEmpty(intentResults)) {
						continue; //skip this intent request result (not containing any intent)
					}

					// Only the first result of each request is kept, so if the list is ranked,
					// this is its top one.
					IntentResult intentResult = intentResults.get(0);  // only top one NLU intent, second one omitted
					Intent intent = new Intent();
					// The merge function keeps the first value for a repeated name. For example,
					// "city"=Paris followed by "city"=Rome yields Paris. Entries with a null or
					// empty value are filtered out, so their names are absent from the map.
					Map<String, String>selectionFields = intentResult.getConstraint().getMatchedSelectionEntities().stream()
							.filter(selectionEntity -> StringUtils.isNotEmpty(selectionEntity.getValue()))
							.collect(Collectors.toMap(SelectionEntity::getName, SelectionEntity::getValue, (oldVal, newVal) -> oldVal)); //map the selection entity list into
						// a map with name & value pairs. There will be NO pairs with empty value, so several fields may be left with NO value assigned
					intent.setIntentName(intentResult.getName());
					intent.setSelectionFields(selectionFields);
					intentList.add(intent);
				}
			}

			// Set only when semantic is non-null.
			semanticResultDM.setIntents(intentList);
		}
		semanticResultDM.populate(logger, entities, utterance, app, logMask);
		return semanticResultDM;
	}

	
	/**
	 * Each map entry becomes one entity, built from its key as the name and its value. Intents is
	 * an empty list, and the utterance is "", so getUtterance returns "".
	 */
	public static SemanticResultDM newInstance(final Map<String , String > resultEntities, final DialogLogger logger, final Application app, final String logMask) {
		final SemanticResultDM semanticResultDM = new SemanticResultDM();
		final List<DiamantEntity> entities = new ArrayList<>();
		semanticResultDM.setIntents(new ArrayList<>());
		if (MapUtils.isNotEmpty(resultEntities)) {
			for (Map.Entry<String, String> entry : resultEntities.entrySet()) {
				entities.add(DiamantEntity.newInstance(entry.getKey(), entry.getValue(), logger, app));
			}
		}
		semanticResultDM.populate(logger, entities, "", app, logMask);
		return semanticResultDM;
	}
	
	/**
	 * diamantEntities must be assigned first, because buildJsonAnnotation, hasSensitiveEntities
	 * and getLogMask all read it.
	 */
	private void populate(final DialogLogger logger, final List<DiamantEntity> entities, final String utterance, final Application app, final String logMask) {
		this.diamantEntities = entities;
		buildJsonAnnotation(); // build string rep of ontologized entities for logging
		this.containsSensitiveData = hasSensitiveEntities();
		String tmpLogMask = logMask; 
		// The mask is derived from the entities only when the caller passed exactly "None" and
		// some entity is sensitive. For example, "None" with entity masks "Semi" and "Full"
		// becomes "Full". Any other caller mask is kept as given.
		if (tmpLogMask.equals("None") && this.containsSensitiveData) {
			tmpLogMask = getLogMask(); // calculate the log mask according to the strongest one of the semantic result entities
		}
		this.app = app;
		this.logger = logger;
		// Always replaced by the application's parameters, whatever was set before.
		this.scoringParameters = app.getScoringParams();
		this.utterance = utterance;
		this.logMask = tmpLogMask;
		// Runs after this.app is assigned, because applyLogSuppression ranks the mask against
		// this.app.
		applyLogSuppression(tmpLogMask);
	}
	
	/**
	 * Emits one object per entity instance. For example, entity "city" with instance value Paris,
	 * confidence 0.87 and bounds 3 to 8 gives
	 * [{"slot":"city","slotValue":"Paris","confidence":"0.9","bounds":"3-8"}]. The %.1f format
	 * uses the default locale.
	 */
	private void buildJsonAnnotation() {
		StringBuilder annotationJsonBuilder = new StringBuilder ("[");
		StringBuilder entitiesJsonBuilder = new StringBuilder();
		if (CollectionUtils.isNotEmpty(diamantEntities)) {
			for (DiamantEntity entity: diamantEntities) { 
				for (DiamantEntityInstance instance: entity.getDiamantEntityInstances()) {
					entitiesJsonBuilder.append ("{");
					entitiesJsonBuilder.append ("\"slot\":\"").append(entity.getEntityName());
					entitiesJsonBuilder.append ("\",\"slotValue\":\"").append(instance.getValue());
					entitiesJsonBuilder.append ("\",\"confidence\":\"").append(String.format("%.1f",instance.getConfidence()));
					entitiesJsonBuilder.append ("\",\"bounds\":\"").append(instance.getBegin());
					entitiesJsonBuilder.append ("-").append (instance.getEnd()).append("\"");
					entitiesJsonBuilder.append ("}");
					entitiesJsonBuilder.append (",");
				}
			}
		}
		
		// Every object is followed by a comma, so the last character is dropped. With no
		// instances, the builder stays empty and the annotation is "[]".
		if (StringUtils.isNotEmpty(entitiesJsonBuilder.toString())) {
			annotationJsonBuilder.append(entitiesJsonBuilder.substring(0, entitiesJsonBuilder.length() - 1)); // remove the extra ,
		}
		annotationJsonBuilder.append("]");
		setJsonAnnotation(annotationJsonBuilder.toString());
	}

	public void addResultEntity(final InterpretationSlot slot, final int updateType) {
		final List<DiamantEntityInstance> entityInstances = new ArrayList<>();
		DiamantEntityInstance entityInstance = new DiamantEntityInstance();
		// The application's per-field mask is looked up only when this result already holds
		// sensitive data; otherwise the mask is null.
		final String logMask = (this.containsSensitiveData) ? app.getFieldLogMask(slot.getName()) : null; 
		final int suppressionLevel = SensitiveDataMasker.rankSuppressionLevel(logMask, this.app);
		// The level only ever rises here. For example, a current level of 2 with a slot ranking 1
		// stays at 2.
		if (suppressionLevel > this.logSuppressionLevel) {
			this.logSuppressionLevel = suppressionLevel;
		}
		DiamantEntity diamantEntity;
		if (updateType == UPDATE_VALUE) {
			for (DiamantEntity entity : diamantEntities) {
				if (slot.getName().equals(entity.getEntityName())) {
					// Only the first entity with that name, and only its first instance, is
					// updated, so that entity must have at least one instance. Returning here
					// skips the bounds assignment below.
					entity.getDiamantEntityInstances().get(0).setValue(slot.getValue());
					return;
				}
			}
			entityInstance.setValue(slot.getValue());
			entityInstances.add(entityInstance);
			diamantEntity = new DiamantEntity(this.logger, slot.getName(), entityInstances, logMask, this.app);
		} else if (updateType == UPDATE_CONFIDENCE) {
			for (DiamantEntity entity : diamantEntities) {
				if (slot.getName().equals(entity.getEntityName())) {
					entity.getDiamantEntityInstances().get(0).setConfidence(slot.getConf());
					return;
				}
			}
			entityInstance.setConfidence(slot.getConf());
			entityInstances.add(entityInstance);
			diamantEntity = new DiamantEntity(this.logger, slot.getName(), entityInstances, logMask, this.app);
		} else {
			for (DiamantEntity entity : diamantEntities) {
				if (slot.getName().equals(entity.getEntityName())) {
					DiamantEntityInstance instance = entity.getDiamantEntityInstances().get(0);
					instance.setValue(slot.getValue());
					instance.setConfidence(slot.getConf());
					return;
				}
			}
			entityInstance.setValue(slot.getValue());
			entityInstance.setConfidence(slot.getConf());
			entityInstances.add(entityInstance);
			diamantEntity = new DiamantEntity(this.logger, slot.getName(), entityInstances, logMask, this.app);
		}

		// Covered text and bounds are set only on a newly created instance. This happens after it
		// was put in the list handed to the new entity.
		entityInstance.setCoveredText(slot.getCoveredText());
		entityInstance.setBegin(slot.getBegin());
		entityInstance.setEnd(slot.getEnd());
		this.diamantEntities.add(diamantEntity);
	}
	
	/**
	 * The raw utterance is returned when printSensitiveData is false or the level is 0 or less.
	 * Otherwise, mode 1 still returns it and any other mode returns the placeholder. For example,
	 * true, level 2 and mode 0 give the placeholder.
	 */
	public String getUtterance(boolean printSensitiveData, int logSuppressionMode) {
		if (!printSensitiveData || logSuppressionLevel <= 0) {
			return this.utterance;
		} else {
			return (logSuppressionMode==1)? this.utterance :"*** sensitive content protected ***";
		}
	}
	
	/**
	 * Exact, case-sensitive name match.
	 */
	public boolean hasEntity(String entityToFind) {
		return diamantEntities.stream().map(DiamantEntity::getEntityName).anyMatch(entityToFind::equals);
	}
	
	/**
	 * Marks only the first entity with that name; with no match, nothing happens.
	 */
	public void markEntity(String entityToFind) {
		for (DiamantEntity ent : this.diamantEntities) {
			if (entityToFind.equals(ent.getEntityName())) {
				ent.markAsHandled();
				return;
			}
		}
	}
	
	/**
	 * Returns a new list, so removing items from it does not change this result.
	 */
	public List<DiamantEntity> getUnHandledEntities(){
		List<DiamantEntity> unHandled = new ArrayList<>();
		for (DiamantEntity ent: diamantEntities) {
			if (ent.isHandled() || ent.isAuxiliaryField()) {
				continue;
			}
			unHandled.add(ent);
		}
		return unHandled;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String padding = "\n\t\t";
		sb.append(padding).append("Set Confidence: ").append(confidence);
		// Passing true and mode 0 means the placeholder replaces the utterance whenever
		// logSuppressionLevel is above 0.
		sb.append(padding).append("Utterance: '").append(getUtterance(true, 0)).append("'");
		if (CollectionUtils.isNotEmpty(this.intents)) {
			this.intents.stream().map(Intent::getIntentName)
				.forEach(intentName -> sb.append(padding).append("Intent: ").append("\n\t\t\t").append("'").append(intentName).append("'"));
		}
		sb.append(padding).append("Entities: ");
		for (DiamantEntity diamantEntity : this.diamantEntities) {
			sb.append("\n\t\t\t").append(diamantEntity.toString());
		}
		
		if (this.logSuppressionLevel > 0) {
			sb.append(padding).append("logSuppression: ").append(SensitiveDataMasker.getSupresionLevelStr(this.logSuppressionLevel));
		}
		return sb.toString();
	}
	
	/**
	 * We iterate over the DiamantEntityInstance and remove the ones where confidence is lower than lowerConf
	 * In case we removed all DiamantEntityInstance we remove the DiamantEntity from the iterator
	 */
	void removeLowConfidenceInstances() {
		// AUX_rule entities are removed unconditionally, before any confidence check.
		for (Iterator<DiamantEntity> entityIt = diamantEntities.iterator(); entityIt.hasNext();) {
			DiamantEntity entity = entityIt.next();
			if ("AUX_rule".equals(entity.getEntityName())) { // remove all Aux rule entities. 
				entityIt.remove();
				continue;
			}

			// An entity whose instance list is already empty is kept, since the removal below runs
			// only inside this check.
			if (CollectionUtils.isNotEmpty(entity.getDiamantEntityInstances())) {
				entity.getDiamantEntityInstances().removeIf((instance) -> 
					{
						// Only confidences above -1 and below lowerConf are dropped. With
						// lowerConf 0.3, 0.2 is dropped, while 0.3 and -1 are kept.
						if ((instance.getConfidence() > -1) && (instance.getConfidence() < scoringParameters.getLowerConf())) {
								logger.logWarning("Entity instance dropped due to low confidence. ");
								return true;
						}
							
							return false;
					});	
					
					if (CollectionUtils.isEmpty(entity.getDiamantEntityInstances())) {
						logger.logWarning("All entity instances dropped due to low confidence. Dropping entity " + entity.toString());
						entityIt.remove(); // remove entity itself
					}
			}
		}
	}

	/* Finds and removes the instances that were not passed according to entity scoring  */
	void removeUnpassedInstances() {
		// Same pruning as above but driven by each instance's isNotPassed flag, with no AUX_rule
		// special case; entities that start with no instances are kept.
		for (Iterator<DiamantEntity> entityIt = diamantEntities.iterator(); entityIt.hasNext();) {
			DiamantEntity entity = entityIt.next();

			if (CollectionUtils.isNotEmpty(entity.getDiamantEntityInstances())) {
				/* Remove entity instances that did not pass the scoring */
				entity.getDiamantEntityInstances().removeIf((instance) -> 
				{
					if (instance.isNotPassed()) {
						logger.logWarning("Entity instance dropped due to low scoring. ");
						return true; // Drop the instance
					} 
					return false;
				});

				if (CollectionUtils.isEmpty(entity.getDiamantEntityInstances())) {
					logger.logWarning("All entity instances dropped due to low scoring. Dropping entity " + entity.toString());
					entityIt.remove(); // remove entity itself
				}
			}
		}
	}
	
	public DiamantEntity getEntityByName(String entityName) {
		// Returns the first entity with that name, or null if there is none.
		return diamantEntities.stream().filter(e -> e.getEntityName().equals(entityName)).findFirst().orElse(null);
	}

	/**
	 * Passes this result's set-level confidence and the caller's container and input source to
	 * each entity. AUX_rule entities are skipped and keep whatever scoring state they had.
	 */
	void scoreEntities(final FieldsContainer container, final int inputSource) {
		for (DiamantEntity diamantEntity : diamantEntities) {
			if (diamantEntity.getEntityName().equals("AUX_rule")) { // Don't score aux rule entities
				continue;
			}
			diamantEntity.score(scoringParameters, confidence, container, inputSource);
		}
	}

	/**
	 * Looks only at entities, so a result holding intents but no entities counts as empty.
	 */
	public boolean isEmpty() {
		return CollectionUtils.isEmpty(this.diamantEntities);
	}
	

	NBestResult toNBestResult(boolean printSensitiveData, int index, int logSuppressionMode) {
		return NBestResult.builder()
				.wordConfidences((this.wordConfs == null || this.logSuppressionLevel >= 2) ? "" : this.wordConfs.toJson(logger))
				.utterance(getUtterance(printSensitiveData, logSuppressionMode))
				.entities(diamantEntities.stream().map(com.jalsator.diamant.api.model.Entity::newInstance).collect(Collectors.toList()))
				.confidence(confidence)
				.index(index).build();
	}

	/**
	 * True when any instance of the DIALOGACT entity has the value REPEAT_REQUEST, not just the
	 * first one.
	 */
	public boolean isRepeatRequest() {
		DiamantEntity dialogAct = getEntityByName("DIALOGACT");
		return (dialogAct != null &&
				CollectionUtils.isNotEmpty(dialogAct.getDiamantEntityInstances()) &&
				dialogAct.getDiamantEntityInstances().stream().map(DiamantEntityInstance::getValue).anyMatch(value -> "REPEAT_REQUEST".equals(value)));
	}
	
	private void applyLogSuppression(String logMask) {
		// Overwrites rather than raises the level, unlike addResultEntity.
		this.logSuppressionLevel = SensitiveDataMasker.rankSuppressionLevel(logMask, this.app);
	}
	
	public boolean hasSensitiveEntities() {
		return this.diamantEntities.stream().anyMatch(e -> {return e.isSensitive();});
	}

	public String getUtterance() {
		return this.utterance;
	}
		
	/**
	 * "None" is always in the set, so an empty entity list, or entities whose masks are all
	 * unlisted, yields "None".
	 */
	public String getLogMask() {
		Set<String> uniqueMasks = new HashSet<>();
		uniqueMasks.add("None");
		for (DiamantEntity diamantEntity : this.diamantEntities) {
			uniqueMasks.add(diamantEntity.getLogMask());
		}
		return strongestLogMask(uniqueMasks);
	}

	// Order matters: the first matching mask is the strongest one
	private String strongestLogMask(Set<String> logMasks) {
		// Any set matching none of the listed names falls through to "None". Precedence follows
		// the check order, not the mask names. For example, {"Full","Custom"} gives "Custom"
		// because Custom is tested earlier.
		String strongest = "None";
		
		if (logMasks.contains("FullEnvelopeEncryption")) {
			return "FullEnvelopeEncryption";
		}else if (logMasks.contains("CCEnvelopeEncryption")) {
			return "CCEnvelopeEncryption";
		} else if (logMasks.contains("CC_Custom")) {
			return "CC_Custom";
		} else if (logMasks.contains("Custom")) {
			return "Custom";
		}else if (logMasks.contains("CC_CustomEncryption")) {
			return "CC_CustomEncryption";
		}else if (logMasks.contains("CustomEncryption")) {
			return "CustomEncryption";
		} else if (logMasks.contains("Full")) {
			return "Full";
		}else if (logMasks.contains("CreditCard")) {
			return "CreditCard";
		} else if (logMasks.contains("Semi")) {
			return "Semi";
		} else if (logMasks.contains("CC_Semi")) {
			return "CC_Semi";
		}
		return strongest;
	}
	
}
