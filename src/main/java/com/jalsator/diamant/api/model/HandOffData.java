package com.jalsator.diamant.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;

/**
 * Where a transferred dialog is handed off to, and why.
 */
@Getter
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class HandOffData implements Serializable {

	private static final long serialVersionUID = 2873466137090824785L;

	@JsonProperty("target")
	private String target;

	@JsonProperty("reason")
	private String reason;

	/**
	 * @param reason why the dialog is handed off (DialogResponseFactory passes the company)
	 * @param target the destination the dialog is transferred to
	 */
	public static HandOffData newInstance(String reason, String target) {
		HandOffData handOffData = new HandOffData();
		handOffData.reason = reason;
		handOffData.target = target;
		return handOffData;
	}
}
