package com.jalsator.diamant.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * One result of the n-best list of a step, built by SemanticResultDM. The index is 1-based. The
 * utterance, the entities and the interpretation are what the encrypters and maskers rewrite.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class NBestResult implements Serializable {

	private static final long serialVersionUID = -1855101470237345514L;

	@JsonProperty("index")
	private int index;

	@JsonProperty("utterance")
	private String utterance;

	@JsonProperty("confidence")
	private float confidence;

	/**
	 * The word confidences as JSON text, "" when they are suppressed.
	 */
	@JsonProperty("word_confidences")
	private String wordConfidences;

	@Builder.Default
	@JsonProperty("entities")
	private List<Entity> entities = new ArrayList<>();

	/**
	 * Set by setInterpretation() before custom encryption; null otherwise.
	 */
	@JsonProperty("interpretation")
	private String interpretation;

	/**
	 * Writes the entities as the interpretation text, one "name=value" per instance separated by
	 * ";". The value of a sensitive entity (one with a sensitivity level) is marked as
	 * {[#_value_#]}, the span the custom encrypter sends for encryption. For example
	 * "intent=pay;account={[#_1234_#]}".
	 */
	public void setInterpretation() {
		if (entities == null) {
			this.interpretation = "";
			return;
		}
		this.interpretation = entities.stream()
				.flatMap(entity -> entity.getInstances().stream()
						.map(instance -> entity.getName() + "=" + (StringUtils.isNotEmpty(entity.getSensitivityLevel())
								? "{[#_" + instance.getValue() + "_#]}" : instance.getValue())))
				.collect(Collectors.joining(";"));
	}
}
