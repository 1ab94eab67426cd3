/*
 * Base for ambiguity kinds, holding a name, the slots involved, a solver slot, a prompt and the
 * set indexes recorded by addAmbSet; subclasses set the type code and decide how values and
 * confidence are stored.
 */
package com.jalsator.diamant.dialog.knowledgebase.ambiguities;

import com.jalsator.diamant.dialog.promptlibrary.PromptID;

import java.util.ArrayList;
import java.util.List;

public abstract class Ambiguity {
	
	public static final int SLOT_AMBIGUITY=0;
	public static final int VALUE_AMBIGUITY=1;
	public static final int ACCEPT_AMBIGUITY=2;
	public static final int INTENT_AMBIGUITY=3;
	
	protected int type;
	protected String name;
	protected List<String> slots;
	protected String solverSlot;
	protected PromptID prompt;
	/**
	 * Null until resetChecks runs, so resetChecks must be called before addAmbSet or getAmbSets is
	 * relied on.
	 */
	protected List<Integer> ambSets;
	
	
	
	
	public Ambiguity(String name, String solverSlot, PromptID prompt) {
		
		this.name = name;
		this.solverSlot = solverSlot;
		this.prompt = prompt;
		
		this.slots = new ArrayList<String>();
	}
	
	
	
	
	public int getType() {
		return type;
	}
	public String getName() {
		return name;
	}
	public String getSolverSlot() {
		return solverSlot;
	}
	
	public PromptID getPrompt() {
		return prompt;
	}
	
	
	
	public List<String> getSlots() {
		return slots;
	}
	
	
	public int slotsInvolved(){
		
		return slots.size();
	}
	
	
	public abstract Ambiguity getCopy();
	
	
	public abstract void setAmbValues(int ambSet, String value, float conf);
	
	
	public abstract String getAmbValue();
	
	
	public abstract float getAmbConf();
	
	
	public List<Integer> getAmbSets(){
		
		return ambSets;
	}
	
	
	public void resetChecks(){
		
		// Replaces rather than clears the list, so a list obtained earlier from getAmbSets keeps
		// its old contents.
		ambSets = new ArrayList<Integer>();
	}
	
	
	public void addAmbSet(int index){
		
		// Duplicate indexes are skipped, so each set appears once.
		if(!ambSets.contains(index)){
			ambSets.add(index);
		}
	}
}
