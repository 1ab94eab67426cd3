/*
 * Builds the spoken side of a dialog turn. Two methods attach pre-prompt messages to a
 * PromptAction: a target change message, a target intro, the dialog's current reaction, or a "nice
 * user" reaction when the turn went well. The getDynamicPrompt overloads then realize the action's
 * prompts by reading field values from a FieldsContainer and binding them into the prompt through
 * the shared PromptLibrary.
 */
package com.jalsator.diamant.nlg;

import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogEvent;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.reactions.Reaction;
import com.jalsator.diamant.dialog.components.reactions.ReactionList;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.loggers.DialogLogger;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class NlgEngine {

	private PromptLibrary promptLibrary;

	public NlgEngine(PromptLibrary promptLibrary) {
		this.promptLibrary = promptLibrary;
	}

	public void addPrePromptMessagesToAction(Dialog dialog, PromptAction action, PromptID targetChangeMessage,
			boolean targetChanged, boolean isNewTarget) {
		Reaction reaction = dialog.getReaction();
		DialogLogger logger = dialog.getLogger();

		// targetChangeMessage must not be null; a message with empty text adds nothing.
		if (!targetChangeMessage.getString().isEmpty()) {
			logger.log("Adding targetChangeMessage: \"" + targetChangeMessage.getString() + "\" to the action");
			action.setPrePromptMessage(targetChangeMessage);
			action.disallowNiceReaction();
			action.setActionPrePromptName("targetChangeMsg");
		}

		// The three steps run in a fixed order (change message, intro, reaction), and each
		// applicable one calls setPrePromptMessage and setActionPrePromptName again.
		if ((isNewTarget || targetChanged) && dialog.getTarget().getIntroPrompt() != null) {
			logger.logInfo("The new target has intro prompt. Adding it...");
			action.setPrePromptMessage(dialog.getTarget().getIntroPrompt());
			action.disallowNiceReaction();
			action.setActionPrePromptName("targetIntroMsg");
		}

		if (reaction != null && reaction.getEventType() != null) {
			logger.log("Adding reaction:" + reaction.toString() + " to the action");
			action.setPrePromptMessage(
					reaction.getPromptID(dialog.getDialogState(), dialog.getFieldList().getLocale().getLocaleValue(),
							dialog));
			action.setActionPrePromptName("Reaction: " + reaction.getName());
		}

	}

	public void addNiceUserReactionPrompt(Dialog dialog, ReactionList reactions, PromptAction action) {
		// Fires only when nice reactions are allowed, no reaction is chosen yet, the best result
		// confidence reaches the application threshold, no field confirmation failed, and some
		// field was newly filled or explicitly confirmed.
		if (dialog.getDialogState().isNiceReactionAllowed()
				&& (dialog.getReaction() == null)
				&& (dialog.getResultHandler().getHighestConfidence() >= dialog.getApp().getPredictionCountMinimumThreshold())
                && (!dialog.getTrackers().someFieldConfirmationFailed())
				&& (dialog.getTrackers().someFieldChangedFromUndefined()
						|| dialog.getTrackers().someFieldExplConfirmed())) {
			// nice user reaction
			dialog.getLogger().logInfo("DIALOG_NICE_USER_RESPONSE_EVENT GENERATED!");

			Reaction nice = reactions.getReaction(DialogEvent.DIALOG_NICE_USER_RESPONCE_EVENT);
			if (nice != null && nice.getEventType() != null) {
				dialog.getLogger().log("Adding reaction:" + nice.toString() + " to the action");
				action.setPrePromptMessage(nice.getPromptID(dialog.getDialogState(),
						dialog.getFieldList().getLocale().getLocaleValue(), dialog));
				action.setActionPrePromptName("Reaction: " + nice.getName());
				// Once nice is stored as the dialog's reaction, a later call fails the
				// null-reaction test above and adds nothing more.
				dialog.setReaction(nice);
			}
		}
	}

	/**
	 * Realizes each prompt of the action, writes it back into the action's list in place, and
	 * appends it to one combined prompt.
	 */
	public PromptID getDynamicPrompt(PromptAction action, FieldsContainer container, DialogLogger logger) {
		PromptID dynamicPrompt = new PromptID();

		List<PromptID> list = action.getPrompt().getListOfPrompts();
		// A null or empty list gives a new empty PromptID.
		if(CollectionUtils.isEmpty(list)) {
			return new PromptID();
		}

		for (int i = 0; i < list.size(); i++) {
			PromptID realizedPrompt = getDynamicPrompt(list.get(i), container, logger);
			list.set(i, realizedPrompt);
			realizedPrompt.setPromptUrls(promptLibrary);
			dynamicPrompt.postAdd(realizedPrompt, true);
		}
		return dynamicPrompt;
	}

	public PromptID getDynamicPrompt(PromptID prompt, FieldsContainer container, DialogLogger logger) {

		if (prompt == null) {
			return new PromptID();
		}

		if (!prompt.isDynamic()) {
			// A static prompt is returned as the same instance, unchanged.
			return prompt;
		}

		StringBuilder logMsg = new StringBuilder("Binding(s) -> ");
		// bindings gets one value per field name, in the order findFields returns the names.
		List<String> fields = promptLibrary.findFields(prompt);

		// single loop through fields: lookup value, build log message, collect bindings
		PromptID[] bindings = new PromptID[fields.size()];
		int bindingIndex = 0;
		for (String fieldName : fields) {
			PromptID promptID = container.getFieldRealizedValue(fieldName);
			bindings[bindingIndex++] = promptID;
			logMsg.append(" field:").append(fieldName);
		}
		logger.log(logMsg.toString());

		// bind the field values into the prompt
		PromptID realizedPrompt = promptLibrary.bindPrompt(prompt, bindings, logger);
		// The realized prompt counts as sensitive if any bound field value is sensitive.
		realizedPrompt.setSensitivityLevel(Arrays.stream(bindings).anyMatch(PromptID::isSensitive));
		return realizedPrompt;
	}
}
