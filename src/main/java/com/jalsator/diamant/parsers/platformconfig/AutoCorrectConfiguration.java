package com.jalsator.diamant.parsers.platformconfig;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Auto-correct service settings from the AutoCorrect element of the server config.
 */
@Getter
@ToString
@Builder(builderClassName = "AutoCorrectOptionsBuilder")
public class AutoCorrectConfiguration {
	private final boolean enabled;
	private final String host;
	private final int port;

	public static class AutoCorrectOptionsBuilder {
		public AutoCorrectOptionsBuilder() {
		}
	}
}
