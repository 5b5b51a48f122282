/*
 * Directory exception holding a principal and the primary group involved, both as Impl types. They
 * are stored in final fields by the constructor and returned unchanged by the getters.
 */
package com.tortenex.server.userdir;

public class InvalidPrimaryGroupDirectoryException extends DirectoryException {
	private static final long serialVersionUID = -4061103373224212859L;
	private final TortenexPrincipalImpl m_principal;
	private final GroupPrincipalImpl m_primaryGroup;
	
	public InvalidPrimaryGroupDirectoryException(String message, TortenexPrincipalImpl principal, GroupPrincipalImpl primaryGroup) {
		super(message);
		m_principal = principal;
		m_primaryGroup = primaryGroup;
	}

	public TortenexPrincipalImpl getPrincipal() {
		return m_principal;	
	}
	
	public GroupPrincipalImpl getPrimaryGroup() {
		return m_primaryGroup;
	}
}
