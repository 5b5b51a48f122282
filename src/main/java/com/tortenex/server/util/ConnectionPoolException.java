package com.tortenex.server.util;

/**
 * Thrown when a connection pool cannot be created or opened.
 */
public class ConnectionPoolException extends RuntimeException {

	public ConnectionPoolException(String message) {
		super(message);
	}

	public ConnectionPoolException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConnectionPoolException(Throwable cause) {
		super(cause);
	}
}
