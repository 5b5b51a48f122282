package com.tortenex.server.config.tool;

/**
 * Indicates that the command line arguments of a command could not be parsed.
 */
public class CommandLineParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public CommandLineParseException(String message) {
		super(message);
	}

	public CommandLineParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
