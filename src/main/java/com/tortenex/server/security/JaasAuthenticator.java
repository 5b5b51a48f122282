/*
 * Authenticates HTTP clients by user name and password against a JAAS application configuration,
 * with credentials taken either from posted form fields or from a Basic Authorization header. Both
 * entry points hand the credentials to doAuthenticate, which calls authenticate and turns its null
 * result into a delayed 401 or form error, and runtime failures into a 500 or form error.
 * authenticate runs a LoginContext and picks the user and domain from the first recognised
 * principal type, else by parsing the user name, else from the configured default domain. All
 * settings are read once in the constructor and stay fixed afterwards.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.jaas.dblogin.DBUserPrincipal;
import com.tortenex.server.jaas.ldap.LDAPUserPrincipal;
import com.tortenex.server.jaas.util.AutoCallbackHandler;
import com.tortenex.server.jaas.win.WinUserPrincipal;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.util.StringUtil;

import java.security.Principal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

public class JaasAuthenticator {

	public static final String PASSWORD_CHARACTER_CHARSET = "security.password-character-set";

	public static final String TORTENEX_USER_AGENT = "security.tortenex-user-agent";

	private static final Logger s_log = LogManager.getLogger(JaasAuthenticator.class.getName());

	/**
	 * When true and no recognised principal is found, the domain is parsed out of the submitted
	 * user name; defaults to true.
	 */
	private final boolean m_parseUserAndDomainName;
	/**
	 * Charset used to decode Basic credentials from clients whose User-Agent does not contain
	 * m_tortenexUserAgent; read without a default value.
	 */
	private final String m_passwordCharacterSet;
	/**
	 * Substring searched for anywhere in the User-Agent header to switch credential decoding to
	 * UTF-8; defaults to "Tortenex.Dxp".
	 */
	private final String m_tortenexUserAgent;
	/**
	 * Name of the JAAS application configuration passed to every LoginContext; the constructor has
	 * already confirmed that it has at least one entry.
	 */
	private final String m_jaasAppConfig;
	private final String m_defaultDomain;

	/**
	 * A ConfigurationException from any setting is logged and rethrown as
	 * ServerInitializationException, so a bad setting stops construction;
	 * initJaasApplicationConfig throws that type itself when the named configuration has no
	 * entries.
	 */
	JaasAuthenticator(ConfigurationProperties config) throws ServerInitializationException {

		try {
			m_parseUserAndDomainName = config.getBoolean("security.parse-user-and-domain-name", Boolean.TRUE);
			m_passwordCharacterSet = config.getString(PASSWORD_CHARACTER_CHARSET);
			m_tortenexUserAgent = config.getString(TORTENEX_USER_AGENT, "Tortenex.Dxp");
			m_defaultDomain = config.getString("security.default-domain", "TORTENEX");
			m_jaasAppConfig = initJaasApplicationConfig(config);
		}
		catch (ConfigurationException e) {
			final String msg = "Unable to parse configuration";
			s_log.error(msg, e);
			throw new ServerInitializationException(msg, e);
		}
	}

	/**
	 * Collects every parameter named with the sf_custom_login_ prefix into a map keyed by the rest
	 * of the name, trimmed, and then authenticates sf_username and sf_password in form mode. For
	 * example "sf_custom_login_ tenant " is stored under "tenant", while a name that is empty
	 * after trimming is skipped. Two names that trim to the same key leave only the one put last.
	 */
	InternalAuthContext authenticateUsingForm(HttpServletRequest request) throws HttpException {
		final String userName = request.getParameter("sf_username");
		final String password = request.getParameter("sf_password");

		Map<String, List<String>> postedParameters = new HashMap<>();
		for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
			String rawParameterName = parameter.getKey();
			if (rawParameterName.startsWith("sf_custom_login_")) {
				s_log.debug("Found posted custom parameter '" + rawParameterName + "', adding it to the map");
				String parameterName = rawParameterName.substring("sf_custom_login_".length()).trim();
				if (StringUtil.isEmpty(parameterName)) {
					s_log.warn("Custom parameter with empty name (besides the prefix) found, the parameter will be ignored");
					continue;
				}
				// The value array is cloned, so the stored list is not backed by the request's own
				// array.
				postedParameters.put(parameterName, Arrays.asList(parameter.getValue().clone()));
			}
			else {
				s_log.trace("Ignoring posted parameter '" + rawParameterName + "'");
			}
		}
		// Set before authenticating and even when the map is empty, so the attribute exists
		// whether the login succeeds or fails.
		request.setAttribute("com.tortenex.server.security.custom-parameters", postedParameters);

		return doAuthenticate(userName, password, true);
	}

	/**
	 * A malformed header is rejected with 400 by extractBasicAuthenticationCredentials before any
	 * login attempt; decodedCredentials[0] is the user name and [1] the password.
	 */
	public InternalAuthContext authenticateUsingHeader(HttpServletRequest request, AuthorizationHeader authHeader) throws HttpException {
		final String passwordCharacterSet = getPasswordCharacterSet(request);

		final String[] decodedCredentials = extractBasicAuthenticationCredentials(authHeader, passwordCharacterSet);
		final String userName = decodedCredentials[0];
		final String password = decodedCredentials[1];

		return doAuthenticate(userName, password, false);
	}

	/**
	 * formException selects the error type: FormHttpException in form mode, HttpException with a
	 * status code otherwise.
	 */
	private InternalAuthContext doAuthenticate(String userName, String password, boolean formException) throws HttpException {
		try {
			InternalAuthContext context = authenticate(userName, password);

			if (context == null) {
				//Authentication request failed
				try {
					// Each failed login is delayed by 500 ms before the error is thrown; an
					// interruption only cuts the pause short.
					Thread.sleep(500);
				}
				catch (InterruptedException ie) {
					// ignored
				}
				if (formException) {
					throw new FormHttpException();
				}
				else {
					throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
				}
			}
			return context;
		}
		catch (RuntimeException e) {
			s_log.error("Internal server error when authenticating client", e);
			int sc;
			String msg;
			sc = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			msg = "Error authenticating client";
			s_log.error("Returning HTTP status code " + sc + " and message " + msg);
			if (formException) {
				throw new FormHttpException();
			}

			throw new HttpException(sc, msg);
		}
	}

	/**
	 * Returns null when the LoginContext cannot be created, when the credentials are rejected, or
	 * on any other LoginException. On success it returns an AuthContext that keeps the
	 * LoginContext; the callback handler supplies the given name and password to the JAAS login
	 * modules.
	 */
	public InternalAuthContext authenticate(final String username, final String password) {
		s_log.debug("Authenticating user principal '" + username + "' using JAAS application configuration '" + m_jaasAppConfig + "'");

		LoginContext loginContext;
		try {
			final CallbackHandler handler = new AutoCallbackHandler(username, password);
			loginContext = new LoginContext(m_jaasAppConfig, handler);
		}
		catch (LoginException e) {
			s_log.error("Error authentication user '" + username + "': cannot create LoginContext", e);
			return null;
		}

		try {
			loginContext.login();
		}
		catch (FailedLoginException e) {
			s_log.debug("Authentication failed for user '" + username + "'"); //not error
			return null;
		}
		catch (LoginException e) {
			s_log.error("Error authenticating user '" + username + "'", e);
			return null;
		}

		final Subject subject = loginContext.getSubject();
		final Set<Principal> principals = subject.getPrincipals();
		// The first LDAP, Windows or DB principal in the set's iteration order decides the name
		// and domain; any other principal type is ignored.
		for (final Principal principal : principals) {
			if (principal instanceof LDAPUserPrincipal) {
				final LDAPUserPrincipal ldapUserPrincipal = (LDAPUserPrincipal)principal;
				s_log.debug("Successfully authenticated user '" + ldapUserPrincipal.getName() + "' in domain '"
						+ ldapUserPrincipal.getDomainName() + "'");
				return new JAASSecurityContext.AuthContext(ldapUserPrincipal.getName(), ldapUserPrincipal.getDomainName(), loginContext);
			}
			else if (principal instanceof WinUserPrincipal) {
				final WinUserPrincipal winUserPrincipal = (WinUserPrincipal)principal;
				s_log.debug("Successfully authenticated user '" + winUserPrincipal.getName() + "' in domain '"
						+ winUserPrincipal.getDomainName() + "'");
				return new JAASSecurityContext.AuthContext(winUserPrincipal.getName(), winUserPrincipal.getDomainName(), loginContext);
			}
			else if (principal instanceof DBUserPrincipal) {
				final DBUserPrincipal dbUserPrincipal = (DBUserPrincipal)principal;
				s_log.debug("Successfully authenticated user '" + dbUserPrincipal.getName() + "' in domain '"
						+ dbUserPrincipal.getDomainName() + "'");
				return new JAASSecurityContext.AuthContext(dbUserPrincipal.getName(), dbUserPrincipal.getDomainName(), loginContext);
			}

		}

		// Login succeeded, but we didn't find a specific principal among the Subject's principals

		if (m_parseUserAndDomainName) {
			// When parsing yields null, control falls through to the default domain below.
			final CompositeName userAndDomainName = LdapDomainName.parseUserAndDomainName(username);
			if (userAndDomainName != null) {
				s_log.debug("Successfully authenticated user '" + userAndDomainName + "'");
				return new JAASSecurityContext.AuthContext(userAndDomainName.getName(), userAndDomainName.getDomainName(), loginContext);
			}
		}

		s_log.debug("Successfully authenticated user '" + username + "' in the default domain '" + m_defaultDomain + "'");
		// The submitted user name is used unchanged, together with m_defaultDomain.
		return new JAASSecurityContext.AuthContext(username, m_defaultDomain, loginContext);
	}

	/**
	 * Returns the decoded user name and password in that order; an IllegalArgumentException from
	 * decoding becomes 400 "Bad Authorization header in request".
	 */
	private static String[] extractBasicAuthenticationCredentials(final AuthorizationHeader authHeader, final String characterEncoding)
			throws HttpException {
		try {
			final String encodedCredentials = authHeader.getParameter();
			return HttpUtils.decodeBasicCredentials(encodedCredentials, characterEncoding);
		}
		catch (IllegalArgumentException e) {
			final String msg = "Bad Authorization header in request";
			s_log.debug(msg, e);
			throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, msg);
		}
	}

	/**
	 * A User-Agent such as "Mozilla/5.0 Tortenex.Dxp/1" contains the default marker and selects
	 * UTF-8; any other value, or a missing header, selects the configured charset.
	 */
	private String getPasswordCharacterSet(final HttpServletRequest request) {
		final String userAgent = request.getHeader("User-Agent");
		if (userAgent != null && userAgent.indexOf(m_tortenexUserAgent) >= 0) {
			// Tortenex client sends UTF-8 encoded data
			return "UTF-8";
		}
		else {
			return m_passwordCharacterSet;
		}
	}

	/**
	 * Checks the JVM-wide JAAS Configuration at startup, so a missing or empty application entry
	 * fails construction rather than the first login.
	 */
	private static String initJaasApplicationConfig(final ConfigurationProperties configurationProperties) throws ServerInitializationException {
		try {
			s_log.debug("Retrieving the name of the JAAS application configuration to be used from the security.basic.jaas-config configuration property");
			final String jaasApplicationConfig = configurationProperties.getString("security.basic.jaas-config");
			final Configuration config = Configuration.getConfiguration();
			final AppConfigurationEntry[] entries = config.getAppConfigurationEntry(jaasApplicationConfig);
			if (entries == null || entries.length == 0) {
				throw new ServerInitializationException("The configured JAAS application configuration '" + jaasApplicationConfig + "' does not exist");
			}
			return jaasApplicationConfig;
		}
		catch (final ConfigurationException e) {
			throw new ServerInitializationException("Error reading the security.basic.jaas-config configuration property", e);
		}
	}

}
