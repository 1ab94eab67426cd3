package com.jalsator.diamant.exceptions;

/**
 * Thrown when the platform or one of its managers cannot be initialized.
 */
public class InitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InitializationException(String err) {
		super(err);
	}

	public InitializationException(String err, Throwable cause) {
		super(err, cause);
	}

}
