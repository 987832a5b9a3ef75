/*
 * Checked model error carrying the rejected address, which the senders fill with either the
 * recipient string or the session's configured sender.
 */
package com.cynoro.lambdajmail.sendmailfacade.exceptions;

import com.cynoro.util.exceptions.ModelException;

public class IncorrectEmailAddressException extends ModelException {

	private static final long serialVersionUID = 1L;
	private String targetEmail;
	
	public IncorrectEmailAddressException(String targetEmail) {
		super("Incorrect target email exception => targetEmail = " + targetEmail);
		this.targetEmail = targetEmail;
	}
	
	public String getTargetEmail() {
		return targetEmail;
	}
	
}
