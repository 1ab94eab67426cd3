/*
 * Pairs a count of simultaneous analyzers with a map of workflow properties, both fixed at
 * construction.
 */
package com.jalsator.diamant.application.appdata;

import java.util.Map;

public class WorkFlowConfiguration {

	private Map<String, String> workFlowProperties;
	private int simultaneousAnalyzers;
	
	public WorkFlowConfiguration(int simultaneousAnalyzers, Map<String, String> properties) {
		this.simultaneousAnalyzers = simultaneousAnalyzers;
		// The map is stored by reference, so later changes the caller makes to it are visible
		// through getWorkFlowProperties.
		this.workFlowProperties = properties;
	}
	
	public Map<String, String> getWorkFlowProperties() {
		return workFlowProperties;
	}
	
	public int getSimultaneousAnalayzers() {
		return simultaneousAnalyzers;
	}
		
}
