package com.tortenex.server.userdir;

import com.tortenex.server.util.Guid;

public class NoSuchPrincipalException extends UserDirectoryException {
	/**
	 * Not final because the deprecated constructors leave both fields null.
	 */
	private String m_guid;
	private String m_name;

	/**
	 * Creates a NoSuchPrincipalException without detail message or information about the not-found principal.
	 * The use of this constructor is deprecated, use the other constructor that takes detailed information
	 * about the principal being not found.
	 */
	@Deprecated
	public NoSuchPrincipalException() {
		// Deprecated constructor
	}
	
	/**
	 * Creates a NoSuchPrincipalException with a detail message but without information about the not-found principal.
	 * The use of this constructor is deprecated, use the other constructor that takes detailed information
	 * about the principal being not found.
	 */
	@Deprecated
	public NoSuchPrincipalException(String msg) {
		super(msg);
	}

	/**
	 * Creates a NoSuchPrincipalException with a detailed message and information about the not-found principal.
	 * @param msg a message describing the error
	 * @param guid a UUID in string format, uniquely identifying the not-found object (may be null if not known)
	 * @param name name of the not-found object
	 */
	public NoSuchPrincipalException(String msg, String guid, String name) {
		// A null guid is allowed when only the name of the missing principal is known.
		super(msg);
		m_guid = guid;
		m_name = name;
	}
	
	/**
	 * Creates a NoSuchPrincipalException with a detailed message and information about the not-found principal.
	 * @param msg a message describing the error
	 * @param guid Guid object uniquely identifying the not-found object (may be null if not known)
	 * @param name name of the not-found object
	 */
	public NoSuchPrincipalException(String msg, Guid guid, String name) {
		super(msg);
		// Stored as a string so that both constructors fill the same field, and getGuid returns
		// the same type for either.
		m_guid = guid != null ? guid.toString() : null;
		m_name = name;
	}
	
	/**
	 * Get the UUID of the not-found object as a string.
	 * @return the UUID string, or null for cases where only an object name was known
	 */
	public String getGuid() {
		return m_guid;
	}

	/**
	 * Get the name of the not-found object as known at the time throwing the exception.
	 * @return the name of the object
	 */
	public String getName() {
		return m_name;
	}
}
