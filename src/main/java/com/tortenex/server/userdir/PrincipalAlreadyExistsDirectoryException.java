/*
 * Directory exception naming the principal that already exists, held in a final field.
 */
package com.tortenex.server.userdir;

/**
 * Thrown if a principal already exists.
 */
public class PrincipalAlreadyExistsDirectoryException extends DirectoryException {
	private static final long serialVersionUID = 6520550574000538831L;
	private final TortenexPrincipalImpl m_principal;

	public PrincipalAlreadyExistsDirectoryException(String msg, TortenexPrincipalImpl principal) {
		super(msg);
		m_principal = principal;
	}

	/**
	 * This overload also keeps the underlying failure as the cause, alongside the principal.
	 */
	public PrincipalAlreadyExistsDirectoryException(String msg, TortenexPrincipalImpl principal, Throwable cause) {
		super(msg, cause);
		m_principal = principal;
	}
	
	public TortenexPrincipalImpl getPrincipal() {
		return m_principal;
	}
}
