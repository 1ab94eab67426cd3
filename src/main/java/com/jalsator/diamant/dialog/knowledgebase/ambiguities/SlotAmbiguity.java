/*
 * Ambiguity across several slots, keeping the value and confidence from the latest setAmbValues
 * call and recording each set index.
 */
package com.jalsator.diamant.dialog.knowledgebase.ambiguities;

import com.jalsator.diamant.dialog.promptlibrary.PromptID;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class SlotAmbiguity extends Ambiguity {
	
	private String ambValue;
	private float ambConf;

	public SlotAmbiguity(String name, List<String> slots, String solverslot, PromptID prompt) {
		
		super(name, solverslot, prompt);
		
		// The caller's list is used directly, replacing the empty list made by the base
		// constructor.
		this.slots = slots;
		
		type = Ambiguity.SLOT_AMBIGUITY;
	}


	
	
	@Override
	public void setAmbValues(int ambSet, String value, float conf) {
		
		// Each call overwrites the previous value and confidence; addAmbSet needs resetChecks to
		// have run first.
		ambValue = value;
		ambConf = conf;
		super.addAmbSet(ambSet);
	}

	
	@Override
	public float getAmbConf() {
		
		return ambConf;
	}

	
	@Override
	public String getAmbValue() {
		
		return ambValue;
	}
	
	
	
	public String toString(){
		
		String rep = " --> Slot-Ambiguity name: " + name + ": slots: " + slots.toString() + " solverSlot: " + solverSlot;
		
		rep = rep + "\n ---- Prompt: " + prompt.toString();
		
		return  rep;
	}




	@Override
	public SlotAmbiguity getCopy() {
		List<String> newSlots=new ArrayList<String>();
		// A null or empty slot list yields an empty list in the copy; this copy and toString both
		// need a non-null prompt.
		if (CollectionUtils.isNotEmpty(slots))
			slots.stream().forEach(s->newSlots.add(s));
		
		return new SlotAmbiguity(name,newSlots,solverSlot,prompt.getCopy());
	}
}
