package com.tortenex.server.api.userdir;

import com.tortenex.server.annotations.Api;
import com.tortenex.server.api.Guid;

/**
 * Represents a user in the user directory.
 */
@Api
public class UserPrincipal extends TortenexPrincipal {

	/**
	 * Enabled and locked are independent: a user may be enabled yet locked. Both hold the state
	 * seen when this object was built. A timed lock that later expires is not reflected here.
	 */
	private final boolean m_enabled;

	private final boolean m_locked;

	UserPrincipal(
			final Guid guid,
			final String name,
			final String domainName,
			final String displayName,
			final String email,
			final boolean fixed,
			final boolean enabled,
			final boolean locked) {
		super(guid, name, domainName, displayName, email, fixed);
		m_enabled = enabled;
		m_locked = locked;
	}

	/**
	 * Indicates whether the user is enabled (not disabled) or not.
	 * 
	 * @return <code>true</code> if the user is enabled, <code>false</code> if it is disabled.
	 */
	public final boolean isEnabled() {
		return m_enabled;
	}

	/**
	 * Indicates whether the user is locked or not. A user that is locked is not allowed to log in.
	 * 
	 * @return <code>true</code> if the user is locked, <code>false</code> if the user is not locked.
	 */
	public final boolean isLocked() {
		return m_locked;
	}
}
