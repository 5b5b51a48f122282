package com.tortenex.server.api.userdir;

import com.tortenex.server.annotations.Api;
import com.tortenex.server.api.Guid;

/**
 * Represents a group in the user directory.
 */
@Api
public class GroupPrincipal extends TortenexPrincipal {

	/**
	 * Set once at construction, so a later change shows up only in a newly returned object.
	 */
	private final boolean m_immutable;

	/**
	 * Package-private, so only this package can build groups; callers get them as return values
	 * from UserDirectory methods.
	 */
	GroupPrincipal(
			final Guid guid,
			final String name,
			final String domainName,
			final String displayName,
			final String email,
			final boolean fixed,
			final boolean immutable) {
		super(guid, name, domainName, displayName, email, fixed);
		m_immutable = immutable;
	}

	/**
	 * Indicates if the group is immutable. Immutable groups are those where group membership is determined by the user directory rather than by
	 * assigning members directly in the group.
	 * 
	 * @return {@code true} if the group is immutable, {@code false} otherwise.
	 */
	public final boolean isImmutable() {
		return m_immutable;
	}
}
