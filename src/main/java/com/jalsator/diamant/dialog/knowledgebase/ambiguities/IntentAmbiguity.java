/*
 * Ambiguity between intents rather than slot values: it has no solver slot or prompt, ignores
 * setAmbValues, and reports a null value and zero confidence.
 */
package com.jalsator.diamant.dialog.knowledgebase.ambiguities;

public class IntentAmbiguity extends Ambiguity {

	private String ambiguousIntent;

	public IntentAmbiguity(String name, String ambiguousIntent) {
		
		super(name, null, null);
		
		this.ambiguousIntent = ambiguousIntent;
		
		type = Ambiguity.INTENT_AMBIGUITY;
	}

	
	@Override
	public Ambiguity getCopy() {
		
		// The copy carries only the name and the ambiguous intent.
		return new IntentAmbiguity(name,ambiguousIntent);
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
	
	
	public String getAmbiguousIntent(){
		
		return ambiguousIntent;
	}
	
	
	@Override
	public String toString(){
		
		String rep = " --> Intent-Ambiguity name: " + name + ": ambiguous intent: " + ambiguousIntent;

		return  rep;
	}

}
