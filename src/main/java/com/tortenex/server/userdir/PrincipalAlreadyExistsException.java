package com.tortenex.server.userdir;

/**
 * Thrown if a principal already exists.
 */
public class PrincipalAlreadyExistsException extends UserDirectoryException {
	/**
	 * Unlike the directory variant, this carries no principal, only an optional message.
	 */
	public PrincipalAlreadyExistsException() {
		super();
	}
	
	public PrincipalAlreadyExistsException(String msg) {
		super(msg);
	}
}
