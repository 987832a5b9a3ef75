/*
 * Sends one mail on a new thread and reports the outcome through an EmailSenderListener instead of
 * throwing. execute starts a thread whose run mirrors the synchronous action: check the
 * recipients, build a UTF-8 message, deliver it, then call done. Each checked failure becomes one
 * of the listener's error calls. A run therefore ends with one listener call unless an unchecked
 * exception escapes.
 */
package com.cynoro.lambdajmail.sendmailfacade.plain.actions;

import com.cynoro.lambdajmail.sendmailfacade.exceptions.IncorrectEmailAddressException;
import com.cynoro.lambdajmail.util.EmailSenderListener;
import com.cynoro.lambdajmail.util.Utils;
import com.cynoro.lambdajmail.util.configuration.MailFacadeConfiguration;
import com.cynoro.util.exceptions.InternalErrorException;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SendMailAsynchronouslyAction implements Runnable {
	
	private Session session;
	private String to;
	private String subject;
	private String content;
	private String type;
	/**
	 * Invoked on the worker thread started by execute, not on the caller's thread.
	 */
	private EmailSenderListener listener;
	private MailFacadeConfiguration mailFacadeConfiguration; 

	public SendMailAsynchronouslyAction(Session session, String to, String subject, String content, String type, EmailSenderListener listener, MailFacadeConfiguration mailFacadeConfiguration) {
		this.session = session;
		this.to = to;
		this.subject = subject;
		this.content = content;
		this.type = type;
		this.listener = listener;
		this.mailFacadeConfiguration = mailFacadeConfiguration;
	}
	
	/**
	 * Sends the mail on a new thread; errors are reported to the listener.
	 */
	public void execute() {
		// Uses a fresh thread per mail, so execute returns before the check or the send takes
		// place.
		new Thread(this).start();
	}
	
	@Override
	public void run() {
		// The check runs on the worker thread, so even a malformed recipient is reported through
		// the listener, not thrown to the caller.
		if (!Utils.isValidEmailAddress(to)) {
			listener.error(new IncorrectEmailAddressException(to));
			return;
		}
		
		MimeMessage message = new MimeMessage(session);
        try {
        	message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        	// From is the session's mail.from, the configured sender.
        	message.setFrom();
		    message.setSubject(subject, "UTF-8");
		    message.setContent(content, type + ";charset=UTF-8");
		    message.setSentDate(new Date());
		    sendMail(message, to);
		    // Reached only after delivery succeeds.
		    listener.done();
		} 
        catch (AddressException e) {
        	// Ordered before MessagingException because AddressException extends it.
        	listener.error(new IncorrectEmailAddressException(to));
        } 
        catch (MessagingException e) {
        	listener.error(new InternalErrorException(e));
		}
        catch (IncorrectEmailAddressException e) {
        	listener.error(e);
		}
        catch (InternalErrorException e) {
			listener.error(e);
		}
	}
	
	/**
	 * @param message
	 * @param to
	 * @throws IncorrectEmailAddressException
	 * @throws InternalErrorException
	 */
	private void sendMail(Message message, String to) throws IncorrectEmailAddressException, InternalErrorException {
		try {
			// Same delivery as the synchronous action: SMTPS connects with the configured host and
			// credentials and closes the transport afterwards, while other protocols use
			// Transport.send with the session properties.
			if (mailFacadeConfiguration.getProtocol() == MailFacadeConfiguration.MailProtocol.SMTPS) {
				try (Transport transport = session.getTransport("smtps")) {
					transport.connect(mailFacadeConfiguration.getServerName(), mailFacadeConfiguration.getLogin(), mailFacadeConfiguration.getPassword());
					transport.sendMessage(message, InternetAddress.parse(to));
				}
			}
			else {
				Transport.send(message);
			}
		} 
        catch (SendFailedException e) {
        	// A nested error whose text includes Sender address rejected is charged to the
        	// configured sender, and any other send failure to the recipient string.
        	if (e.getNextException() != null && e.getNextException().getMessage().contains("Sender address rejected")) {
        		throw new IncorrectEmailAddressException(session.getProperty("mail.from"));
			}
        	else {
        		throw new IncorrectEmailAddressException(to);
			}
        }
        catch (MessagingException e) {
        	throw new InternalErrorException(e);
		} 
	}
	
}
