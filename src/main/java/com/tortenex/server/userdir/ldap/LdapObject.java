/*
 * Holds one LDAP entry as its distinguished name plus a map from attribute name to value list.
 * Lookups lower-case the requested name with the English locale, so the map's keys must already be
 * lower case to be found. A null map makes every attribute getter return null. equals and hashCode
 * compare both fields and allow either to be null.
 */
package com.tortenex.server.userdir.ldap;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.naming.ldap.LdapName;

/**
 * A generic LDAP object. Attribute names are case-insensitive and are looked up
 * in lower case in this object. When setting attributes, make sure they are
 * already in lower case.
 */
public class LdapObject {

	private LdapName m_distinguishedName;

	private Map<String, List<String>> m_attributes;

	public LdapObject(LdapName distinguishedName, Map<String, List<String>> attributes) {
		m_distinguishedName = distinguishedName;
		m_attributes = attributes;
	}

	public LdapName getDistinguishedName() {
		return m_distinguishedName;
	}

	public Map<String, List<String>> getAttributes() {
		return m_attributes;
	}

	public Set<String> getAttributeNames() {
		if (m_attributes == null) {
			return null;
		}
		// Returns the map's own key set view rather than a copy.
		return m_attributes.keySet();
	}

	public String getAttributeValue(String attributeName) {
		if (m_attributes == null) {
			return null;
		}
		// For example, "CN" and "cn" both look up the key "cn"; only the first value is returned,
		// and an empty list makes get(0) throw IndexOutOfBoundsException.
		List<String> values = m_attributes.get(attributeName.toLowerCase(Locale.ENGLISH));
		return values != null ? values.get(0) : null;
	}

	public List<String> getAttributeValues(String attributeName) {
		if (m_attributes == null) {
			return null;
		}
		// Returns the stored list itself, or null when the attribute is absent.
		return m_attributes.get(attributeName.toLowerCase(Locale.ENGLISH));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_attributes == null) ? 0 : m_attributes.hashCode());
		result = prime * result + ((m_distinguishedName == null) ? 0 : m_distinguishedName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		LdapObject other = (LdapObject) obj;
		if (m_attributes == null) {
			if (other.m_attributes != null) {
				return false;
			}
		} else if (!m_attributes.equals(other.m_attributes)) {
			return false;
		}
		if (m_distinguishedName == null) {
			if (other.m_distinguishedName != null) {
				return false;
			}
		} else if (!m_distinguishedName.equals(other.m_distinguishedName)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "LdapObject[distinguishedName='" + m_distinguishedName + "', attributes=" + m_attributes	+ "]";
	}
}
