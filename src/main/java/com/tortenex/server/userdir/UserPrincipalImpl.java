package com.tortenex.server.userdir;

import com.tortenex.server.util.Guid;

import java.util.Date;

/**
 * User principal.
 */
public class UserPrincipalImpl extends TortenexPrincipalImpl implements UserPrincipal {

	private final boolean m_enabled;

	private final boolean m_locked;

	private final Date m_lastLogin;

	UserPrincipalImpl(Guid guid, String name, String domainName, String externalId, String displayName, String email,
			boolean enabled, boolean locked, Date lastLogin, boolean fixed) {
		super(guid, name, domainName, externalId, displayName, email, fixed);
		m_enabled = enabled;
		m_locked = locked;
		// Date is mutable, so a copy is stored and later changes by the caller do not affect this
		// user.
		m_lastLogin = lastLogin != null ? new Date(lastLogin.getTime()) : null;
	}

	/**
	 * Returns <code>true</code> if the user is enabled.
	 * 
	 * @return <code>true</code> if the user is enabled
	 */
	public boolean isEnabled() {
		return m_enabled;
	}

	/**
	 * Returns <code>true</code> if the user is locked.
	 * 
	 * @return <code>true</code> if the user is locked
	 */
	public boolean isLocked() {
		return m_locked;
	}

	/**
	 * Get the user's last login.
	 * 
	 * @return the user's last login.
	 */
	public Date getLastLogin() {
		// Returns a copy so callers cannot change the stored value.
		return m_lastLogin != null ? new Date(m_lastLogin.getTime()) : null;
	}

	/**
	 * Returns true of the user has ever logged in.
	 * 
	 * @return true if the user has ever logged in
	 */
	public boolean hasEverLoggedIn() {
		// A null last login is the only sign that the user has never logged in.
		return m_lastLogin != null;
	}
}
