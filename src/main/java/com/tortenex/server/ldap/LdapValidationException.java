package com.tortenex.server.ldap;

import com.tortenex.server.ServerInitializationException;

/**
 * <code>LdapValidationException</code> is thrown whenever the 
 * LDAP configuration is invalid and the service cannot be started.
 *  
 */
public class LdapValidationException extends ServerInitializationException {


	public LdapValidationException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so it is reported alongside the validation
	 * message.
	 */
	public LdapValidationException(String message, Throwable cause) {
		super(message, cause);
	}

}
