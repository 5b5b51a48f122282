/*
 * Records, for one security configuration, which resource types it covers, whether anonymous or
 * forms authentication is allowed, and whether authentication is attempted. validate enforces that
 * at least one resource type was added.
 */
package com.tortenex.server.security.config;

import java.util.EnumSet;
import java.util.Set;

public class ResourceProperties {

	private boolean m_anonymousAuthenticationAllowed;

	private boolean m_formsAuthenticationAllowed;

	private Set<ResourceType> m_resourceTypes;

	/**
	 * Defaults to true, while both allowance flags default to false.
	 */
	private boolean m_attemptAuthentication = true;

	public ResourceProperties() {
		// An EnumSet keeps types unique, so adding the same type twice has no effect, and it
		// rejects a null element with a NullPointerException.
		m_resourceTypes = EnumSet.noneOf(ResourceType.class);
	}

	public boolean isAnonymousAuthenticationAllowed() {
		return m_anonymousAuthenticationAllowed;
	}

	public void setAnonymousAuthenticationAllowed(boolean anonymousAuthenticationAllowed) {
		this.m_anonymousAuthenticationAllowed = anonymousAuthenticationAllowed;
	}

	public boolean isFormsAuthenticationAllowed() {
		return m_formsAuthenticationAllowed;
	}

	public void setFormsAuthenticationAllowed(boolean formsAuthenticationAllowed) {
		this.m_formsAuthenticationAllowed = formsAuthenticationAllowed;
	}

	public void addResourceType(ResourceType resourceType) {
		m_resourceTypes.add(resourceType);
	}

	public boolean hasResourceType(ResourceType resourceType) {
		return m_resourceTypes.contains(resourceType);
	}

	public boolean shouldAttemptAuthentication() {
		return m_attemptAuthentication;
	}

	public void setAttemptAuthentication(boolean attemptAuthentication) {
		this.m_attemptAuthentication = attemptAuthentication;
	}

	/**
	 * Package-private; SecurityConfig.validate calls it.
	 */
	void validate() throws ConfigurationException {
		if (m_resourceTypes.isEmpty()) {
			throw new ConfigurationException("Missing resource-type in resource-properties");
		}
	}
}
