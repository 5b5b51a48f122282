package com.tortenex.server.userdir;

/**
 * Indicates that a file of users or groups to import could not be parsed.
 */
public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
