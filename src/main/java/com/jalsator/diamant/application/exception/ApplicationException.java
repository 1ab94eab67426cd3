package com.jalsator.diamant.application.exception;

/**
 * Thrown when an application's configuration is invalid or the application cannot be handled.
 */
public class ApplicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationException(String err) {
		super(err);
	}

}
