/*
 * Extends UserDirectoryException rather than DirectoryException and stores the principal and its
 * primary group as interface types. Both are set once in the constructor and read back through the
 * getters.
 */
package com.tortenex.server.userdir;

/**
 * The same data as InvalidPrimaryGroupDirectoryException, typed by the TortenexPrincipal and
 * GroupPrincipal interfaces.
 */
public class InvalidPrimaryGroupException extends UserDirectoryException {
	private final TortenexPrincipal m_principal;
	private final GroupPrincipal m_primaryGroup;
	
	public InvalidPrimaryGroupException(String msg, TortenexPrincipal principal, GroupPrincipal primaryGroup) {
		super(msg);
		m_principal = principal;
		m_primaryGroup = primaryGroup;
	}

	public TortenexPrincipal getPrincipal() {
		return m_principal;	
	}
	
	public GroupPrincipal getPrimaryGroup() {
		return m_primaryGroup;
	}
}
