/*
 * Combines one provider's configuration with its validated discovery document into the settings
 * used to talk to that provider. The constructor rejects missing client credentials, copies the
 * configured algorithm settings and builds a lowercase scope list that starts with openid. It then
 * picks or checks a token endpoint authentication method against the discovery document and sets
 * up a remote JWK set fetched through the given RestTemplate. Mismatches between configuration and
 * discovery document are logged as warnings rather than rejected, except for private_key_jwt,
 * which always fails construction.
 */
package com.tortenex.server.security.auth.oidc;

import com.nimbusds.jose.jwk.source.RemoteJWKSet;
import com.nimbusds.jose.proc.SecurityContext;
import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.security.WebAuthProviderDescription;
import com.tortenex.server.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.logging.log4j.Logger;
import org.springframework.web.client.RestTemplate;

/**
 * An OpenID Connect provider.
 */
public class OidcProvider {
	private static final Logger s_log = LogManager.getLogger(OidcProvider.class);
	private final OidcConfiguration.Provider m_providerConfig;
	private final OidcDiscoveryDocument m_discoveryDoc;
	private final String m_idTokenSigningAlg;
	private final String m_idTokenEncryptionAlg;
	private final String m_idTokenEncryptionMethod;
	private final String m_tokenEndpointAuthSigningAlg;
	private final boolean m_idTokenSignatureVerificationDisabled;
	private final String m_tokenEndpointAuthMethod;
	private final ArrayList<String> m_scopes = new ArrayList<>();
	private final RemoteJWKSet<SecurityContext> m_remoteKeySet;

	OidcProvider(final OidcConfiguration.Provider providerConfig, final OidcDiscoveryDocument discoveryDoc, final RestTemplate restTemplate)
			throws ServerInitializationException {
		// Credentials are checked before anything else, so a provider without them fails fast;
		// each message is prefixed with the configured provider name.
		if (StringUtil.isEmpty(providerConfig.getClientId())) {
			throw new ServerInitializationException("[" + providerConfig.getName() + "] No client ID configured");
		}

		if (StringUtil.isEmpty(providerConfig.getClientSecret())) {
			throw new ServerInitializationException("[" + providerConfig.getName() + "] No client secret configured");
		}

		m_providerConfig = providerConfig;
		m_discoveryDoc = discoveryDoc;
		m_idTokenSigningAlg = providerConfig.getIdTokenSigningAlg();
		m_idTokenEncryptionAlg = providerConfig.getIdTokenEncryptionAlg();
		m_idTokenEncryptionMethod = providerConfig.getIdTokenEncryptionMethod();
		m_tokenEndpointAuthSigningAlg = providerConfig.getTokenEndpointAuthSigningAlg();
		m_idTokenSignatureVerificationDisabled = providerConfig.isIdTokenSignatureVerificationDisabled();

		// Only warns on a mismatch. A null configured algorithm skips the check, and
		// getIdTokenSigningAlg then returns null.
		if ((m_idTokenSigningAlg != null) && !m_discoveryDoc.getIdTokenSigningAlgValuesSupported().contains(m_idTokenSigningAlg)) {
			s_log.warn("[{}] The configured ID token signing algorithm configured is not listed as supported in the provider's discovery document",
					providerConfig.getName());
		}

		// openid always leads the list. Each configured scope is trimmed and lowercased before the
		// duplicate check; for example, configured scopes [" Profile", "profile", "OPENID"] yield
		// [openid, profile].
		m_scopes.add("openid");
		for (final String scope : providerConfig.getScopes()) {
			final String lowercaseScope = scope.trim().toLowerCase(Locale.ENGLISH);
			if (!m_scopes.contains(lowercaseScope)) {
				s_log.trace("[{}] Adding scope: {}", providerConfig.getName(), lowercaseScope);
				m_scopes.add(lowercaseScope);
			} else {
				s_log.trace("[{}] Ignoring duplicate scope: {}", providerConfig.getName(), lowercaseScope);
			}
		}

		// Select a token endpoint authentication method supported by the provider, or check the configured one.
		final String tokenEndpointAuthMethod = providerConfig.getTokenEndpointAuthMethod();
		// With nothing configured, the preference order is client_secret_basic,
		// client_secret_post, client_secret_jwt, then private_key_jwt. For example, a supported
		// list of [private_key_jwt, client_secret_post] selects client_secret_post. If none of the
		// four is listed, a warning is logged and client_secret_basic is used.
		if (StringUtil.isEmpty(tokenEndpointAuthMethod)) {
			final ArrayList<String> supportedAuthMethods = m_discoveryDoc.getTokenEndpointAuthMethodsSupported();
			if (supportedAuthMethods.contains("client_secret_basic")) {
				m_tokenEndpointAuthMethod = "client_secret_basic";
			} else if (supportedAuthMethods.contains("client_secret_post")) {
				m_tokenEndpointAuthMethod = "client_secret_post";
			} else if (supportedAuthMethods.contains("client_secret_jwt")) {
				m_tokenEndpointAuthMethod = "client_secret_jwt";
			} else if (supportedAuthMethods.contains("private_key_jwt")) {
				m_tokenEndpointAuthMethod = "private_key_jwt";
			} else {
				s_log.warn("[{}] No known authentication method found in the list of supported Token Endpoint authentication methods: {}", providerConfig.getName(),
						supportedAuthMethods);
				m_tokenEndpointAuthMethod = "client_secret_basic";
			}
			s_log.debug("[{}] Selected '{}' as Token Endpoint authentication method", providerConfig.getName(), m_tokenEndpointAuthMethod);
		} else {
			// A configured method is kept even when the discovery document does not list it; only
			// a warning is logged.
			if (!m_discoveryDoc.getTokenEndpointAuthMethodsSupported().contains(tokenEndpointAuthMethod)) {
				s_log.warn("[{}] The configured token endpoint authentication method is not listed as supported in the provider's discovery document",
						providerConfig.getName());
			}

			m_tokenEndpointAuthMethod = tokenEndpointAuthMethod;
		}

		// Applies to both configured and selected methods; for example, a provider listing only
		// private_key_jwt makes construction fail.
		if ("private_key_jwt".equals(m_tokenEndpointAuthMethod)) {
			throw new ServerInitializationException(
					"[" + providerConfig.getName() + "] The configured or selected token endpoint authentication method is unsupported: " + "private_key_jwt");
		}

		try {
			final String jwksUri = m_discoveryDoc.getJwksUri();
			// With no JWKS URL the key set is null, and getRemoteKeySet returns null to its
			// callers.
			if (jwksUri == null) {
				s_log.debug("[{}] No JWKS URL found, RSA and EC signatures cannot be validated", providerConfig.getName());
				m_remoteKeySet = null;
			} else {
				// new URL throws MalformedURLException for an unparsable value, which is rethrown
				// below with the provider name.
				m_remoteKeySet = new RemoteJWKSet<>(new URL(jwksUri), new RestTemplateResourceRetriever(restTemplate));
			}
		} catch (MalformedURLException e) {
			throw new ServerInitializationException("[" + providerConfig.getName() + "] Invalid JWKS URL", e);
		}
	}

	OidcConfiguration.Provider getConfiguration() {
		return m_providerConfig;
	}

	String getName() {
		return m_providerConfig.getName();
	}

	String getClientId() {
		return m_providerConfig.getClientId();
	}

	String getClientSecret() {
		return m_providerConfig.getClientSecret();
	}

	RemoteJWKSet<SecurityContext> getRemoteKeySet() {
		return m_remoteKeySet;
	}

	/**
	 * The label comes from the configured name and the provider name from the issuer; the color is
	 * null when no display properties are configured.
	 */
	WebAuthProviderDescription getDescription() {
		final String label = m_providerConfig.getName();
		final String providerName = m_discoveryDoc.getIssuer();
		final OidcConfiguration.Provider.DisplayProperties displayProps = m_providerConfig.getDisplayProperties();
		final String bgColor = displayProps == null ? null : displayProps.getColor();
		return new WebAuthProviderDescription(label, providerName, bgColor);
	}

	String getTokenEndpointAuthMethod() {
		return m_tokenEndpointAuthMethod;
	}

	/**
	 * Returns the provider's own list, so changes by a caller affect every later use of these
	 * scopes.
	 */
	ArrayList<String> getScopes() {
		return m_scopes;
	}

	String getIdTokenSigningAlg() {
		return m_idTokenSigningAlg;
	}

	String getIdTokenEncryptionAlg() {
		return m_idTokenEncryptionAlg;
	}

	String getIdTokenEncryptionMethod() {
		return m_idTokenEncryptionMethod;
	}

	OidcDiscoveryDocument getDiscoveryDoc() {
		return m_discoveryDoc;
	}

	String getIssuer() {
		return m_discoveryDoc.getIssuer();
	}

	boolean isIdTokenSignatureVerificationDisabled() {
		return m_idTokenSignatureVerificationDisabled;
	}

	String getTokenEndpointAuthSigningAlg() {
		return m_tokenEndpointAuthSigningAlg;
	}
}
