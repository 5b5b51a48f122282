package com.tortenex.server.userdir;

/**
 * Indicates that an operation on the user directory failed.
 */
public class DirectoryException extends Exception {
	private static final long serialVersionUID = 1L;

	public DirectoryException(String message) {
		super(message);
	}

	public DirectoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
