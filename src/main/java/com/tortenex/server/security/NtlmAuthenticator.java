/*
 * Runs the server side of the NTLM HTTP handshake with the Jespa NtlmSecurityProvider. For the
 * NTLM auth method, the constructor checks that the Jespa and jCIFS classes load, builds an
 * immutable provider property map from the security.ntlm settings and sets Jespa's log file and
 * level. authenticate decodes each Authorization token and keys the exchange by a connection ID.
 * It then throws NtlmType2HttpException carrying the challenge to send back, returns an auth
 * context when the handshake completes, or throws a 401 or 403 HttpException. Providers for
 * unfinished handshakes wait in m_providerMap between requests, and a session binding listener
 * disposes them when the session ends.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ApplicationContext;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.security.config.AuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethodXmlConverter;
import com.tortenex.server.security.config.JespaConfiguration;
import com.tortenex.server.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import jcifs.util.Base64;

import jespa.ntlm.NtlmSecurityProvider;
import jespa.security.SecurityProviderException;
import jespa.util.LogStream;

import org.apache.logging.log4j.Logger;

public class NtlmAuthenticator {

	/**
	 * isNtlm compares the first eight bytes of a decoded token with this signature.
	 */
	private static final byte[] NTLMSSP_SIGNATURE = new byte[] { 'N', 'T', 'L', 'M', 'S', 'S', 'P', '\0' };
	private static final Logger s_log = LogManager.getLogger(NtlmAuthenticator.class.getName());

	/**
	 * We store a set of "properties" for the {@link jespa.ntlm.NtlmSecurityProvider} that we pass in
	 * the constructor for an NtlmSecurityProvider. This map is immutable.
	 */
	private final Map<String, String> m_providerConfig;

	/**
	 * A map with connection ID as key for storing objects of type NtlmSecurityProvider during the
	 * authentication handshake. This is a thread-safe map since it can be accessed by multiple
	 * concurrent threads. The values stored in this map will be removed by a session listener when
	 * the session associated with a given connection ID is invalidated.
	 */
	private final ConcurrentHashMap<String, NtlmSecurityProvider> m_providerMap;

	/**
	 * Request header that holds the connection ID; when it is empty, authenticate falls back to
	 * the remote address and port.
	 */
	private final String m_connectionIdHeaderName;

	/**
	 * Throws ServerInitializationException for NTLM v1, for unreadable or missing security.ntlm
	 * settings, and when the Jespa or jCIFS classes can't be loaded, so these problems surface at
	 * startup instead of on the first request.
	 */
	public NtlmAuthenticator(ConfigurationProperties config) throws ServerInitializationException {
		ConfiguredAuthMethod authMethod;
		try {
			authMethod = config.getValue("security.auth-method", new ConfiguredAuthMethodXmlConverter());
		} catch (ConfigurationException e) {
			throw new ServerInitializationException("Error deserializing the security.auth-method configuration property", e);
		}
		if (authMethod == ConfiguredAuthMethod.NTLM_V1_AUTH) {
			throw new ServerInitializationException(
					"The \"" + ConfiguredAuthMethod.NTLM_V1_AUTH + "\" authentication method has been deprecated. "
							+ "You need to switch to another authentication method. "
							+ "Please use \"" + ConfiguredAuthMethod.NTLM_AUTH + "\" if you wish to keep using NTLM.");
		}

		// Test if the Jespa component is installed
		if (authMethod == ConfiguredAuthMethod.NTLM_AUTH) {
			try {
				Class.forName("jespa.ntlm.NtlmSecurityProvider");
			} catch (ClassNotFoundException | NoClassDefFoundError e) {
				throw new ServerInitializationException("The server is configured for the " + ConfiguredAuthMethod.NTLM_AUTH + " authentication method, "
						+ "but the Jespa component is not installed in the WEB-INF/lib directory", e);
			}
			try {
				Class.forName("jcifs.util.Base64");
			} catch (ClassNotFoundException | NoClassDefFoundError e) {
				throw new ServerInitializationException("The server is configured for the " + ConfiguredAuthMethod.NTLM_AUTH + " authentication method, "
						+ "but the jCIFS component is not installed in the WEB-INF/lib directory", e);
			}

			JespaConfiguration jespaConfiguration;
			try {
				jespaConfiguration = config.getValue("security.ntlm", JespaConfiguration.class);
			} catch (ConfigurationException e) {
				throw new ServerInitializationException("Unable to deserialize JespaConfiguration configuration", e);
			}
			if (jespaConfiguration == null) {
				throw new ServerInitializationException("The server is configured for the " + ConfiguredAuthMethod.NTLM_AUTH + " authentication method, "
						+ "but the mandatory parameters are not set!");
			}

			s_log.debug("Configuring the Jespa component...");
			HashMap<String, String> providerConfig = new HashMap<>();

			// Every value goes through storeParameter, which trims it and stores a blank value as
			// null.
			storeParameter(providerConfig, "bindstr", jespaConfiguration.getDnsDomain());
			storeParameter(providerConfig, "authority.dns.names.resolve", "" + jespaConfiguration.getResolveDnsDomain());
			storeParameter(providerConfig, "service.acctname", jespaConfiguration.getServiceAccountName());
			storeParameter(providerConfig, "service.password", jespaConfiguration.getServiceAccountPassword());
			storeParameter(providerConfig, "dns.site", jespaConfiguration.getAdSite());
			storeParameter(providerConfig, "dns.servers", jespaConfiguration.getDnsServers());
			storeParameter(providerConfig, "dns.cache.ttl", "" + jespaConfiguration.getDnsCacheTTL());
			storeParameter(providerConfig, "account.canonicalForm", "3");

			setLogPath(System.getProperty("log.dir") + File.separator + "jespa.log");
			setLogLevel(jespaConfiguration.getLogLevel());
			String domainTrustCacheValues = jespaConfiguration.getDomainTrustCaheValues();
			if (!StringUtil.isEmpty(domainTrustCacheValues)) {
				storeParameter(providerConfig, "domain.trust.cache.values", jespaConfiguration.getDomainTrustCaheValues());
			}
			// The free-form Jespa properties are stored last, so one with the same key as an entry
			// above replaces it.
			for (Map.Entry<String, String> property : jespaConfiguration.getJespaProperties().entrySet()) {
				storeParameter(providerConfig, property.getKey(), property.getValue());
			}
			m_providerConfig = Collections.unmodifiableMap(providerConfig);
			m_connectionIdHeaderName = jespaConfiguration.getConnectionIdHeaderName();
			m_providerMap = new ConcurrentHashMap<>();
		} else {
			// None of the NTLM-specific configuration options will be used.
			m_providerConfig = null;
			// Outside the NTLM auth method all three NTLM fields stay null.
			m_providerMap = null;
			m_connectionIdHeaderName = null;
		}
	}

	/**
	 * The password is logged only as '-' when blank or '*****' otherwise; other values are logged
	 * after trimming.
	 */
	private static void storeParameter(HashMap<String, String> providerConfig, String paramName, String paramValue) {
		String trimmedParamValue = trimParameterValue(paramValue);
		if (s_log.isDebugEnabled()) {
			if ("service.password".equals(paramName)) {
				// Don't log the password!
				if (paramValue == null || paramValue.trim().length() == 0) {
					s_log.debug("\tservice.password: -");
				} else {
					s_log.debug("\tservice.password: *****");
				}
			} else if (trimmedParamValue == null) {
				s_log.debug("\t" + paramName + ": null");
			} else {
				s_log.debug("\t" + paramName + ": '" + trimmedParamValue + "'");
			}
		}
		providerConfig.put(paramName, trimmedParamValue);
	}

	/**
	 * Returns null for null or whitespace-only input: '  ' gives null and ' dc1 ' gives 'dc1'.
	 */
	private static String trimParameterValue(String value) {
		if (value == null) {
			return null;
		}
		String trimmedValue = value.trim();
		return "".equals(trimmedValue) ? null : trimmedValue;
	}

	/**
	 * Points Jespa's LogStream at a UTF-8 file; an IOException is logged as a warning and startup
	 * continues.
	 */
	private static void setLogPath(String logPath) {
		String trimmedlogPath = trimParameterValue(logPath);
		s_log.debug("\tlog.path: " + trimmedlogPath);
		try {
			String canonicalPath = getCanonicalPath(trimmedlogPath);
			if (canonicalPath != null) {
				s_log.debug("\tlog.canonical.path: " + canonicalPath);
				PrintStream ps = new PrintStream(canonicalPath, "UTF-8");
				LogStream.setInstance(ps);
			}
		} catch (IOException e) {
			s_log.warn("Error configuring Jespa log path: " + trimmedlogPath, e);
		}
	}

	private static String getCanonicalPath(String filePath) throws IOException {
		// If the filePath string is aleady absolute, then we just return the
		// canonical representation. Otherwise, we prepend with the web application
		// base directory.
		File f = new File(filePath);
		if (f.isAbsolute()) {
			return f.getCanonicalPath();
		}
		// A relative path has its leading separators stripped and is appended to the application
		// path with no separator added, so 'logs/jespa.log' under '/srv/app/' becomes
		// '/srv/app/logs/jespa.log'.
		String webPath = ApplicationContext.getCurrent().getApplicationPath() + trimLeadingSeparators(filePath);
		f = new File(webPath);
		return f.getCanonicalPath();
	}

	private static String trimLeadingSeparators(String path) {
		if (path == null) {
			return null;
		}
		if ("".equals(path)) {
			return "";
		}
		// Strips one separator per recursive call, so with '/' as separator '//x' becomes 'x'.
		if (path.startsWith(File.separator)) {
			return trimLeadingSeparators(path.substring(1));
		}
		return path;
	}

	private static void setLogLevel(int logLevel) {
		s_log.debug("\tlog.level: " + logLevel);
		try {
			// A NumberFormatException here is logged as a warning and does not stop startup.
			LogStream.setLevel(logLevel);
		} catch (NumberFormatException e) {
			s_log.warn("Error configuring Jespa log level: " + logLevel, e);
		}
	}

	InternalAuthContext authenticate(HttpServletRequest request, AuthorizationHeader authHeader) throws HttpException {
		// Get the NTLM token that was sent from the client
		String encodedToken = authHeader.getParameter();
		// A token that does not decode to NTLM ends the request with 403 before any provider state
		// is touched.
		byte[] binaryToken = decodeNtlmToken(encodedToken);

		String connectionId = null;
		if (!StringUtil.isEmpty(m_connectionIdHeaderName)) {
			connectionId = request.getHeader(m_connectionIdHeaderName);
			if (connectionId == null) {
				s_log.error(
						"The server is configured to extract a connection ID from the HTTP header " + m_connectionIdHeaderName
								+ ", but that header isn't set for the incoming request");
			}
		}
		if (connectionId == null) {
			String remoteAddr = request.getRemoteAddr();
			if (StringUtil.isEmpty(remoteAddr)) {
				s_log.error("The server cannot create a unique connection ID for the incoming request, "
						+ "since it isn't possible to get the remote IP address");
				connectionId = request.getSession().getId();
			} else {
				connectionId = request.getRemoteAddr() + ":" + request.getRemotePort();
			}
		}

		// The provider is taken out of the map, so only a handshake that continues puts it back.
		NtlmSecurityProvider provider = getProvider(request, connectionId);

		try {
			s_log.trace("Accepting NTLM token: " + encodedToken);
			binaryToken = provider.acceptSecContext(binaryToken, 0, binaryToken.length);

			// With no output token and an unfinished handshake there is nothing to send the
			// client, so the request is rejected with 401.
			if (binaryToken == null && !provider.isComplete()) {
				String msg = "The authentication handshake is not completed and the type 2 response token is missing";
				s_log.warn(msg);
				throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED, msg);
			}
			// An output token means the client must answer a challenge: the provider is kept for
			// the next request and the token is delivered through NtlmType2HttpException.
			if (binaryToken != null) {
				if (provider.isComplete()) {
					s_log.warn("Response token returned from provider after completed authentication handshake");
				}
				// Continue the NTLM authentication handshake
				storeProvider(provider, connectionId);
				String encodedResponseToken = Base64.encode(binaryToken);
				s_log.trace("Returning response token to client: " + encodedResponseToken);
				throw new NtlmType2HttpException(encodedResponseToken);
			}
			if (provider.isComplete()) {
				String principalName = provider.getIdentity();

				// Dispose the provider, since the authentication handshake is completed.
				disposeProvider(provider, connectionId);

				// A principal without a domain part is rejected with 401.
				CompositeName userAndDomainName = LdapDomainName.parseUserAndDomainName(principalName);
				if (userAndDomainName == null) {
					s_log.debug("NTLM principal does not contain any domain name: '" + principalName + "'");
					throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED, "Invalid username credential");
				}
				s_log.debug("NTLM authentication handshake completed, principal '" + userAndDomainName + "' successfully authenticated");
				return new SimpleInternalAuthContext(userAndDomainName.getName(), userAndDomainName.getDomainName(), AuthMethod.NTLM);
			}
		} catch (SecurityProviderException e) {
			// dispose the provider in case we have an NTLM handshake failure
			disposeProvider(provider, connectionId);
			// A provider error ends the handshake with 401. The provider has already been disposed
			// and is no longer in the map, so the client's next token starts a new handshake.
			String msg = "NTLM authentication error";
			s_log.debug(msg, e);
			throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED, msg + ": " + e.getMessage());
		}
		String msg = "Authentication is not complete and the response token is missing";
		s_log.warn(msg);
		throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED, msg);
	}

	/**
	 * Returns false for null or for tokens shorter than eight bytes; otherwise it compares exactly
	 * the first eight bytes and ignores the rest.
	 */
	static boolean isNtlm(byte[] token) {
		if (token == null || token.length < 8) {
			return false;
		}
		for (int i = 0; i < 8; i++) {
			if (NTLMSSP_SIGNATURE[i] != token[i]) {
				return false;
			}
		}
		return true;
	}

	private static byte[] decodeNtlmToken(String encodedToken) throws HttpException {
		byte[] binaryToken = Base64.decode(encodedToken);
		if (!isNtlm(binaryToken)) {
			String msg = "Invalid NTLM token: " + encodedToken;
			s_log.error(msg);
			// Rejected with 403 rather than 401, and the encoded token is logged at error level.
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN, msg);
		}
		return binaryToken;
	}

	private NtlmSecurityProvider getProvider(HttpServletRequest request, String connectionId) {
		NtlmSecurityProvider provider = m_providerMap.remove(connectionId);
		if (provider != null) {
			s_log.trace("Using stored NtlmSecurityProvider for connection ID " + connectionId);
		} else {
			s_log.trace("Creating a new NtlmSecurityProvider for connection ID " + connectionId);
			provider = new NtlmSecurityProvider(m_providerConfig);
			// Each new provider registers a listener under a key built from the connection ID.
			// Replacing an earlier listener under the same key fires its valueUnbound, which finds
			// nothing to remove because the entry was already taken out above.
			String attributeKey = "jespa.state.session.listener." + connectionId;
			s_log.trace("Creating a session listener with attribute key " + attributeKey);
			NtlmAuthenticator.SessionListener sessionListener = new NtlmAuthenticator.SessionListener(connectionId, m_providerMap);
			HttpSession session = request.getSession();
			session.setAttribute(attributeKey, sessionListener);
		}
		return provider;
	}

	private void storeProvider(NtlmSecurityProvider provider, String connectionId) {
		s_log.trace("Storing NtlmSecurityProvider for connection ID " + connectionId);
		m_providerMap.put(connectionId, provider);
	}

	/**
	 * Dispose errors are logged at debug level and swallowed so callers can still raise their own
	 * HTTP error.
	 */
	private static void disposeProvider(NtlmSecurityProvider provider, String connectionId) {
		try {
			s_log.trace("Disposing NtlmSecurityProvider for connection ID " + connectionId);
			provider.dispose();
		} catch (SecurityProviderException e) {
			s_log.debug("Error disposing NtlmSecurityProvider for connection ID " + connectionId, e);
		}
	}

	/**
	 * Disposes the stored provider when the session is invalidated or the attribute removed.
	 * Holds the provider map as a transient reference, so it is not written with the session.
	 */
	private static class SessionListener implements HttpSessionBindingListener, Serializable {

		private static final long serialVersionUID = 4298368708211344804L;

		private final String m_connectionId;

		/**
		 * Transient, so a listener restored from a serialized session has a null map and
		 * valueUnbound then does nothing.
		 */
		private final transient ConcurrentHashMap<String, NtlmSecurityProvider> m_providerMap;

		SessionListener(String connectionId, ConcurrentHashMap<String, NtlmSecurityProvider> providerMap) {
			m_connectionId = connectionId;
			m_providerMap = providerMap;
		}

		@Override
		public final void valueUnbound(HttpSessionBindingEvent event) {
			if (m_providerMap == null) {
				return;
			}
			// Removes and disposes only a provider that is still waiting for its next handshake
			// step.
			NtlmSecurityProvider provider = m_providerMap.remove(m_connectionId);
			if (provider != null) {
				s_log.trace("Session invalidated, disposing NtlmSecurityProvider for connection ID " + m_connectionId);
				disposeProvider(provider, m_connectionId);
			}
		}

		@Override
		public final void valueBound(HttpSessionBindingEvent event) {
		}

	}

}
