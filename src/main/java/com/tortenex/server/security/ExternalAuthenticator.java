/*
 * Turns an identity supplied from outside the server into an InternalAuthContext for a servlet
 * request. The constructor reads the configuration once and fixes a single source: a request
 * attribute, header or cookie, a CustomAuthenticator it creates itself, or a Principal set by an
 * authentication filter. authenticate dispatches on that source. Each path passes the raw username
 * through filterUsername, and the attribute, header, cookie and plain-principal paths then split
 * user from domain or fall back to the default domain. A non-null result must still pass the
 * allowed-hosts and TLS checks, and destroy releases the allowed hosts.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.Option;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.security.config.AuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.ExternalAuthConfiguration;
import com.tortenex.server.util.StringUtil;

import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Logger;

class ExternalAuthenticator {
	private static final Logger s_log = LogManager.getLogger(ExternalAuthenticator.class.getName());

	private final boolean m_enabled;
	private final boolean m_parseUserAndDomainName;
	private final String m_defaultDomain;
	/**
	 * Selects which authentication path runs for every request; null only when external
	 * authentication is disabled.
	 */
	private final ExternalAuthSourceType m_sourceType;
	/**
	 * Name of the attribute, header or cookie to read; set only for those three source types and
	 * null otherwise.
	 */
	private final String m_name;
	private final CustomAuthenticator m_customAuthenticator;
	private final boolean m_requireTLS;
	/**
	 * Null when disabled, which is why destroy checks it before releasing it.
	 */
	private final AllowedHosts m_allowedHosts;
	/**
	 * When non-null the pattern has at least one capturing group, and group 1 becomes the username
	 * in filterUsername.
	 */
	private final Pattern m_mameRegexPattern;
	private final boolean m_nameToLowerCase;


	/**
	 * Fails with ServerInitializationException on unparsable configuration, a missing source type,
	 * an empty source name for attribute/header/cookie, an invalid or group-less expression, or a
	 * CustomAuthenticator that cannot be created or initialised.
	 */
	ExternalAuthenticator(ConfigurationProperties config) throws ServerInitializationException {

		ExternalAuthConfiguration externalAuthConfig;
		try {
			// These two settings are read even when external auth is disabled; the domain defaults
			// to "TORTENEX" when not configured.
			m_parseUserAndDomainName = config.getBoolean("security.parse-user-and-domain-name", Boolean.TRUE);
			m_defaultDomain = config.getString("security.default-domain", "TORTENEX");
			externalAuthConfig = config.getValue("security.external-auth", ExternalAuthConfiguration.class);
		} catch (ConfigurationException e) {
			String msg = "Unable to parse configuration";
			s_log.error(msg, e);
			throw new ServerInitializationException(msg, e);
		}

		// Disabled or absent configuration gives every final field a neutral value and returns
		// early, so no AllowedHosts is built and authenticate later returns null.
		if (externalAuthConfig == null || !externalAuthConfig.getEnabled()) {
			s_log.debug("No External Authentication configuration found or the External Authentication method is disabled");
			m_enabled = false;
			m_sourceType = null;
			m_name = null;
			m_customAuthenticator = null;
			m_requireTLS = false;
			m_allowedHosts = null;
			m_mameRegexPattern = null;
			m_nameToLowerCase = false;
			return;
		}

		s_log.debug("Enabling External Authentication");
		m_enabled = true;
		m_sourceType = externalAuthConfig.getSourceType();
		if (m_sourceType == null) {
			throw new ServerInitializationException("The source type (attribute, header, cookie, custom authenticator or authentication filter cannot be null");
		}
		// These three types read the username straight from the request, so they need a source
		// name to look it up by.
		if (m_sourceType == ExternalAuthSourceType.ATTRIBUTE || m_sourceType == ExternalAuthSourceType.COOKIE || m_sourceType == ExternalAuthSourceType.HEADER) {
			m_name = externalAuthConfig.getSourceName();
			m_customAuthenticator = null;
			if (StringUtil.isEmpty(m_name)) {
				throw new ServerInitializationException("The name of the " + m_sourceType + " cannot be null or empty");
			}
		} else if (m_sourceType == ExternalAuthSourceType.CUSTOM_AUTHENTICATOR) {
			m_name = null;
			// For this type the source name is a class name, and the plugin is created and
			// initialised here, at startup, rather than per request.
			m_customAuthenticator = createCustomAuthenticator(externalAuthConfig.getSourceName(), externalAuthConfig.getCustomAuthenticatorInitParameters());
		} else {
			s_log.warn("Warning: The Authentication Filter API is deprecated and will be removed in a future release. Please use a CustomAuthenticator, a CustomWebAuthenticator or a custom login page (depending on the use case) instead.");
			// The authentication filter configuration should have no source name; a configured one is ignored
			m_name = null;
			m_customAuthenticator = null;
			String sourceName = externalAuthConfig.getSourceName();
			if (!StringUtil.isEmpty(sourceName))
				s_log.debug("Found configured source name '" + sourceName + "' (will be ignored since the source type is '" + m_sourceType + "')");
		}

		String nameRegex = externalAuthConfig.getExpression();
		Pattern nameRegexPattern = null;
		if (!StringUtil.isEmpty(nameRegex)) {
			try {
				nameRegexPattern = Pattern.compile(nameRegex);
			} catch (PatternSyntaxException e) {
				throw new ServerInitializationException("Invalid regular expression for externally provided usernames: " + nameRegex, e);
			}
			// groupCount reports the pattern's groups without any real match: "user-(\w+)" gives 1
			// and passes, while "[a-z]+" gives 0 and is rejected because filterUsername reads
			// group(1).
			if (nameRegexPattern.matcher("").groupCount() < 1) {
				throw new ServerInitializationException("The regular expression for externally provided usernames has no capturing group: " + nameRegex);
			}
		}
		m_mameRegexPattern = nameRegexPattern;
		m_nameToLowerCase = externalAuthConfig.getDowncaseEnabled();

		m_requireTLS = externalAuthConfig.getRequireTLS();
		m_allowedHosts = new AllowedHosts(externalAuthConfig.getAllowedHostsConfig());
		// This only warns and does not stop startup; the authentication filter type is excluded
		// from the warning.
		if (m_allowedHosts.isOpen() && m_sourceType != ExternalAuthSourceType.AUTHENTICATION_FILTER) {
			s_log.warn("Potential security risk: the server is configured to allow External Authentication from any host!");
		}
	}


	/**
	 * When disabled, it returns null so other methods can be tried. If external authentication is
	 * the only configured method, it fails with 500 instead, because no login could ever succeed.
	 */
	InternalAuthContext authenticate(HttpServletRequest request, ConfiguredAuthMethod authMethod) throws HttpException {
		if (!m_enabled) {
			if (authMethod == ConfiguredAuthMethod.EXTERNAL_AUTH) {
				String message = "The server is configured to use External Authentication only, but External Authentication is not enabled";
				s_log.warn(message);
				throw new HttpException(500, "Internal Server Error");
			}
			return null;
		}
		return authenticate(request);
	}


	private InternalAuthContext authenticate(HttpServletRequest request) throws HttpException {

		InternalAuthContext iac;
		if (m_sourceType == ExternalAuthSourceType.AUTHENTICATION_FILTER)
			iac = authenticateUsingAuthFilter(request);
		else if (m_sourceType == ExternalAuthSourceType.CUSTOM_AUTHENTICATOR)
			iac = authenticateUsingCustomAuthenticator(request);
		else
			iac = authenticateUsingProperty(request);

		// Host and TLS checks run only once an identity was found. A request without one passes
		// through as null whatever its origin, while a found user from a disallowed host or over
		// plain HTTP gets 403 rather than null.
		if (iac != null && !isExternalAuthAllowed(request))
			throw new HttpException(403, "Forbidden");

		return iac;
	}


	/**
	 * Any CustomAuthenticatorException or RuntimeException from the plugin becomes 403, and a null
	 * principal means no identity. The domain is taken from the principal as it is, with no name
	 * parsing and no default-domain fallback.
	 */
	private InternalAuthContext authenticateUsingCustomAuthenticator(HttpServletRequest request) throws HttpException {

		CustomAuthenticatorPrincipal principal;
		try {
			principal = m_customAuthenticator.authenticate(new AuthenticationContextImpl(request));
		} catch (CustomAuthenticatorException | RuntimeException e) {
			s_log.warn("The call to the CustomAuthenticator failed, the user will not be authenticated", e);
			throw new HttpException(403, "Forbidden");
		}
		if (principal == null) {
			s_log.debug("Found no principal provided by the CustomAuthenticator");
			return null;
		}

		String externalUsername = principal.getUsername();
		String username = filterUsername(externalUsername);
		s_log.debug("Extracted username '" + username + "' from the value '" + externalUsername + "' in the provided CustomAuthenticatorPrincipal");
		String domainName = principal.getDomainName();
		String displayName = principal.getDisplayName();
		String emailAddress = principal.getEmailAddress();
		return new SimpleInternalAuthContext(username, domainName, displayName, emailAddress, AuthMethod.EXTERNAL);
	}


	/**
	 * An AuthenticationFilterPrincipal supplies all four fields directly. Any other Principal
	 * yields only a name, which is trimmed, filtered, optionally split into user and domain, and
	 * given m_defaultDomain when no domain results.
	 */
	private InternalAuthContext authenticateUsingAuthFilter(HttpServletRequest request) throws HttpException {

		// A request that is still the server's own wrapper has not been wrapped by the Authentication Filter
		if (request instanceof RequestWrapper) {
			s_log.debug("The HttpServletRequest has not been wrapped by the Authentication Filter");
			return null;
		}

		Principal principal = request.getUserPrincipal();
		if (principal == null) {
			s_log.debug("Found no principal provided by the Authentication Filter");
			return null;
		}

		String username = null;
		String domainName = null;
		String displayName = null;
		String emailAddress = null;
		if (principal instanceof AuthenticationFilterPrincipal) {
			AuthenticationFilterPrincipal authFilterPrincipal = (AuthenticationFilterPrincipal) principal;
			String externalUsername = authFilterPrincipal.getUsername();
			username = filterUsername(externalUsername);
			s_log.debug("Extracted username '" + username + "' from the value '" + externalUsername + "' in the provided AuthenticationFilterPrincipal");
			domainName = authFilterPrincipal.getDomainName();
			displayName = authFilterPrincipal.getDisplayName();
			emailAddress = authFilterPrincipal.getEmailAddress();
			s_log.debug("Successfully authenticated user '" + username + "' in domain '" + domainName + "'");
		} else {
			String externalUsername = principal.getName();
			if (StringUtil.isEmpty(externalUsername)) {
				if (s_log.isDebugEnabled())
					s_log.debug("Found no external username provided by the Authentication Filter");
				return null;
			}

			// Always trim authFilter input
			externalUsername = externalUsername.trim();
			username = filterUsername(externalUsername);
			if (s_log.isDebugEnabled())
				s_log.debug("Extracted username '" + username + "' from the value '" + externalUsername + "' provided by the Authentication Filter");

			// A null parse result leaves the filtered name as it is and domainName null, so the
			// default domain below applies.
			if (m_parseUserAndDomainName) {
				CompositeName userAndDomainName = LdapDomainName.parseUserAndDomainName(username);
				if (userAndDomainName != null) {
					s_log.debug("Successfully authenticated user '" + userAndDomainName + "'");
					username = userAndDomainName.getName();
					domainName = userAndDomainName.getDomainName();
				}
			}

			if (domainName == null) {
				s_log.debug("Successfully authenticated user '" + username + "' in the default domain '" + m_defaultDomain + "'");
				domainName = m_defaultDomain;
			}
		}

		return new SimpleInternalAuthContext(username, domainName, displayName, emailAddress, AuthMethod.EXTERNAL);
	}


	/**
	 * Only a username and domain come from this path; the display name and email address are
	 * always null.
	 */
	private InternalAuthContext authenticateUsingProperty(HttpServletRequest request) throws HttpException {

		String externalUsername = getExternalUsername(request);
		if (StringUtil.isEmpty(externalUsername)) {
			if (s_log.isDebugEnabled())
				s_log.debug("Found no external username in request " + m_sourceType.toString().toLowerCase() + " " + m_name);
			return null;
		}

		String username = filterUsername(externalUsername);
		if (s_log.isDebugEnabled())
			s_log.debug("Extracted username '" + username + "' from request " + m_sourceType.toString().toLowerCase() + " " + m_name + " with value '" + externalUsername + "'");

		String domainName = null;
		if (m_parseUserAndDomainName) {
			CompositeName userAndDomainName = LdapDomainName.parseUserAndDomainName(username);
			if (userAndDomainName != null) {
				s_log.debug("Successfully authenticated user '" + userAndDomainName + "'");
				username = userAndDomainName.getName();
				domainName = userAndDomainName.getDomainName();
			}
		}

		if (domainName == null) {
			s_log.debug("Successfully authenticated user '" + username + "' in the default domain '" + m_defaultDomain + "'");
			domainName = m_defaultDomain;
		}

		return new SimpleInternalAuthContext(username, domainName, null, null, AuthMethod.EXTERNAL);
	}

	
	/**
	 * With a pattern, the whole value must match and group 1 must have taken part. For example,
	 * "user-(\w+)" on "user-Jdoe" yields "Jdoe", while "admin" fails and throws 403. Lowercasing
	 * applies after extraction and also when no pattern is set, so "Jdoe" becomes "jdoe".
	 */
	private String filterUsername(String externalUsername) throws HttpException {
		String username = externalUsername;
		if (m_mameRegexPattern != null) {
			Matcher matcher = m_mameRegexPattern.matcher(externalUsername);
			// group(1) is null when that group is optional and did not take part, e.g. "(a)?b"
			// matching "b".
			if (!matcher.matches() || matcher.group(1) == null) {
				if (m_sourceType == ExternalAuthSourceType.AUTHENTICATION_FILTER) {
					s_log.warn(new StringBuilder().append("The value '").append(externalUsername)
						.append("' provided by the Authentication Filter ")
						.append("didn't match the configured regular expression, the user will not be authenticated").toString());
				} else {
					s_log.warn("The value '" + externalUsername + "' extracted from request " + m_sourceType.toString().toLowerCase() + " " + m_name + " didn't match the configured regular expression, the user will not be authenticated");
				}
				throw new HttpException(403, "Forbidden");
			}
			username = matcher.group(1);
		}

		if (m_nameToLowerCase)
			username = username.toLowerCase();
		return username;
	}


	/**
	 * A cookie is found by the first exact, case-sensitive name match; a request without cookies,
	 * or without that cookie, gives null.
	 */
	private String getExternalUsername(HttpServletRequest request) {
		if (m_sourceType == ExternalAuthSourceType.ATTRIBUTE)
			return (String) request.getAttribute(m_name);

		if (m_sourceType == ExternalAuthSourceType.HEADER)
			return request.getHeader(m_name);

		if (m_sourceType == ExternalAuthSourceType.COOKIE) {
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					Cookie cookie = cookies[i];
					if (m_name.equals(cookie.getName()))
						return cookie.getValue();
				}
			}
			return null;
		}

		// Reached only for source types other than attribute, header and cookie, which
		// authenticate never routes here.
		throw new RuntimeException("Internal Error. Unexpected source type: " + m_sourceType);
	}


	/**
	 * The remote address is checked before the TLS requirement, so a disallowed host is logged as
	 * such even on a secure connection.
	 */
	private boolean isExternalAuthAllowed(HttpServletRequest request) {

		String remoteAddr = request.getRemoteAddr();
		if (!m_allowedHosts.isHostAddressAllowed(remoteAddr)) {
			s_log.warn("External authentication not allowed from IP address " + remoteAddr);
			return false;
		}

		if (m_requireTLS && !request.isSecure()) {
			s_log.warn("External authentication not allowed, requires a TLS connection");
			return false;
		}

		return true;
	}


	/**
	 * Loads the class by name, builds it with its no-argument constructor, and requires it to be a
	 * CustomAuthenticator. The init options are turned into a map and passed through
	 * SecurityUtils.decryptApiParameters before init. Lookup, construction and init failures all
	 * become ServerInitializationException, which aborts startup.
	 */
	private static CustomAuthenticator createCustomAuthenticator(String customAuthenticatorClass, List<Option> initParams) throws ServerInitializationException {

		s_log.debug("Creating a CustomAuthenticator of class " + customAuthenticatorClass);

		try {
			Class<?> c = Class.forName(customAuthenticatorClass);
			Object o = c.newInstance();
			if (!(o instanceof CustomAuthenticator)) {
				throw new ServerInitializationException("Could not create CustomAuthenticator: "
						+ "Class " + customAuthenticatorClass + " does not extend the " + CustomAuthenticator.class.getName() + " class");
			}

			CustomAuthenticator a = (CustomAuthenticator) o;

			Map<String, String> parameters = SecurityUtils.decryptApiParameters(Option.toMap(initParams));
			a.init(parameters);
			return a;
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			throw new ServerInitializationException("Could not create CustomAuthenticator of class " + customAuthenticatorClass, e);
		} catch (CustomAuthenticatorException e) {
			throw new ServerInitializationException("Could not initialize the CustomAuthenticator", e);
		}
	}


	void destroy() {
		s_log.debug("Destroying ExternalAuthenticator");
		if (m_allowedHosts != null)
			m_allowedHosts.destroy();
		// Note that the CustomAuthenticator (m_customAuthenticator) is not destroyed.
	}

}
