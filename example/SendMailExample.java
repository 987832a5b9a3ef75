/*
 * Builds a mail configuration from command-line arguments, gets a delegate from the factory and
 * sends the same mail twice. The first send uses the blocking call, whose two checked exceptions
 * are caught and printed. The second uses the listener form, whose done or error callback prints
 * the outcome; main does not wait for that callback.
 */
import com.cynoro.lambdajmail.sendmailfacade.delegate.SendMailFacadeDelegate;
import com.cynoro.lambdajmail.sendmailfacade.delegate.SendMailFacadeDelegateFactory;
import com.cynoro.lambdajmail.sendmailfacade.exceptions.IncorrectEmailAddressException;
import com.cynoro.lambdajmail.util.EmailSenderListener;
import com.cynoro.lambdajmail.util.configuration.MailFacadeConfiguration;
import com.cynoro.util.exceptions.InternalErrorException;

/**
 * Sends one mail synchronously, then the same mail asynchronously, and prints each outcome.
 * Usage: SMTP|SMTPS host port sender to subject content type [login password]
 */
public class SendMailExample {

	public static void main(String[] args) {
		// valueOf needs args[0] to be exactly SMTP or SMTPS, and parseInt needs a numeric port;
		// either failure throws before anything is sent. Login and password come from args[8] and
		// args[9] only when ten or more arguments are given, so with nine arguments both are empty
		// strings.
		MailFacadeConfiguration configuration = new MailFacadeConfiguration(MailFacadeConfiguration.MailProtocol.valueOf(args[0]),
				args[1], Integer.parseInt(args[2]), args[3], args.length > 9 ? args[8] : "", args.length > 9 ? args[9] : "");
		SendMailFacadeDelegate delegate = SendMailFacadeDelegateFactory.getDelegate(configuration);
		try {
			delegate.sendMail(args[4], args[5], args[6], args[7]);
			System.out.println("synchronous: sent");
		}
		catch (IncorrectEmailAddressException e) {
			System.out.println("synchronous: incorrect address " + e.getTargetEmail());
		}
		catch (InternalErrorException e) {
			System.out.println("synchronous: internal error " + e.getMessage());
		}
		delegate.sendMail(args[4], args[5], args[6], args[7], new EmailSenderListener() {
			public void done() {
				System.out.println("asynchronous: done");
			}
			public void error(IncorrectEmailAddressException ex) {
				System.out.println("asynchronous: incorrect address " + ex.getTargetEmail());
			}
			public void error(InternalErrorException ex) {
				System.out.println("asynchronous: internal error " + ex.getMessage());
			}
		});
	}

}
