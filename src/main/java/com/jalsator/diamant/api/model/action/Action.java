package com.jalsator.diamant.api.model.action;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.actions.ActionType;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.eventlogger.EventLogger;

import java.io.Serializable;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * The action a dialog step ends with: its name, type and tag, and the action log events of the
 * step.
 */
@Getter
@Setter
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Action implements Serializable {

	private static final long serialVersionUID = 5207631905466208043L;

	@JsonProperty("name")
	private String name;

	@JsonProperty("type")
	private ActionType type;

	@JsonProperty("tag")
	private String tag;

	/**
	 * The step's events that come from Log elements of the configuration (action logs), each
	 * formatted as in the event list and joined with ",".
	 */
	@JsonProperty("action_log_event")
	private String actionLogEvent;

	public static Action newInstance(PromptAction promptAction, Dialog dialog) {
		Action action = new Action();
		action.name = promptAction.getName();
		action.type = promptAction.getActionType();
		action.tag = promptAction.getActionTag();
		action.actionLogEvent = dialog.getStepEvents().stream()
				.filter(EventLogger::isActionLog)
				.map(EventLogger::format)
				.collect(Collectors.joining(","));
		return action;
	}
}
