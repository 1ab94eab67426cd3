/*
 * Describes one start-up warning, a category from the fixed WarningType set plus free text, which
 * Jackson writes as the "type" and "message" keys.
 */
package com.jalsator.diamant.application.appdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value="AppStartUpWarning")
public class AppStartUpWarning {
	
	public static enum WarningType {
		APP_CONFIG,
		AUDIO_CONFIG,
		LOG_CONFIG,
		SIMULATIONS_ACTIVE,
		SERVER_SETTINGS,
		SYSTEM_ERROR
	}
	
	@JsonProperty(value="type")
	private WarningType type;
	@JsonProperty(value="message")
	private String message;

	public AppStartUpWarning(WarningType type, String message) {
		super();
		this.type = type;
		this.message = message;
	}

	@Override
	public String toString() {
		// Gives, for example, "WARNING:LOG_CONFIG: file missing"; a null type or message prints as
		// the word null.
		return "WARNING:" + type + ": " + message;
	}
	
}
