/*
 * JAXB-bound configuration tree for OpenID Connect login. A root oidc element holds global
 * switches, clock skew, TLS protocol and cipher lists and HTTP timeouts, plus a providers list.
 * Each provider entry carries client credentials, ID token algorithm names, scopes and nested
 * display properties. Field access means JAXB reads and writes the fields directly, so
 * unmarshalling skips the setters and their null handling; an absent element leaves a field at its
 * initializer or null. Several settings are boxed so that absence can be stored, yet their getters
 * return primitives.
 */
package com.tortenex.server.security.auth.oidc;

import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.transform.CredentialTransformXmlAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Configuration for OpenID Connect authentication.
 */
@XmlRootElement(name="oidc")
@XmlAccessorType(XmlAccessType.FIELD)
public class OidcConfiguration {
    public static final String CONFIG_KEY = "security.oidc";

    /**
     * Primitive, so a missing element reads as false.
     */
    @XmlElement(name="enabled")
    private boolean m_enabled;

    /**
     * Boxed with no default, so it is null when the element is missing; getMaxClockSkew unboxes
     * it, so the XML or setMaxClockSkew must supply a value before it is read.
     */
    @XmlElement(name="max-clock-skew-seconds")
    private Integer m_maxClockSkew;

    /**
     * Same boxed pattern: null when absent, unboxed by getCalculateReturnEndpoint.
     */
    @XmlElement(name="calculate-return-endpoint")
    private Boolean m_calculateReturnEndpoint;

    /**
     * Written as an enabled-tls-protocols wrapper holding one enabled-tls-protocol element per
     * entry; the initializer keeps the list empty, not null, when the wrapper is absent.
     */
    @XmlElementWrapper(name="enabled-tls-protocols")
    @XmlElement(name="enabled-tls-protocol")
    private List<String> m_enabledTLSProtocols = new ArrayList<String>();

    @XmlElementWrapper(name="enabled-tls-cipher-suites")
    @XmlElement(name="enabled-tls-cipher-suite")
    private List<String> m_enabledTLSCipherSuites = new ArrayList<String>();

    /**
     * This timeout and the two below are boxed millisecond values with the same null-when-absent
     * rule as the clock skew.
     */
    @XmlElement(name="connection-request-timeout-millis")
    private Integer m_connectionRequestTimeout;

    @XmlElement(name="connect-timeout-millis")
    private Integer m_connectTimeout;

    @XmlElement(name="read-timeout-millis")
    private Integer m_readTimeout;

    /**
     * One provider element per identity provider inside the providers wrapper; the list starts
     * empty.
     */
    @XmlElementWrapper(name="providers")
    @XmlElement(name="provider")
    private List<Provider> m_providers = new ArrayList<Provider>();

    /**
     * Returns whether the feature is enabled.
     *
     * @return whether enabled.
     */
    public boolean isEnabled() {
        return m_enabled;
    }

    /**
     * Sets whether the feature is enabled.
     *
     * @param enabled whether the feature is enabled.
     */
    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    /**
     * Returns the maximum number of seconds allowed for clock skew.
     *
     * @return the number of seconds.
     */
    public int getMaxClockSkew() {
        // Unboxes the field, so a value must have been set first.
        return m_maxClockSkew;
    }

    /**
     * Sets the maximum number of seconds allowed for clock skew.
     *
     * @param maxClockSkew the number of seconds.
     */
    public void setMaxClockSkew(int maxClockSkew) {
        m_maxClockSkew = maxClockSkew;
    }

    /**
     * Returns the enabled cipher suites.
     *
     * @return the enabled cipher suites.
     */
    public List<String> getEnabledTLSCipherSuites() {
        // Returns the live list, so a caller's edits change this configuration, unlike the setter,
        // which copies.
        return m_enabledTLSCipherSuites;
    }

    /**
     * Sets the enabled cipher suites.
     *
     * @param enabledTLSCipherSuites enabled TLS cipher suites.
     */
    public void setEnabledTLSCipherSuites(List<String> enabledTLSCipherSuites) {
        // Null becomes an empty list and any other input is copied, so later changes to the
        // caller's list leave this one untouched and the getter never returns null after a set.
        if (enabledTLSCipherSuites == null) {
            m_enabledTLSCipherSuites = new ArrayList<String>();
        } else {
            m_enabledTLSCipherSuites = new ArrayList<String>(enabledTLSCipherSuites);
        }
    }

    /**
     * Returns the enabled TLS protocols.
     *
     * @return TLS protocols.
     */
    public List<String> getEnabledTLSProtocols() {
        return m_enabledTLSProtocols;
    }

    /**
     * Sets the enabled TLS protocols.
     *
     * @param enabledTLSProtocols enabled TLS protocols.
     */
    public void setEnabledTLSProtocols(List<String> enabledTLSProtocols) {
        // Same null-to-empty and copy rule as the cipher suite setter.
        if (enabledTLSProtocols == null) {
            m_enabledTLSProtocols = new ArrayList<String>();
        } else {
            m_enabledTLSProtocols = new ArrayList<String>(enabledTLSProtocols);
        }
    }

    /**
     * Returns whether to calculate the return endpoint.
     *
     * @return calculate the return endpoint.
     */
    public boolean getCalculateReturnEndpoint() {
        // Unboxes the field, so a missing element with no set call cannot be read here.
        return m_calculateReturnEndpoint;
    }

    /**
     * Sets whether to calculate the return endpoint.
     *
     * @param calculateReturnEndpoint calculate the return endpoint.
     */
    public void setCalculateReturnEndpoint(boolean calculateReturnEndpoint) {
        m_calculateReturnEndpoint = calculateReturnEndpoint;
    }

    /**
     * Get the HTTP connection request timeout.
     *
     * @return the connection request timeout in milliseconds.
     */
    public int getConnectionRequestTimeout() {
        // Unboxes the field; the same applies to the connect and read timeout getters.
        return m_connectionRequestTimeout;
    }

    /**
     * Set the HTTP connection request timeout.
     *
     * @param connectionRequestTimeout the connection request timeout in milliseconds.
     */
    public void setConnectionRequestTimeout(int connectionRequestTimeout) {
        m_connectionRequestTimeout = connectionRequestTimeout;
    }

    /**
     * Get the HTTP connect timeout.
     *
     * @return the connect timeout in milliseconds.
     */
    public int getConnectTimeout() {
        return m_connectTimeout;
    }

    /**
     * Set the HTTP connect timeout.
     *
     * @param connectTimeout the connect timeout in milliseconds.
     */
    public void setConnectTimeout(int connectTimeout) {
        m_connectTimeout = connectTimeout;
    }

    /**
     * Get the HTTP reading timeout.
     *
     * @return the reading timeout in milliseconds.
     */
    public int getReadTimeout() {
        return m_readTimeout;
    }

    /**
     * Set the HTTP reading timeout.
     *
     * @param readTimeout the reading timeout in milliseconds.
     */
    public void setReadTimeout(int readTimeout) {
        m_readTimeout = readTimeout;
    }

    /**
     * Returns a list of configured identity providers.
     *
     * @return the providers.
     */
    public List<Provider> getProviders() {
        // Returns the live list; adding to it adds a provider without the copy that setProviders
        // makes.
        return m_providers;
    }

    /**
     * Sets the configured identity providers.
     *
     * @param providers the providers.
     */
    public void setProviders(List<Provider> providers) {
        if (providers == null) {
            m_providers = new ArrayList<Provider>();
        } else {
            // The copy is shallow: the Provider objects themselves stay shared with the caller's
            // list.
            m_providers = new ArrayList<Provider>(providers);
        }
    }

    /**
     * OpenID Connect Identity Provider configuration.
     */
    @XmlRootElement(name="provider")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Provider {
        @XmlElement(name="name")
        private String m_name;

        @XmlElement(name="enabled")
        private boolean m_enabled;

        @XmlElement(name="discovery-url")
        private String m_discoveryUrl;

        @XmlElement(name="client-id")
        private String m_clientId;

        /**
         * The value passes through CredentialTransformXmlAdapter on unmarshal and marshal, so the
         * field holds the adapter's output rather than the raw element text.
         */
        @XmlJavaTypeAdapter(CredentialTransformXmlAdapter.class)
        @XmlElement(name="client-secret")
        private String m_clientSecret;

        @XmlElement(name="domain-name")
        private String m_domainName;

        @XmlElement(name="username-claim")
        private String m_usernameClaim;

        /**
         * JOSE algorithm names kept as strings; this field and the two below are null when their
         * elements are absent.
         */
        @XmlElement(name="id-token-signing-alg")
        private String m_idTokenSigningAlg;

        @XmlElement(name="id-token-encryption-alg")
        private String m_idTokenEncryptionAlg;

        @XmlElement(name="id-token-encryption-enc")
        private String m_idTokenEncryptionMethod;

        /**
         * Boxed: null when absent, unboxed by isIdTokenSignatureVerificationDisabled.
         */
        @XmlElement(name="id-token-signature-verification-disabled")
        private Boolean m_idTokenSignatureVerificationDisabled;

        @XmlElement(name="token-endpoint-auth-method")
        private String m_tokenEndpointAuthMethod;

        @XmlElement(name="token-endpoint-auth-signing-alg")
        private String m_tokenEndpointAuthSigningAlg;

        /**
         * No initializer, so it is null when the scopes wrapper is absent; setScopes also turns
         * empty input into null, while the copy constructor always builds a set.
         */
        @XmlElementWrapper(name="scopes")
        @XmlElement(name="scope")
        private Set<String> m_scopes;

        /**
         * Starts as an empty DisplayProperties, and setDisplayProperties replaces null with a
         * fresh one.
         */
        @XmlElement(name="display-properties")
        private DisplayProperties m_displayProperties = new DisplayProperties();

        @XmlElement(name="auth-request-prompt-value")
        private String m_authRequestPromptValue;

        /**
         * Boxed with the null-when-absent rule; getIncludeNonce unboxes it.
         */
        @XmlElement(name="auth-request-include-nonce")
        private Boolean m_includeNonce;

        /**
         * JAXB needs this public no-argument constructor to create instances while unmarshalling.
         */
        public Provider() {}

        /**
         * Copies field by field: strings and boxed values are immutable and shared, while scopes
         * and display properties get new objects, so edits to the copy never reach other.
         */
        public Provider(Provider other) {
            m_name = other.m_name;
            m_enabled = other.m_enabled;
            m_discoveryUrl = other.m_discoveryUrl;
            m_clientId = other.m_clientId;
            m_clientSecret = other.m_clientSecret;
            m_domainName = other.m_domainName;
            m_usernameClaim = other.m_usernameClaim;
            m_idTokenSigningAlg = other.m_idTokenSigningAlg;
            m_idTokenEncryptionAlg = other.m_idTokenEncryptionAlg;
            m_idTokenEncryptionMethod = other.m_idTokenEncryptionMethod;
            m_idTokenSignatureVerificationDisabled = other.m_idTokenSignatureVerificationDisabled;
            m_tokenEndpointAuthMethod = other.m_tokenEndpointAuthMethod;
            m_tokenEndpointAuthSigningAlg = other.m_tokenEndpointAuthSigningAlg;
            // Always a new HashSet, even when other has null scopes, so the copy returns an empty
            // set where the original returned null; a HashSet also has no fixed order, unlike the
            // LinkedHashSet that setScopes builds.
            m_scopes = new HashSet<String>();
            if (!CollectionUtil.isEmpty(other.m_scopes)) {
                m_scopes.addAll(other.m_scopes);
            }
            // If other holds null here, the copy keeps the empty DisplayProperties from the field
            // initializer.
            if (other.m_displayProperties != null) {
                m_displayProperties = new DisplayProperties(other.m_displayProperties);
            }
            m_authRequestPromptValue = other.m_authRequestPromptValue;
            m_includeNonce = other.m_includeNonce;
        }

        public String getName() {
            return m_name;
        }

        public void setName(String name) {
            m_name = name;
        }

        public boolean isEnabled() {
            return m_enabled;
        }

        public void setEnabled(boolean enabled) {
            m_enabled = enabled;
        }

        public String getDiscoveryUrl() {
            return m_discoveryUrl;
        }

        public void setDiscoveryUrl(String discoveryUrl) {
            m_discoveryUrl = discoveryUrl;
        }

        public String getClientId() {
            return m_clientId;
        }

        public void setClientId(String clientId) {
            m_clientId = clientId;
        }

        public String getClientSecret() {
            return m_clientSecret;
        }

        public void setClientSecret(String clientSecret) {
            m_clientSecret = clientSecret;
        }

        public String getDomainName() {
            return m_domainName;
        }

        public void setDomainName(String domainName) {
            m_domainName = domainName;
        }

        public String getUsernameClaim() {
            return m_usernameClaim;
        }

        public void setUsernameClaim(String usernameClaim) {
            m_usernameClaim = usernameClaim;
        }

        public String getIdTokenSigningAlg() {
            return m_idTokenSigningAlg;
        }

        public void setIdTokenSigningAlg(String idTokenSigningAlg) {
            m_idTokenSigningAlg = idTokenSigningAlg;
        }

        public String getIdTokenEncryptionAlg() {
            return m_idTokenEncryptionAlg;
        }

        public void setIdTokenEncryptionAlg(String idTokenEncryptionAlg) {
            m_idTokenEncryptionAlg = idTokenEncryptionAlg;
        }

        public String getIdTokenEncryptionMethod() {
            return m_idTokenEncryptionMethod;
        }

        public void setIdTokenEncryptionMethod(String idTokenEncryptionMethod) {
            m_idTokenEncryptionMethod = idTokenEncryptionMethod;
        }

        public boolean isIdTokenSignatureVerificationDisabled() {
            // Unboxes the field, so a value must have been set first.
            return m_idTokenSignatureVerificationDisabled;
        }

        public void setIdTokenSignatureVerificationDisabled(boolean idTokenSignatureVerificationDisabled) {
            m_idTokenSignatureVerificationDisabled = idTokenSignatureVerificationDisabled;
        }

        public String getTokenEndpointAuthMethod() {
            return m_tokenEndpointAuthMethod;
        }

        public void setTokenEndpointAuthMethod(String tokenEndpointAuthMethod) {
            m_tokenEndpointAuthMethod = tokenEndpointAuthMethod;
        }

        public String getAuthRequestPromptValue() {
            return m_authRequestPromptValue;
        }

        public void setAuthRequestPromptValue(String authRequestPromptValue) {
            m_authRequestPromptValue = authRequestPromptValue;
        }

        public String getTokenEndpointAuthSigningAlg() {
            return m_tokenEndpointAuthSigningAlg;
        }

        public void setTokenEndpointAuthSigningAlg(String tokenEndpointAuthSigningAlg) {
            m_tokenEndpointAuthSigningAlg = tokenEndpointAuthSigningAlg;
        }

        public boolean getIncludeNonce() {
            // Unboxes the field, so a value must have been set first.
            return m_includeNonce;
        }

        public void setIncludeNonce(boolean includeNonce) {
            m_includeNonce = includeNonce;
        }

        public Set<String> getScopes() {
            // Returns the live set, or null when no scopes were configured.
            return m_scopes;
        }

        public void setScopes(Set<String> scopes) {
            // Input that CollectionUtil.isEmpty reports as empty is stored as null, not as an
            // empty set; otherwise a LinkedHashSet copy keeps the caller's iteration order, so
            // openid then email stays in that order.
            if (CollectionUtil.isEmpty(scopes)) {
                m_scopes = null;
            } else {
                m_scopes = new LinkedHashSet<String>(scopes);
            }
        }

        public DisplayProperties getDisplayProperties() {
            return m_displayProperties;
        }

        public void setDisplayProperties(DisplayProperties displayProperties) {
            // Null becomes a fresh empty instance; a non-null argument is stored as is and stays
            // shared with the caller, unlike the copying list setters.
            if (displayProperties == null) {
                m_displayProperties = new DisplayProperties();
            } else {
                m_displayProperties = displayProperties;
            }
        }

        @Override
        public String toString() {
            // Prints only the name and enabled flag; the client secret and other settings do not
            // appear.
            return "OidcConfiguration.Provider [name = " + m_name + ", enabled=" + m_enabled + "]";
        }

        @XmlRootElement(name="display-properties")
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class DisplayProperties {
            /**
             * Read from the bg-color child of display-properties; null when absent.
             */
            @XmlElement(name="bg-color")
            private String m_color;

            public DisplayProperties() {}

            /**
             * Copies the single color field; the Provider copy constructor uses this to avoid
             * sharing the instance.
             */
            public DisplayProperties(DisplayProperties other) {
                m_color = other.m_color;
            }

            public String getColor() {
                return m_color;
            }

            public void setColor(String color) {
                m_color = color;
            }
        }
    }

}
