package com.jalsator.diamant.hubot.exception;

/**
 * Thrown by the application API when a request on an application cannot be served.
 */
public class ApplicationApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationApiException(String err) {
		super(err);
	}

}
