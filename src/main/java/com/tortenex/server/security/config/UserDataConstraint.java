package com.tortenex.server.security.config;

/** 
 * A security-constraint element in the web application deployment
 * descriptor associates a set of security constraints with one or more web resource collections.
 * This class represents an associated user-data-constraint element. 
 */
public class UserDataConstraint {
	private String m_description;
	private String m_guarantee;

	/** Set description. */
	public void setDescription(String description) {
		m_description = description;
	}

	/** Get description. */
	public String getDescription() {
		return m_description;
	}

	/** Set transport-guarantee. */
	public void setTransportGuarantee(String guarantee) {
		// Lower-cased and trimmed so later comparisons need not care about case or spacing. A null
		// argument throws NullPointerException.
		m_guarantee = guarantee.toLowerCase().trim();
	}

	/** Get transport-guarantee. */
	public String getTransportGuarantee() {
		return m_guarantee;
	}

	/** Validates the contents of the class. */
	void validate() throws ConfigurationException {
		// Null only when the setter was never called.
		if (m_guarantee==null) {
			throw new ConfigurationException("Missing transport-guarantee in user-data-constraint");
		}
	}
}
