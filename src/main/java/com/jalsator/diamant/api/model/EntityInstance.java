/*
 * Holds one string value of an entity for the JSON step output; Jackson reads the field alone,
 * ignoring accessors, and drops it when null or empty.
 */
package com.jalsator.diamant.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One value of an Entity. The encrypters and maskers rewrite the value in place.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class EntityInstance implements Serializable {

	private static final long serialVersionUID = 6125702718823907416L;

	/**
	 * Filled through the all-args constructor when Entity.newInstance maps each source instance
	 * value; maskEntityInstances later sets it to the masked marker.
	 */
	@JsonProperty("value")
	private String value;
}
