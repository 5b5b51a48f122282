/*
 * Implements the OpenID Connect authorization-code login against one or more configured providers.
 * The constructor reads the 'security.oidc' configuration and builds a pooled HTTP client. It then
 * fetches each enabled provider's discovery document, failing server start-up if no provider
 * remains. getAuthenticationEndpoint builds the provider's authorization URL and stores a random
 * state, plus an optional nonce, in the HTTP session. authenticate handles the redirect back: it
 * consumes that state, exchanges the code at the token endpoint, asks the UserInfo endpoint for a
 * missing name or email, and returns the identity, turning each OidcException into a redirect to
 * an error page.
 */
package com.tortenex.server.security.auth.oidc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.security.ConnectorConfiguration;
import com.tortenex.server.security.InternalAuthContext;
import com.tortenex.server.security.RedirectionHttpException;
import com.tortenex.server.security.WebAuthProviderDescription;
import com.tortenex.server.security.auth.WebAuthErrorType;
import com.tortenex.server.security.auth.WebAuthUtil;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * All fields are final and set once in the constructor; per-login state is kept in the HTTP
 * session, keyed by the state token, rather than in this object.
 */
public class OidcAuthenticator {

    /** OIDC 'client_secret_basic' - HTTP basic auth using the client id and client secret is used. */
    static final String CLIENT_SECRET_BASIC = "client_secret_basic";

    /** OIDC 'client_secret_post' - parameters are included in the POST body. */
    static final String CLIENT_SECRET_POST = "client_secret_post";

    /** OIDC 'client_secret_jwt' - a JSON web token is created, signed with the client secret. */
    static final String CLIENT_SECRET_JWT = "client_secret_jwt";

    /** OIDC 'private_key_jwt' - a JSON web token is created, signed with the private key of the client. */
    static final String PRIVATE_KEY_JWT = "private_key_jwt"; // neither implemented nor referenced

    /**
     * Prefix of the session attribute holding an OidcAuthState; the random state token is
     * appended, so each pending login in one session gets its own attribute.
     */
    private static final String AUTH_STATE_SESSION_ATTR_PREFIX = "tortenex.oidc.auth-state.";

    /** The path of the OpenID Connect Discovery document. */
    private static final String DISCOVERY_URL_PATH = "/.well-known/openid-configuration";

    /** JWT assertion validity period in milliseconds (client_secret_jwt). */
    private static final long JWT_ASSERTION_VALIDITY_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Charset name for URLEncoder.encode(String, String), which takes a name and declares
     * UnsupportedEncodingException.
     */
    private static final String UTF_8 = "UTF-8";

    /** The relative path of the OIDC authentication endpoint. */
    private static final String AUTH_PATH = "tortenex/auth/oidc/authenticate";

    private static final Logger s_log = LogManager.getLogger(OidcAuthenticator.class);

    /**
     * Shared reader that parses token endpoint error bodies into a Map; a Jackson ObjectReader is
     * immutable, so one instance serves all threads.
     */
    private static final ObjectReader s_mapObjectReader = new ObjectMapper().readerFor(Map.class);

    /**
     * Parsed 'security.oidc' section; null when that section is absent.
     */
    private final OidcConfiguration m_oidcConfig;

    /** True if a valid OpenID Connect configuration was found and OIDC authentication is enabled. */
    private final boolean m_enabled;

    /**
     * OpenID Connect Providers - only set if OIDC authentication is enabled, will have at least one entry.
     */
    private final ArrayList<OidcProvider> m_providers;

    /**
     * The URL used as the redirection endpoint. Based on the public address of the server, or null if it should be
     * calculated based on the request.
     */
    private final String m_returnEndpoint;

    /** REST client to make HTTP requests. */
    private final RestTemplate m_restTemplate;

    public OidcAuthenticator(ConfigurationProperties config, ConnectorConfiguration connectorConfiguration)
        throws ServerInitializationException {
        s_log.debug("Initializing {}", this.getClass().getName());

        // The XML section is converted here; a null result means OIDC is not configured and leads
        // to the disabled branch below.
        m_oidcConfig = config.getValue("security.oidc",
            new DefaultOidcConfiguration.OidcConfigurationXmlConverter());

        if (m_oidcConfig != null && m_oidcConfig.isEnabled()) {
            m_enabled = true;
            // With calculation on, the return endpoint stays null and getReturnEndpoint derives it
            // per request from the request URL; otherwise it is fixed from the connector's public
            // address with AUTH_PATH appended directly, without inserting a separator.
            if (m_oidcConfig.getCalculateReturnEndpoint()) {
                m_returnEndpoint = null;
                s_log.debug("The return endpoint will be calculated based on the request");
            } else {
                m_returnEndpoint = connectorConfiguration.getPublicAddress().toString() + AUTH_PATH;
                s_log.debug("Return endpoint: {}", m_returnEndpoint);
            }

            // The REST client must exist before createProviders, which uses it to download every
            // discovery document; a failed download there throws ServerInitializationException and
            // aborts construction.
            m_restTemplate = createRestTemplate(m_oidcConfig);
            m_providers = createProviders(m_restTemplate, m_oidcConfig.getProviders());
        } else {
            s_log.debug("No OIDC configuration found or the OIDC authenticator is disabled");
            // The remaining fields become null; getProviders and getOidcProvider check m_enabled
            // before reading them.
            m_enabled = false;
            m_returnEndpoint = null;
            m_providers = null;
            m_restTemplate = null;
        }
    }

    /**
     * Returns an empty list when disabled; otherwise one description per provider kept by
     * createProviders, in configuration order.
     */
    public List<WebAuthProviderDescription> getProviders() {
        if (!m_enabled) {
            return Collections.emptyList();
        }

        ArrayList<WebAuthProviderDescription> result = new ArrayList<>();
        for (OidcProvider provider : m_providers) {
            result.add(provider.getDescription());
        }
        return result;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    /**
     * Returns the authorization endpoint URL which initiates the authentication flow. Also stores the authentication
     * state (we need to verify it after the external authentication got completed).
     *
     * @return the authorization endpoint URL, or null if the provider is unknown
     */
    public String getAuthenticationEndpoint(HttpServletRequest request, String providerName, String targetUrl) {
        // The name is compared with provider issuers in getOidcProvider; null selects the first
        // provider and an unmatched value makes this method return null.
        OidcProvider provider = getOidcProvider(providerName);
        if (provider == null) {
            return null;
        }

        // Parameters are appended in a fixed order, each encoded by appendParameter; with the
        // scopes openid and email the scope part becomes scope=openid%20email.
        StringBuilder sb = new StringBuilder(400);
        sb.append(provider.getDiscoveryDoc().getAuthorizationEndpoint()).append("?");
        appendParameter(sb, "response_type", "code").append('&');
        appendParameter(sb, "client_id", provider.getClientId()).append('&');
        appendParameter(sb, "scope", provider.getScopes().stream().collect(Collectors.joining(" ")))
            .append('&');

        // The same redirect URI is saved in the auth state, because the token request in
        // callTokenEndpoint must repeat exactly the value sent here.
        String redirectUri = getReturnEndpoint(request);
        appendParameter(sb, "redirect_uri", redirectUri).append('&');

        // The state is stored in the session before the URL is returned, so it already exists when
        // the provider redirects back; this creates a session if the request has none.
        OidcAuthState authState = storeAuthenticationState(request, provider, redirectUri, targetUrl);
        appendParameter(sb, "state", authState.getStateToken());

        // The nonce flag is read here and in storeAuthenticationState, so the nonce is non-null
        // exactly when it is sent.
        if (provider.getConfiguration().getIncludeNonce()) {
            sb.append('&');
            appendParameter(sb, "nonce", authState.getNonce());
        }

        // optional 'prompt' parameter, only included if configured
        String promptValue = provider.getConfiguration().getAuthRequestPromptValue();
        if (promptValue != null) {
            sb.append('&');
            appendParameter(sb, "prompt", promptValue);
        }

        return sb.toString();
    }

    /**
     * Handles a redirect back from the OpenID Connect provider after authentication. Should validate the request
     * parameters returned from the OpenId Connect provider and then call the token endpoint to get a new jwt token.
     *
     * @return the authentication context extracted from the tokens
     */
    public InternalAuthContext authenticate(HttpServletRequest request, HttpServletResponse response)
        throws RedirectionHttpException {
        final String state = request.getParameter("state");
        OidcAuthState authState = null;

        try {
            // The state is fetched before the error parameter is checked, so an error redirect can
            // still carry the provider and the target URL.
            authState = getAuthState(request, state);
            // checkError runs before the code check because an error response from the provider
            // carries no code; it throws the redirect itself.
            checkError(request, authState);

            final String code = request.getParameter("code");
            if (StringUtil.isEmpty(code)) {
                throw new OidcException("No 'code' parameter given");
            }
            if (StringUtil.isEmpty(state)) {
                throw new OidcException("No 'state' parameter given");
            }

            // Reached when no stored state matches the parameter, for example when the callback
            // lands in a different session from the one that called getAuthenticationEndpoint.
            if (authState == null) {
                throw new OidcException(
                    "Invalid state parameter - please check the redirect URI (the user may have been redirected back to a different host and/or port - resulting in a new HTTP session)",
                    WebAuthErrorType.MISSING_STATE_ERROR);
            }

            // The provider is chosen by the issuer saved in the state, not by anything in the
            // callback request.
            OidcProvider provider = getOidcProvider(authState.getIssuer());
            TokenEndpointResponse tokenResponse = callTokenEndpoint(code, provider, authState);
            OidcSecurityContext.AuthContext ac = extractIdentity(provider, tokenResponse);

            // The target URL and the tokens are handed on as request attributes; the refresh token
            // attribute is set only when the provider returned one.
            request.setAttribute("tortenex.target-url", authState.getTargetUrl());
            String accessToken = ac.getAccessToken();
            String refreshToken = ac.getRefreshToken();
            String idToken = ac.getIdToken();
            request.setAttribute("com.tortenex.server.security.oidc.access-token", accessToken);
            request.setAttribute("com.tortenex.server.security.oidc.id-token", idToken);

            if (!StringUtil.isEmpty(refreshToken)) {
                request.setAttribute("com.tortenex.server.security.oidc.refresh-token", refreshToken);
            }

            s_log.debug("Successfully authenticated the user against the OpenID Connect provider '{}' as '{}' ({})",
                provider.getName(), ac, ac.getDisplayName());
            return ac;
        } catch (OidcException e) {
            // Each OidcException is logged and becomes a 302 redirect to the error page for its
            // error type; authState may be null here, and then the redirect carries no provider or
            // target URL.
            s_log.warn("OpenID Connect authentication failed", e);
            throw createException(e.getErrorType(), authState);
        }
    }

    /**
     * Extracts the Tortenex username, domain and display name from the ID token and optionally the UserInfo Endpoint.
     */
    private OidcSecurityContext.AuthContext extractIdentity(OidcProvider provider,
        TokenEndpointResponse tokenResponse) throws OidcException {
        // Username, domain and display name come from configuration and the ID token claims; the
        // UserInfo endpoint is queried only when name or email is missing.
        final JWTClaimsSet idTokenClaims = tokenResponse.getIdTokenClaims();
        final String sub = idTokenClaims.getSubject();
        final String iss = idTokenClaims.getIssuer();
        String domain = provider.getConfiguration().getDomainName();
        // Without a configured domain name, the token's issuer serves as the domain.
        if (StringUtil.isEmpty(domain)) {
            domain = iss;
        }

        final String username;
        String email;
        String name;
        try {
            final String usernameClaim = provider.getConfiguration().getUsernameClaim();
            // With no configured username claim, 'sub' is the username; a configured claim that is
            // absent or empty is a configuration error, not a fallback to 'sub'.
            if (StringUtil.isEmpty(usernameClaim)) {
                username = sub;
            } else {
                username = idTokenClaims.getStringClaim(usernameClaim);
                if (StringUtil.isEmpty(username)) {
                    throw new OidcException("Invalid username claim: " + usernameClaim,
                        WebAuthErrorType.CONFIGURATION_ERROR);
                }
            }

            email = idTokenClaims.getStringClaim("email");
            name = idTokenClaims.getStringClaim("name");
        } catch (ParseException e) {
            // Nimbus getStringClaim throws ParseException when a claim exists but is not a string.
            throw new OidcException("Unable to parse claims", e);
        }

        UserInfoEndpointResponse userInfoResponse = null;
        // Name and email each keep their ID token value when non-empty, and only empty ones are
        // filled from the UserInfo response, which is null when the provider has no UserInfo
        // endpoint.
        if (StringUtil.isEmpty(name) || StringUtil.isEmpty(email)) {
            s_log.debug("Name or email missing in the ID token, trying to call the UserInfo Endpoint");
            userInfoResponse = callUserInfoEndpoint(provider, tokenResponse);
            if (userInfoResponse != null) {
                if (StringUtil.isEmpty(name)) {
                    name = userInfoResponse.getName();
                }
                if (StringUtil.isEmpty(email)) {
                    email = userInfoResponse.getEmail();
                }
            }
        }

        // The display name falls back to the email, then to the username: with no name anywhere
        // and email 'u@h' it becomes 'u@h', and with neither it is the username.
        if (StringUtil.isEmpty(name)) {
            if (StringUtil.isEmpty(email)) {
                s_log.debug("No 'name' claim found, using the username as display name");
                name = username;
            } else {
                s_log.debug("No 'name' claim found, using the value of the 'email' claim as display name");
                name = email;
            }
        }

        final String accessToken = tokenResponse.getAccessToken();
        final String refreshToken = tokenResponse.getRefreshToken();
        final String idToken = tokenResponse.getIdToken();
        return new OidcSecurityContext.AuthContext(username, domain, name, email, accessToken, refreshToken, idToken,
            idTokenClaims);
    }

    private String getReturnEndpoint(HttpServletRequest request) {
        // A fixed endpoint wins whenever set; the lambdas defer calculateReturnEndpoint so it runs
        // only when debug logging is enabled.
        if (!StringUtil.isEmpty(m_returnEndpoint)) {
            s_log.debug("Using the configured return endpoint '{}' (the calculated endpoint would have been '{}')",
                () -> m_returnEndpoint, () -> calculateReturnEndpoint(request));
            return m_returnEndpoint;
        }

        String calculatedEndpoint = calculateReturnEndpoint(request);
        s_log.debug("Return endpoint '{}' calculated based on the request URL", calculatedEndpoint);
        return calculatedEndpoint;
    }

    private TokenEndpointResponse callTokenEndpoint(final String code, final OidcProvider provider,
        final OidcAuthState authState) throws OidcException {
        try {
            StringBuilder sb = new StringBuilder(400);
            // The body is form-encoded with grant_type, the redirect URI saved in the state and
            // the code; client credentials are then added according to the provider's token
            // endpoint auth method.
            appendParameter(sb, "grant_type", "authorization_code").append('&');
            appendParameter(sb, "redirect_uri", authState.getRedirectUri()).append('&');
            appendParameter(sb, "code", code);

            final String authMethod = provider.getTokenEndpointAuthMethod();

            // client_secret_post and client_secret_jwt add credentials to the body,
            // client_secret_basic adds a header below, and any other method value sends no client
            // credentials.
            if (CLIENT_SECRET_POST.equals(authMethod)) {
                sb.append('&');
                appendParameter(sb, "client_id", provider.getClientId()).append('&');
                appendParameter(sb, "client_secret", provider.getClientSecret());
            } else if (CLIENT_SECRET_JWT.equals(authMethod)) {
                // client_secret_jwt still sends client_id, alongside the assertion type and the
                // signed assertion.
                sb.append('&');
                appendParameter(sb, "client_id", provider.getClientId()).append('&');
                appendParameter(sb, "client_assertion_type",
                    "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
                sb.append('&');
                // The assertion is signed anew for every request, with its own random jwtID and a
                // five-minute expiry.
                appendParameter(sb, "client_assertion", createClientSecretJwtAssertion(provider));
            }

            HttpHeaders headers = new HttpHeaders();

            if (CLIENT_SECRET_BASIC.equals(authMethod)) {
                headers.add(HttpHeaders.AUTHORIZATION, createBasicAuthHeaderValue(provider));
            }

            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

            HttpEntity<String> requestEntity = new HttpEntity<>(sb.toString(), headers);
            // POST to the token endpoint from the discovery document; with RestTemplate's default
            // error handling, 4xx and 5xx statuses arrive as HttpStatusCodeException.
            ResponseEntity<String> response = m_restTemplate.exchange(
                provider.getDiscoveryDoc().getTokenEndpoint(), HttpMethod.POST, requestEntity,
                String.class);

            // TokenEndpointResponse.parse produces the ID token claims that extractIdentity reads,
            // and it receives the auth state along with the configuration and the provider.
            return TokenEndpointResponse.parse(m_oidcConfig, provider, authState, response.getBody());
        } catch (HttpStatusCodeException e) {
            // For 401 and 400, handleTokenEndpointError throws a message built from the OAuth
            // error body when that body parses; if it returns, the generic message below, with the
            // raw body, is thrown instead.
            if (e.getStatusCode() == HttpStatus.UNAUTHORIZED || e.getStatusCode() == HttpStatus.BAD_REQUEST) {
                handleTokenEndpointError(e);
            }

            throw new OidcException("Error calling the Token Endpoint: HTTP status: " + e.getStatusCode()
                + ", response body: " + e.getResponseBodyAsString(), e);
        } catch (RestClientException e) {
            throw new OidcException("Error calling the Token Endpoint", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void handleTokenEndpointError(final HttpStatusCodeException e) throws OidcException {
        try {
            String message = "Error calling the Token Endpoint: ";
            // A 401 means the client authentication failed; the WWW-Authenticate header is added
            // to the message when present.
            if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                message += "client authentication failed ";
                final String wwwAuthenticate = e.getResponseHeaders().getFirst(HttpHeaders.WWW_AUTHENTICATE);
                if (!StringUtil.isEmpty(wwwAuthenticate)) {
                    message += "(WWW-Authenticate header returned: " + wwwAuthenticate + ")";
                }
            }

            // The body is read as a JSON object with 'error', 'error_description' and 'error_uri';
            // a missing description or URI is left out of the message, while a missing 'error'
            // appears as null.
            Map<String, Object> errorResponse = s_mapObjectReader.readValue(e.getResponseBodyAsString());
            String error = (String) errorResponse.get("error");
            String errorDescription = (String) errorResponse.get("error_description");
            String errorUri = (String) errorResponse.get("error_uri");

            throw new OidcException(message + error
                + (errorDescription == null ? "" : ", error_description: " + errorDescription)
                + (errorUri == null ? "" : ", error_uri: " + errorUri), e);
        } catch (IOException | RuntimeException ex) {
            // Unparseable JSON or a non-string field (ClassCastException) is only logged, so
            // control returns to callTokenEndpoint, which throws its generic exception.
            s_log.debug("Failed to parse Token Endpoint error response", ex);
        }
    }

    private UserInfoEndpointResponse callUserInfoEndpoint(final OidcProvider provider,
        final TokenEndpointResponse tokenEndpointResponse) throws OidcException {
        // Without a UserInfo endpoint in the discovery document this returns null, and
        // extractIdentity keeps whatever the ID token supplied.
        String userInfoEndpoint = provider.getDiscoveryDoc().getUserInfoEndpoint();
        if (StringUtil.isEmpty(userInfoEndpoint)) {
            s_log.debug("No UserInfo Endpoint known, cannot retrieve additional user information");
            return null;
        }

        // Any error status or transport failure below is thrown as OidcException, so a failing
        // UserInfo call fails the whole login rather than being skipped.
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + tokenEndpointResponse.getAccessToken());

            HttpEntity<?> requestEntity = new HttpEntity<>(headers);
            ResponseEntity<String> response = m_restTemplate.exchange(userInfoEndpoint, HttpMethod.GET,
                requestEntity, String.class);

            return UserInfoEndpointResponse.parse(response.getBody(), tokenEndpointResponse.getIdTokenClaims());
        } catch (HttpStatusCodeException e) {
            // A 401 message includes the WWW-Authenticate header value, which may be null; for
            // other statuses the body goes only to the debug log and the message reports just the
            // status.
            if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                final String wwwAuthenticate = e.getResponseHeaders().getFirst(HttpHeaders.WWW_AUTHENTICATE);
                throw new OidcException(
                    "Error calling the UserInfo Endpoint: authentication failed (WWW-Authenticate header returned: "
                        + wwwAuthenticate + ")", e);
            }

            s_log.debug("Error calling the UserInfo Endpoint, response status: {}, response body: {}",
                e.getStatusCode(), e.getResponseBodyAsString());
            throw new OidcException(
                "Error calling the UserInfo Endpoint: HTTP status " + e.getStatusCode() + " returned", e);
        } catch (RestClientException e) {
            throw new OidcException("Error calling the UserInfo Endpoint", e);
        }
    }

    /**
     * Looks a provider up by exact issuer string, returning null when disabled or when no issuer
     * matches.
     */
    private OidcProvider getOidcProvider(String issuer) {
        if (!m_enabled) {
            return null;
        }

        if (issuer == null) {
            s_log.debug("Using the default provider");
            // createProviders throws unless at least one provider was added, so index 0 exists
            // whenever this instance is enabled.
            return m_providers.get(0);
        }

        for (OidcProvider provider : m_providers) {
            if (issuer.equals(provider.getIssuer())) {
                s_log.trace("Found provider for issuer: {}", issuer);
                return provider;
            }
        }

        s_log.debug("Unsupported provider: {}", issuer);
        return null;
    }

    private static OidcAuthState storeAuthenticationState(HttpServletRequest request, OidcProvider provider,
        String redirectUri, String targetUrl) {
        // State and nonce are independent 130-bit random values; the nonce exists only when the
        // provider configuration asks for it.
        final String stateToken = generateRandomValue();
        final String nonce = provider.getConfiguration().getIncludeNonce() ? generateRandomValue() : null;

        OidcAuthState authState = new OidcAuthState(stateToken, provider.getIssuer(), redirectUri, targetUrl, nonce);

        String sessionAttrName = AUTH_STATE_SESSION_ATTR_PREFIX + stateToken;
        // Keying the attribute by state token lets several logins started in one session wait side
        // by side.
        request.getSession().setAttribute(sessionAttrName, authState);

        return authState;
    }

    private static OidcAuthState getAuthState(HttpServletRequest request, String state) {
        String sessionAttrName = AUTH_STATE_SESSION_ATTR_PREFIX + state;
        // getSession() creates a session when none exists, and then the lookup simply finds
        // nothing.
        HttpSession session = request.getSession();
        OidcAuthState authState = (OidcAuthState) session.getAttribute(sessionAttrName);
        if (authState != null) {
            s_log.trace("Valid OIDC authentication state found");
            // Removing the state on first lookup makes it single-use, so a replayed callback ends
            // with MISSING_STATE_ERROR in authenticate.
            session.removeAttribute(sessionAttrName);
        }

        return authState;
    }

    /**
     * Creates the JWT assertion for 'client_secret_jwt' authentication.
     */
    private static String createClientSecretJwtAssertion(OidcProvider provider) throws OidcException {
        // Issuer and subject are the client id, the audience is the token endpoint, and the issue
        // time is now with expiry five minutes later.
        final String clientId = provider.getClientId();
        final String clientSecret = provider.getClientSecret();
        final Date iat = new Date();
        final Date exp = new Date(iat.getTime() + JWT_ASSERTION_VALIDITY_MILLIS);

        // @formatter:off
        JWTClaimsSet claimsSet = new JWTClaimsSet.Builder().issuer(clientId).subject(clientId)
                .audience(provider.getDiscoveryDoc().getTokenEndpoint()).jwtID(generateRandomValue()).expirationTime(exp)
                .issueTime(iat).build();
        // @formatter:on

        final JWSAlgorithm alg = JWSAlgorithm.parse(provider.getTokenEndpointAuthSigningAlg());
        SignedJWT jwt = new SignedJWT(new JWSHeader(alg), claimsSet);

        try {
            // The algorithm name comes from provider configuration; MACSigner signs only HMAC
            // algorithms and rejects secrets shorter than the algorithm needs (32 bytes for
            // HS256), which surfaces as JOSEException and then OidcException.
            jwt.sign(new MACSigner(clientSecret.getBytes(StandardCharsets.UTF_8)));
            return jwt.serialize();
        } catch (JOSEException e) {
            throw new OidcException("Unable to create a client_secret_jwt assertion", e);
        }
    }

    private static void checkError(HttpServletRequest request, OidcAuthState authState)
        throws RedirectionHttpException {
        // Returns quietly when the callback has no 'error' parameter; otherwise the method always
        // ends by throwing.
        String error = request.getParameter("error");
        if (error == null) {
            return;
        }

        // The OAuth error code is mapped to a WebAuthErrorType, which selects the log level below
        // and the error page used by createException.
        AuthenticationErrorResponse errorResponse = AuthenticationErrorResponse.parse(error);
        final String errorDescription = request.getParameter("error_description");
        final String errorUri = request.getParameter("error_uri");
        String errorMessage = "An error response was returned from the authorization endpoint (" + error + ")"
            + (StringUtil.isEmpty(errorDescription) ? "" : ", error-description: " + errorDescription)
            + (StringUtil.isEmpty(errorUri) ? "" : ", error-uri: " + errorUri);

        switch (errorResponse.getErrorType()) {
            case USER_DENIED:
                s_log.debug(errorMessage); // common case, not an error
                break;
            case TEMPORARILY_UNAVAILABLE:
            case PROVIDER_ERROR:
            case UNKNOWN:
                s_log.warn(errorMessage);
                break;
            case CONFIGURATION_ERROR:
                s_log.warn(errorMessage + ", please review the OpenID Connect configuration");
                break;
            case PROGRAMMING_ERROR:
                s_log.error(errorMessage);
                break;
            case MISSING_STATE_ERROR:
                throw new RuntimeException("Internal error: unexpected enum value at this location: "
                    + WebAuthErrorType.MISSING_STATE_ERROR);
            default:
                throw new RuntimeException(
                    "Internal error: unexpected enum value: " + errorResponse.getErrorType());
        }

        // Each logged case ends here with a redirect to the error page for that type.
        throw createException(errorResponse.getErrorType(), authState);
    }

    /**
     * Validates and initializes the passed configuration entries and retrieves their corresponding discovery documents.
     */
    private static ArrayList<OidcProvider> createProviders(RestTemplate restTemplate,
        List<OidcConfiguration.Provider> providerConfigs) throws ServerInitializationException {
        // Name uniqueness is checked only among enabled providers, and issuer uniqueness only
        // among those that also passed the HTTPS check.
        ArrayList<OidcProvider> providers = new ArrayList<>();
        HashSet<String> providerNames = new HashSet<>();
        HashSet<String> issuerNames = new HashSet<>();

        for (OidcConfiguration.Provider providerConfig : providerConfigs) {
            String providerName = providerConfig.getName();

            if (!providerConfig.isEnabled()) {
                s_log.debug("Ignoring disabled provider: {}", providerName);
                continue;
            }
            if (providerNames.contains(providerName)) {
                throw new ServerInitializationException(
                    "Each OpenID Connect provider must have a unique name, duplicate: " + providerName);
            }
            providerNames.add(providerName);

            String discoveryDocumentUrl = providerConfig.getDiscoveryUrl();
            // A non-HTTPS discovery URL skips this provider with a warning, but its name is
            // already registered, so a later enabled provider with the same name still fails.
            if (!discoveryDocumentUrl.startsWith("https://")) {
                s_log.warn(
                    "OpenID Connect provider '{}' has a configured discovery document URL ({}) that doesn't use HTTPS, this provider will be ignored",
                    providerConfig.getName(), discoveryDocumentUrl);
                continue;
            }

            // A failed download aborts start-up instead of skipping the provider.
            final String discoveryDoc = retrieveDiscoveryDocument(restTemplate, discoveryDocumentUrl);
            final OidcDiscoveryDocument parsedDiscoveryDoc = OidcDiscoveryDocument.parse(discoveryDoc);
            final String issuer = parsedDiscoveryDoc.getIssuer();
            // validateIssuer only warns on a mismatch; the issuer from the document is still used
            // as the provider's key.
            validateIssuer(discoveryDocumentUrl, issuer);

            // Issuers must be unique because getOidcProvider and the stored auth state identify
            // providers by issuer.
            if (issuerNames.contains(issuer)) {
                throw new ServerInitializationException(
                    "Each issuer can only be specified once, duplicate: " + issuer);
            }
            issuerNames.add(issuer);

            final OidcProvider provider = new OidcProvider(providerConfig, parsedDiscoveryDoc, restTemplate);

            final StringBuilder sb = new StringBuilder();
            sb.append("Added OpenID Connect Provider '").append(provider.getName()).append("', issuer: ")
                .append(provider.getIssuer());
            if (!StringUtil.isEmpty(parsedDiscoveryDoc.getServiceDocumentation())) {
                sb.append(", for service documentation please see: ")
                    .append(parsedDiscoveryDoc.getServiceDocumentation());
            }
            if (!StringUtil.isEmpty(parsedDiscoveryDoc.getOpPolicyUri())) {
                sb.append(", for usage policy please see: ").append(parsedDiscoveryDoc.getOpPolicyUri());
            }
            if (!StringUtil.isEmpty(parsedDiscoveryDoc.getOpTosUri())) {
                sb.append(", for terms of service please see: ").append(parsedDiscoveryDoc.getOpTosUri());
            }
            s_log.info(sb.toString());

            providers.add(provider);
        }

        // Disabling or skipping every provider is a start-up error, which guarantees
        // getOidcProvider a default provider.
        if (providers.isEmpty()) {
            throw new ServerInitializationException(
                "At least one provider must be enabled to use OpenID Connect authentication");
        }

        return providers;
    }

    private static void validateIssuer(String discoveryDocumentUrl, String issuer) {
        int index = discoveryDocumentUrl.indexOf(DISCOVERY_URL_PATH);
        // An index below 1 covers both a missing path (-1) and a path at position 0, which leave
        // no issuer prefix to compare.
        if (index < 1) {
            s_log.warn(
                "Unexpected discovery URL format, expected a URL ending with /.well-known/openid-configuration");
            return;
        }

        String expectedIssuer = discoveryDocumentUrl.substring(0, index);
        if (!issuer.equals(expectedIssuer) && !issuer.equals(expectedIssuer + "/")) {
            s_log.warn(
                "The 'issuer' claim from the discovery document ({}) does not match the expected value ({})",
                issuer, expectedIssuer);
        }
    }

    private static String retrieveDiscoveryDocument(RestTemplate restTemplate, String discoveryDocumentUrl)
        throws ServerInitializationException {
        try {
            s_log.debug("Retrieving the discovery document from: {}", discoveryDocumentUrl);
            // The raw body is returned unparsed; createProviders passes it to
            // OidcDiscoveryDocument.parse.
            ResponseEntity<String> response = restTemplate.getForEntity(discoveryDocumentUrl, String.class);

            return response.getBody();
        } catch (HttpStatusCodeException e) {
            // For status errors the response body goes only to the debug log; the exception
            // message carries just the URL and the status.
            s_log.debug("Error retrieving the discovery document from: {}, response status: {}, response body: {}",
                discoveryDocumentUrl, e.getStatusCode(), e.getResponseBodyAsString());
            throw new ServerInitializationException(
                "Error retrieving the discovery document from: " + discoveryDocumentUrl
                    + ", response status: " + e.getStatusCode(),
                e);
        } catch (RestClientException e) {
            throw new ServerInitializationException(
                "Error retrieving the discovery document from: " + discoveryDocumentUrl, e);
        }
    }

    private static RestTemplate createRestTemplate(OidcConfiguration oidcConfig) {
        PlainConnectionSocketFactory plainSocketFactory = PlainConnectionSocketFactory.getSocketFactory();

        // An empty list becomes null, which leaves the protocol or cipher choice to the defaults
        // of the platform SSL socket factory.
        List<String> list = oidcConfig.getEnabledTLSProtocols();
        String[] enabledProtocols = (CollectionUtil.isEmpty(list)) ? null : list.toArray(new String[list.size()]);

        list = oidcConfig.getEnabledTLSCipherSuites();
        String[] enabledCipherSuites = (CollectionUtil.isEmpty(list)) ? null : list.toArray(new String[list.size()]);

        // DefaultHostnameVerifier checks the server certificate against the host name; passing
        // null means no public-suffix matcher is applied.
        HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier(null);

        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
            (SSLSocketFactory) SSLSocketFactory.getDefault(), enabledProtocols, enabledCipherSuites,
            hostnameVerifier);

        RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
        Registry<ConnectionSocketFactory> registry = registryBuilder.register("http", plainSocketFactory)
            .register("https", sslSocketFactory).build();
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
        // The pool allows 200 connections in total and 20 per route.
        connectionManager.setMaxTotal(200);
        connectionManager.setDefaultMaxPerRoute(20);
        CloseableHttpClient client = HttpClients.custom().setConnectionManager(connectionManager).build();

        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(client);

        int connectionRequestTimeout = oidcConfig.getConnectionRequestTimeout();
        int connectTimeout = oidcConfig.getConnectTimeout();
        int readTimeout = oidcConfig.getReadTimeout();

        // A negative configured timeout leaves the request factory's default in place, while zero
        // is passed through and means no timeout.
        if (connectionRequestTimeout >= 0) {
            factory.setConnectionRequestTimeout(connectionRequestTimeout);
        }
        if (connectTimeout >= 0) {
            factory.setConnectTimeout(connectTimeout);
        }
        if (readTimeout >= 0) {
            factory.setReadTimeout(readTimeout);
        }

        return new RestTemplate(factory);
    }

    private static StringBuilder appendParameter(StringBuilder sb, String key, String value) {
        try {
            // URLEncoder produces form encoding, in which a space becomes '+'; a literal plus is
            // already encoded as %2B, so replacing '+' only affects spaces, and 'a b+c' becomes
            // a%20b%2Bc.
            sb.append(URLEncoder.encode(key, UTF_8).replaceAll("\\+", "%20"));
            sb.append('=');
            sb.append(URLEncoder.encode(value, UTF_8).replaceAll("\\+", "%20"));

            // Returning the builder lets callers chain the '&' separator.
            return sb;
        } catch (UnsupportedEncodingException e) {
            // cannot happen with UTF-8
            throw new IllegalStateException("UTF-8 encoding not supported", e);
        }
    }

    private static String createBasicAuthHeaderValue(OidcProvider provider) {
        try {
            // Id and secret are form-encoded before joining with ':', as the OAuth client
            // authentication scheme requires, and unlike in appendParameter a space stays '+'; id
            // app with secret s3cr gives Basic YXBwOnMzY3I=.
            final String credentials = URLEncoder.encode(provider.getClientId(), UTF_8) + ":"
                + URLEncoder.encode(provider.getClientSecret(), UTF_8);
            return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        } catch (UnsupportedEncodingException e) {
            // cannot happen with UTF-8
            throw new IllegalStateException("UTF-8 encoding not supported", e);
        }
    }

    private static String generateRandomValue() {
        // A uniformly random 130-bit number printed in base 32 (digits 0-9 and a-v), at most 26
        // characters and shorter when leading digits are zero; a new SecureRandom is created on
        // each call.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }

    private static RedirectionHttpException createException(WebAuthErrorType errorType, OidcAuthState authState) {
        String provider = null;
        String targetUrl = null;
        // Without an auth state the error URL carries no provider and no target URL.
        if (authState != null) {
            provider = authState.getIssuer();
            targetUrl = authState.getTargetUrl();
        }
        String errorPageUrl = WebAuthUtil.createErrorUrl(errorType, provider, targetUrl);
        // The redirect is a 302 whose location is the error page URL built by WebAuthUtil.
        return new RedirectionHttpException(HttpServletResponse.SC_MOVED_TEMPORARILY, errorPageUrl);
    }

    private static String calculateReturnEndpoint(final HttpServletRequest request) {
        // authentication endpoint URL: http(s)://HOST:PORT/tortenex/auth/oidc/authenticate

        StringBuffer url = request.getRequestURL();
        String uri = request.getRequestURI();
        String host = url.substring(0, url.indexOf(uri));
        String calculatedEndpoint = new StringBuilder().append(host).append("/").append(AUTH_PATH).toString();

        return calculatedEndpoint;
    }

}
