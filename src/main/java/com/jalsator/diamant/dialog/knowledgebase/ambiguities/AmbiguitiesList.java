/*
 * List of ambiguities that also tracks one active ambiguity, the slot it concerns and an optional
 * typed suggestion; hasSuggestion and hasActiveAmb report that state, and resetActiveAmbs clears
 * it.
 */
package com.jalsator.diamant.dialog.knowledgebase.ambiguities;

import com.jalsator.diamant.utils.GenericList;

public class AmbiguitiesList extends GenericList<Ambiguity> {

	/**
	 * Zero means no suggestion; hasSuggestion treats any larger type as a suggestion.
	 */
	private static final int NO_SUGGESTION_TYPE = 0;
	public static final int SLOT_SUGGECTION = 1;
	public static final int VALUE_SUGGECTION = 2;
	public static final int VALUE_ACCEPT_ALL = 3;

	private String suggestion = "";
	private int suggestionType = NO_SUGGESTION_TYPE;

	private Ambiguity activeAmb = null;
	private String ambSlot;

	@Override
	public AmbiguitiesList getCopy() {

		AmbiguitiesList copy = new AmbiguitiesList();

		// Each element is copied through its own getCopy; the suggestion, active ambiguity and
		// slot are not carried over.
		for (Ambiguity amb : this.list())
			copy.add(amb.getCopy());

		return copy;
	}
	
	@Override
	public String toString(){
		StringBuilder strRep=new StringBuilder();
		
		if(this.size()==0)
			return "Empty AmbiguitiesList";
		
		for(Ambiguity amb:this.list())
			strRep.append(amb).append("\n");
		
		
		return strRep.toString();
	}

	public void setSuggestion(int type, String sug) {

		suggestionType = type;
		suggestion = sug;
	}

	public void setActiveAmb(Ambiguity activeAmb) {

		this.activeAmb = activeAmb;
	}

	public void resetActiveAmbs() {

		// The suggestion text stays; only its type is reset, which is enough for hasSuggestion to
		// return false.
		suggestionType = NO_SUGGESTION_TYPE;
		activeAmb =null;
		ambSlot = "";
	}

	public boolean hasSuggestion() {

		return (suggestionType > NO_SUGGESTION_TYPE);
	}

	public boolean hasActiveAmb() {

		return (activeAmb != null);
	}

	public int getSuggestionType() {

		return suggestionType;
	}

	public String getSuggestion() {

		return suggestion;
	}

	public Ambiguity getActiveAmb() {

		return activeAmb;
	}
	
	
	public String getAmbSlot(){
		
		return ambSlot;
	}
	
	
	public void setAmbSlot(String slot){
		
		ambSlot = slot;
	}
}
