package com.jalsator.diamant.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalsator.diamant.dialog.components.fields.Field;

import lombok.Getter;

/**
 * A defined field of the dialog at a step: its name, its value and its status.
 */
@Getter
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ResponseField {

	@JsonProperty("name")
	private String name;

	@JsonProperty("value")
	private String value;

	@JsonProperty("status")
	private String status;

	/**
	 * The value of a sensitive field is masked by the field's log mask, as in the field's log
	 * output.
	 */
	public static ResponseField newInstance(Field field) {
		ResponseField responseField = new ResponseField();
		responseField.name = field.getName();
		responseField.value = field.maskInstanceValue(field.getFieldInstanceValue(), 0);
		responseField.status = field.getStatus().getExternalValue();
		return responseField;
	}
}
