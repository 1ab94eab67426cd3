/*
 * Immutable holder for an operator transfer: an id, a target, a reason and attached data, fixed at
 * construction and exposed through getters only. The five string constants sit beside the fields,
 * but nothing in this class checks reason against them.
 */
package com.jalsator.diamant.application.transfer;

public class TransferToOperator {

	public final static String TRANSFER_TO_OPERATOR_ERRORS         = "Errors";
	public final static String TRANSFER_TO_OPERATOR_REJECTIONS     = "Rejections";
	public final static String TRANSFER_TO_OPERATOR_USER_REQUEST   = "UserRequest";
	public final static String TRANSFER_TO_OPERATOR_CRITICAL_ERROR = "CriticalError";
	public final static String TRANSFER_TO_OPERATOR_SETUP_ERROR    = "SetupError";

	private String id;
	private String target;
	private String reason;
	private String attachedData;

	/**
	 * The dial argument becomes the target and userDataForXML becomes the attached data; arguments
	 * are stored as given, nulls included.
	 */
	public TransferToOperator(String id, String dial, String reason, String userDataForXML) {
		this.id = id;
		this.target = dial;
		this.reason = reason;
		this.attachedData = userDataForXML;
	}

	public TransferToOperator() {
		// Empty strings rather than nulls, so every getter on a no-argument instance returns "".
		this("", "", "", "");
	}

	public String getId() {return id;}

	public String getTarget() {return target;}

	public String getReason() {return reason;}

	public String getAttachedData() {return attachedData;}

}
