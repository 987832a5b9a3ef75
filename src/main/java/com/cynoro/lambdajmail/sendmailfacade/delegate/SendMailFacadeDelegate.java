/*
 * Contract for sending one mail, either blocking and throwing on failure, or reporting the outcome
 * to a listener.
 */
package com.cynoro.lambdajmail.sendmailfacade.delegate;

import com.cynoro.lambdajmail.sendmailfacade.exceptions.IncorrectEmailAddressException;
import com.cynoro.lambdajmail.util.EmailSenderListener;
import com.cynoro.util.exceptions.InternalErrorException;

public interface SendMailFacadeDelegate {

	public void sendMail(String to, String subject, String content, String type) throws IncorrectEmailAddressException, InternalErrorException;
	/**
	 * Declares no checked exceptions, so callers learn of failures only through the listener.
	 */
	public void sendMail(String to, String subject, String content, String type, EmailSenderListener listener);
	
}
