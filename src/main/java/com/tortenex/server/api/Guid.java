package com.tortenex.server.api;

/**
 * A globally unique identifier of the public API, held in its string form. This class is
 * immutable and thread-safe.
 */
public final class Guid {

	private final String m_guid;

	/**
	 * Creates a Guid from its string form.
	 */
	public Guid(final String guid) {
		m_guid = guid;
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
