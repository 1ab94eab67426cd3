/*
 * Throwable carrying a numeric type code, one of the two constants below, and a message that
 * getMessage returns in place of the superclass's empty one.
 */
package com.jalsator.diamant.dialog.exceptions;

public class ResultError extends Throwable{

	private static final long serialVersionUID = 1L;
	
	public static final int LOW_CONFIDENCE = 0;
	public static final int LOW_SCORING = 1;
	
	private final int type;
	private final String message;
	
	public ResultError(int type, String message) {
		super();
		this.type = type;
		this.message = message;
	}

	public int getType() {
		return type;
	}

	@Override
	public String getMessage() {
		return message;
	}
	
	
	
}
