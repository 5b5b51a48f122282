package com.tortenex.server.util;

/**
 * Utility for handling {@link Guid}s.
 */
public final class GuidUtil {

	/**
	 * Prevent construction.
	 */
	private GuidUtil() {
	}

	/**
	 * Simple wrapper for Guid.parseGuid that accepts null as input.
	 * @param guid the string to be parsed into a Guid, may be null
	 * @return the Guid reperesented by the string. Null if the input is null.
	 */
	public static Guid parseGuid(String guid) {
		// Null is returned directly so it never reaches Guid.parseGuid.
		if(guid == null) {
			return null;
		}
		return Guid.parseGuid(guid);
	}
	
	/**
	 * Null safe guid to string conversion.
	 * @param guid the Guid to convert to a string
	 * @return the Guid as a string, may be null if input is null
	 */
	public static String safeToString(Guid guid) {
		// Null passes through as null instead of failing on toString.
		if(guid == null) {
			return null;
		}
		return guid.toString();
	}
}
