package com.tortenex.server.ldap;

import java.util.Objects;

/**
 * A principal name together with its domain name.
 */
public class CompositeName {
	private final String m_name;
	private final String m_domainName;

	public CompositeName(String name, String domainName) {
		m_name = name;
		m_domainName = domainName;
	}

	public String getName() {
		return m_name;
	}

	public String getDomainName() {
		return m_domainName;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CompositeName)) {
			return false;
		}
		CompositeName other = (CompositeName) obj;
		return Objects.equals(m_name, other.m_name) && Objects.equals(m_domainName, other.m_domainName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_name, m_domainName);
	}

	/**
	 * Returns the name and domain name formatted in the current domain name style.
	 */
	@Override
	public String toString() {
		return LdapDomainName.format(m_name, m_domainName);
	}
}
