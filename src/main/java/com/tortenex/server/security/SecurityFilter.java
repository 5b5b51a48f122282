/*
 * Decides for each request whether it may go on down the filter chain. It matches the URL to a
 * security config, checks the connector and TLS rules, then locks the HTTP session to load the
 * stored security context. Inside that lock it drops the context on an absolute timeout or on
 * near-expiry Kerberos credentials, authenticates when needed and redirects users who are already
 * logged in away from the login page. Role constraints are checked last. Outcomes travel as
 * exceptions that become 401 challenges, redirects or error responses. The setters must all run
 * before filtering, and setConfigurationProperties derives the timeouts.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.actionlog.ActionLog;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.security.config.AuthConstraint;
import com.tortenex.server.security.config.AuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.ResourceProperties;
import com.tortenex.server.security.config.ResourceType;
import com.tortenex.server.security.config.SecurityConfig;
import com.tortenex.server.security.config.SecurityFilterConfig;
import com.tortenex.server.security.config.UserDataConstraint;
import com.tortenex.server.userdir.TortenexPrincipal;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.Logger;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.springframework.web.util.NestedServletException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The HTTP filter that contains the main security logic.
 */
public class SecurityFilter extends AbstractFilter {

	/** The result of the authentication effort, logged when an atempt is made to log in. */
	public static final String LOG_STRING_OK = "OK";
	/**
	 * Written to the usage log on each failed authentication attempt and on each rejected
	 * certificate or external principal.
	 */
	public static final String LOG_STRING_FAIL = "FAIL";

	/** The name of the log used for reporting successful and failed authentications. */
	public static final String USAGE_LOG_NAME = "com.tortenex.server.security.USAGE";

	/** The name of the HTTP session attribute that contains the session's unique number. */
	public static final String SESSION_ATTR_NAME_SESSION_NUMBER = "tortenex.session-number";

	/** The name of the HTTP session attribute that contains a human-readable session identifier. */
	public static final String SESSION_ATTR_NAME_SESSION_ID = "session.id";

	/** Key for the logging context map entry containing the client IP address. */
	public static final String LOG_KEY_CLIENT_IP = "client.ip";

	/** Key for the logging context map entry containing the name of the authenticated user. */
	public static final String LOG_KEY_PRINCIPAL_NAME = "principal.name";

	/** The name of the HTTP request attribute that contains the request's unique number. */
	public static final String REQ_ATTR_NAME_REQUEST_ID = "tortenex.request-id";

	/** The name of the HTTP request attribute that holds the principal of the authenticated user. */
	public static final String REQ_ATTR_NAME_USER = "tortenex.user";

	/** The name of the HTTP request attribute that holds the URL to redirect to when login is done. */
	public static final String REQ_ATTR_TARGET_URL = "tortenex.target-url";

	/**
	 * The number of minutes to keep an HTTP session after the last client request,
	 * if no other idle session timeout is enforced on a session.
	 */
	public static final int DEFAULT_IDLE_SESSION_TIMEOUT_MINUTES = -1;

	/** The number of minutes to keep an HTTP session. */
	public static final long DEFAULT_ABSOLUTE_SESSION_TIMEOUT_MINUTES = 24 * 60;

	/** The Kerberos default connector session timeout in seconds. */
	private static final long DEFAULT_DELEGATED_CREDENTIALS_LIFETIME_THRESHOLD_SECONDS = 30 * 60;

	private static final Logger s_log = LogManager.getLogger(SecurityFilter.class.getName());
	/**
	 * Holds one info entry per login outcome or handshake step, kept apart from the diagnostic
	 * logger above.
	 */
	private static final Logger s_usageLog = LogManager.getLogger(USAGE_LOG_NAME);

	/**
	 * Only this transport guarantee is enforced; any other value is logged as unsupported and the
	 * request is not checked for TLS.
	 */
	private static final String CONFIDENTIAL_USER_DATA_CONSTRAINT = "confidential";

    private AuthenticationManager m_authManager;
    private SecurityFilterConfig m_securityFilterConfig;
    private RequestMatcher m_requestMatcher;
	private RoleManager m_roleManager;
	private ConfigurationProperties m_config;
	private ConnectorConfiguration m_connectorConfiguration;
	/**
	 * Held in milliseconds; zero or a negative value turns off the absolute timeout check in
	 * doFilter.
	 */
	private long m_absoluteSessionTimeout;
	private boolean m_sessionFixationProtectionEnabled;
	/**
	 * Compared with the remaining lifetime of delegated Kerberos credentials, in seconds.
	 */
	private long m_delegatedCredentialsLifeTimeThresholdSeconds;

	public void setAuthenticationManager(AuthenticationManager authManager) {
		m_authManager = authManager;
	}

    public void setSecurityFilterConfig(SecurityFilterConfig securityFilterConfig) {
        m_securityFilterConfig = securityFilterConfig;
    }

	public void setRequestMatcher(RequestMatcher requestMatcher) {
		m_requestMatcher = requestMatcher;
	}

	public void setRoleManager(RoleManager roleManager) {
		m_roleManager = roleManager;
	}

	public void setConfigurationProperties(ConfigurationProperties config) {
		m_config = config;
		// The setting is read in minutes and stored in milliseconds, so the default of 1440
		// minutes becomes 1440 × 60 × 1000 = 86,400,000 ms.
		m_absoluteSessionTimeout = m_config.getLong("security.absolute-session-timeout", DEFAULT_ABSOLUTE_SESSION_TIMEOUT_MINUTES) * 60 * 1000;
		// Session renewal on login is on unless the property turns it off.
		m_sessionFixationProtectionEnabled = m_config.getBoolean("security.session-fixation-protection-enabled", true);
		// Defaults to 30 × 60 = 1800 seconds.
		m_delegatedCredentialsLifeTimeThresholdSeconds = m_config.getLong("security.kerberos.session-timeout",
				DEFAULT_DELEGATED_CREDENTIALS_LIFETIME_THRESHOLD_SECONDS);
	}

	public void setConnectorConfiguration(ConnectorConfiguration connectorConfiguration) {
		m_connectorConfiguration = connectorConfiguration;
	}

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// getSession() creates a session if none exists, so every request has a session object to
		// lock on and to hold the security context.
		HttpSession session = request.getSession();
		String requestURL = HttpUtils.getWebAppRequestURL(request);
		SecurityConfig securityConfig = getSecurityConfig(request);
		// Parsed once, then used both by the NTLM POST check and by authentication.
		AuthorizationHeader authHeader = AuthorizationHeader.parseHeader(request.getHeader("Authorization"));
		if (s_log.isTraceEnabled()) {
			s_log.trace("Filtering request: HTTP " + request.getMethod() + " " + requestURL
					+ " on port " + request.getServerPort()
					+ " from " + request.getRemoteAddr()
					+ " at port number " + request.getRemotePort());
		}

		try {
			// These checks run before any session work, so a request on the wrong port or over
			// plain HTTP is rejected or redirected without trying to authenticate.
			assertResourceAccessibleThroughConnector(request, securityConfig);
			assertUserDataConstraint(request, securityConfig);

			// Handle one request at a time per session, so that simultaneous requests for the same
			// session do not mess up the security attributes stored in the session
			InternalSecurityContext securityContext = null;
			// The lock covers loading, expiring and replacing the context and the login-page
			// redirect; assertAuthConstraint and the rest of the chain run outside it.
			synchronized (session) {
				securityContext = SessionUtil.getSecurityContext(session);
				// Enforce absolute (max) session timeouts
				if (m_absoluteSessionTimeout > 0) {
					// The returned context replaces the loaded one for every later step in this
					// request.
					securityContext = SessionUtil.handleAbsoluteSessionTimeouts(securityContext, m_absoluteSessionTimeout);
				}

				// Force reauthentication when the delegated Kerberos credentials expire or are about to expire
				if (securityContext instanceof KerberosSecurityContext) {
					// Returns null after logging out when the credentials are near expiry, and the
					// null context then drives a fresh authentication just below.
					securityContext = forceKerberosReauthentication((KerberosSecurityContext) securityContext, m_delegatedCredentialsLifeTimeThresholdSeconds);
				}

				// A POST carrying an NTLM header forces authentication even when the session
				// already holds a context.
				boolean postWorkaround = checkForPostWorkaround(request, authHeader);

				// Authentication is tried when there is no context, when an anonymous context
				// meets a resource that disallows anonymous access, or for an NTLM POST.
				if (securityContext == null               
						|| (securityContext.getAuthMethod() == AuthMethod.ANONYMOUS && !securityConfig.getResourceProperties().isAnonymousAuthenticationAllowed())
						|| postWorkaround) {

					InternalSecurityContext newSecurityContext = attemptAuthentication(request, response, authHeader, securityConfig, requestURL);
					if (newSecurityContext != null) {
						// For an NTLM POST on a session that is already authenticated, the new
						// context is only compared by its string form and logged; the existing
						// context stays and login is not called.
						if (postWorkaround && securityContext != null) {
							if (securityContext.toString().equals(newSecurityContext.toString())) {
								s_log.debug("IE NTLM pre-authentication successful");
							} else {
								s_log.debug("IE NTLM pre-authentication successful, ignoring the new identity: "
										+ newSecurityContext);
							}
						} else {
							// We know the authentication succeeded and can log in
							securityContext = newSecurityContext;
							// Called before the GSS token is added, so the context is stored even
							// if no token follows.
							login(request, securityContext);
							if (securityContext instanceof KerberosSecurityContext) {
								String gssResponseToken = ((KerberosSecurityContext) securityContext).getGSSResponseToken();
								if (gssResponseToken != null) {
									s_log.trace("Adding a GSS response token '" + gssResponseToken + "' to the response");
									// Sends the Kerberos response token back with the successful
									// response.
									response.setHeader("WWW-Authenticate", AuthenticationScheme.NEGOTIATE + " " + gssResponseToken);
								}
							}
						}
					}
				}
		
				// Runs after authentication, so a user who has just logged in on a request for the
				// form login page is also redirected.
				if (securityContext != null && securityContext.getAuthMethod() != AuthMethod.ANONYMOUS &&
				HttpUtils.isFormLoginPageUrl(request, m_securityFilterConfig)) {
					// Redirect already authenticated users to the landing page
					// so that they don't have to explicitly navigate to it
					SecurityUtils.disableCaching(response);
					response.sendRedirect(getDefaultRedirectUrl(m_config));
					return;
				}
			}

			// Uses the context that may have just been set up; a null context on a role-protected
			// resource ends in UnauthenticatedException and a challenge.
			assertAuthConstraint(request, securityConfig, securityContext);
		} catch (NtlmType2HttpException e) {
			// Each step of the NTLM handshake returns 401 with the server token instead of passing
			// the request on.
			s_log.trace("NTLM authentication handshake, returning 401 Unauthorized and a response token");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setHeader("WWW-Authenticate", AuthenticationScheme.NTLM + " " + e.getResponseToken());
			return;
 		} catch (KerberosHttpException e) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			String responseToken = e.getResponseToken();
			if (responseToken != null) {
				s_log.trace("Kerberos authentication handshake, returning '401 Unauthorized' and a response token");
				response.setHeader("WWW-Authenticate", AuthenticationScheme.NEGOTIATE + " " + e.getResponseToken());
			} else {
				s_log.trace("Kerberos authentication handshake, returning '401 Unauthorized' without a response token");
				// Without a token, only the bare Negotiate scheme is offered.
				response.setHeader("WWW-Authenticate", AuthenticationScheme.NEGOTIATE.toString());
			}
			return;
		} catch (FormHttpException e) {
			// Failed credentials using a login form
			s_log.trace("Failed login attempt using form authentication, returning 401 Unauthorized");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			// Failed form logins get an SF web challenge that points at the login page for a web
			// client.
			response.setHeader("WWW-Authenticate", createSfWebAuthHeader(true));
			return;
		} catch (UnauthenticatedException e) {
			// The challenge that is sent depends on the auth method of the config carried by the
			// exception.
			sendAuthenticationRequest(e.getSecurityConfig(), request, response);

			s_log.debug("Returning from filter after requesting the client to authenticate and without passing on the request to the next item in the filter chain");
			return;
		} catch (RedirectionHttpException e) {
			// Location is set only when given; for example, the 301 built by the connector check
			// carries the address on the correct port.
			String location = e.getLocation();
			if (location != null) {
				response.setHeader("Location", location);
			}
			response.setStatus(e.getStatusCode());
			return;
		} catch (HttpException e) {
			String msg = e.getMessage();
			if (msg == null) {
				// The container error page is used, with the message when one is present.
				response.sendError(e.getStatusCode());
			} else {
				response.sendError(e.getStatusCode(), e.getMessage());
			}

			s_log.debug("Returning from filter without passing on the request to the next item in the filter chain");
			return;
		} 

        if (s_log.isTraceEnabled()) {
        	s_log.trace("Passing on the request for URL " + requestURL + " to the next item in the filter chain");
        }

        try {
        	chain.doFilter(request, response);
        } catch (UnauthenticatedException|NestedServletException e) {
        	UnauthenticatedException unauthenticatedException;
        	if (e instanceof UnauthenticatedException) {
        		unauthenticatedException = (UnauthenticatedException) e;
        	} else if (e instanceof NestedServletException
        			&& e.getCause() != null && e.getCause() instanceof UnauthenticatedException) {
        			unauthenticatedException = (UnauthenticatedException) e.getCause();
        	} else { throw e; }
        	SecurityConfig sConfig = unauthenticatedException.getSecurityConfig();
        	// Falls back to matching a config for the request stored in the exception.
        	if (sConfig == null) {
        		sConfig = getSecurityConfig(unauthenticatedException.getRequest());
        	}
        	sendAuthenticationRequest(sConfig, request, response);

        	s_log.debug("Returning from filter after requesting the client to authenticate and without passing on the request to the next item in the filter chain");
        	return;
        }

        if (s_log.isTraceEnabled()) {
        	s_log.trace("Returned from filter for URL " + requestURL + " after executing items in the filter chain");
        }
	}

	/**
	 * Stores a newly authenticated context in the session context and records the login. Session
	 * renewal comes first, so the authenticated context ends up under the new session id. Only
	 * frontend requests and Kerberos contexts are kept in the session, and anonymous contexts are
	 * not logged. The usage log and the action log are written only for frontend requests.
	 */
	public void login(HttpServletRequest request, InternalSecurityContext securityContext) {
		boolean frontendRequest = RequestContext.getCurrent().getServerConnector() == ServerConnector.FRONTEND;
		if (m_sessionFixationProtectionEnabled && frontendRequest) {
			SessionUtil.renewSessionIfNeeded(request);
		}
		boolean storeInSession = frontendRequest || (securityContext instanceof KerberosSecurityContext);
		boolean log = !(securityContext instanceof AnonymousSecurityContext);
		SessionUtil.setSecurityContext(securityContext, log, storeInSession);
		if (frontendRequest) {
			s_usageLog.info(LOG_STRING_OK);
			ActionLog.logLogin(true);
			s_log.debug("The client is successfully authenticated");
		} else {
			s_log.trace("The client is successfully authenticated");
		}
	}

	/**
	 * Logs out the client when the delegated Kerberos credentials have timed out or are about to
	 * time out, to force reauthentication.
	 */
	private static KerberosSecurityContext forceKerberosReauthentication(
			KerberosSecurityContext securityContext, long delegatedCredentialsLifetimeThresholdSeconds) {

		// A context with no delegated credential is returned unchanged.
		GSSCredential credential = securityContext.getGSSCredential();
		if (credential != null) {
			boolean logout = false;
			try {
				int lifetime = credential.getRemainingLifetime();
				// Example: with the default threshold of 1800 and 600 seconds left, 600 < 1800, so
				// the client is logged out; a lifetime of 0 or less is reported as already timed
				// out.
				if (lifetime < delegatedCredentialsLifetimeThresholdSeconds) {
					if (s_log.isDebugEnabled()) {
						s_log.debug("The delegated Kerberos credentials "
								+ (lifetime <= 0 ? "have timed out" : "are about to time out in " + lifetime + " seconds")
								+ ", logging out the client to force reauthentication");
					}
					logout = true;
				}
			} catch (GSSException e) {
				// Any error while reading the lifetime is treated like expiry.
				s_log.debug("Error checking Kerberos credentials lifetime, logging out the client to force reauthentication", e);
				logout = true;
			} catch (IllegalStateException e) {
				s_log.debug("Error checking Kerberos credentials lifetime, logging out the client to force reauthentication", e);
				logout = true;
			}

			if (logout) {
				SessionUtil.logout(false);
				// Returning null makes doFilter treat the request as having no context.
				return null;
			}
		}

		return securityContext;
	}

	private static boolean checkForPostWorkaround(HttpServletRequest request, AuthorizationHeader authHeader) {
		// True only for a POST whose Authorization header uses the NTLM scheme; GET requests and
		// other schemes never trigger the workaround.
		boolean ntlmPost = "POST".equals(request.getMethod())
		&& authHeader != null
		&& authHeader.schemeEquals(AuthenticationScheme.NTLM);

		s_log.trace("POST with an NTLM authorization header found, empty payload: " + (request.getContentLength() == 0));

		return ntlmPost;
	}

	/**
	 * Tries to authenticate the request.
	 * 
	 * @param request The request to be authenticated.
	 * @param response The response that is made to the client.
	 * @return The resulting security context, or null if no authentication was made.
	 * @throws HttpException If authentication failed.
	 * @throws UnauthenticatedException If authentication failed and the client must be asked to authenticate.
	 */
	private InternalSecurityContext attemptAuthentication(HttpServletRequest request, HttpServletResponse response,
	        AuthorizationHeader authHeader, SecurityConfig securityConfig, String requestURL)
			throws HttpException, UnauthenticatedException {
		// Resources that do not want authentication and requests for the auth error page itself
		// are never authenticated here.
		if (!securityConfig.getResourceProperties().shouldAttemptAuthentication()) {
			s_log.trace("Authentication should not be attempted for this URL");
			return null;
		} else if (getAuthErrorPage().equals(requestURL)) {
			// We are just displaying an error page
			return null;
		}

        // Comes from the resource config, or from the login config when the resource has none.
        ConfiguredAuthMethod authMethod = getAuthMethod(securityConfig);
		try {
            return m_authManager.authenticate(request, response, authHeader, securityConfig, authMethod);
		} catch (NtlmType2HttpException e) {

			// Do not inform about this exception as some failure.
			// Instead, the caller is responsible for passing this information along.
			s_log.debug("NTLM handshake ongoing");
			// Handshake steps are logged to the usage log but are not counted as a failed login in
			// the action log.
			s_usageLog.info("NTLM handshake");
			throw e;

		} catch (KerberosHttpException e) {

			// Do not inform about this exception as some failure.
			// Instead, the caller is responsible for passing this information along.
			s_log.debug("Negotiate handshake ongoing");
			s_usageLog.info("Negotiate handshake");
			throw e;

		} catch (HttpException e) {

			if (s_log.isTraceEnabled()) {
				s_log.trace("User authentication failed", e);
			} else {
				if (e.getMessage() != null) {
					s_log.debug("User authentication failed: " + e.getMessage());
				} else {
					s_log.debug("User authentication failed");
				}
			}

			// Every other HttpException counts as a failed login before it is sorted below.
			s_usageLog.info(LOG_STRING_FAIL);
			ActionLog.logLogin(false);

			if (e instanceof FormHttpException) {
				// If form authentication failed, rethrow the original exception
				throw e;
			}

			int sc = e.getStatusCode();
			// A 401 on a resource with no auth constraint returns null, so the request goes on
			// unauthenticated; a BlockedByPAFHttpException still forces a challenge even there.
			if (sc == HttpServletResponse.SC_UNAUTHORIZED) {
				boolean protectedResource = SecurityConfigUtil.getAuthConstraint(securityConfig) != null;
				if (! protectedResource && ! (e instanceof BlockedByPAFHttpException)) {
					// If we don't need to be authenticated, we have no more work to do
					return null;
				}
				// In order to decide what to send, we need to know the auth method connected to the target resource
				throw new UnauthenticatedException(securityConfig);
			}
			else {
				// Status codes other than 401 Unauthorized are passed on to the client
				throw e;
			}

		} catch (RuntimeException e) {

			// This catches any other unexpected failure
			s_log.error("Internal error when authenticating user", e);

			// Unexpected errors are counted as failed logins and then propagate out of doFilter,
			// since none of its catch blocks take runtime exceptions.
			s_usageLog.info(LOG_STRING_FAIL);
			ActionLog.logLogin(false);

			throw e;
		}
	}

	/**
	 * Enforces which connector may serve which resource type. The backend connector needs the
	 * BACKEND type and TLS, and the frontend needs the FRONTEND type; either miss gives a 403. The
	 * registration connector redirects resources without the REGISTRATION type.
	 */
	private void assertResourceAccessibleThroughConnector(HttpServletRequest request, SecurityConfig securityConfig) throws HttpException {
		String requestURL = HttpUtils.getWebAppRequestURL(request);
		ServerConnector serverConnector = RequestContext.getCurrent().getServerConnector();
		if (s_log.isTraceEnabled()) {
			s_log.trace("Checking the implicit security constraints for the requested " + serverConnector
				+ " resource " + requestURL);
		}

		if (serverConnector == ServerConnector.BACKEND) {
			if (!securityConfig.getResourceProperties().hasResourceType(ResourceType.BACKEND)) {
				s_log.debug("The requested resource " + requestURL + " is not available through port "
						+ request.getServerPort());
				throw new HttpException(HttpServletResponse.SC_FORBIDDEN,
						"Access to the requested resource is denied");
			}
			assertSecureConnection(request);
		} else if (serverConnector == ServerConnector.REGISTRATION) {
			if (!securityConfig.getResourceProperties().hasResourceType(ResourceType.REGISTRATION)) {
				s_log.debug("The requested resource " + requestURL + " is not available through port "
						+ request.getServerPort());
				// Redirect the request from the wrong port number to the right one
				URI publicAddress = m_connectorConfiguration.getPublicAddress();
				UriComponentsBuilder b = UriComponentsBuilder.newInstance();
				b.scheme(publicAddress.getScheme());
				b.host(request.getServerName());
				b.port(publicAddress.getPort());
				b.path(request.getContextPath());
				b.path(request.getServletPath());
				b.query(request.getQueryString());
				throw new RedirectionHttpException(HttpServletResponse.SC_MOVED_PERMANENTLY, b.build().toUri().toString());
			}
		}
		else {
			if (!securityConfig.getResourceProperties().hasResourceType(ResourceType.FRONTEND)) {
				s_log.debug("The requested resource " + requestURL + " is not available through port "
						+ request.getServerPort());
				throw new HttpException(HttpServletResponse.SC_FORBIDDEN,
						"Access to the requested resource is denied");
			}
		}
	}

	private static void assertUserDataConstraint(HttpServletRequest request, SecurityConfig securityConfig) throws HttpException {
		// With no user-data constraint configured, TLS is not required here.
		UserDataConstraint userDataConstraint = SecurityConfigUtil.getUserDataConstraint(securityConfig);
		if (userDataConstraint != null) {
			// Detect secure communication configuration
			String transportGuarantee = userDataConstraint.getTransportGuarantee();
			if (CONFIDENTIAL_USER_DATA_CONSTRAINT.equals(transportGuarantee)) {
				assertSecureConnection(request);
			} else {
				s_log.error("Ignoring unsupported user-data-constraint in configuration file: " + userDataConstraint);
			}
		}
	}

	private static void assertSecureConnection(HttpServletRequest request) throws HttpException {
		// Gives a 403 with the message "TLS Required" for any request that did not arrive over a
		// secure connection.
		if (!request.isSecure()) {
			if (s_log.isDebugEnabled()) {
				s_log.debug("The requested resource " + HttpUtils.getWebAppRequestURL(request)
						+ " is only available using a secure connection");
			}
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN, "TLS Required");
		}
	}

	private void assertAuthConstraint(HttpServletRequest request, SecurityConfig securityConfig,
	        InternalSecurityContext securityContext) throws HttpException, UnauthenticatedException {
		AuthConstraint authConstraint = SecurityConfigUtil.getAuthConstraint(securityConfig);
		// No constraint lets any user through, including anonymous ones and those without a
		// context.
		if (authConstraint == null) {
			// No additional constraints are configured
			return;
		}

		// We have some constraints, let's verify them!
		List<String> roleNames = authConstraint.getRoleNames();
		// An empty role list denies everyone, even authenticated users.
		if (roleNames.isEmpty()) {
			if (s_log.isDebugEnabled()) {
				s_log.debug("All access to the requested resource " + HttpUtils.getWebAppRequestURL(request)	+ " is forbidden");
			}
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN, "Access to the requested resource is denied");
		} else {
			TortenexPrincipal principal = (securityContext != null) ? securityContext.getPrincipal() : null;
			if (principal == null) {
				// No principal means the client is challenged instead of refused.
				throw new UnauthenticatedException(securityConfig);
			} else {
				// The role manager checks the principal against the whole list of roles.
				if (!m_roleManager.isUserInRoles(principal, roleNames)) {
					if (s_log.isDebugEnabled()) {
						s_log.debug("The user is not authorized to access the requested resource " + HttpUtils.getWebAppRequestURL(request));
					}
					throw new HttpException(HttpServletResponse.SC_FORBIDDEN, "Access to the requested resource is denied");
				}
			}
		}
	}

	private SecurityConfig getSecurityConfig(HttpServletRequest request) {
		// The config comes from the request matcher, which picks the config whose rules match this
		// request.
		SecurityConfig securityConfig = SecurityConfigUtil.getSecurityConfig(request, m_requestMatcher);
		if (s_log.isTraceEnabled()) {
			s_log.trace("The request URL matches the security config '" + securityConfig.getId() + "'");
		}
		return securityConfig;
	}

	private ConfiguredAuthMethod getAuthMethod(SecurityConfig securityConfig) {
		if (securityConfig != null) {
			ConfiguredAuthMethod authMethod = securityConfig.getAuthMethod();
			// Configuration for the resource takes precedence over the default from the login
			// config.
			if (authMethod != null) {
				// We return the authentication method configured for the resource
				return authMethod;
			}
		}

		// We return the default authentication method (from login-config)
		return m_securityFilterConfig.getAuthMethod();
	}

	/**
	 * Chooses the 401 challenge, redirect or 403 from the resource's auth method. AJAX requests
	 * never get the login page redirect. Resources that allow forms get a redirect to the login
	 * page, and other requests get a challenge with WWW-Authenticate headers.
	 */
	private void sendAuthenticationRequest(SecurityConfig securityConfig, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ConfiguredAuthMethod authMethod = getAuthMethod(securityConfig);
		s_log.debug("The request is configured for the " + authMethod + " authentication method");

		ResourceProperties resourceProps = securityConfig.getResourceProperties();
		switch (authMethod) {
		case EXTERNAL_AUTH:
			// A request for the external auth login action at this point means the propagated
			// principal was rejected, so it gets a 403 instead of a challenge.
			if (HttpUtils.isExternalAuthLoginActionUrl(request)) {
				// The propagated user principal name was rejected
				sendExternalAuthDeny(response);
				break;
			}
	
			if (HttpUtils.isRequestedWithXmlHttpRequest(request)) {
				// AJAX-call, use our own AJAX scheme
				sendAuthenticationRequest(request, response, true, true, false);
			} else if (resourceProps.isFormsAuthenticationAllowed()) {
				String loginPage = SecurityUtils.getLoginPageURL(m_config, m_securityFilterConfig, m_authManager, true);
				FormLoginUtil.redirectToFormLoginPage(request, response, loginPage);
			} else {
				sendAuthenticationRequest(request, response, false, true, false);
			}
			break;
	
		case WEB_AUTH:
			if (HttpUtils.isRequestedWithXmlHttpRequest(request)) {
				// AJAX-call, use our own AJAX scheme
				sendAuthenticationRequest(request, response, true, true, false);
			} else if (resourceProps.isFormsAuthenticationAllowed()) {
				String loginPage = SecurityUtils.getLoginPageURL(m_config, m_securityFilterConfig, m_authManager, true);
				FormLoginUtil.redirectToFormLoginPage(request, response, loginPage);
			} else {
				sendAuthenticationRequest(request, response, false, true, false);
			}
			break;
	
		case BASIC_AUTH:
			if (HttpUtils.isRequestedWithXmlHttpRequest(request)) {
				// AJAX-call, honour the desire not to show a browser dialog
				sendAuthenticationRequest(request, response, true, true, false);
			} else if (resourceProps.isFormsAuthenticationAllowed()) {
				String loginPage = SecurityUtils.getLoginPageURL(m_config, m_securityFilterConfig, m_authManager, true);
				FormLoginUtil.redirectToFormLoginPage(request, response, loginPage);
			} else {
				// Non-AJAX Basic resources without forms can offer the web schemes and Basic
				// together; Basic stays on unless the property disables it.
				boolean useWeb = SecurityUtils.shouldUseWebAuthentication(m_config, m_authManager);
				boolean useBasic = ! m_config.getBoolean("security.basic.basic-disabled", false);
				sendAuthenticationRequest(request, response, false, useWeb, useBasic);
			}
			break;
		case NTLM_AUTH:
			// NTLM and Kerberos resources get a bare scheme challenge, whether or not the request
			// uses AJAX.
			sendNTLMAuthenticationRequest(request, response);
			break;
		case KERBEROS_AUTH:
			sendNegotiateAuthenticationRequest(request, response);
			break;
		case CLIENT_CERT_AUTH:
		    // A bad client certificate gets a 403 instead of a challenge, since nothing can be
		    // asked of the client over HTTP.
		    sendTLSDeny(response);
		    break;
		default:
			// Unknown methods send nothing here, so doFilter returns with whatever response state
			// has been set.
			s_log.error("Internal error: unsupported authentication method in auth-method in login-config: " + authMethod);
			break;
		}
	}

	/**
	 * Records the failure in both logs before sending the 403.
	 */
	private static void sendTLSDeny(HttpServletResponse response) throws IOException {
	    s_log.debug("Requested a protected page, but the certificate's CN is not OK");
	    s_usageLog.info(LOG_STRING_FAIL);
	    ActionLog.logLogin(false);
	    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Insufficient privileges for certificate");
	}

	private static void sendExternalAuthDeny(HttpServletResponse response) throws IOException {
		s_log.debug("Requested a protected page, but the propagated user principal name is not OK");
		s_usageLog.info(LOG_STRING_FAIL);
		ActionLog.logLogin(false);
		response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid credentials");
	}

	private void sendNTLMAuthenticationRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		s_log.debug("Requesting client to authenticate using the " + AuthenticationScheme.NTLM + " authentication scheme");
		String authenticateHeader = AuthenticationScheme.NTLM.toString();
		sendAuthenticationRequest(request, response, authenticateHeader);
	}

	private void sendNegotiateAuthenticationRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		s_log.debug("Requesting client to authenticate using the " + AuthenticationScheme.NEGOTIATE + " authentication scheme");
		String authenticateHeader = AuthenticationScheme.NEGOTIATE.toString();
		sendAuthenticationRequest(request, response, authenticateHeader);
	}

	/**
	 * Maps the flags to challenge headers in the order Bearer, SF web, Basic. webResource only
	 * selects which login page URL the SF web header carries. Both flags false is not allowed and
	 * throws IllegalStateException.
	 */
	private void sendAuthenticationRequest(HttpServletRequest request, HttpServletResponse response, boolean webResource, boolean useWeb, boolean useBasic) throws ServletException, IOException {
		if (useWeb && useBasic) {
			s_log.debug("Requesting client to authenticate using the " + AuthenticationScheme.BEARER
					+ ", " + AuthenticationScheme.SF_WEB
					+ " and " + AuthenticationScheme.BASIC
					+ " authentication schemes");
			sendAuthenticationRequest(request, response, createBearerTokenAuthHeader(), createSfWebAuthHeader(webResource), createBasicAuthHeader());
		} else if (useWeb) {
			s_log.debug("Requesting client to authenticate using the " + AuthenticationScheme.BEARER
					+ " and " + AuthenticationScheme.SF_WEB
					+ " authentication schemes");
			sendAuthenticationRequest(request, response, createBearerTokenAuthHeader(), createSfWebAuthHeader(webResource));
		} else if (useBasic) {
			s_log.debug("Requesting client to authenticate using the " + AuthenticationScheme.BASIC + " authentication scheme");
			sendAuthenticationRequest(request, response, createBasicAuthHeader());
		} else {
			throw new IllegalStateException();
		}
	}

	private String createBearerTokenAuthHeader() {
		String realmName = m_securityFilterConfig.getLoginConfig().getRealmName();
		// The realm shown to the client comes from the login config.
		return AuthenticationScheme.BEARER + " realm=\"" + realmName + "\"";
	}
	
	private String createSfWebAuthHeader(boolean webClient) {
		// The location comes from SecurityUtils.getLoginPageURL, given the webClient flag.
		String location = SecurityUtils.getLoginPageURL(m_config, m_securityFilterConfig, m_authManager, webClient);
		return AuthenticationScheme.SF_WEB + " location=\"" + location + "\"";
	}

	private String createBasicAuthHeader() {
		String realmName = m_securityFilterConfig.getLoginConfig().getRealmName();
		return AuthenticationScheme.BASIC + " realm=\"" + realmName + "\"";
	}

	private void sendAuthenticationRequest(HttpServletRequest request, HttpServletResponse response, String... authenticateHeaders)
	        throws ServletException, IOException {
		// Any session context is dropped first, so the client is no longer treated as logged in
		// once it has been challenged.
		SessionUtil.logout(false);
		SecurityUtils.disableCaching(response);
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		// Each non-null value is added as its own WWW-Authenticate header, so clients can pick
		// among several schemes.
		for (String authenticateHeader : authenticateHeaders) {
			if (authenticateHeader != null) {
				response.addHeader("WWW-Authenticate", authenticateHeader);
			}
		}
		// Browsers receive the auth error page as the HTML body, and AJAX requests only get the
		// status and headers.
		if (!HttpUtils.isRequestedWithXmlHttpRequest(request)) { // no HTML error page for AJAX requests
			response.setContentType("text/html; charset=utf-8");
			RequestDispatcher dispatcher = request.getRequestDispatcher(getAuthErrorPage());
			dispatcher.include(request, response);
		}
	}

	private String getAuthErrorPage() {
		String authErrorPage = m_securityFilterConfig.getLoginConfig().getAuthErrorPage();
		// Falls back to /autherror.jsp when the login config names no error page.
		return authErrorPage != null ? authErrorPage : "/autherror.jsp";
	}

	private static String getDefaultRedirectUrl(ConfigurationProperties configurationProperties) {
		// The flag picks one of the two landing pages, and it is off by default.
		boolean cloudCustEnabled = configurationProperties.getBoolean("cloud-customization-temp-enabled", false);
		if (cloudCustEnabled) {
			return "/tortenex/tsc/start";
		}
		return "/tortenex/";
	}
}
