/*
 * Immutable holder of the settings a delegate needs to send mail: protocol, server, port, sender
 * and credentials, all set once in the constructor, with no setters. The protocol enum pairs each
 * constant with the lowercase protocol name JavaMail uses, such as "smtps" for SMTPS.
 */
package com.cynoro.lambdajmail.util.configuration;

public class MailFacadeConfiguration {

	public enum MailProtocol {
		SMTP("smtp"),
		SMTPS("smtps");
		
		private String representation;
		
		private MailProtocol(String representation) {
			this.representation = representation;
		}
		
		public String getRepresentation() {
			return representation;
		}
	}
	
	private MailProtocol protocol;
	private String serverName;
	private int serverPort;
	private String sender;
	/**
	 * The example and the tests pass empty strings for login and password when no credentials are
	 * given.
	 */
	private String login;
	private String password;
	
	/**
	 * A serverPort of -1 means no port is configured.
	 */
	public MailFacadeConfiguration(MailProtocol protocol, String serverName, int serverPort, String sender, String login, String password) {
		this.protocol = protocol;
		this.serverName = serverName;
		this.serverPort = serverPort;
		this.sender = sender;
		this.login = login;
		this.password = password;
	}
	
	public MailProtocol getProtocol() {
		return protocol;
	}
	
	public String getServerName() {
		return serverName;
	}
	
	public int getServerPort() {
		return serverPort;
	}
	
	public String getSender() {
		return sender;
	}
	
	public String getLogin() {
		return login;
	}
	
	public String getPassword() {
		return password;
	}
	
}
