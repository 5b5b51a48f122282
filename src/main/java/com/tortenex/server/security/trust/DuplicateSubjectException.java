package com.tortenex.server.security.trust;

/**
 * Exception thrown when trying to add a certificate with a subject that is already in use
 * in the certificate index.
 */
@SuppressWarnings("serial")
public class DuplicateSubjectException extends CAException {

	/**
	 * Constructor that accepts an error message.
	 * 
	 * @param message The error message
	 */
	public DuplicateSubjectException(String message) {
		// Carries only a message; no cause is attached.
		super(message);
	}
}
