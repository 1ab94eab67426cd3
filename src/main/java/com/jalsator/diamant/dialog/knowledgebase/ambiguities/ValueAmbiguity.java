/*
 * Ambiguity about which of several candidate values fills one slot. Each candidate has a raw
 * string of comma-separated variants; setAmbValues marks candidates as seen, ambStands reports
 * whether all have been seen, and findSuggestedValue maps a variant back to its candidate.
 */
package com.jalsator.diamant.dialog.knowledgebase.ambiguities;

import com.jalsator.diamant.dialog.promptlibrary.PromptID;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ValueAmbiguity extends Ambiguity {
	
	private String slot;
	private List<String> values;
	private List<String> rawValues;
	/**
	 * Entry i holds the trimmed variants of rawValues entry i, aligned with values by index.
	 */
	private List<List<String>> tokenizedValues;
	
	private float ambConf;
	private boolean[] checked;

	public ValueAmbiguity(String name, String slot, List<String> values, List<String> rawValues, String solverslot, PromptID prompt) {
		
		super(name, solverslot, prompt);
		
		this.slot = slot;
		
		slots = new ArrayList<String>();
		slots.add(slot);
		
		this.values = values;

        tokenizedValues = new ArrayList<>();
        // rawValues needs at least as many entries as values; for example "red, crimson" becomes
        // [red, crimson].
        for (int i = 0; i < values.size(); i++) {
            List<String> tokens = new ArrayList<>();
            String rawValue = rawValues.get(i);
            StringTokenizer st = new StringTokenizer(rawValue, ",");

            while (st.hasMoreTokens()) {
                tokens.add(st.nextToken().trim());
            }
            tokenizedValues.add(tokens);
        }
		
		this.rawValues = rawValues;
		
		type = Ambiguity.VALUE_AMBIGUITY;
		
		// The array must exist before resetChecks, whose override walks it.
		checked =  new boolean[values.size()];
		
		resetChecks();
	}





	public String getSlot() {
		return slot;
	}

	public List<String> getValues() {
		return values;
	}
	
	
	public String toString(){
		
		String rep = " --> Value-Ambiguity name: " + name + ": entityName: " + slot +  ", values: " + values.toString() + " solverSlot: " + solverSlot;
		
		rep = rep + "\n ---- Prompt: " + prompt.toString();
		
		return  rep;
	}

	
	@Override
	public Ambiguity getCopy() {
		
		// The copy shares the value lists and starts with no candidates checked.
		return new ValueAmbiguity(name, slot, values, rawValues, solverSlot, prompt.getCopy());
	}



	@Override
	public void resetChecks(){
		
		for(int i=0; i<checked.length; i++)
			checked[i] = false;
		
		super.resetChecks();
	}
	
	
	public boolean ambStands(){
		
		// True only once every candidate is checked; with no candidates it is true at once.
		for(int i=0; i<checked.length; i++)
			if(checked[i]==false)
				return false;
		
		return true;
	}
	
	@Override
	public void setAmbValues(int ambSet, String value, float conf) {
		
		// Only the first equal candidate is marked; an unknown value changes nothing.
		for(int i=0; i<values.size(); i++){
			
			if(values.get(i).equals(value)){
				checked[i] = true;
				
				ambConf = conf;
				
				super.addAmbSet(ambSet);
				break;
			}
		}
	}
	
	
	@Override
	public float getAmbConf() {

		return ambConf;
	}

	
	
	@Override
	public String getAmbValue() {
		
		String val = "";
		
		if(values.isEmpty())
			return val;
		
		for(int i=0; i<values.size(); i++)
			val += values.get(i) + " -A- ";
		
		// Strips the trailing five-character separator: [a, b] gives "a -A- b -A- " and then "a
		// -A- b".
		val = val.substring(0, val.length()-5);
		
		return val;
	}
	

    public String findSuggestedValue(String value) {
        int i = 0;

        // Returns the first candidate whose variant list holds the exact string, or null if none
        // does.
        for (List<String> tokenList : tokenizedValues) {
            if (tokenList.contains(value)) {
                return values.get(i);
            }
            i++;
        }
        return null;
    }
}
