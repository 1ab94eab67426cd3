package com.jalsator.diamant.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalsator.diamant.DiaManT;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntity;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntityInstance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * An NLU entity as given out in a dialog step: its name, its values and, for a sensitive entity,
 * its sensitivity level (the log mask), which tells the encrypters how to protect the values.
 */
@Getter
@Setter
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Entity implements Serializable {

	private static final long serialVersionUID = -7964310954213325702L;

	@JsonProperty("name")
	private String name;

	@JsonProperty("instances")
	private List<EntityInstance> instances = new ArrayList<>();

	/**
	 * Null for an entity that is not sensitive, so the encrypters leave its values alone.
	 */
	@JsonProperty("sensitivity_level")
	private String sensitivityLevel;

	/**
	 * Copies the name and the instance values; the sensitivity level is the entity's log mask when
	 * the entity is sensitive.
	 */
	public static Entity newInstance(DiamantEntity diamantEntity) {
		Entity entity = new Entity();
		entity.name = diamantEntity.getEntityName();
		entity.sensitivityLevel = diamantEntity.isSensitive() ? diamantEntity.getLogMask() : null;
		if (diamantEntity.getDiamantEntityInstances() != null) {
			entity.instances = diamantEntity.getDiamantEntityInstances().stream()
					.map(DiamantEntityInstance::getValue)
					.map(EntityInstance::new)
					.collect(Collectors.toList());
		}
		return entity;
	}

	/**
	 * Replaces every instance value with "***".
	 */
	public void maskEntityInstances() {
		instances.forEach(instance -> instance.setValue(DiaManT.MASKED_VALUE));
	}
}
