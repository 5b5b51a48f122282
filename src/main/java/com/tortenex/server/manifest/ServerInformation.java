package com.tortenex.server.manifest;

import com.tortenex.server.security.AuthenticationScheme;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java model of the {@code yui.dxp/server-info} element.
 */
@XmlType(namespace = "http://tortenex.tibco.com/ws/2008/11/dxp.xsd")
@XmlRootElement(name = "server-info")
public final class ServerInformation {
	/**
	 * Bound through the field by JAXB. All three elements are marked required.
	 */
	@XmlElement(name = "authentication-scheme", required = true)
	private AuthenticationScheme m_authenticationScheme;

	/**
	 * An int, so an instance built by the no-argument constructor reports 0.
	 */
	@XmlElement(name = "timeout", required = true)
	private int m_timeout;

	@XmlElement(name = "version", required = true)
	private String m_version;

	/**
	 * Intended for serialization use only.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public ServerInformation() {
	}

	/**
	 * Creates instance of this class with the specified values.
	 * 
	 * @param authenticationScheme
	 *            value for the {@code authentication-scheme} property.
	 * @param version
	 *            value for the {@code version} property.
	 * @param timeout
	 *            value for the {@code timeout} property.
	 */
	public ServerInformation(
		AuthenticationScheme authenticationScheme,
		String version,
		int timeout) {
		// Values are stored without checks, so a null scheme or version is accepted.
		m_authenticationScheme = authenticationScheme;
		m_version = version;
		m_timeout = timeout;
	}

	/**
	 * Returns the value for the {@code authentication-scheme} property.
	 */
	public AuthenticationScheme getAuthenticationScheme() {
		return m_authenticationScheme;
	}

	/**
	 * Returns the value for the {@code version} property.
	 */
	public String getVersion() {
		return m_version;
	}

	/**
	 * Returns the value for the {@code timeout} property.
	 */
	public int getTimeout() {
		return m_timeout;
	}
}
