/*
 * Reports a target of the step in its JSON response, built through the Lombok builder or the
 * constructors, with Jackson reading the fields alone. It shares its simple name with the
 * dialog-side Target class that Dialog imports, so imports must pick the right one.
 */
package com.jalsator.diamant.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalsator.diamant.dialog.components.targets.TargetStatus;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The dialog target at a step: its name and status.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Target implements Serializable {

	private static final long serialVersionUID = -5377385420218262817L;

	@JsonProperty("name")
	private String name;

	/**
	 * Reuses the dialog components' TargetStatus enum directly.
	 */
	@JsonProperty("status")
	private TargetStatus status;
}
