/*
 * Ambiguity over a single slot whose matched values accumulate into one comma-separated string,
 * keeping the confidence of the latest call; resetChecks clears both.
 */
package com.jalsator.diamant.dialog.knowledgebase.ambiguities;

import com.jalsator.diamant.dialog.promptlibrary.PromptID;

import java.util.ArrayList;

public class AcceptAmbiguity extends Ambiguity {

	private String slot;
	private float ambConf;
	private String ambValue;

	public AcceptAmbiguity(String askAcceptName, String slot, String solverslot,
			PromptID prompt) {

		super(askAcceptName, solverslot, prompt);

		this.slot = slot;

		slots = new ArrayList<String>();
		slots.add(slot);

		// Starting empty lets the first setAmbValues store its value without a leading separator.
		ambValue = "";

		type = Ambiguity.ACCEPT_AMBIGUITY;
	}

	@Override
	public float getAmbConf() {
		return ambConf;
	}

	@Override
	public String getAmbValue() {
		return ambValue;
	}

	@Override
	public Ambiguity getCopy() {

		// The copy keeps only the configuration; gathered values and confidence start afresh.
		return new AcceptAmbiguity(name, slot, solverSlot,
				prompt != null ? prompt.getCopy() : null);
	}

	@Override
	public void setAmbValues(int ambSet, String value, float conf) {
		// The ambSet index is ignored here; values "x" then "y" give "x, y".
		this.ambConf = conf;
		if (ambValue.length() == 0)
			ambValue = value;
		else
			ambValue += ", " + value;
	}

	public String getSlot() {

		return this.slot;

	}

	@Override
	public void resetChecks() {

		super.resetChecks();
		ambConf = 0;
		ambValue = "";
	}
}
