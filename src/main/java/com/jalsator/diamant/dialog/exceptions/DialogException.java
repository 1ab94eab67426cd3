package com.jalsator.diamant.dialog.exceptions;

import java.io.Serializable;

/**
 * DialogException represents an exception thrown
 * by the dialog component.
 *
 * @see  Exception
 */
public class DialogException extends Exception implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable; changing it makes previously serialized
	 * ones fail to load.
	 */
	private static final long serialVersionUID = -3636711722503669692L;

	/**
	 * Create a new instance of DialogException.
	 *
	 * @param err The string with the exception description.
	 */
	public DialogException(String err) {
		super(err);	
	}
	
	
}
