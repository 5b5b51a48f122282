/*
 * Models one security constraint: a display name, the web resource collections it applies to, and
 * optional auth and user-data constraints, all checked together by validate.
 */
package com.tortenex.server.security.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SecurityConstraint {

	private String m_name;

	private List<WebResourceCollection> m_webResourceCollections = new ArrayList<WebResourceCollection>();

	private AuthConstraint m_authConstraint;

	private UserDataConstraint m_userDataConstraint;

	public void setDisplayName(String name) {
		// Trims surrounding whitespace; a null name throws NullPointerException.
		m_name = name.trim();
	}

	public String getDisplayName() {
		return m_name;
	}

	public void addWebResourceCollection(WebResourceCollection collection) {
		m_webResourceCollections.add(collection);
	}

	public List<WebResourceCollection> getWebResourceCollections() {
		// Returns a read-only view over the live list, so later additions still show through but
		// callers cannot modify it.
		return Collections.unmodifiableList(m_webResourceCollections);
	}

	public void setAuthConstraint(AuthConstraint constraint) {
		m_authConstraint = constraint;
	}

	public AuthConstraint getAuthConstraint() {
		return m_authConstraint;
	}

	public void setUserDataConstraint(UserDataConstraint constraint) {
		m_userDataConstraint = constraint;
	}

	public UserDataConstraint getUserDataConstraint() {
		return m_userDataConstraint;
	}

	void validate() throws ConfigurationException {
		// At least one collection is required; each is then validated in insertion order, followed
		// by the auth and user-data constraints when set.
		if (m_webResourceCollections.size() == 0) {
			throw new ConfigurationException("Missing web-resource-collection in security-constraint");
		}
		for (WebResourceCollection collection : m_webResourceCollections) {
			collection.validate();
		}
        if (m_authConstraint != null) {
            m_authConstraint.validate();
        }
		if (m_userDataConstraint != null) {
			m_userDataConstraint.validate();
		}
	}
}
