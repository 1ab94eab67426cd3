/*
 * Carries the semantic interpretation of a step in its JSON response, built through the Lombok
 * builder or the constructors. Jackson serializes the fields only, never the getters, and omits
 * null or empty values.
 */
package com.jalsator.diamant.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The semantic interpretation of a step: the n-best results, the highest confidence, the result
 * type and the number of results.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class SemanticInterpretationResponse implements Serializable {

	private static final long serialVersionUID = 3395520873407131149L;

	@Builder.Default
	@JsonProperty("n_best_results")
	private List<NBestResult> nBestResults = new ArrayList<>();

	@JsonProperty("confidence")
	private float confidence;

	@JsonProperty("result_type")
	private String resultType;

	/**
	 * Stored as given and not derived from nBestResults, so it can differ from that list's size.
	 */
	@JsonProperty("number_of_results")
	private int numberOfResults;
}
