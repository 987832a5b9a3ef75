/*
 * Checked exception whose only content is the wrapped cause.
 */
package com.cynoro.util.exceptions;

public class InternalErrorException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public InternalErrorException(Exception cause) {
		super(cause);
	}
	
}
