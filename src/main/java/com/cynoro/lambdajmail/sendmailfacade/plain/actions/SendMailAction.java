/*
 * Sends one mail synchronously on the caller's thread. execute checks the recipient string with
 * Utils, builds a UTF-8 MimeMessage with the given sender, and hands it to sendMail. sendMail
 * delivers it through an explicitly connected smtps transport or through Transport.send. Address
 * and send failures become IncorrectEmailAddressException, and other JavaMail failures become
 * InternalErrorException.
 */
package com.cynoro.lambdajmail.sendmailfacade.plain.actions;

import com.cynoro.lambdajmail.sendmailfacade.exceptions.IncorrectEmailAddressException;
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

public class SendMailAction {
	
	private Session session;
	private String to;
	private String from;
	private String subject;
	private String content;
	private String type;
	private MailFacadeConfiguration mailFacadeConfiguration; 

	public SendMailAction(Session session, String to, String from, String subject, String content, String type, MailFacadeConfiguration mailFacadeConfiguration) {
		this.session = session;
		this.to = to;
		this.from = from;
		this.subject = subject;
		this.content = content;
		this.type = type;
		this.mailFacadeConfiguration = mailFacadeConfiguration;
	}
	
	/**
	 * @throws IncorrectEmailAddressException
	 * @throws InternalErrorException
	 */
	public void execute() throws IncorrectEmailAddressException, InternalErrorException {
		// Rejects before any message is built; to may be a comma separated list, which both this
		// check and InternetAddress.parse accept.
		if (!Utils.isValidEmailAddress(to)) {
			throw new IncorrectEmailAddressException(to);
		}
		
		MimeMessage message = new MimeMessage(session);
        try {
        	// parse splits the list, so several recipients share one message; a parse failure
        	// lands in the AddressException branch.
        	message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        	// Only the first address parsed from from becomes the sender.
        	message.setFrom(InternetAddress.parse(from)[0]);
		    message.setSubject(subject, "UTF-8");
		    // The charset is appended to the given MIME type, so text/html becomes
		    // text/html;charset=UTF-8.
		    message.setContent(content, type + ";charset=UTF-8");
		    message.setSentDate(new Date());
		    sendMail(message, to);
		} 
        catch (AddressException e) {
        	// This catch must stay before the MessagingException one, since AddressException is a
        	// subclass and would otherwise be reported as internal.
        	throw new IncorrectEmailAddressException(to);
        } 
        catch (MessagingException e) {
        	throw new InternalErrorException(e);
		}
	}
	
	/**
	 * @param message
	 * @param to
	 * @throws InternalErrorException
	 * @throws IncorrectEmailAddressException
	 */
	private void sendMail(Message message, String to) throws InternalErrorException, IncorrectEmailAddressException {
		try {
			// SMTPS connects explicitly with the configured host and credentials; other protocols
			// rely on the session's properties and authenticator inside Transport.send.
			if (mailFacadeConfiguration.getProtocol() == MailFacadeConfiguration.MailProtocol.SMTPS) {
				// The transport is closed after the send, as Transport.send does.
				try (Transport transport = session.getTransport("smtps")) {
					transport.connect(mailFacadeConfiguration.getServerName(), mailFacadeConfiguration.getLogin(), mailFacadeConfiguration.getPassword());
					// Recipients are parsed again from to rather than read back from the message.
					transport.sendMessage(message, InternetAddress.parse(to));
				}
			}
			else {
				Transport.send(message);
			}
		} 
        catch (SendFailedException e) {
        	// The nested server error decides which address is blamed: text containing Sender
        	// address rejected blames mail.from, and anything else blames the recipient string.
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
