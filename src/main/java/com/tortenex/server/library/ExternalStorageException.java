package com.tortenex.server.library;

/**
 * Thrown when the external library storage cannot be configured, read or written.
 */
public class ExternalStorageException extends Exception {
	private static final long serialVersionUID = 1L;

	public ExternalStorageException(String message) {
		super(message);
	}

	public ExternalStorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
