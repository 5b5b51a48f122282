package com.tortenex.server.security.headers;

import com.tortenex.logging.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.text.StrLookup;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.logging.log4j.Logger;

/** Creates HeaderValue instances according to the variable substitution associated with the given prefixes and suffixes. The factory takes care of determining
 * when to apply the variable substitution. */
class HeaderValueFactory {
	private static final Logger s_log = LogManager.getLogger(HeaderValueFactory.class.getName());
	/**
	 * A '$' before a prefix escapes it: "$$s{x}" is left as the literal "$s{x}".
	 */
	private static final char ESCAPE_CHAR = '$';
	private static final String CURRENT_TIME_PREFIX = "$lt{";
	private static final String SYSTEM_PROP_PREFIX = "$s{";
	private static final String LAZY_SYSTEM_PROP_PREFIX = "$ls{";
	private static final String MAP_PROP_PREFIX = "$m{";
	private static final String SUFFIX = "}";

	private final List<StrSubstitutor> m_lazySubstitutors = new ArrayList<StrSubstitutor>();
	private final List<StrSubstitutor> m_eagerSubstitutors;

	/** Creates an HeaderValueFactory with the given custom properties map. */
	HeaderValueFactory(Map<String, String> propertyMap) {
		// Lazy variables, current time ($lt{}) and system properties ($ls{}), are resolved on
		// every getValue call.
		m_lazySubstitutors.add(new StrSubstitutor(new CurrentTimeStrLookup(), CURRENT_TIME_PREFIX, SUFFIX, ESCAPE_CHAR));
		m_lazySubstitutors.add(new StrSubstitutor(StrLookup.systemPropertiesLookup(), LAZY_SYSTEM_PROP_PREFIX, SUFFIX, ESCAPE_CHAR));

		m_eagerSubstitutors = new ArrayList<StrSubstitutor>();
		// Eager variables, system properties ($s{}) and map entries ($m{}), are resolved once when
		// the HeaderValue is built.
		m_eagerSubstitutors.add(new StrSubstitutor(StrLookup.systemPropertiesLookup(), SYSTEM_PROP_PREFIX, SUFFIX, ESCAPE_CHAR));
		m_eagerSubstitutors.add(new StrSubstitutor(propertyMap, MAP_PROP_PREFIX, SUFFIX, ESCAPE_CHAR));
	}

	/** Create a header value for the given value that might contain substitution prefixes. */
	HeaderValue createHeaderValue(String value) {

		// Collect all the lazySubstitutors that should be used
		List<StrSubstitutor> lazySubstitutorsFound = new ArrayList<StrSubstitutor>();
		// Only lazy substitutors whose prefix occurs in the value are kept, so values without lazy
		// variables skip per-request work. Detection runs on the raw value, before eager
		// substitution.
		for (StrSubstitutor subst : m_lazySubstitutors) {
			// A fresh detector per substitutor, so its flag reflects only that prefix.
			VariableDetector lazyVariableDetector = new VariableDetector();

			// StrSubstitutor cannot report which of its prefixes occur in a string, so the value is
			// run through a detecting lookup that uses the same prefix, suffix and escape character.
			new StrSubstitutor(lazyVariableDetector, subst.getVariablePrefixMatcher(), subst.getVariableSuffixMatcher(), subst.getEscapeChar()).replace(value);
			if (lazyVariableDetector.wasInvoked()) {
				lazySubstitutorsFound.add(subst);
			}
		}

		s_log.debug("Found " + (lazySubstitutorsFound.isEmpty() ? "no" : lazySubstitutorsFound.size()) + " lazily evaluated variable types in value '" + value + "'");

		return new HeaderValue(value, m_eagerSubstitutors, lazySubstitutorsFound);
	}

	/** Helper class used to determine if a substitutor is being used on a string. */
	private static class VariableDetector extends StrLookup {
		private boolean m_detected = false;

		/** Constructor. */
		VariableDetector() {
		}

		/** Invoked whenever this is used as a lookup. */
		@Override
		public String lookup(String key) {
			// Escaped variables never reach the lookup, so they do not count as detected.
			m_detected = true;
			// Returning null leaves the variable unreplaced. The detecting result is discarded
			// anyway.
			return null;
		}

		/** Check if the lookup method has been invoked. */
		public boolean wasInvoked() {
			return m_detected;
		}
	}

	/** Lookup method for pseudo-variables representing several different precisions of current time. */
	private static class CurrentTimeStrLookup extends StrLookup {
		/** Constructor. */
		CurrentTimeStrLookup() {
		}

		/** Handles the lookup. */
		@Override
		public String lookup(String key) {
			switch (key) {
				case "nanos":
					// Every precision derives from currentTimeMillis, truncated toward zero. At
					// 1500 ms, nanos is 1500000000, millis is 1500 and seconds is 1.
					return Long.toString(TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()));
				case "micros":
					return Long.toString(TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis()));
				case "millis":
					return Long.toString(System.currentTimeMillis());
				case "seconds":
					return Long.toString(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
				case "minutes":
					return Long.toString(TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis()));
				case "hours":
					return Long.toString(TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis()));
				case "days":
					return Long.toString(TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()));
				default:
					s_log.trace("Unknown precision: " + key);
					// An unknown precision returns null, which leaves the variable text in place.
					return null;
			}
		}
	}
}
