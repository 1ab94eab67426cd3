package com.jalsator.diamant.license;

/**
 * Thrown when no dialog licence can be acquired.
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String err) {
		super(err);
	}

}
