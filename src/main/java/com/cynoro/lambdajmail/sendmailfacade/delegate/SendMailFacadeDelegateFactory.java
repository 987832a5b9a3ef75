/*
 * Static factory that hides which delegate is used; each call builds a new JavaMail delegate,
 * which configures its own mail session.
 */
package com.cynoro.lambdajmail.sendmailfacade.delegate;

import com.cynoro.lambdajmail.sendmailfacade.plain.JavaMailSendMailFacadeDelegate;
import com.cynoro.lambdajmail.util.configuration.MailFacadeConfiguration;

public final class SendMailFacadeDelegateFactory {
	
	private SendMailFacadeDelegateFactory() {
	}
	
	public static SendMailFacadeDelegate getDelegate(MailFacadeConfiguration mailFacadeConfiguration) {
		return new JavaMailSendMailFacadeDelegate(mailFacadeConfiguration);
	}

}
