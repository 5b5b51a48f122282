/*
 * JAXB binding for the custom web authentication configuration, read and written directly through
 * its fields. It maps an enabled flag, an authenticator class name and an init-parameters element
 * that wraps repeated parameter Option entries.
 */
package com.tortenex.server.security.config;

import com.tortenex.server.config.Option;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB representation of the security.custom-web-authentication configuration.
 */
@XmlRootElement(name="custom-web-authentication")
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomWebAuthenticationConfiguration {
	
	/**
	 * Configuration property key under which this object is stored.
	 */
	public static final String CONFIG_PROP = "security.custom-web-authentication";

	@XmlElement(name="enabled")
	private boolean m_enabled;

	@XmlElement(name="authenticator-class")
	private String m_authenticatorClass;

	@XmlElementWrapper(name = "init-parameters")
	@XmlElement(name = "parameter")
	private List<Option> m_initParameters = new ArrayList<Option>();

	public boolean isEnabled() {
		return m_enabled;
	}

	public void setEnabled(boolean enabled) {
		m_enabled = enabled;
	}

	public String getAuthenticatorClass() {
		return m_authenticatorClass;
	}

	public void setAuthenticatorClass(String authenticatorClass) {
		// Null or empty input is stored as "", so the getter returns "" instead of null after this
		// setter.
		if (StringUtil.isEmpty(authenticatorClass)) {
			m_authenticatorClass = "";
		} else {
			m_authenticatorClass = authenticatorClass;
		}
	}

	public List<Option> getInitParameters() {
		// Returns the held list itself, so callers can change its contents.
		return m_initParameters;
	}

	public void setInitParameters(List<Option> initParameters) {
		// Copies into a fresh list, so a null argument leaves an empty list and later changes to
		// the caller's list do not affect this object.
		m_initParameters = new ArrayList<Option>();
		if (initParameters != null) {
			m_initParameters.addAll(initParameters);
		}
	}
}
