package com.tortenex.server.security.headers;

import java.util.List;

import org.apache.commons.lang3.text.StrSubstitutor;

/** A HeaderValue encapsulates a value that should be set as a header, and essentially just solves the problem of variable substitution in said value. */
class HeaderValue {
	private final String m_value;
	private final List<StrSubstitutor> m_substitutors;

	/** Create a headervalue. */
	HeaderValue(String value, List<StrSubstitutor> eagerSubstitutors, List<StrSubstitutor> lazySubstitutors) {
		// Eager substitution is done once here. Only the lazy substitutors run again on each
		// getValue call.
		m_value = substituteVariables(value, eagerSubstitutors);
		m_substitutors = lazySubstitutors;
	}

	/**
	 * Get the formatted value if there are any variables to be substituted, otherwise just the raw value.
	 *
	 * @return the value to set as an header, applying variable substitution if necessary.
	 *
	 * @see HeaderValueFactory
	 */
	String getValue() {
		// With no lazy variables, the precomputed text is returned without further work.
		if (m_substitutors.isEmpty()) {
			return m_value;
		}
		return substituteVariables(m_value, m_substitutors);
	}

	/** Apply variable substitution using the given substitutors. */
	private static String substituteVariables(String value, List<StrSubstitutor> substitutors) {
		StringBuffer valueBuilder = new StringBuffer(value);
		// Applied in list order, so a later substitutor sees the output of earlier ones.
		for (StrSubstitutor substitutor : substitutors) {
			substitutor.replaceIn(valueBuilder);
		}
		return valueBuilder.toString();
	}
}
