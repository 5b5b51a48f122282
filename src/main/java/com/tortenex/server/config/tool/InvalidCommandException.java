package com.tortenex.server.config.tool;

/**
 * Indicates that a command class is not a valid command, e.g. its annotations are wrong.
 */
public class InvalidCommandException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidCommandException(String message) {
		super(message);
	}

	public InvalidCommandException(String message, Throwable cause) {
		super(message, cause);
	}
}
