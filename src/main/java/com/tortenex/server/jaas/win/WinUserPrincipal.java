package com.tortenex.server.jaas.win;

import java.util.Objects;

import com.tortenex.server.jaas.JAASUserPrincipal;

/**
 * The principal for a user authenticated against a Windows domain: the user name and the domain it belongs to.
 */
public class WinUserPrincipal extends JAASUserPrincipal {

	private static final long serialVersionUID = 1L;

	private final String m_domainName;

	/**
	 * Creates a principal from a user name and a domain name.
	 * @param username the user name
	 * @param domainName the domain name
	 */
	public WinUserPrincipal(String username, String domainName) {
		super(username);
		m_domainName = domainName;
	}

	/**
	 * Returns the name of the domain the user belongs to.
	 * @return the domain name
	 */
	public String getDomainName() {
		return m_domainName;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(m_domainName);
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && Objects.equals(m_domainName, ((WinUserPrincipal)obj).m_domainName);
	}

	@Override
	public String toString() {
		return m_domainName + "\\" + getName();
	}
}
