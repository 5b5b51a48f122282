package com.tortenex.server.api.userdir;

import com.tortenex.server.annotations.Api;

/**
 * Thrown if a user or group already exists with a particular create request in a {@link UserDirectory}.
 */
@Api
public class PrincipalAlreadyExistsException extends InvalidArgumentException {

	private static final long serialVersionUID = -5165781732990531360L;

	/**
	 * Name and domain name are stored separately because lookups take them as a pair; neither is
	 * checked for null here.
	 */
	private final String m_name;

	private final String m_domainName;

	PrincipalAlreadyExistsException(
			final String message,
			final String name,
			final String domainName) {
		super(message);
		m_name = name;
		m_domainName = domainName;
	}

	PrincipalAlreadyExistsException(
			final String message,
			final Throwable cause,
			final String name,
			final String domainName) {
		super(message, cause);
		m_name = name;
		m_domainName = domainName;
	}

	/**
	 * Returns the name of the principal that already exists.
	 * 
	 * @return The name of the principal.
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Returns the domain name of the principal that already exists.
	 * 
	 * @return The domain name of the principal.
	 */
	public String getDomainName() {
		return m_domainName;
	}
}
