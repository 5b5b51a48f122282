/*
 * Authenticates servlet requests from a remember-me cookie, and issues such cookies after a login.
 * Settings are read once from the PersistentSessionManager when the object is built.
 * generatePersistentSession stores a new session for the context's principal and writes its
 * cookie. authenticate reads the cookie, loads the stored session by id, checks the token against
 * the stored hash, then checks expiry, and finally rotates the token and resolves the user. A
 * failed check returns null so the caller can fall back to other means; only a failed rotation
 * throws an HttpException.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.config.AuthMethod;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;

import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

/**
 * Authenticates requests based on the presence of persistent sessions
 *
 *
 */
public class PersistentSessionAuthenticator {
	private static final Logger s_log = LogManager.getLogger(PersistentSessionAuthenticator.class.getName());

	private final UserDirectoryImpl m_userDirectory;
	private final PersistentSessionManager m_persistentSessionsManager;
	/**
	 * When false, both public methods return at once without reading or writing cookies or
	 * touching the store.
	 */
	private final boolean m_enabled;
	/**
	 * Passed to every setCookie call, both when a cookie is first issued and when it is rotated.
	 */
	private final int m_expirationTimeSeconds;
	private final String m_cookieDomain;
	private final boolean m_useRootContextCookiePath;

	public PersistentSessionAuthenticator(final PersistentSessionManager persistentSessionsManager, UserDirectoryImpl userDirectory) {
		m_persistentSessionsManager = persistentSessionsManager;
		m_userDirectory = userDirectory;

		m_enabled = persistentSessionsManager.isPersistentSessionsEnabled();
		m_expirationTimeSeconds = persistentSessionsManager.getExpirationTime();
		m_cookieDomain = persistentSessionsManager.getCookieDomain();
		m_useRootContextCookiePath = persistentSessionsManager.getUserRootContextCookiePath();
	}

	/**
	 * Generate and store a persistent session
	 */
	public void generatePersistentSession(HttpServletRequest req, HttpServletResponse res, InternalSecurityContext securityContext) {
		if (!m_enabled) {
			s_log.debug("A persistent session was requested although this feature is disabled - no such cookie will be generated");
			return;
		}

		try {
			Guid userId = securityContext.getPrincipal().getGuid();
			String cookieValue = m_persistentSessionsManager.createPersistentSession(userId);
			PersistentSessionUtil.setCookie(req, res, cookieValue, m_expirationTimeSeconds, m_cookieDomain, m_useRootContextCookiePath);
		} catch (NoSuchAlgorithmException | SQLException e) {
			s_log.warn("Unable to create a new persistent session, the remember-me functionality will be disabled", e);
		}
	}

	/**
	 * Authenticate a request using a persistent session, if one is available.
	 *
	 * @param request The servlet request.
	 * @param res The servlet response.
	 * @return The authenticated context, if successful; <code>null</code> otherwise.
	 */
	public SimpleInternalAuthContext authenticate(HttpServletRequest request, HttpServletResponse res) throws HttpException {
		if (!m_enabled) {
			return null;
		}

		final PersistentSessionCookie cookie = PersistentSessionUtil.getCookie(request);
		if (cookie == null) {
			// No persistent session cookie.
			return null;
		}

		// The lookup uses the session id alone; ownership is proven by the token check that
		// follows.
		final PersistentSession persistentSession = m_persistentSessionsManager.loadPersistentSession(cookie.getSessionId());
		if (persistentSession == null) {
			s_log.debug("Persistent session cookie provided but no corresponding persistent session found");
			// Clearing the cookie stops the browser from sending an id that matches nothing.
			PersistentSessionUtil.clearCookie(request, res, m_cookieDomain, m_useRootContextCookiePath);
			return null;
		}

		if (!validToken(cookie, persistentSession)) {
			s_log.warn("Persistent session cookie with invalid token found, the cookie may have been stolen or forged");

			// A token mismatch suggests a stolen or forged cookie, so all of the user's sessions are invalidated.
			m_persistentSessionsManager.invalidateAllSessions(persistentSession.getUser());
			return null;
		}

		// Expiry is checked after the token. An expired session presented with a wrong token
		// therefore takes the invalidate-all branch above, not this single-session cleanup.
		if (persistentSession.hasExpired()) {
			s_log.debug("The persistent session has expired");
			m_persistentSessionsManager.invalidatePersistentSession(persistentSession.getSessionId());
			PersistentSessionUtil.clearCookie(request, res, m_cookieDomain, m_useRootContextCookiePath);
			return null;
		}

		// Rotation happens before the user lookup. So if createSecurityContext returns null, the
		// browser still receives the new token.
		regenerateCookie(request, res, cookie);
		return createSecurityContext(persistentSession);
	}

	/**
	 * A NoSuchAlgorithmException counts as a mismatch, which sends authenticate into the
	 * invalidate-all branch.
	 */
	private static boolean validToken(final PersistentSessionCookie cookie, final PersistentSession persistentSession) {
		try {
			return PasswordUtil.validatePassword(cookie.getToken(), persistentSession.getTokenHash());
		} catch (NoSuchAlgorithmException e) {
			s_log.warn("Error while verifying persistent session token", e);
			return false;
		}
	}

	/**
	 * @return The authenticated context, if successful; <code>null</code> if the user cannot be found or loaded.
	 */
	private SimpleInternalAuthContext createSecurityContext(PersistentSession storedToken) {
		try {
			UserPrincipalImpl user = m_userDirectory.getUserPrincipal(storedToken.getUser());
			if (user == null) {
				s_log.debug("Unable to find find the authenticated user in the User Directory");
				return null;
			}

			// The context carries only the user's name and domain, tagged with the
			// persistent-session method.
			return new SimpleInternalAuthContext(user.getName(), user.getDomainName(), AuthMethod.PERSISTENT_SESSION);
		} catch (DirectoryException e) {
			s_log.warn("Error while loading user from User Directory", e);
			return null;
		}
	}

	/**
	 * Regenerate the cookie to stop token reuse.
	 */
	private void regenerateCookie(HttpServletRequest request, HttpServletResponse res, PersistentSessionCookie cookie) throws HttpException {
		try {
			// The session id stays the same. The manager returns a new cookie value, which
			// replaces the browser's cookie using the same domain and path settings.
			String cookieValue = m_persistentSessionsManager.updatePersistentSession(cookie.getSessionId());
			PersistentSessionUtil.setCookie(request, res, cookieValue, m_expirationTimeSeconds, m_cookieDomain, m_useRootContextCookiePath);
		} catch (NoSuchAlgorithmException | SQLException e) {
			s_log.warn("Unable to regenerate the persistent session cookie with a new token", e);
			// Unlike generatePersistentSession, a failure here aborts the request with a 500
			// instead of yielding null.
			throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
		}
	}
}
