package com.jalsator.diamant.dialog.knowledgebase;

import com.jalsator.diamant.custommodule.response.OutputMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each n-best entry is {field name, method name}, so toString reads indexes 0 and 1 of every
 * array.
 */
public class KnowledgeBase {

	/**
	 * List of n-best validation entries:
	 * each element holds a field name
	 * and its corresponding method name.
	 */
	private List<String[]> nBestList = new ArrayList<String[]>();
	
	// output messages by message key
	private Map<String, List<OutputMessage>> outputMessagesByMessage = new HashMap<String, List<OutputMessage>>();
	
	
	public String toString(){
		StringBuilder strRep = new StringBuilder("KB:> Known dialog field's relations:\n");
		
		if (!nBestList.isEmpty()){
			strRep.append("\n Fields that need nBestValidation: \n");
			for(String[] nBestElement: nBestList){
				strRep.append("\n --> Field: ").append(nBestElement[0]).append(", method: ").append(nBestElement[1]);
			}
		}

		return strRep.toString();
	}

	// Delegates to the output messages map
	public void addOutputMessages(String key, List<OutputMessage> outputMessages){
		// Replaces any list already stored under the key.
		outputMessagesByMessage.put(key, outputMessages);
	}

	// Delegates to the output messages map
	public List<OutputMessage> getListOfOutputMessagesByMessage(String key){
		// Gives null for a key never added.
		return this.outputMessagesByMessage.get(key);
	}
	
	// Setters
	public void setNBestValidationList(List<String[]> nbestList){
		// Keeps the given list itself, so later changes to it show here.
		this.nBestList = nbestList;
	}
	
	// Getters	
	public List<String[]> getNBestList() {
		return nBestList;
	}


}
