/*
 * Authenticates a request from the parameter of a Bearer Authorization header by asking
 * OAuthManager for the security context tied to that access token. A missing token, or one the
 * manager does not resolve, yields 401. A resolved context is wrapped in an AuthContext that skips
 * the post-authentication filter.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.security.oauth.OAuthManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

class BearerTokenAuthenticator {

	private static final Logger s_log = LogManager.getLogger(BearerTokenAuthenticator.class);

	private final OAuthManager m_oauthManager;

	BearerTokenAuthenticator(ConfigurationProperties config, OAuthManager oauthManager) throws ServerInitializationException {
		m_oauthManager = oauthManager;
	}

	InternalAuthContext authenticate(HttpServletRequest request, AuthorizationHeader authHeader) throws HttpException {
		String accessToken = authHeader.getParameter();
		// AuthorizationHeader leaves the parameter null when nothing follows the scheme, as with a
		// bare "Bearer" or "Bearer " after trimming.
		if (accessToken == null) {
			s_log.debug("Empty bearer token found");
			throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED);
		}
		InternalSecurityContext sc = m_oauthManager.getSecurityContext(accessToken);
		if (sc == null) {
			s_log.debug("Invalid bearer token found");
			throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED);
		} else {
			s_log.debug("Valid bearer token found");
			return new AuthContext(sc);
		}
	}

	private static class AuthContext extends InternalAuthContext {
		private final InternalSecurityContext m_securityContext;

		AuthContext(InternalSecurityContext securityContext) {
			// toSecurityContext below returns the context from the OAuth manager unchanged, so the
			// two trailing nulls passed here do not reach the caller's security context.
			super(securityContext.getUsername(), securityContext.getDomainName(), null, null);
			m_securityContext = securityContext;
		}

		@Override
		public boolean skipPostAuthenticationFilter() {
			return true;
		}

		@Override
		public InternalSecurityContext toSecurityContext() {
			return m_securityContext;
		}
	}
}
