/*
 * Picks and runs the authenticators for each request and turns a successful result into an
 * InternalSecurityContext. authenticate branches on the server connector of the current
 * RequestContext. Backend requests use Kerberos or the backend authenticator, registration
 * requests get null, and all other requests take the frontend path. The frontend path tries these
 * in order: the OIDC and custom web return endpoints, the external authenticator, client
 * certificates, form login, the Authorization header and a persistent session cookie. It then
 * falls back to anonymous authentication. Results pass through the post-authentication filter, and
 * a filtered-out result becomes a 401 or 403 except on the anonymous path, where it becomes null.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.security.auth.oidc.OidcAuthenticator;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethodXmlConverter;
import com.tortenex.server.security.config.SecurityConfig;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

/**
 * The authentication manager is responsible for handling all authentication requests initiated
 * from the frontend and backend.
 */
public class AuthenticationManager {

	/**
	 * Configuration entry that determines whether usernames should be parsed for domain
	 * information or not
	 */
	public static final String PARSE_USER_AND_DOMAIN_NAME = "security.parse-user-and-domain-name";

	/**
	 * Configuration entry that determines whether two-factor authentication should be enabled or
	 * not. If enabled, users must authenticate by providing both their username and password (using
	 * for example form, basic or NTLM authentication) and by supplying a valid X.509 client
	 * certificate in the SSL/TLS handshake.
	 */
	public static final String TWO_FACTOR_AUTH = "security.two-factor-auth-enabled";

	/**
	 * Configuration entry that determines whether anonymous authentication is enabled or not.
	 */
	public static final String ANONYMOUS_AUTH_ENABLED = "security.anonymous-auth.enabled";

	/**
	 * Configuration entry that determines whether external authentication is enabled or not.
	 */
	public static final String EXTERNAL_AUTH_ENABLED = "security.external-auth.enabled";

	private static final Logger s_log = LogManager.getLogger(AuthenticationManager.class.getName());

	private final ExternalAuthenticator m_externalAuthenticator;
	private final ClientCertificateAuthenticator m_clientCertificateAuthenticator;
	private final JaasAuthenticator m_jaasAuthenticator;
	private final KerberosAuthenticator m_kerberosAuthenticator;
	private final NtlmAuthenticator m_ntlmAuthenticator;
	private final AnonymousAuthenticator m_anonymousAuthenticator;
	private final PersistentSessionAuthenticator m_persistentSessionAuthenticator;
	private final BackendAuthenticator m_backendAuthenticator;
	private final PostAuthenticationFilterImpl m_postAuthFilter;
	private final OidcAuthenticator m_oidcAuthenticator;
	private final CustomWebAuthenticatorWrapper m_customWebAuthenticator;
	private final BearerTokenAuthenticator m_bearerTokenAuthenticator;

	/**
	 * Read once in the constructor. The defaults are two-factor off, anonymous off and CSRF
	 * protection on.
	 */
	private final boolean m_twoFactorAuthEnabled;
	private final boolean m_anonymousAuthEnabled;
	private final boolean m_csrfProtectionEnabled;

	/**
	 * The configured primary method. It drives getAuthenticationEndpoint and the provider list,
	 * while authenticate works from the authMethod argument its caller passes in.
	 */
	private final ConfiguredAuthMethod m_authMethod;

	/**
	 * Built once by initProviders. It stays empty unless the configured method is WEB_AUTH or
	 * BASIC_AUTH.
	 */
	private final List<WebAuthProviderDescription> m_webAuthProviders;

	public AuthenticationManager(
			ConfigurationProperties configProps,
			ExternalAuthenticator externalAuthenticator,
			ClientCertificateAuthenticator clientCertificateAuthenticator,
			JaasAuthenticator jaasAuthenticator,
			KerberosAuthenticator kerberosAuthenticator,
			NtlmAuthenticator ntlmAuthenticator,
			AnonymousAuthenticator anonymousAuthenticator,
			PersistentSessionAuthenticator persistentSessionAuthenticator,
			BackendAuthenticator backendAuthenticator,
			OidcAuthenticator oidcAuthenticator,
			CustomWebAuthenticatorWrapper customWebAuthenticator,
			BearerTokenAuthenticator bearerTokenAuthenticator)
					throws ServerInitializationException {

		m_twoFactorAuthEnabled = configProps.getBoolean(TWO_FACTOR_AUTH, false);
		m_anonymousAuthEnabled = configProps.getBoolean(ANONYMOUS_AUTH_ENABLED, false);
		m_csrfProtectionEnabled = configProps.getBoolean("security.csrf-protection.enabled", true);
		m_authMethod = configProps.getValue("security.auth-method", new ConfiguredAuthMethodXmlConverter());
		m_externalAuthenticator = externalAuthenticator;
		m_clientCertificateAuthenticator = clientCertificateAuthenticator;
		m_jaasAuthenticator = jaasAuthenticator;
		m_kerberosAuthenticator = kerberosAuthenticator;
		m_ntlmAuthenticator = ntlmAuthenticator;
		m_anonymousAuthenticator = anonymousAuthenticator;
		m_persistentSessionAuthenticator = persistentSessionAuthenticator;
		m_backendAuthenticator = backendAuthenticator;
		m_oidcAuthenticator = oidcAuthenticator;
		m_customWebAuthenticator = customWebAuthenticator;
		m_bearerTokenAuthenticator = bearerTokenAuthenticator;
		// One filter instance shared by the backend, frontend, two-factor and anonymous paths.
		m_postAuthFilter = PostAuthenticationFilterFactory.getPostAuthenticationFilter();
		// Runs last because it needs the configured method and both web authenticators. Its
		// ServerInitializationException aborts construction.
		m_webAuthProviders = initProviders(m_authMethod, m_oidcAuthenticator, m_customWebAuthenticator);
	}

	public List<WebAuthProviderDescription> getProviders() {
		// Returns a new list, so callers cannot add to or remove from the list held here.
		return new ArrayList<>(m_webAuthProviders);
	}

	public boolean isWebAuthenticationSupported() {
		// Depends only on the two authenticators' own enabled state, not on the configured method.
		return m_oidcAuthenticator.isEnabled() || m_customWebAuthenticator.isEnabled();
	}

	public String getAuthenticationEndpoint(HttpServletRequest request, String providerName, String targetUrl) throws WebAuthenticatorException {
		if (m_authMethod != ConfiguredAuthMethod.WEB_AUTH && m_authMethod != ConfiguredAuthMethod.BASIC_AUTH) {
			throw new IllegalStateException("Web authentication attempted although the primary authentication method is: " + m_authMethod);
		}

		s_log.debug("Trying to retrieve an authentication endpoint from the OidcAuhenticator");
		// OIDC is asked first. Only a null endpoint moves on to the custom web authenticator, and
		// if both return null the provider name is rejected with IllegalStateException.
		String endpoint = m_oidcAuthenticator.getAuthenticationEndpoint(request, providerName, targetUrl);
		if (endpoint != null) {
			s_log.debug("Using authentication endpoint returned from the OidcAuhenticator");
			return endpoint;
		}

		s_log.debug("Trying to retrieve an authentication endpoint from the CustomWebAuthenticator");
		endpoint = m_customWebAuthenticator.getAuthenticationEndpoint(request, providerName, targetUrl);
		if (endpoint != null) {
			s_log.debug("Using authentication endpoint returned from the CustomWebAuthenticator");
			return endpoint;
		}

		throw new IllegalStateException("Unexpected web authentication provider: " + providerName);
	}

	/**
	 * Processes an authentication request from the frontend or backend
	 */
	public InternalSecurityContext authenticate(
			HttpServletRequest request,
			HttpServletResponse response,
			AuthorizationHeader authHeader,
			SecurityConfig securityConfig,
			ConfiguredAuthMethod authMethod)
					throws HttpException, UnauthenticatedException {

		ServerConnector connector = RequestContext.getCurrent().getServerConnector();

		if (connector == ServerConnector.BACKEND) {
			// Requests from the backend can piggy-back on the HttpServletRequest authentication
			// mechanism or use Kerberos authentication by sending a Negotiate header
			return authenticateBackend(request, new AuthenticationContextImpl(request), authHeader, authMethod);
		}
		if (connector == ServerConnector.REGISTRATION) {
			// Nothing to do here
			return null;
		}
		// The request is from the frontend
		return authenticateFrontend(request, response, authHeader, securityConfig, authMethod, new AuthenticationContextImpl(request));
	}

	private InternalSecurityContext authenticateFrontend(
			HttpServletRequest request,
			HttpServletResponse response,
			AuthorizationHeader authHeader,
			SecurityConfig securityConfig,
			ConfiguredAuthMethod authMethod,
			AuthenticationContext authContext)
					throws HttpException, UnauthenticatedException {

		InternalSecurityContext securityContext = authenticateNonAnonymously(request, response, authHeader, authMethod, securityConfig, authContext);
		// Anonymous login is attempted only when non-anonymous authentication returned null, the
		// feature is enabled and the resource allows it. An exception thrown by
		// authenticateNonAnonymously propagates, so it never falls back to anonymous.
		if (securityContext == null && m_anonymousAuthEnabled
				&& securityConfig.getResourceProperties().isAnonymousAuthenticationAllowed()) {
			return authenticateAnonymously(request, authContext);
		}
		else {
			return securityContext;
		}
	}

	private InternalSecurityContext authenticateAnonymously(HttpServletRequest request, AuthenticationContext authContext) {
		// A session that already holds a previously authenticated user gets no anonymous login.
		// request.getSession() here creates a session if none exists.
		if (SessionUtil.getPreviouslyAuthenticatedUser(request.getSession()) != null) {
			return null;
		}

		InternalAuthContext internalAuthContext = m_anonymousAuthenticator.authenticate(request);
		internalAuthContext = m_postAuthFilter.filter(internalAuthContext, authContext);

		// A null result from the filter yields null here rather than an error, unlike the other
		// paths.
		return internalAuthContext == null ? null : internalAuthContext.toSecurityContext();
	}

	private InternalSecurityContext authenticateBackend(
			HttpServletRequest request,
			AuthenticationContext authContext,
			AuthorizationHeader authHeader,
			ConfiguredAuthMethod authMethod)
					throws HttpException {

		InternalAuthContext internalAuthContext = null;

		// Kerberos applies only when the caller's method is KERBEROS_AUTH and
		// HttpUtils.isKerberosAuthNeeded is true. Every other backend request goes to the backend
		// authenticator.
		if (authMethod == ConfiguredAuthMethod.KERBEROS_AUTH && HttpUtils.isKerberosAuthNeeded(request)) {
			if (authHeader == null) {
				s_log.debug("Kerberos authentication needed");

				// With no Authorization header, no authenticator runs; the KerberosHttpException
				// goes back to the caller.
				throw new KerberosHttpException();
			}

			if (s_log.isDebugEnabled()) {
				logAuthorizationHeader(authHeader.getSchemeText(), authHeader.getParameter());
			}

			// The backend accepts only the Negotiate scheme. For example, a Basic header here
			// gives 401.
			if (authHeader.getScheme() != AuthenticationScheme.NEGOTIATE) {
				s_log.warn("Unsupported authentication scheme: " + authHeader.getSchemeText());
				throw new HttpException(401, "Unsupported authorization scheme");
			}
			internalAuthContext = m_kerberosAuthenticator.authenticate(request, authHeader);
		}
		else {
			internalAuthContext = m_backendAuthenticator.authenticate(request);
		}

		internalAuthContext = m_postAuthFilter.filter(internalAuthContext, authContext);
		if (internalAuthContext == null) {
			s_log.debug("Backend authentication blocked by the Post Authentication Filter");
			// On the backend a filtered-out user always gets 403, never 401.
			throw new BlockedByPAFHttpException(HttpServletResponse.SC_FORBIDDEN);
		}

		@Deprecated
		String internalSessionId = request.getHeader("IMPERSONATE_SESSIONID");
		if (internalSessionId != null) {
			SessionUtil.setInternalSessionid(request, internalSessionId);
		}
		return internalAuthContext.toSecurityContext();
	}

	private InternalSecurityContext authenticateNonAnonymously(
			HttpServletRequest request,
			HttpServletResponse response,
			AuthorizationHeader authHeader,
			ConfiguredAuthMethod authMethod,
			SecurityConfig securityConfig,
			AuthenticationContext authContext)
					throws HttpException {

		InternalAuthContext clientCertInternalAuthContext = null;

		// With two-factor on, the certificate is checked and filtered before any credentials. A
		// blocked certificate gives 403 before doAuthenticate runs. The step is skipped when the
		// method is already client-certificate authentication.
		if (m_twoFactorAuthEnabled && authMethod != ConfiguredAuthMethod.CLIENT_CERT_AUTH) {
			clientCertInternalAuthContext = m_clientCertificateAuthenticator.authenticate(request);
			clientCertInternalAuthContext = m_postAuthFilter.filter(clientCertInternalAuthContext, authContext);

			if (clientCertInternalAuthContext == null) {
				throw new BlockedByPAFHttpException(HttpServletResponse.SC_FORBIDDEN);
			}
		}

		// Null means no credentials were found. Returning null lets authenticateFrontend try
		// anonymous login.
		InternalAuthContext internalAuthContext = doAuthenticate(request, response, authHeader, authMethod);
		if (internalAuthContext == null) {
			return null;
		}

		internalAuthContext = m_postAuthFilter.filter(internalAuthContext, authContext);
		if (internalAuthContext == null) {
			// When using client certificate authentication and the user fails the PAF, we
			// give up and return 403 (Forbidden) to the user. When using other authentication
			// methods, we decide to go for the same strategy as when using anonymous
			// authentication (where we also run the PAF). By returning 401 (Unauthorized) for
			// the latter case, we give the user a chance to supply another set of credentials
			// if necessary.
			if (authMethod == ConfiguredAuthMethod.CLIENT_CERT_AUTH) {
				throw new BlockedByPAFHttpException(HttpServletResponse.SC_FORBIDDEN);
			}
			else {
				// 401 lets the client retry with other credentials, while client-certificate users
				// cannot change identity and get 403.
				throw new BlockedByPAFHttpException(HttpServletResponse.SC_UNAUTHORIZED);
			}
		}

		InternalSecurityContext securityContext = internalAuthContext.toSecurityContext();

		if (m_twoFactorAuthEnabled && authMethod != ConfiguredAuthMethod.CLIENT_CERT_AUTH) {
			// Uses the same condition as the block above, which either set
			// clientCertInternalAuthContext to a non-null value or threw. The two conditions must
			// stay identical for this dereference to hold.
			Principal clientCertPrincipal = clientCertInternalAuthContext.toSecurityContext().getPrincipal();

			// Compared with Principal.equals. Valid credentials for a different user than the
			// certificate's still give 403.
			if (!clientCertPrincipal.equals(securityContext.getPrincipal())) {
				s_log.debug("The identity in the X.509 client certificate doesn't match the provided credentials");
				throw new HttpException(403);
			}

			s_log.debug("The identity in the X.509 client certificate matches the provided credentials");
		}

		if (HttpUtils.isFormLoginActionUrl(request)) {
			// Boolean.parseBoolean treats only "true", in any case, as true. A missing parameter
			// means false. The persistent session is created only after the filter and the
			// two-factor check have passed.
			boolean rememberMe = Boolean.parseBoolean(request.getParameter("sf_remember_me"));
			if (rememberMe) {
				m_persistentSessionAuthenticator.generatePersistentSession(request, response, securityContext);
			}
		}

		return securityContext;
	}

	private InternalAuthContext doAuthenticate(
			HttpServletRequest request,
			HttpServletResponse response,
			AuthorizationHeader authHeader,
			ConfiguredAuthMethod authMethod)
					throws HttpException {
		// Check for request to OpenId Connect servlet
		String requestUrl = HttpUtils.getWebAppRequestURL(request);
		// These suffix checks run before everything else. Requests to the OIDC and custom return
		// endpoints ignore the external authenticator, the authMethod argument and any
		// Authorization header.
		if (requestUrl.endsWith("/auth/oidc/authenticate")) {
			s_log.debug("Attempting authentication using the OpenID Connect authenticator");
			return m_oidcAuthenticator.authenticate(request, response);
		}

		// Check for request to the Custom Web Authenticator return endpoint
		if (requestUrl.endsWith("/auth/custom/authenticate")) {
			s_log.debug("Attempting authentication using the CustomWebAuthenticator");
			return m_customWebAuthenticator.authenticate(request, response);
		}

		// Try to authenticate using an external authenticator
		InternalAuthContext internalAuthContext = m_externalAuthenticator.authenticate(request, authMethod);
		if (internalAuthContext != null) {
			return internalAuthContext;
		}

		if (authMethod == ConfiguredAuthMethod.CLIENT_CERT_AUTH) {
			// With client-certificate authentication, nothing after this line runs. A null result
			// means the request is unauthenticated, and cookies are not tried.
			return m_clientCertificateAuthenticator.authenticate(request);
		}

		if (HttpUtils.isFormLoginActionUrl(request)) {
			s_log.debug("Detected a form login attempt");
			// The checks run in a fixed order. A wrong method gives 401, a missing
			// X-Requested-With header gives 500, and with CSRF protection on, an invalid token
			// gives 403. Only then does JAAS see the form.
			if (authMethod != ConfiguredAuthMethod.BASIC_AUTH) {
				s_log.warn("Unsupported authentication scheme: form based authentication attempted");
				throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED, "Unsupported authorization scheme");
			}
			else if (!HttpUtils.isRequestedWithXmlHttpRequest(request)) {
				s_log.error("Post to the form login action URL made without the 'X-Requested-With: XMLHttpRequest' header - this is unsupported");
				throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error");
			}
			else if (m_csrfProtectionEnabled && !CsrfToken.isCurrentTokenValid(request)) {
				s_log.warn("Denying authentication request performed without the required CSRF token");
				throw new HttpException(HttpServletResponse.SC_FORBIDDEN, "Forbidden");
			}

			return m_jaasAuthenticator.authenticateUsingForm(request);
		}

		if (authHeader != null) {
			if (s_log.isDebugEnabled()) {
				logAuthorizationHeader(authHeader.getSchemeText(), authHeader.getParameter());
			}

			// The scheme must match the method; for example, an NTLM header under BASIC_AUTH gives
			// 401. Bearer headers pass under any method.
			if (!authSchemeMatchesAuthMethod(authHeader.getScheme(), authMethod)) {
				s_log.warn("Unsupported authentication scheme: " + authHeader.getSchemeText());
				throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED, "Unsupported authorization scheme");
			}

			switch (authHeader.getScheme()) {
				case BASIC:
					return m_jaasAuthenticator.authenticateUsingHeader(request, authHeader);

				case NTLM:
					return m_ntlmAuthenticator.authenticate(request, authHeader);

				case NEGOTIATE:
					return m_kerberosAuthenticator.authenticate(request, authHeader);

				case BEARER:
					return m_bearerTokenAuthenticator.authenticate(request, authHeader);

				default:
					s_log.warn("Unsupported authentication scheme: " + authHeader.getSchemeText());
					throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED, "Unsupported authorization scheme");
			}
		}

		// Try to authenticate using a persistent session cookie
		internalAuthContext = m_persistentSessionAuthenticator.authenticate(request, response);
		if (internalAuthContext != null) {
			return internalAuthContext;
		}

		// We failed to authenticate the user
		return null;
	}

	private static boolean authSchemeMatchesAuthMethod(AuthenticationScheme authScheme, ConfiguredAuthMethod authMethod) {
		switch (authScheme) {
			case BASIC:
				return authMethod == ConfiguredAuthMethod.BASIC_AUTH;
			case NTLM:
				return authMethod == ConfiguredAuthMethod.NTLM_AUTH;
			case NEGOTIATE:
				return authMethod == ConfiguredAuthMethod.KERBEROS_AUTH;
			case BEARER:
				// Bearer is accepted whatever the configured method is.
				return true; // Always allow for this one
			default:
				return false;
		}
	}

	private static void logAuthorizationHeader(String authScheme, String authParameter) {
		// 60 is only the builder's starting capacity. Longer messages still grow it.
		StringBuilder sb = new StringBuilder(60);
		sb.append("Found HTTP header: Authorization ");
		sb.append(authScheme);
		sb.append(" ");
		if (authParameter != null) {
			// Logs at most the first four characters of the credential, followed by "...". For
			// example, "abcdefgh" is logged as "abcd...", and a two-character parameter is logged
			// in full. Callers check isDebugEnabled first so the message is not built needlessly.
			sb.append(authParameter.substring(0, Math.min(4, authParameter.length())));
			sb.append("...");
		}
		s_log.debug(sb.toString());
	}

	private static List<WebAuthProviderDescription> initProviders(ConfiguredAuthMethod authMethod,
			OidcAuthenticator oidcAuthenticator, CustomWebAuthenticatorWrapper customWebAuthenticator) throws ServerInitializationException {
		ArrayList<WebAuthProviderDescription> webAuthProviders = new ArrayList<WebAuthProviderDescription>();
		// Providers are collected only for WEB_AUTH or BASIC_AUTH, OIDC first and then custom, and
		// the returned list keeps that order. An empty list is fatal for WEB_AUTH but allowed for
		// BASIC_AUTH.
		if (authMethod == ConfiguredAuthMethod.WEB_AUTH || authMethod == ConfiguredAuthMethod.BASIC_AUTH) {
			s_log.debug("Adding OIDC providers (if any)");
			webAuthProviders.addAll(oidcAuthenticator.getProviders());

			s_log.debug("Adding CustomWebAuthenticator providers (if any)");
			webAuthProviders.addAll(customWebAuthenticator.getProviders());

			if (authMethod == ConfiguredAuthMethod.WEB_AUTH && webAuthProviders.isEmpty()) {
				throw new ServerInitializationException("Cannot have an empty list of providers when using the '" + authMethod + "' authentication method");
			}

			HashSet<String> providerNames = new HashSet<String>();
			for (WebAuthProviderDescription webAuthProvider : webAuthProviders) {
				final String providerName = webAuthProvider.getProviderName();
				// Names must be unique across both sources. For example, an OIDC provider and a
				// custom provider both named "corp" make startup fail.
				if (providerNames.contains(providerName)) {
					throw new ServerInitializationException("Duplicate web authentication provider found: " + providerName);
				}
				providerNames.add(providerName);
			}
		}
		return webAuthProviders;
	}
}
