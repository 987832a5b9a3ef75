/*
 * Holds the address pre-check that both send actions run before building a message.
 */
package com.cynoro.lambdajmail.util;

import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class Utils {

	private Utils() {
	}
	
	/**
	 * Checks a comma separated list of addresses; all of them must be valid.
	 * 
	 * @param emails
	 * @return
	 */
	static public boolean isValidEmailAddress(String emails) {
		
		emails = emails.replace(" ", "");
		String[] emailList = emails.split(",");
		
		for (String email: emailList) 
		{
			
			if (email == null){
				return false;
			}
			
			int arroba = email.indexOf("@");
			// A dot is rejected only at position 0; a dot after the @ is required next, so x@y
			// fails.
			int point = email.indexOf(".");
			if( arroba < 0 || point == 0){
				return false;
			}
			
			int pointAfterArroba = email.indexOf(".", arroba);
			if( pointAfterArroba < 0 ){
				return false;
			}
			
			StringTokenizer st = new StringTokenizer(email);
			String lastToken = null;
			while (st.hasMoreTokens()) {
				lastToken = st.nextToken();
			}
			
			if(lastToken.length()<2){
				return false;
			}
			
			try {
				// Strict JavaMail parsing has the final say on what the quick checks let through.
				new InternetAddress(email, true).validate();
			} 
			catch (AddressException e) {
				return false;
			}
			
		}	
		return true;
	}
	
}
