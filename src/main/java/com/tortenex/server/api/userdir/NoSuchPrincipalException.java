package com.tortenex.server.api.userdir;

import com.tortenex.server.annotations.Api;

/**
 * Thrown from a {@link UserDirectory} method if the requested principal can not be found.
 */
@Api
public class NoSuchPrincipalException extends InvalidArgumentException {

	private static final long serialVersionUID = -2330108856090295116L;

	/**
	 * The principal object as passed in, stored without a null check, so callers can tell which
	 * argument was not found.
	 */
	private final TortenexPrincipal m_principal;

	NoSuchPrincipalException(String message, TortenexPrincipal principal) {
		super(message);
		m_principal = principal;
	}

	NoSuchPrincipalException(String message, Throwable cause, TortenexPrincipal principal) {
		super(message, cause);
		m_principal = principal;
	}

	/**
	 * Returns the principal that was not found
	 * 
	 * @return The principal that was not found
	 */
	public TortenexPrincipal getPrincipal() {
		return m_principal;
	}
}
