/*
 * Callback for asynchronous sends: done after delivery, or one error overload for a bad address or
 * an internal failure.
 */
package com.cynoro.lambdajmail.util;

import com.cynoro.lambdajmail.sendmailfacade.exceptions.IncorrectEmailAddressException;
import com.cynoro.util.exceptions.InternalErrorException;

public interface EmailSenderListener {
	
	public void done();
	
	public void error(IncorrectEmailAddressException ex);

	public void error(InternalErrorException ex);
	
}
