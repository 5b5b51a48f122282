package com.tortenex.server.security.oauth;

import com.tortenex.server.util.CollectionUtil;
import com.tortenex.util.Robustness;

import java.util.HashSet;
import java.util.Set;

/**
 * Registered OAuth client. Its redirect URI and scope sets are copied on construction, so later
 * changes to the caller's sets do not affect it.
 */
class OAuthClient {

    private final String m_name;
    private final String m_clientId;
    private final String m_clientSecret;
    private final ClientProfile m_clientProfile;
    private final Set<String> m_redirectUris;
    private final Set<String> m_validScopes;
    private final boolean m_requireEndUserConsent;

    OAuthClient(String name, String clientId, String clientSecret, ClientProfile clientProfile, boolean requireEndUserConsent,
            Set<String> redirectUris, Set<String> scopes) {
        Robustness.validateArgumentNotNullOrEmptyString("name", name);
        Robustness.validateArgumentNotNullOrEmptyString("clientId", clientId);
        Robustness.validateArgumentNotNull("clientProfile", clientProfile);
        // Native clients may have no redirect URIs, since their redirects are checked only as
        // loopback addresses.
        if (clientProfile != ClientProfile.NATIVE) {
            Robustness.validateArgumentNotNullOrEmpty("redirectUris", redirectUris);
        }

        m_name = name;
        m_clientId = clientId;
        // May be null for public clients, in which case hasCredentials returns false.
        m_clientSecret = clientSecret;
        m_clientProfile = clientProfile;

        // A null set and an empty set both become an empty set, so the getters never return null.
        if (CollectionUtil.isEmpty(redirectUris)) {
            m_redirectUris = new HashSet<String>();
        } else {
            m_redirectUris = new HashSet<String>(redirectUris);
        }

        m_requireEndUserConsent = requireEndUserConsent;

        // An empty scope set means the client may request any supported scope.
        if (CollectionUtil.isEmpty(scopes)) {
            m_validScopes = new HashSet<String>();
        } else {
            m_validScopes = new HashSet<String>(scopes);
        }
    }

    /**
     * Returns the name
     *
     * @return the name
     */
    String getName() {
        return m_name;
    }

    /**
     * Returns the clientId
     *
     * @return the clientId
     */
    String getClientId() {
        return m_clientId;
    }

    /**
     * Returns the clientSecret
     *
     * @return the clientSecret
     */
    String getClientSecret() {
        return m_clientSecret;
    }

    /**
     * Returns the client profile
     *
     * @return the client profile
     */
    ClientProfile getClientProfile() {
        return m_clientProfile;
    }

    /**
     * Returns the allowed scopes
     *
     * @return the scopes, or an empty collection if no scopes have been specified
     */
    Set<String> getScopes() {
        return m_validScopes;
    }

    /**
     * Returns the set of allowed redirect uris.
     *
     * @return the redirect uris, may return an empty collection
     */
    Set<String> getRedirectUris() {
        return m_redirectUris;
    }

    /**
     * Returns whether this client requires consent from end users.
     *
     * @return return true if consent is required
     */
    boolean isRequireEndUserConsent() {
        return m_requireEndUserConsent;
    }

    /**
     * Returns whether the client has credentials (e.g. a client_secret)
     *
     * @return true if the client has credentials
     */
    boolean hasCredentials() {
        return m_clientSecret != null;
    }
}
