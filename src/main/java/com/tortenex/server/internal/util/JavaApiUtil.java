/*
 * Static argument checks that throw IllegalArgumentException, naming the argument, when a value is
 * null or empty; isEmpty backs the string check and counts whitespace-only text as empty.
 */
package com.tortenex.server.internal.util;

import java.util.Collection;
import java.util.Map;

public final class JavaApiUtil {

	private JavaApiUtil() {

	}

	public static void validateArgumentNotNull(String argumentName, Object value) {
		if (value == null) {
			throw new IllegalArgumentException("The '" + argumentName + "' argument must not be null.");
		}
	}

	public static void validateArgumentNotNullOrEmptyString(String argumentName, String value) {
		// A value of "  " fails here as well, because isEmpty trims before measuring.
		if (isEmpty(value)) {
			throw new IllegalArgumentException("The '" + argumentName + "' argument must not be null or an empty string.");
		}
	}

	public static void validateArgumentNotNullOrEmpty(String argumentName, Collection<?> value) {
		if (value == null || value.size() == 0) {
			throw new IllegalArgumentException("The '" + argumentName + "' argument must not be null or an empty collection.");
		}
	}

	public static void validateArgumentNotNullOrEmpty(String argumentName, Map<?, ?> value) {
		// Emptiness is judged by the size of the entry set.
		if (value == null || value.entrySet().size() == 0) {
			throw new IllegalArgumentException("The '" + argumentName + "' argument must not be null or an empty map.");
		}
	}

	public static boolean isEmpty(String s) {
		// Example: null, "" and " \t" all give true, while " a " gives false.
		return s == null || s.trim().length() == 0;
	}

}
