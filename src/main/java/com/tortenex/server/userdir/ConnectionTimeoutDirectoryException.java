/*
 * Directory exception for a timed-out connection that keeps the underlying cause.
 */
package com.tortenex.server.userdir;

/**
 * Thrown when a connection times out.
 */
public class ConnectionTimeoutDirectoryException extends DirectoryException {
	private static final long serialVersionUID = -532027035223070253L;
	
	public ConnectionTimeoutDirectoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
