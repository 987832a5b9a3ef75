/*
 * Integration tests that send through the factory's delegate and check what arrives or which
 * exception comes back. A fresh GreenMail server with SMTP and SMTPS on dynamic ports runs around
 * each test, and the tests read back the messages it stored. For replies GreenMail does not give,
 * scriptedServer runs a one-session SMTP server on its own thread, and its latch shows the client
 * ended the session. The listener form is checked by polling a list that its callbacks fill.
 */
package com.cynoro.lambdajmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cynoro.lambdajmail.sendmailfacade.delegate.SendMailFacadeDelegateFactory;
import com.cynoro.lambdajmail.sendmailfacade.exceptions.IncorrectEmailAddressException;
import com.cynoro.lambdajmail.util.EmailSenderListener;
import com.cynoro.lambdajmail.util.configuration.MailFacadeConfiguration;
import com.cynoro.lambdajmail.util.configuration.MailFacadeConfiguration.MailProtocol;
import com.cynoro.util.exceptions.InternalErrorException;
import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sends through SendMailFacadeDelegateFactory, as a caller does, to a GreenMail server.
 */
public class SendMailTest {

	static final String SENDER = "sender@example.com";
	static final String TO = "one@example.com, two@example.com";

	static {
		// Trusts the self-signed certificate of GreenMail's SMTPS server.
		Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
	}

	GreenMail greenMail;

	@Before
	public void startServer() {
		// The tests read the dynamic ports back through smtpPort() and getSmtps().getPort(), so no
		// test depends on a fixed port.
		greenMail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.SMTPS }));
		greenMail.start();
		greenMail.setUser("user@example.com", "user", "secret");
	}

	@After
	public void stopServer() {
		greenMail.stop();
	}

	static MailFacadeConfiguration configuration(MailProtocol protocol, int port, String login, String password) {
		return new MailFacadeConfiguration(protocol, "localhost", port, SENDER, login, password);
	}

	static void send(MailFacadeConfiguration configuration, String to) throws Exception {
		SendMailFacadeDelegateFactory.getDelegate(configuration).sendMail(to, "Subject", "<b>Body</b>", "text/html");
	}

	int smtpPort() {
		return greenMail.getSmtp().getPort();
	}

	/**
	 * GreenMail keeps one copy of the message for each recipient it was delivered to.
	 */
	void assertArrived(String... recipients) throws Exception {
		MimeMessage[] messages = greenMail.getReceivedMessages();
		assertEquals(recipients.length, messages.length);
		for (int i = 0; i < messages.length; i++) {
			assertEquals(String.join(", ", recipients), messages[i].getHeader("To", ", "));
			assertEquals(SENDER, messages[i].getFrom()[0].toString());
			assertEquals("Subject", messages[i].getSubject());
			assertEquals("<b>Body</b>", messages[i].getContent());
			assertEquals("text/html;charset=UTF-8", messages[i].getContentType());
		}
	}

	/**
	 * targetEmail can differ from to: a sender rejection is expected to name SENDER, not the
	 * recipients.
	 */
	static void assertRejected(MailFacadeConfiguration configuration, String to, String targetEmail) throws Exception {
		try {
			send(configuration, to);
			fail("no IncorrectEmailAddressException");
		}
		catch (IncorrectEmailAddressException e) {
			assertEquals(targetEmail, e.getTargetEmail());
		}
	}

	/**
	 * Only an InternalErrorException from send passes; any other exception propagates and fails
	 * the test.
	 */
	static void assertInternalError(MailFacadeConfiguration configuration) throws Exception {
		try {
			send(configuration, "one@example.com");
			fail("no InternalErrorException");
		}
		catch (InternalErrorException e) {
		}
	}

	/**
	 * A port where nothing listens.
	 */
	static int freePort() throws IOException {
		// Port 0 lets the system pick an unused port, and try-with-resources closes the socket
		// before the caller uses the number.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static int scriptedServer(String rcptReply) throws IOException {
		return scriptedServer(new ServerSocket(0), rcptReply, new CountDownLatch(1));
	}

	/**
	 * Answers one SMTP session with 250 to everything but RCPT TO, which gets rcptReply, and DATA,
	 * which gets 354; counts ended down once the client says QUIT or hangs up.
	 */
	static int scriptedServer(ServerSocket server, String rcptReply, CountDownLatch ended) {
		new Thread(() -> {
			// Both the listening socket and the one accepted connection are closed when the
			// session ends, so each server answers a single client.
			try (server; Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintWriter out = new PrintWriter(socket.getOutputStream());
				// Each pass prints the current reply and picks the next one from the client's
				// line. A typical session is a 220 greeting, 250 to EHLO and MAIL, rcptReply to
				// RCPT, 354 to DATA, the message lines up to ".", 250 for the dot, and then QUIT.
				for (String reply = "220 localhost"; reply != null; ) {
					out.print(reply + "\r\n");
					out.flush();
					String line = in.readLine();
					// The message after DATA is read up to its closing dot.
					while (reply.startsWith("354") && line != null && !line.equals(".")) {
						line = in.readLine();
					}
					// A null line means the client hung up; like QUIT, it sets reply to null and
					// ends the loop.
					reply = line == null || line.startsWith("QUIT") ? null : line.startsWith("RCPT") ? rcptReply : line.startsWith("DATA") ? "354 End with ." : "250 OK";
				}
				// This line runs only when the loop ends; an IOException skips it, so a test
				// awaiting the latch times out and fails.
				ended.countDown();
			}
			catch (IOException e) {
			}
		}).start();
		return server.getLocalPort();
	}

	/**
	 * Sends with the listener form and returns the callbacks it received: "done" or the exception.
	 */
	static List<Object> sendAsynchronously(MailFacadeConfiguration configuration, String to) throws Exception {
		// A copy-on-write list, because callbacks may add to it from another thread while this
		// thread reads it.
		List<Object> outcomes = new CopyOnWriteArrayList<>();
		SendMailFacadeDelegateFactory.getDelegate(configuration).sendMail(to, "Subject", "<b>Body</b>", "text/html", new EmailSenderListener() {
			public void done() {
				outcomes.add("done");
			}
			public void error(IncorrectEmailAddressException ex) {
				outcomes.add(ex);
			}
			public void error(InternalErrorException ex) {
				outcomes.add(ex);
			}
		});
		// Polls every 10 ms for up to 10 seconds; if no callback comes, the list returns empty and
		// the caller's size or equality check fails.
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); outcomes.isEmpty() && System.nanoTime() < end; ) {
			Thread.sleep(10);
		}
		// Leaves time for a second, wrong callback.
		Thread.sleep(200);
		return outcomes;
	}

	@Test
	public void sendsOverSmtp() throws Exception {
		send(configuration(MailProtocol.SMTP, smtpPort(), "", ""), TO);
		assertArrived("one@example.com", "two@example.com");
	}

	@Test
	public void sendsOverSmtpWithLoginAndPassword() throws Exception {
		send(configuration(MailProtocol.SMTP, smtpPort(), "user", "secret"), "one@example.com");
		assertArrived("one@example.com");
		// The same server with a wrong password is expected to fail with InternalErrorException,
		// not with an address error.
		assertInternalError(configuration(MailProtocol.SMTP, smtpPort(), "user", "wrong"));
	}

	/**
	 * A scripted SMTPS server, with GreenMail's certificate, whose session ends when ended counts down.
	 */
	static MailFacadeConfiguration scriptedSmtps(String rcptReply, CountDownLatch ended) throws IOException {
		// The server socket comes from GreenMail's dummy SSL factory, so it presents the
		// certificate that the static block makes the client accept.
		return configuration(MailProtocol.SMTPS, scriptedServer(new DummySSLServerSocketFactory().createServerSocket(0), rcptReply, ended), "user", "secret");
	}

	@Test
	public void sendsOverSmtps() throws Exception {
		send(configuration(MailProtocol.SMTPS, greenMail.getSmtps().getPort(), "user", "secret"), "one@example.com");
		assertArrived("one@example.com");

		// The connection is closed after the send, whether the server takes the mail or not.
		CountDownLatch ended = new CountDownLatch(1);
		send(scriptedSmtps("250 OK", ended), "one@example.com");
		// The latch counts down only after QUIT or a hangup, so this checks that the client ended
		// the session within five seconds.
		assertTrue(ended.await(5, TimeUnit.SECONDS));
		ended = new CountDownLatch(1);
		// A 550 reply to RCPT TO is expected to name the whole recipient list, not just the single
		// refused address.
		assertRejected(scriptedSmtps("550 5.1.1 <one@example.com>: Recipient address rejected: User unknown", ended), TO, TO);
		assertTrue(ended.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void rejectsBadAddressesAndMapsFailures() throws Exception {
		assertRejected(configuration(MailProtocol.SMTP, smtpPort(), "", ""), "one@example.com, bad", "one@example.com, bad");
		assertEquals(0, greenMail.getReceivedMessages().length);
		// Nothing listens on freePort(), so the failed connection is expected as
		// InternalErrorException.
		assertInternalError(configuration(MailProtocol.SMTP, freePort(), "", ""));
		// The 554 is the reply to RCPT TO, yet the expected target is the sender named in the
		// reply text.
		assertRejected(configuration(MailProtocol.SMTP, scriptedServer("554 5.7.1 <" + SENDER + ">: Sender address rejected: Access denied"), "", ""), TO, SENDER);
		assertRejected(configuration(MailProtocol.SMTP, scriptedServer("550 5.1.1 <one@example.com>: Recipient address rejected: User unknown"), "", ""), TO, TO);
	}

	@Test
	public void sendsAsynchronouslyAndReportsTheOutcome() throws Exception {
		assertEquals(List.of("done"), sendAsynchronously(configuration(MailProtocol.SMTP, smtpPort(), "", ""), TO));
		assertArrived("one@example.com", "two@example.com");

		List<Object> outcomes = sendAsynchronously(configuration(MailProtocol.SMTP, smtpPort(), "", ""), "one@example.com, bad");
		assertEquals(1, outcomes.size());
		assertEquals("one@example.com, bad", ((IncorrectEmailAddressException) outcomes.get(0)).getTargetEmail());

		outcomes = sendAsynchronously(configuration(MailProtocol.SMTP, freePort(), "", ""), TO);
		assertEquals(1, outcomes.size());
		assertTrue(outcomes.get(0) instanceof InternalErrorException);

		CountDownLatch ended = new CountDownLatch(1);
		assertEquals(List.of("done"), sendAsynchronously(scriptedSmtps("250 OK", ended), TO));
		assertTrue(ended.await(5, TimeUnit.SECONDS));
	}

}
