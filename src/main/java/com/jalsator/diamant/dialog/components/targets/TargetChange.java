/*
 * A Throwable, and so a checked one, that Target throws to leave the current target, carrying a
 * suggested target name, a message prompt ID and a log event. messagePID is transient, so Java
 * serialization skips it.
 */
package com.jalsator.diamant.dialog.components.targets;

import com.jalsator.diamant.dialog.promptlibrary.PromptID;

public class TargetChange extends Throwable {
	private static final long serialVersionUID = 1L;
	private final String suggestedTarget;
	private final transient PromptID messagePID;
	private final String logEvent;

	public TargetChange(String suggestedTarget, PromptID messagePID, String logEvent) {
		this.suggestedTarget = suggestedTarget;
		this.messagePID = messagePID;
		this.logEvent = logEvent;
	}

	public PromptID getMessagePID() {
		return messagePID;
	}

	public String getSuggestedTarget() {
		return suggestedTarget;
	}

	public String getLogEvent() {
		return logEvent;
	}

}
