package com.jalsator.diamant.modules.engines;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.entities.Entity;
import com.jalsator.diamant.dialog.components.targets.Target;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntity;
import com.jalsator.diamant.modules.nlu.entity.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Abstract parent class for engines.
 */
@Getter
@Setter
public abstract class Engine {
	protected DialogLogger logger;
	protected FieldsContainer fieldsContainer;
	private Target target;
	private String fieldsToElicit;
	private String utterance;
	private List<DiamantEntity> originalDiamantEntities;
	private List<Intent> intents;
	private List<DiamantEntity> createdDiamantEntities;
	private Application app;

	/**
	 * @param app application
	 * @param logger logger
	 * @param fieldsContainer fieldsContainer
	 */
	public Engine(Application app, DialogLogger logger, FieldsContainer fieldsContainer) {
		this.logger = logger;
		this.fieldsContainer = fieldsContainer;
		this.app = app;
		// Starts empty so addAutoUpdateEntities can add to it even if a subclass never replaces
		// the list.
		this.createdDiamantEntities = new ArrayList<>();
	}

	/**
	 *
	 * Main method.
	 *
	 */
	public abstract void process();

	/**
	 * @param entity entity
	 */
	public abstract DiamantEntity createEntity(Entity entity);

	/**
	 * Creates a DiamantEntity from a defined field that DM has sent.
	 *
	 * @param field field
	 * @param entity entity
	 * @return diamant entity or null
	 */
	protected DiamantEntity createEntityFromField(Field field, Entity entity) {
		// Only a defined field whose name matches an entity NLU sent yields an entity; every other
		// case returns null.
		if (field.isDefined() && hasOriginalEntity(field.getName())) {
			return createDiamantEntity(entity, field.getFieldInstanceValue());
		}

		return null;
	}

	/**
	 * This method creates DiamantEntities for appropriate entities that
	 * require updating.
	 */
	protected void addAutoUpdateEntities(List<? extends Entity> entityList) {
		// A null or empty list adds nothing. Null results of createEntity are dropped by
		// addIgnoreNull, so the created list never gains nulls here.
		if (CollectionUtils.isEmpty(entityList)) return;

		// fieldsToElicit is comma separated. StringUtils.split drops empty tokens but does not
		// trim, so "Year,Month" gives [Year, Month], while "Year, Month" gives [Year, " Month"],
		// which an entity named Month does not match.
		String[] fieldNames = StringUtils.split(fieldsToElicit, ",");

		for (Entity entity : entityList) {
			switch (entity.getAutoUpdate()) {
				case ON:
					CollectionUtils.addIgnoreNull(createdDiamantEntities, createEntity(entity));
					break;

				case ON_ACTIVE:
					if (Arrays.asList(fieldNames).contains(entity.getName()))
						CollectionUtils.addIgnoreNull(createdDiamantEntities, createEntity(entity));
					break;

				case ON_TARGET:
					if (entity.isRelatedToTarget(target.getName()))
						CollectionUtils.addIgnoreNull(createdDiamantEntities, createEntity(entity));
					break;

				case ON_INTENT:
					boolean matchTarget = false;

					// With no intents from NLU, the current intent held by the fields container
					// decides. Otherwise, any NLU intent related to the entity is enough.
					if (intents.isEmpty()) {
						String currIntent = fieldsContainer.getIntent().getIntentEntityName();

						if (entity.isRelatedToIntent(currIntent)) matchTarget = true;
					} else {
						matchTarget = intents.stream().anyMatch(i -> entity.isRelatedToIntent(i.getIntentName()));
					}

					if (matchTarget) CollectionUtils.addIgnoreNull(createdDiamantEntities, createEntity(entity));
					break;
			}
		}
	}

	/**
	 * Called from the engine to create outbound DiamantEntities.
	 *
	 * @param entity entity
	 * @param fieldValue field value
	 * @return diamant entity
	 */
	protected DiamantEntity createDiamantEntity(Entity entity, String fieldValue) {
		DiamantEntity diamantEntity = new DiamantEntity();
		diamantEntity.setEntityName(entity.getName());
		diamantEntity.createDiamantEntityInstance(fieldValue, 99f, 0, 0,
				this.utterance);

		diamantEntity.setDialogLogger(this.logger);
		diamantEntity.setApp(app);
		logInfo("Created " + diamantEntity.toString());

		return diamantEntity;

	}

	/**
	 * Updates field value.
	 *
	 * @param field field
	 * @param newValue value
	 */
	protected void updateField(Field field, String newValue) {
		field.updateInstanceValue(newValue);
		logMessage("Updated " + field.getName() + " to '" + newValue + "'");
	}

	/**
	 * Informs whether DM has sent the entity.
	 *
	 * @param entityName name
	 * @return has entity
	 */
	protected boolean hasOriginalEntity(String entityName) {
		// The name match is exact and case-sensitive, and originalDiamantEntities must be set
		// before this is called.
		return originalDiamantEntities.stream()
				.anyMatch(e -> e.getEntityName().equals(entityName));
	}

	/**
	 * Outputs message to the log
	 */
	protected void logMessage(String s) {
		logger.log(s);
	}

	protected void logInfo(String message) {
		logger.logInfo(message);
	}

}
