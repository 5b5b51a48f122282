package com.tortenex.server.jaas;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

/**
 * The base class of the principals that the login modules put into a Subject: a name. Two principals
 * are equal when they are of the same class and have the same name.
 */
public abstract class AbstractPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String m_name;

	/**
	 * Creates a new principal with the specified name.
	 * 
	 * @param name
	 *            the name of the principal.
	 */
	protected AbstractPrincipal(String name) {
		m_name = name;
	}

	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(m_name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || obj.getClass() != getClass()) return false;
		return Objects.equals(m_name, ((AbstractPrincipal)obj).m_name);
	}

	@Override
	public String toString() {
		return m_name;
	}
}
