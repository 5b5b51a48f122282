/*
 * Holds a password as the char array it was given, compares and hashes it by content, and masks it
 * in toString.
 */
package com.tortenex.server.jaas;

import java.util.Arrays;

class MockPasswordCredential implements PasswordCredential {

	private char[] m_password;

	MockPasswordCredential(char[] password) {
		m_password = password;
	}

	MockPasswordCredential(String password) {
		// A null string becomes a null array rather than an empty one.
		this(password != null ? password.toCharArray() : null);
	}

	@Override
	public char[] getPassword() {
		return m_password;
	}

	public String getPasswordString() {
		return m_password != null ? new String(m_password) : null;
	}

	@Override
	public int hashCode() {
		// This hashes by content to match equals; a null password hashes to 0.
		return Arrays.hashCode(getPassword());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// Only another MockPasswordCredential can be equal, even if a different PasswordCredential
		// holds the same characters.
		if (!(obj instanceof MockPasswordCredential)) return false;
		MockPasswordCredential pc = (MockPasswordCredential)obj;
		return Arrays.equals(getPassword(), pc.getPassword());
	}

	@Override
	public String toString() {
		return getClass().getName() + " [password={SECRET}]";
	}

}
