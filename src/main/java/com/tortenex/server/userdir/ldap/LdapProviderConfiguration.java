/*
 * JAXB binds the fields directly (FIELD access) to an ldap root element, with the config names
 * wrapped in ldap-configs as repeated ldap-config elements, plus a synchronization-sleep-time
 * value. The sleep time has a getter but no setter, so it is set only by a constructor or
 * unmarshalling.
 */
package com.tortenex.server.userdir.ldap;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ldap")
@XmlAccessorType(XmlAccessType.FIELD)
public class LdapProviderConfiguration {

	@XmlElementWrapper(name = "ldap-configs")
	@XmlElement(name = "ldap-config")
	private List<String> m_ldapConfigs;

	@XmlElement(name = "synchronization-sleep-time")
	private int m_sleepTime;
	

	public LdapProviderConfiguration() {
		// The no-argument constructor, which JAXB uses, starts with an empty config list and a
		// sleep time of 60.
		this(new ArrayList<String>(), 60);
	}

	public LdapProviderConfiguration(List<String> ldapConfigs, int sleepTime) {
		m_ldapConfigs = ldapConfigs;
		m_sleepTime = sleepTime;
	}

	public List<String> getLdapConfigs() {
		return m_ldapConfigs;
	}

	public void setLdapConfigs(List<String> ldapConfigs) {
		m_ldapConfigs = ldapConfigs;
	}

	public int getSleepTime() {
		return m_sleepTime;
	}

	@Override
	public String toString() {
		return "LdapProviderConfiguration [ldapConfigs=" + m_ldapConfigs + ", m_sleepTime=" + m_sleepTime	+ "]";
	}
	
}
