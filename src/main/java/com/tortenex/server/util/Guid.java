package com.tortenex.server.util;

import java.io.Serializable;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A globally unique identifier, written as 8-4-4-4-12 hexadecimal digits. The string form is
 * lower case. This class is immutable and thread-safe.
 */
@XmlJavaTypeAdapter(GuidXmlAdapter.class)
public final class Guid implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Pattern GUID_PATTERN = Pattern.compile(
			"[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

	private final String m_guid;

	/**
	 * Creates a new, random Guid.
	 */
	public Guid() {
		m_guid = UUID.randomUUID().toString();
	}

	/**
	 * Creates a Guid from its string form.
	 * @param guid the string form, must not be null
	 * @throws IllegalArgumentException if the string is no Guid
	 */
	public Guid(final String guid) {
		if (!isGuid(guid)) {
			throw new IllegalArgumentException("Invalid GUID: " + guid);
		}
		m_guid = guid.toLowerCase(Locale.ROOT);
	}

	/**
	 * Parses the string form of a Guid.
	 * @throws IllegalArgumentException if the string is null or no Guid
	 */
	public static Guid parseGuid(final String guid) {
		return new Guid(guid);
	}

	/**
	 * Returns true if the string is the form of a Guid.
	 */
	public static boolean isGuid(final String guid) {
		return guid != null && GUID_PATTERN.matcher(guid).matches();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof Guid && m_guid.equals(((Guid) obj).m_guid);
	}

	@Override
	public int hashCode() {
		return m_guid.hashCode();
	}

	@Override
	public String toString() {
		return m_guid;
	}
}
