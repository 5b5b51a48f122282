/*
 * Group principal that adds one immutable flag to the shared principal fields. Its constructor is
 * package-private, so only code in this package can create one.
 */
package com.tortenex.server.userdir;

import com.tortenex.server.util.Guid;

public class GroupPrincipalImpl extends TortenexPrincipalImpl implements GroupPrincipal {

	private final boolean m_immutable;
	
	GroupPrincipalImpl(Guid guid, String name, String domainName, String externalId, String displayName,
			String emailAddress, boolean immutable, boolean enabled) {
		super(guid, name, domainName, externalId, displayName, emailAddress, enabled);
		// The flag is final and has no setter, so it cannot change after construction.
		m_immutable = immutable;
	}

	public boolean isImmutable() {
		return m_immutable;
	}	
}
