/*
 * Ambiguity holding only the base name, solver slot and prompt; it ignores values passed to
 * setAmbValues and reports a null value and zero confidence.
 */
package com.jalsator.diamant.dialog.knowledgebase.ambiguities;

import com.jalsator.diamant.dialog.promptlibrary.PromptID;

public class PlainValueAmbiguity extends Ambiguity {

	public PlainValueAmbiguity(String name, String solverslot,
			PromptID prompt) {

		super(name, solverslot, prompt);
	}

	@Override
	public Ambiguity getCopy() {
		
		return null;
	}

	@Override
	public void setAmbValues(int ambSet, String value, float conf) {
		
		

	}

	@Override
	public String getAmbValue() {
		
		return null;
	}

	@Override
	public float getAmbConf() {
		
		return 0;
	}

}
