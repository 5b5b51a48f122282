package com.tortenex.server.security.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 
 * A security-constraint element in the web application deployment
 * descriptor associates a set of security constraints with one or more web resource collections.
 * This class represents an associated web-resource-collection element. 
 */
public class WebResourceCollection {
	private String m_name;
	private String m_description;
	private final List<String> m_patterns = new ArrayList<String>();
	private final List<String> m_methods = new ArrayList<String>();

	/** Set web-resource-name. */
	public void setWebResourceName(String name) {
		m_name = name;
	}

	/** Get web-resource-name. */
	public String getWebResourceName() {
		return m_name;
	}

	/** Set description. */
	public void setDescription(String description) {
		m_description = description;
	}

	/** Get description. */
	public String getDescription() {
		return m_description;
	}

	/** Add url-pattern */
	public void addURLPattern(String pattern) {
		// Trimmed on add. A null pattern throws NullPointerException.
		m_patterns.add(pattern.trim());
	}

	/** Get url-pattern list. */
	public List<String> getURLPatterns() {
		return Collections.unmodifiableList(m_patterns);
	}

	/** Add a http-method. */
	public void addHttpMethod(String method) {
		// Stored upper-cased, so hasMethod only matches a request method given in upper case, such
		// as "GET".
		m_methods.add(method.toUpperCase().trim());
	}

	/** Get the http-method list. */
	public List<String> getHttpMethods() {
		return Collections.unmodifiableList(m_methods);
	}

	/** Check if this collection includes a particular method. */
	public boolean hasMethod(String requestMethod) {
		// An empty method list means the collection covers every method.
		return m_methods.isEmpty() || m_methods.contains(requestMethod);
	}

	/** Validate the contents of the class. */
	public void validate() throws ConfigurationException {
		// Only the name is required. Patterns and methods may be empty.
		if (m_name==null) {
			throw new ConfigurationException("Missing web-resource-name in web-resource-collection");
		}
	}
}
