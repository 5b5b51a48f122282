/*
 * Holds the JMX RMI connector settings that JAXB reads from an rmi XML element. With FIELD access,
 * JAXB binds the annotated fields directly, so the getters and setters serve program code only.
 * JAXB creates instances through the no-argument constructor, so any element missing from the XML
 * keeps the default set there.
 */
package com.tortenex.server.monitoring;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The configuration for JMX RMI. Loaded by JAXB.
 */
@XmlRootElement(name = "rmi")
@XmlAccessorType(XmlAccessType.FIELD)
public class JmxRmiConfiguration {

	/**
	 * Default JAAS configuration entry name, used unless a jaas-config element replaces it.
	 */
	public static final String DEFAULT_JAAS_CONFIG = "TortenexJmx";

	@XmlElement(name = "enabled")
	private boolean m_enabled;

	@XmlElement(name = "authentication-enabled")
	private boolean m_authenticationEnabled;

	@XmlElement(name = "authorization-enabled")
	private boolean m_authorizationEnabled;

	@XmlElement(name = "tls-enabled")
	private boolean m_tlsEnabled;

	@XmlElement(name = "registry-tls-enabled")
	private boolean m_registryTlsEnabled;

	@XmlElement(name = "need-client-auth")
	private boolean m_needClientAuth;

	@XmlElement(name = "registry-port")
	private int m_registryPort;

	@XmlElement(name = "connector-port")
	private int m_connectorPort;

	@XmlElement(name = "jaas-config")
	private String m_jaasConfig;

	@XmlElement(name = "host")
	private String m_host;

	/**
	 * Wrapped lists: each protocol is an enabled-tls-protocol child of enabled-tls-protocols, and
	 * cipher suites follow the same pattern; the constructor sets no default, so both lists stay
	 * null when their wrapper elements are absent.
	 */
	@XmlElementWrapper(name = "enabled-tls-protocols")
	@XmlElement(name = "enabled-tls-protocol")
	private List<String> m_enabledTLSProtocols;

	@XmlElementWrapper(name = "enabled-tls-cipher-suites")
	@XmlElement(name = "enabled-tls-cipher-suite")
	private List<String> m_enabledTLSCipherSuites;
	
	/**
	 * Defaults are: disabled, authentication and authorization on, TLS off for the connector but
	 * on for the registry, no client authentication required, and a null host.
	 */
	public JmxRmiConfiguration() {
		m_enabled = false;

		m_authenticationEnabled = true;
		m_authorizationEnabled = true;
		m_tlsEnabled = false;
		m_needClientAuth = false;
		m_registryTlsEnabled = true;

		m_registryPort = 1099;
		// The connector port copies the registry default of 1099 at construction; a registry-port
		// element read later does not change it, so setting only registry-port to 2099 leaves the
		// connector on 1099.
		m_connectorPort = m_registryPort;

		m_jaasConfig = DEFAULT_JAAS_CONFIG;
		m_host = null;
	}

	public boolean getEnabled() {
		return m_enabled;
	}

	public void setEnabled(final boolean enabled) {
		m_enabled = enabled;
	}

	public boolean getAuthenticationEnabled() {
		return m_authenticationEnabled;
	}

	public void setAuthenticationEnabled(final boolean authenticationEnabled) {
		m_authenticationEnabled = authenticationEnabled;
	}

	public boolean getAuthorizationEnabled() {
		return m_authorizationEnabled;
	}

	public void setAuthorizationEnabled(final boolean authorizationEnabled) {
		m_authorizationEnabled = authorizationEnabled;
	}

	public boolean getTlsEnabled() {
		return m_tlsEnabled;
	}

	public void setTlsEnabled(final boolean tlsEnabled) {
		m_tlsEnabled = tlsEnabled;
	}

	public boolean getRegistryTlsEnabled() {
		return m_registryTlsEnabled;
	}

	public void setRegistryTlsEnabled(final boolean registryTlsEnabled) {
		m_registryTlsEnabled = registryTlsEnabled;
	}

	public boolean getNeedClientAuth() {
		return m_needClientAuth;
	}

	public void setNeedClientAuth(final boolean needClientAuth) {
		m_needClientAuth = needClientAuth;
	}

	public int getRegistryPort() {
		return m_registryPort;
	}

	public void setRegistryPort(final int registryPort) {
		m_registryPort = registryPort;
	}

	public int getConnectorPort() {
		return m_connectorPort;
	}

	public void setConnectorPort(final int connectorPort) {
		m_connectorPort = connectorPort;
	}

	public String getJaasConfig() {
		return m_jaasConfig;
	}

	public void setJaasConfig(final String jaasConfig) {
		m_jaasConfig = jaasConfig;
	}

	public String getHost() {
		return m_host;
	}

	public void setHost(final String host) {
		m_host = host;
	}

	/**
	 * The given list is stored as it is, so later changes the caller makes to it show through
	 * getEnabledTLSCipherSuites.
	 */
	public void setEnabledTLSCipherSuites(List<String> enabledTLSCipherSuites) {
		m_enabledTLSCipherSuites = enabledTLSCipherSuites;
	}

	public List<String> getEnabledTLSCipherSuites() {
		return m_enabledTLSCipherSuites;
	}
	public void setEnabledTLSProtocols(List<String> enabledTLSProtocols) {
		m_enabledTLSProtocols = enabledTLSProtocols;
	}

	public List<String> getEnabledTLSProtocols() {
		return m_enabledTLSProtocols;
	}
}
