/*
 * Checked exception carrying a message and no cause.
 */
package com.cynoro.util.exceptions;

public class ModelException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public ModelException(String message) {
		super(message);
	}
	
}
