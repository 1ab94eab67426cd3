/*
 * Wraps the list of custom IVR variables with a readOnFirstStep flag and prints both for logs.
 */
package com.jalsator.diamant.application.appdata;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class CustomIVRVariables {
	
	private List<CustomIVRVariable> customIVRVariableList;
	private boolean readOnFirstStep;
	
	public CustomIVRVariables(List<CustomIVRVariable> customIVRVariableList, boolean readOnFirstStep) {
		this.customIVRVariableList = customIVRVariableList;
		this.readOnFirstStep = readOnFirstStep;
	}

	public List<CustomIVRVariable> getCustomIVRVariableList() {
		return customIVRVariableList;
	}
	
	@Override
	public String toString() {		
		String ret = "CustomIVRVariables --> \n";
		ret += "\n\treadOnFirstStep: " + readOnFirstStep;
		// A null or empty list prints only the header and the flag.
		if (!CollectionUtils.isEmpty(customIVRVariableList)) {
			for (CustomIVRVariable customIVRVariable : customIVRVariableList) {
					ret += customIVRVariable.toString();
			}
		}
		return ret;
	}

}
