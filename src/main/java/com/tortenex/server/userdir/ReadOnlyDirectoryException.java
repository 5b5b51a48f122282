/*
 * A UserDirectoryException subtype whose two constructors are both deprecated and pass straight
 * through to the superclass.
 */
package com.tortenex.server.userdir;

public class ReadOnlyDirectoryException extends UserDirectoryException {

	@Deprecated
	public ReadOnlyDirectoryException() {
		super();
	}

	@Deprecated
	public ReadOnlyDirectoryException(String message) {
		super(message);
	}
}
