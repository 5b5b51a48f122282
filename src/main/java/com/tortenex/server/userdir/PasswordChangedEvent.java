/*
 * Immutable event naming the user whose password changed. Its package-private constructor limits
 * creation to this package.
 */
package com.tortenex.server.userdir;

/**
 * The event sent to PasswordChangeListeners
 */
public class PasswordChangedEvent {

	private final UserPrincipalImpl m_user;

	PasswordChangedEvent(UserPrincipalImpl user) {
		m_user = user;
	}

	public UserPrincipalImpl getUser() {
		return m_user;
	}
}
