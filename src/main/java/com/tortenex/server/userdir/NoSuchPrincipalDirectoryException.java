package com.tortenex.server.userdir;

import com.tortenex.server.util.Guid;

/**
 * Thrown if a principal cannot be found.
 */
public class NoSuchPrincipalDirectoryException extends DirectoryException {
	private static final long serialVersionUID = -4259075108636364263L;
	private final TortenexPrincipalImpl m_principal;
	
	/**
	 * Creates an exception with the specified text.
	 * @param msg The text.
	 * @param principal The principal that could not be found.
	 */
	public NoSuchPrincipalDirectoryException(String msg, TortenexPrincipalImpl principal) {
		super(msg);
		m_principal = principal;
	}
	
	/**
	 * @return The guid of the principal.
	 */
	public Guid getGuid() {
		// These getters dereference the principal, so a null principal makes them throw
		// NullPointerException. Only getPrincipal returns it as is.
		return m_principal.getGuid();
	}
	
	/**
	 * @return The name of the principal.
	 */
	public String getName() {
		return m_principal.getName();
	}
	
	/**
	 * @return The domain name of the principal. 
	 */
	public String getDomainName() {
		return m_principal.getDomainName();
	}
	
	/**
	 * @return The principal that could not be found.
	 */
	public TortenexPrincipalImpl getPrincipal() {
		return m_principal;
	}
}
