/*
 * Element filter for the configuration tree that matches by element name and then checks an
 * optional local attribute. An element without that attribute matches on every server, while one
 * that has it matches only when its value equals the alias given at construction.
 */
package com.tortenex.server.config;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/**
 * Matches elements with the given name whose optional "local" attribute, if present, equals the server alias.
 */
public class LocalConfigurationFilter extends ElementFilter {
	
	private final String m_serverAlias;

	public LocalConfigurationFilter(String propertyName, String serverAlias) {
		super(propertyName);
		m_serverAlias = serverAlias;
	}

	@Override
	public boolean matches(Object obj) {
		if (!super.matches(obj)) {
			return false;
		}

		Element e = (Element) obj;
		
		String localAttribute = e.getAttributeValue("local");
		// A missing attribute matches any alias, but a present one must equal the alias exactly.
		if (localAttribute != null && !m_serverAlias.equals(localAttribute)) {
			return false;
		}

		return true;
	}

	/**
	 * The alias is included in hashCode and equals, so filters that differ only by alias are not
	 * equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((m_serverAlias == null) ? 0 : m_serverAlias.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		LocalConfigurationFilter other = (LocalConfigurationFilter) obj;
		if (m_serverAlias == null) {
			if (other.m_serverAlias != null) {
				return false;
			}
		} else if (!m_serverAlias.equals(other.m_serverAlias)) {
			return false;
		}
		return true;
	}

	
}
