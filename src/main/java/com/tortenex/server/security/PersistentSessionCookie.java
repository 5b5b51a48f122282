package com.tortenex.server.security;

import com.tortenex.util.Robustness;

/**
 * Used for persistent sessions, connecting client-side and server-side. The cookie
 * pairs a session id used for finding the persistent session and a token used to prove ownership
 * of the session.
 *
 */
class PersistentSessionCookie {

	private final String m_sessionId;
	private final String m_token;

	/**
	 * @param sessionId a non-null and non-empty String representing a session identifier
	 * @param token a non-null and non-empty String representing a token verifying session ownership
	 */
	PersistentSessionCookie(String sessionId, String token) {
		// Both parts must be non-empty. The token is later checked with
		// PasswordUtil.validatePassword against the stored hash.
		Robustness.validateArgumentNotNullOrEmptyString("sessionId", sessionId);
		Robustness.validateArgumentNotNullOrEmptyString("token", token);

		this.m_sessionId = sessionId;
		this.m_token = token;
	}

	/**
	 * the identifier of this session
	 */
	public String getSessionId() {
		return m_sessionId;
	}

	/**
	 * the token verifying ownership of the session
	 */
	public String getToken() {
		return m_token;
	}
}
