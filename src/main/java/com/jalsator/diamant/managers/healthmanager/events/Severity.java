/*
 * Severity levels for health events, with a numeric level that grows from INFO to REPORT and a
 * lenient parser from text.
 */
package com.jalsator.diamant.managers.healthmanager.events;

public enum Severity {

	INFO(0),
	WARNING(1),
	ERROR(2),
	REPORT(3);

	private int level;

	Severity(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Case-insensitive; null or any unknown word yields INFO.
	 */
	public static Severity getSeverity(String severity) {
		Severity sev = Severity.INFO;
		if ("warning".equalsIgnoreCase(severity))
			sev = Severity.WARNING;
		else if ("error".equalsIgnoreCase(severity))
			sev = Severity.ERROR;
		else if ("report".equalsIgnoreCase(severity))
			sev = Severity.REPORT;
		return sev;
	}
}
