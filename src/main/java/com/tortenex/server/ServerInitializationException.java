package com.tortenex.server;

/**
 * Exception class for specifying errors during the Tortenex Server startup.
 */
public class ServerInitializationException extends Exception {

	public ServerInitializationException() {
		super();
	}

	public ServerInitializationException(String message) {
		super(message);
	}

	public ServerInitializationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServerInitializationException(Throwable cause) {
		super(cause);
	}
}
