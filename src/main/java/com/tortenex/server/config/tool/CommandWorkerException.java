/*
 * A checked exception with no state or behaviour of its own. Each of its five constructors passes
 * its arguments unchanged to the matching Exception constructor.
 */
package com.tortenex.server.config.tool;

public class CommandWorkerException extends Exception {
	
	public CommandWorkerException() {
		super();
	}
	
	public CommandWorkerException(String message) {
		super(message);
	}
	
	public CommandWorkerException(Throwable cause) {
		super(cause);
	}

	public CommandWorkerException(String message, Throwable cause) {
		super(message, cause);
	}

	public CommandWorkerException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
