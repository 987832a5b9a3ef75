/*
 * Adapts the facade contract to JavaMail. The constructor turns the configuration into one
 * Session, and both send methods share it. The blocking method passes the session's mail.from as
 * sender to a one-shot action and runs it on the caller's thread. The listener method hands the
 * same data to an action that runs on its own thread. Session properties are fixed at
 * construction, while the SMTPS path in the actions reads server and credentials again from the
 * same configuration object.
 */
package com.cynoro.lambdajmail.sendmailfacade.plain;

import com.cynoro.lambdajmail.sendmailfacade.delegate.SendMailFacadeDelegate;
import com.cynoro.lambdajmail.sendmailfacade.exceptions.IncorrectEmailAddressException;
import com.cynoro.lambdajmail.sendmailfacade.plain.actions.SendMailAction;
import com.cynoro.lambdajmail.sendmailfacade.plain.actions.SendMailAsynchronouslyAction;
import com.cynoro.lambdajmail.util.EmailSenderListener;
import com.cynoro.lambdajmail.util.UserPasswordAuthenticator;
import com.cynoro.lambdajmail.util.configuration.MailFacadeConfiguration;
import com.cynoro.util.exceptions.InternalErrorException;

import java.util.Properties;

import javax.mail.Session;

public class JavaMailSendMailFacadeDelegate implements SendMailFacadeDelegate {

	/**
	 * Set only by configure, which the constructor runs before any send can use it.
	 */
	private Session session;
	private MailFacadeConfiguration mailConfiguration;
	
	public JavaMailSendMailFacadeDelegate(MailFacadeConfiguration mailConfiguration) {
		this.mailConfiguration = mailConfiguration;
		configure();
	}

	@Override
	public void sendMail(String to, String subject, String content, String type) throws IncorrectEmailAddressException, InternalErrorException {
		SendMailAction action = new SendMailAction(session, to, session.getProperty("mail.from"), subject, content, type, mailConfiguration);
		action.execute();
	}
	
	@Override
	public void sendMail(String to, String subject, String content, String type, EmailSenderListener listener) {
		SendMailAsynchronouslyAction action = new SendMailAsynchronouslyAction(session, to, subject, content, type, listener, mailConfiguration);
		action.execute();
	}
	
	private void configure() {
		// The protocol's representation is spliced into keys of the form mail.<protocol>.host, so
		// it must match the JavaMail protocol name for those keys to be read.
		String protocol = mailConfiguration.getProtocol().getRepresentation();
		
		Properties props = new Properties();
		props.setProperty("mail.from", mailConfiguration.getSender());
		props.setProperty("mail." + protocol + ".host", mailConfiguration.getServerName());
		// -1 means no port is configured, which leaves JavaMail's default port for the protocol.
		if (mailConfiguration.getServerPort() != -1) {
			props.setProperty("mail." + protocol + ".port", mailConfiguration.getServerPort() + "");
		}
		String login = mailConfiguration.getLogin();
		// A null or empty login is left out of the properties.
		if (login != null && "".compareTo(login) != 0) {
			props.setProperty("mail." + protocol + ".user", mailConfiguration.getLogin());
		}
		String password = mailConfiguration.getPassword();
		// Authentication is switched on only for a nonempty password, and the authenticator then
		// gets the login even if it is null or empty.
		if (password != null && "".compareTo(password) != 0) {
			props.setProperty("mail." + protocol + ".auth", "true");
			this.session = Session.getInstance(props, new UserPasswordAuthenticator(login, password));
		}
		else {
			this.session = Session.getInstance(props);
		}
	}
	
}
