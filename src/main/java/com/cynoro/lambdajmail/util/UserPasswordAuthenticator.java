/*
 * A javax.mail Authenticator that builds a new PasswordAuthentication from the stored login and
 * password on each request, without checking either value.
 */
package com.cynoro.lambdajmail.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Answers every authentication request with the configured login and password.
 */
public class UserPasswordAuthenticator extends Authenticator {

	private String login;
	private String password;
	
	public UserPasswordAuthenticator(String login, String password) {
		this.login = login;
		this.password = password;
	}
	
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(login, password);
	}
	
}
