package com.tortenex.server.security.trust;

/**
 * Exception thrown when an operation of the Tortenex certificate authority (keystores,
 * certificate index, certificate signing requests) fails.
 */
@SuppressWarnings("serial")
public class CAException extends Exception {

	public CAException(String message) {
		super(message);
	}

	public CAException(String message, Throwable cause) {
		super(message, cause);
	}
}
