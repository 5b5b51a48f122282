package com.tortenex.server.security;

import com.tortenex.server.util.Guid;
import com.tortenex.util.Robustness;

/**
 * A persisted persistent session. Immutable class.
 *
 */
class PersistentSession {

	private final String m_sessionId;
	private final String m_tokenHash;
	private final Guid m_userId;
	/**
	 * The expiry state is fixed when the object is built; nothing here recomputes it.
	 */
	private final boolean m_hasExpired;

	/* package private*/PersistentSession(String sessionId, String tokenHash, Guid userId, boolean hasExpired) {
		// Null or empty id and hash, and a null user, are rejected here, so the getters never
		// return null.
		Robustness.validateArgumentNotNullOrEmptyString("sessionId", sessionId);
		Robustness.validateArgumentNotNullOrEmptyString("tokenHash", tokenHash);
		Robustness.validateArgumentNotNull("userId", userId);

		m_sessionId = sessionId;
		m_tokenHash = tokenHash;
		m_userId = userId;
		m_hasExpired = hasExpired;
	}

	/**
	 * The identifier of the session
	 */
	public String getSessionId() {
		return m_sessionId;
	}

	/**
	 * The hash (including random salt) of the persistent session token
	 */
	public String getTokenHash() {
		return m_tokenHash;
	}

	/**
	 * The id of the user belonging to the session 
	 */
	public Guid getUser() {
		return m_userId;
	}

	/**
	 * Whether the session has expired or not
	 */
	public boolean hasExpired() {
		return m_hasExpired;
	}

}
