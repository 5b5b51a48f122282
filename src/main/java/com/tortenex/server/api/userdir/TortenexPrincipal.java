package com.tortenex.server.api.userdir;

import com.tortenex.server.annotations.Api;
import com.tortenex.server.api.Guid;

import java.security.Principal;

/**
 * Abstract class representing a principal in the Tortenex Server.
 */
@Api
public abstract class TortenexPrincipal implements Principal {

	private final Guid m_guid;

	private final String m_name;

	private final String m_domainName;

	private final String m_displayName;

	private final String m_email;

	/**
	 * All fields are final, so each object is a snapshot; an update never changes instances that
	 * already exist.
	 */
	private final boolean m_fixed;

	TortenexPrincipal(
			final Guid guid,
			final String name,
			final String domainName,
			final String displayName,
			final String email,
			final boolean fixed) {
		m_guid = guid;
		m_name = name;
		m_domainName = domainName;
		m_displayName = displayName;
		m_email = email;
		m_fixed = fixed;
	}

	/**
	 * Returns the account name of the principal.
	 */
	@Override
	public final String getName() {
		return m_name;
	}

	/**
	 * Returns the domain name of the principal.
	 */
	public final String getDomainName() {
		return m_domainName;
	}

	/**
	 * Returns the GUID of the principal, that uniquely identifies it within a Tortenex Server installation.
	 */
	public final Guid getGuid() {
		return m_guid;
	}

	/**
	 * Returns the display name of a the principal.
	 */
	public final String getDisplayName() {
		return m_displayName;
	}

	/**
	 * Returns the email address of the principal.
	 */
	public final String getEmail() {
		return m_email;
	}

	/**
	 * Indicates if the principal is fixed. Fixed principals can not be deleted or renamed.
	 * 
	 * @return {@code true} if the principal is fixed, {@code false} otherwise.
	 */
	public final boolean isFixed() {
		return m_fixed;
	}

	/**
	 * Only the GUID feeds the hash, so objects for the same principal with different names or
	 * flags hash alike; a null GUID hashes to 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_guid == null) ? 0 : m_guid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison: a UserPrincipal never equals a GroupPrincipal, even with the
		// same GUID.
		if (getClass() != obj.getClass())
			return false;
		TortenexPrincipal other = (TortenexPrincipal) obj;
		if (m_guid == null) {
			if (other.m_guid != null)
				return false;
		} else if (!m_guid.equals(other.m_guid))
			return false;
		return true;
	}
}
