/*
 * Holds an OpenID Connect user's access, refresh and ID tokens and the ID token claims, as an
 * internal security context. The nested AuthContext collects these values during authentication.
 * Its toSecurityContext method then builds the OidcSecurityContext with the same tokens plus the
 * public security context. The outer constructor is private, so building one goes through
 * AuthContext.
 */
package com.tortenex.server.security.auth.oidc;

import com.nimbusds.jwt.JWTClaimsSet;
import com.tortenex.server.security.InternalAuthContext;
import com.tortenex.server.security.InternalSecurityContext;
import com.tortenex.server.security.SecurityContext;
import com.tortenex.server.security.config.AuthMethod;
import com.tortenex.util.Robustness;

/**
 * A security context for internal use, for users authenticated with OpenID Connect. It holds the tokens and the ID token claims.
 */
public final class OidcSecurityContext extends InternalSecurityContext {
	private final String m_accessToken;
	private final String m_refreshToken;
	private final String m_idToken;
	private final JWTClaimsSet m_idTokenClaims;

	/**
	 * Reached only through AuthContext.toSecurityContext; the authentication method passed to the
	 * superclass is always AuthMethod.OIDC.
	 */
	private OidcSecurityContext(final String username, final String domainName, final SecurityContext publicSecurityContext, final String accessToken,
			final String refreshToken, final String idToken, final JWTClaimsSet idTokenClaims) {
		super(username, domainName, AuthMethod.OIDC, publicSecurityContext);
		m_accessToken = accessToken;
		m_refreshToken = refreshToken;
		m_idToken = idToken;
		m_idTokenClaims = idTokenClaims;
	}

	public String getAccessToken() {
		return m_accessToken;
	}

	public String getRefreshToken() {
		return m_refreshToken;
	}

	public String getIdToken() {
		return m_idToken;
	}

	public JWTClaimsSet getIdTokenClaims() {
		return m_idTokenClaims;
	}

	static class AuthContext extends InternalAuthContext {
		private final String m_accessToken;
		private final String m_refreshToken;
		private final String m_idToken;
		private final JWTClaimsSet m_idTokenClaims;

		AuthContext(final String username, final String domainName, final String displayName, final String emailAddress, final String accessToken,
				final String refreshToken, final String idToken, final JWTClaimsSet idTokenClaims) {
			super(username, domainName, displayName, emailAddress);
			// The access token and ID token go through the not-null-or-empty check and the claims
			// through the not-null check; the refresh token is stored without any check.
			Robustness.validateArgumentNotNullOrEmptyString("accessToken", accessToken);
			Robustness.validateArgumentNotNullOrEmptyString("idToken", idToken);
			Robustness.validateArgumentNotNull("idTokenClaims", idTokenClaims);
			m_accessToken = accessToken;
			m_refreshToken = refreshToken;
			m_idToken = idToken;
			m_idTokenClaims = idTokenClaims;
		}

		public String getAccessToken() {
			return m_accessToken;
		}

		public String getRefreshToken() {
			return m_refreshToken;
		}

		public String getIdToken() {
			return m_idToken;
		}

		public JWTClaimsSet getIdTokenClaims() {
			return m_idTokenClaims;
		}

		@Override
		public InternalSecurityContext toSecurityContext() {
			// The username, domain and public security context come from the InternalAuthContext
			// base; the four token values are passed on unchanged.
			return new OidcSecurityContext(getUsername(), getDomainName(), getPublicSecurityContext(), m_accessToken, m_refreshToken, m_idToken, m_idTokenClaims);
		}
	}
}
