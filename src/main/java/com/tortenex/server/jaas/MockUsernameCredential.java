/*
 * Holds a username as a credential whose equality, hash and string form depend only on the name.
 */
package com.tortenex.server.jaas;

import java.util.Objects;

/**
 * The plain username credential that MockLoginModule uses when its credentials are not destroyable.
 */
class MockUsernameCredential implements UsernameCredential {

	private String m_name;

	MockUsernameCredential(String name) {
		m_name = name;
	}

	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getName());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// Uses instanceof rather than a class comparison, so a subclass instance with the same
		// name counts as equal.
		if (!(obj instanceof MockUsernameCredential)) return false;
		return Objects.equals(getName(), ((MockUsernameCredential)obj).getName());
	}

	@Override
	public String toString() {
		return getClass().getName() + " [name=" + m_name + "]";
	}

}
