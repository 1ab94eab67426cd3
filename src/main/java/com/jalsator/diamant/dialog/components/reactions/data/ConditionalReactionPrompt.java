/*
 * Pairs a prompt ID with polarity and speech-act conditions and tests a field's value against
 * either pair. The string constructor splits each comma-separated spec into accepted and forbidden
 * lists, where a leading "!" marks a forbidden value. isTrueWithPolarity and isTrueWithSpeechAct
 * share one rule: some accepted option must match and no forbidden value may equal the value. A
 * prompt marked selected matches nothing. getCopy passes the same list objects to the copy, so
 * changes to a list show in both.
 */
package com.jalsator.diamant.dialog.components.reactions.data;

import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ConditionalReactionPrompt {
	private List<String> polarity;
	private List<String> negatedPolarity;
	private List<String> speechAct;
	private List<String> negatedSpeechAct;
	private PromptID promptID;
	private boolean selected;

	/**
	 * The lists are created before parsing because parsePolarity and parseSpeechAct add into them.
	 */
	public ConditionalReactionPrompt(
			PromptID promptID, String polarity, String speechAct) {
		this.polarity = new ArrayList<>();
		this.negatedPolarity = new ArrayList<>();
		this.speechAct = new ArrayList<>();
		this.negatedSpeechAct = new ArrayList<>();
		parsePolarity(polarity);
		parseSpeechAct(speechAct);
		this.promptID = promptID;
		selected = false;
	}

	public ConditionalReactionPrompt(List<String> polarity, List<String> negatedPolarity, List<String> speechAct,
			List<String> negatedSpeechAct,
			PromptID promptID, boolean selected) {
		this.polarity = polarity;
		this.negatedPolarity = negatedPolarity;
		this.speechAct = speechAct;
		this.negatedSpeechAct = negatedSpeechAct;
		this.promptID = promptID;
		this.selected = selected;
	}

	public ConditionalReactionPrompt getCopy() {
		return new ConditionalReactionPrompt(polarity, negatedPolarity, speechAct, negatedSpeechAct, promptID, selected);
	}

	/**
	 * StringUtils.split returns null for a null spec, which becomes an empty array, and it drops
	 * empty tokens, so "a,,!b" gives polarity [a] and negatedPolarity [b].
	 */
	private void parsePolarity(String polarity) {
		String[] polarityOptions = StringUtils.split(polarity, ",");
		if (polarityOptions == null) {
			polarityOptions = new String[0];
		}
		for (String option : polarityOptions) {
			// A lone "!" adds an empty string to the forbidden list.
			if (option.startsWith("!")){
				negatedPolarity.add(option.substring(1));
			}
			else{
				this.polarity.add(option);
			}
		}
	}

	private void parseSpeechAct(String speechAct) {
		String[] speechActOptions = StringUtils.split(speechAct, ",");
		if (speechActOptions == null) {
			speechActOptions = new String[0];
		}
		for (String option : speechActOptions) {
			if (option.startsWith("!")){
				negatedSpeechAct.add(option.substring(1));
			}
			else{
				this.speechAct.add(option);
			}
		}
	}

	public boolean isTrueWithPolarity(Field reference) {
		return evaluateCondition(reference, polarity, negatedPolarity);
	}

	public boolean isTrueWithSpeechAct(Field reference) {
		return evaluateCondition(reference, speechAct, negatedSpeechAct);
	}

	/**
	 * Options checked in order: "*" or an exact match accepts any value, "+" accepts any value
	 * except "undefined", and "-" accepts only "undefined". A null or empty accepted list accepts
	 * every value. For example, accepted ["+"], forbidden ["x"] and value "x" gives true && false,
	 * so false.
	 */
	private boolean evaluateCondition(Field reference, List<String> acceptedValues, List<String> forbiddenValues) {
		boolean conditionEvaluation = false;
		boolean forbiddenConditionEvaluation = true;
		// Both flags still hold their initial values here, so a selected prompt always yields
		// false.
		if (selected) {
			return conditionEvaluation && forbiddenConditionEvaluation;
		}
		String value = reference.getFieldInstanceValue();
		if (acceptedValues == null || acceptedValues.isEmpty()) {
			// no value constraint.
			conditionEvaluation = true;
		} else{
			for (String option : acceptedValues) {
				if (option.equals("*") || option.equals(value)) {
					conditionEvaluation = true;
					break;
				} else if (option.equals("+") && !"undefined".equals(value)) {
					conditionEvaluation = true;
					break;
				} else if (option.equals("-") && "undefined".equals(value)) {
					conditionEvaluation = true;
					break;
				}
			}
		}
		// Forbidden values match by exact equality only; "*", "+" and "-" have no special meaning
		// here.
		for (String option : forbiddenValues) {
			if(option.equals(value)){
				forbiddenConditionEvaluation = false;
				break;
			}
		}
		return conditionEvaluation && forbiddenConditionEvaluation;
	}

	public List<String> getPolarity() {
		return polarity;
	}

	public void setPolarity(List<String> polarity) {
		this.polarity = polarity;
	}

	public List<String> getSpeechAct() {
		return speechAct;
	}

	public PromptID getPromptID() {
		return promptID;
	}

	public boolean hasBeenSelected() {
		return selected;
	}

	public void setHasBeenSelected(boolean selected) {
		this.selected = selected;
	}
	
}
