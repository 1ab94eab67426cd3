package com.jalsator.diamant.modules.nlu;

/**
 * Model
 *
 * A {@link InterpretationCase} object represents a Case for interpretation of
 * first, some or all SemanticResults It has the name for the workflow that
 * the case is related to
 *
 */
public class InterpretationCase {
	
	/**
	 * Workflow name
	 */
	private final String workFlowID;

	/**
	 * Holds only the workflow name the case applies to.
	 */
	public InterpretationCase(String workFlowID) {
		this.workFlowID = workFlowID;
	}

	/**
	 * The copy shares the same immutable name string.
	 */
	public InterpretationCase getCopy() {
		return new InterpretationCase(this.workFlowID);
	}

	/**
	 * @return the workFlowID
	 */
	public String getWorkFlowID() {
		return workFlowID;
	}

	@Override
	public String toString() {
		return "workFlowID: " + workFlowID;
	}

}
