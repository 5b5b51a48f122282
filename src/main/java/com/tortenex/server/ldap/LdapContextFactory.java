/*
 * Builds JNDI LDAP connections from an LdapConfig, retrying transient failures with exponential
 * backoff and tracking each wrapped context it hands out so destroy can close them. createContext
 * calls createContextInternal, which loops over createInitialContext(serverUrls). On a bind
 * failure that overload may retry with auto-completed distinguished names. The three-argument
 * overload builds the JNDI environment and binds in one of three ways: plainly, with the fast bind
 * control, or inside a Kerberos Subject. m_contexts is shared state guarded by locking the factory
 * itself, and discardContext removes a wrapper from it.
 */
package com.tortenex.server.ldap;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.Option;
import com.tortenex.server.jaas.util.AutoCallbackHandler;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InsufficientResourcesException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.Logger;

public final class LdapContextFactory {
	
	private final static Logger s_log = LogManager.getLogger(LdapContextFactory.class.getName());
	
	/**
	 * maxAttempts counts total tries, not retries. With 4 tries and the default timescale, the
	 * waits between them are 1000, 2000 and 4000 ms, and the fourth failure is rethrown.
	 */
	public final static int DEFAULT_MAX_ATTEMPTS = 4; 
	/**
	 * Base backoff delay in milliseconds for createContextInternal. A value of zero or less means
	 * no sleep between attempts.
	 */
	public final static long DEFAULT_RECONNECT_TIMESCALE = 1000; 

	//
	// LDAP configuration
	
	private final LdapConfig m_config;
	private final boolean m_useFastBind;
	private final boolean m_suppressFailedAuthLogging;
	
	//
	// Context tracking
	
	private final List<WrappedLdapContext> m_contexts = new ArrayList<WrappedLdapContext>();
	
	public LdapContextFactory(LdapConfig config) {
		this(config, false, false);
	}
	
	public LdapContextFactory(
		LdapConfig config, boolean useFastBind, boolean suppressFailedAuthLogging) {
		
		if (config == null) {
			throw new IllegalArgumentException("LDAP configuration argument may not be null");
		}
		
		m_config = config;
		// Fast bind is used only when the caller asks for it and the configuration also reports
		// that the server supports the control.
		m_useFastBind = useFastBind && config.isFastBindControlSupported();
		// This flag only lowers the log level for an AuthenticationException in
		// createContextInternal from error to debug. The exception is still thrown.
		m_suppressFailedAuthLogging = suppressFailedAuthLogging;
	}
	
	public void destroy() {
		s_log.debug("Destroying LdapContextFactory for LdapConfig " + m_config.getId());

		// Iterate over a copy, so anything that closing a context does to m_contexts, such as
		// discardContext, cannot disturb this loop.
		// Only the copy is taken under the lock: closing a context locks it and then this factory.
		List<WrappedLdapContext> contextsToClose;
		synchronized (this) {
			contextsToClose = new ArrayList<WrappedLdapContext>(m_contexts);
		}
		for (WrappedLdapContext context : contextsToClose) {
			close(context);
		}
	}
	
	public LdapConfig getLdapConfig() {
		return m_config;
	}
	
	//
	// LDAP protocol extension methods
	
	public static RequestControl getRequestControl(LdapConfig config) {
		// An explicit choice is honoured only when the server supports it, and Virtual List View
		// also needs sort support. PROBE_CONTROLS prefers paged results over Virtual List View.
		// For example, VIRTUAL_LIST_VIEW_CONTROL with VLV supported but sort unsupported falls
		// through to NO_CONTROL.
		RequestControl requestControl = config.getRequestControl();
		if (requestControl == RequestControl.NO_CONTROL) {
			s_log.trace("All request controls disabled");
			return RequestControl.NO_CONTROL;
		} else if (requestControl == RequestControl.PAGED_RESULTS_CONTROL  && 
			config.isPagedResultsControlSupported()) {
			s_log.trace("Paged Results request control enabled");
			return RequestControl.PAGED_RESULTS_CONTROL;
		} else if (requestControl == RequestControl.VIRTUAL_LIST_VIEW_CONTROL && 
			config.isVirtualListViewControlSupported() && config.isSortControlSupported()) {
			s_log.trace("Virtual List View request control enabled");
			return RequestControl.VIRTUAL_LIST_VIEW_CONTROL;
		} else if (requestControl == RequestControl.PROBE_CONTROLS) {
			if (config.isPagedResultsControlSupported()) {
				s_log.trace("Paged Results request control enabled");
				return RequestControl.PAGED_RESULTS_CONTROL;
			} else if (config.isVirtualListViewControlSupported() && config.isSortControlSupported()) {
				s_log.trace("Virtual List View request control enabled");
				return RequestControl.VIRTUAL_LIST_VIEW_CONTROL;
			}
		}
		if (requestControl != null) {
			s_log.trace("The configured request control is not supported: " + requestControl);
		} else {
			s_log.trace("No request controls are supported");
		}
		return RequestControl.NO_CONTROL;
	}

	//
	// Context factory methods
	
	public LdapContext createContext() throws NamingException {
		return createContext(LdapContextFactory.DEFAULT_RECONNECT_TIMESCALE, LdapContextFactory.DEFAULT_MAX_ATTEMPTS);
	}
	
	public LdapContext createContext(long reconnectTimeScale, int maxAttempts) throws NamingException {
		// The connection is made before taking the lock, so slow connects and backoff sleeps do
		// not block other threads that register or discard contexts.
		LdapContext context = createContextInternal(reconnectTimeScale, maxAttempts);
		WrappedLdapContext wrappedContext = new WrappedLdapContext(this, context); 
		synchronized (this) {
			m_contexts.add(wrappedContext);
		}
		return wrappedContext;
	}
	
	/**
	 * The returned context is not added to m_contexts, so destroy will not close it.
	 */
	LdapContext createContextForWrapper() throws NamingException {
		return createContextInternal(LdapContextFactory.DEFAULT_RECONNECT_TIMESCALE, LdapContextFactory.DEFAULT_MAX_ATTEMPTS);
	}
	
	private LdapContext createContextInternal(long reconnectTimeScale, int maxAttempts) throws NamingException {
		// All configured servers are joined with spaces into one provider URL, which the JNDI LDAP
		// provider tries in order.
		String serverUrls = CollectionUtil.toString(m_config.getServers(), false, false, " ");

		LdapContext context = null;
		// If maxAttempts is zero or negative, the loop never runs and null is returned.
		for (int i = 0; i < maxAttempts; i++) {
			try {
				context = createInitialContext(serverUrls);
				break;
			} catch (CommunicationException | InsufficientResourcesException | NoInitialContextException | ServiceUnavailableException e) {
				// On the last attempt the transient error is rethrown instead of sleeping.
				if (i >= maxAttempts - 1) {
					s_log.error("Could not create any connection to LDAP server(s) " + serverUrls +
						", giving up after #" + maxAttempts + " attempts");
					throw e;
				}
				
				s_log.debug("Failed to create connection to LDAP server(s) " + serverUrls + ", retrying");
				
				// The delay doubles on each attempt as reconnectTimeScale * 2^i, for example 1000,
				// 2000, 4000 ms.
				long time = reconnectTimeScale * (long) Math.pow(2, i); 
				if (time > 0) {
					try {
						Thread.sleep(time);
					} catch (InterruptedException ie) {
						s_log.error("Could not create any connection to LDAP server(s) " + serverUrls +
							", giving up because the thread was interrupted", ie);
						// The interrupt flag is restored so callers can still see it. The naming
						// exception is rethrown, not the InterruptedException.
						Thread.currentThread().interrupt();
						throw e;
					}
				}
			} catch (AuthenticationException e) {
				// Authentication failures are not retried, because the same credentials would fail
				// again.
				String msg = "Could not create any connection to LDAP server(s) " + serverUrls +
					", giving up since the error is permanent";
				if (m_suppressFailedAuthLogging) {
					s_log.debug(msg);
				} else {
					s_log.error(msg);
				}
				throw e;
			} catch (NamingException e) {
				// This catch must come after the more specific ones above, since they are all
				// NamingException subclasses. Any other naming error ends without a retry.
				s_log.error("Could not create any connection to LDAP server(s) " + serverUrls +
					", giving up since the error is permanent");
				throw e;
			}
		}
		
		return context;
	}

	/**
	 * Removing a context that is not in the list has no effect.
	 */
	void discardContext(WrappedLdapContext context) {
		synchronized (this) {
			m_contexts.remove(context);
		}
	}
	
	/**
	 * Null is ignored, and close errors are logged at debug and swallowed, so this can be called
	 * from finally blocks.
	 */
	public static void close(LdapContext context) {
		if (context != null) {
			try {
				// The environment is read before close, while the context is still usable.
				String serverUrl = (String) context.getEnvironment().get(Context.PROVIDER_URL);
				s_log.debug("Closing LdapContext for " + serverUrl);
				context.close();
			} catch (NamingException e) {
				s_log.debug("Error closing LDAP context", e);
			}
		}
	}

	public static void close(NamingEnumeration<?> enumeration) {
		if (enumeration != null) {
			try {
				enumeration.close();
			} catch (NamingException e) {
				s_log.debug("Error closing search enumeration", e);
			}
		}
	}

	private InitialLdapContext createInitialContext(String serverUrls) throws NamingException {

		String principal = m_config.getUsername();
		String credentials = m_config.getPassword();

		try {
			return createInitialContext(serverUrls, principal, credentials);
		} catch (NamingException e) {
			// An anonymous bind has no account name to auto-complete, so the error is rethrown at
			// once.
			if (StringUtil.isEmpty(principal)) {
				s_log.debug("Error creating an anonymous LDAP connection to LDAP server(s) " + serverUrls, e);
				throw e;
			}

			// Auto-completion is skipped in these cases: when it is disabled; when the principal
			// already contains '=' or '@' after its first character; or when Kerberos is used. A
			// leading '=' (index 0) does not count.
			if (!m_config.isAutoCompleteUsernamesEnabled() || principal.indexOf('=') > 0 ||
				principal.indexOf('@') > 0 || "GSSAPI".equals(m_config.getSecurityAuthentication())) {
				s_log.debug("Error creating an LDAP connection for principal '" +
					principal + "' to LDAP server(s) " + serverUrls, e);
				throw e;
			} else {
				// Attempt using the principal name as a relative distinguished name in each one of the configured naming contexts

				s_log.debug("Error creating an LDAP connection for principal '" +
					principal + "' to LDAP server(s) " + serverUrls +
					" -- trying auto-completion of the account name");

				final String userNameAttribute = m_config.getUserNameAttribute();
				final List<String> contextNames = m_config.getContextNames();
				String userDN;
				InitialLdapContext context;

				// Active Directory and custom configurations try the cn attribute
				for (String contextName : contextNames) {
					// For each naming context, Active Directory and custom configurations try cn
					// first. Sun-style and custom configurations then try the user name attribute.
					// Example: principal jdoe, context ou=people,dc=x and attribute uid give
					// cn=jdoe,ou=people,dc=x and then uid=jdoe,ou=people,dc=x. Errors from these
					// attempts are dropped, and the original exception is rethrown.
					if (m_config instanceof ActiveDirectoryLdapConfig || m_config instanceof CustomLdapConfig) {
						userDN = null;
						try {
							userDN = "cn=" + principal + "," + contextName;
							context = createInitialContext(serverUrls, userDN, credentials);
							
							s_log.warn("LDAP connection for principal '" + principal + "' to LDAP server " +
								context.getEnvironment().get(Context.PROVIDER_URL) + " succeeded" +
								" only after auto-completing the account name to '" + userDN + "'" +
								" -- the fully qualified account name will be used until the server is restarted," +
								" but please consider updating the server configuration with the fully qualified account name");
							// The working DN is written back into the shared configuration, so
							// later connections from this factory bind with it directly.
							m_config.setUsername(userDN);
							return context;
						} catch (NamingException e2) {
							s_log.debug("Error creating an LDAP connection for principal '" +
								userDN + "' to LDAP server(s) " + serverUrls);
						}
					}

					// Sun-style and custom configurations try the configured user name attribute

					if (m_config instanceof SunJavaSystemDirectoryServerLdapConfig ||
						m_config instanceof SunOneDirectoryServerLdapConfig ||
						m_config instanceof CustomLdapConfig) {
						userDN = null;
						try {
							userDN = userNameAttribute + "=" + principal + "," + contextName;
							context = createInitialContext(serverUrls, userDN, credentials);

							s_log.warn("LDAP connection for principal '" + principal + "' to LDAP server " +
								context.getEnvironment().get(Context.PROVIDER_URL) + " succeeded" +
								" only after auto-completing the account name to '" + userDN + "'" +
								" -- the fully qualified account name will be used until the server is restarted," +
								" but please consider updating the server configuration with the fully qualified account name");
							m_config.setUsername(userDN);
							return context;
						} catch (NamingException e2) {
							s_log.debug("Error creating an LDAP connection for principal '" +
								userDN + "' to LDAP server(s) " + serverUrls);
						}
					}
				}

				// Attempt failed, rethrow the original exception
				throw e;
			}
		}
	}

	private InitialLdapContext createInitialContext(String serverUrls, String principal, String credentials) throws NamingException {
		try {
			s_log.debug("Creating an LDAP connection for principal '" + principal + "' to LDAP server(s) " + serverUrls);

			// Context properties
			
			final Hashtable<String, String> env = new Hashtable<String, String>();

			// Without a configured factory, the JDK's built-in LDAP provider is used.
			if (!StringUtil.isEmpty(m_config.getInitialContextFactory())) {
				env.put(Context.INITIAL_CONTEXT_FACTORY, m_config.getInitialContextFactory());
			} else {
				env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			}
			
			String securityAuthentication = m_config.getSecurityAuthentication();
			if (!StringUtil.isEmpty(securityAuthentication)) {
				env.put(Context.SECURITY_AUTHENTICATION, securityAuthentication);
			}

			env.put(Context.PROVIDER_URL, serverUrls);
			
			ReferralMode referralMode = m_config.getReferralMode();
			// For DEFAULT, Context.REFERRAL is left unset so the provider's own default applies.
			if (referralMode != ReferralMode.DEFAULT) {
				env.put(Context.REFERRAL, referralMode.toString());
			}
			
			if (m_config.getConnectionTimeout() != null) {
				// These JDK LDAP provider properties take milliseconds as strings.
				env.put("com.sun.jndi.ldap.connect.timeout", m_config.getConnectionTimeout().toString());
			}
			
			if (m_config.getReadTimeout() != null) {
				env.put("com.sun.jndi.ldap.read.timeout", m_config.getReadTimeout().toString());
			}

			List<Option> customProperties = m_config.getCustomProperties();
			if (customProperties != null) {
				for (Option property : customProperties) {
					final String key = property.getKey();
					// Custom properties are put after the standard entries, so they can override
					// them. The principal and credentials set further down override them in turn.
					// The Kerberos login context name is excluded because it selects the JAAS
					// entry and is not a JNDI property.
					if (!StringUtil.isEmpty(key) && !"kerberos.login.context.name".equals(key)) {
						env.put(key, property.getValue());
					}
				}
			}
			
			if (!CollectionUtil.isEmpty(m_config.getEnabledTLSProtocols()) || 
				!CollectionUtil.isEmpty(m_config.getEnabledTLSCipherSuites())) {
				s_log.debug("Using a custom TLS socket factory");
				
				// The TLS settings reach the socket factory through a static setter before the
				// context is built. The finally block clears them again whether the bind succeeds
				// or fails.
				TortenexLdapSSLSocketFactory.setLdapConfig(m_config);
				env.put("java.naming.ldap.factory.socket", TortenexLdapSSLSocketFactory.class.getName());
			}

			// Authentication methods supported
			
			final InitialLdapContext context;
			
			// For GSSAPI, principal and credentials are not placed in the environment. They obtain
			// a Kerberos Subject instead, and the context is constructed inside Subject.doAs.
			if ("GSSAPI".equals(securityAuthentication)) {
				String loginContextName = getCustomOption(m_config.getCustomProperties(), "kerberos.login.context.name");
				
				Subject subject = getKerberosSubject(loginContextName, principal, credentials);
				try {
					context = Subject.doAs(subject, new PrivilegedExceptionAction<InitialLdapContext>() {
						@Override
						public InitialLdapContext run() throws NamingException {
							return new InitialLdapContext(env, null);
						}
					});
				} catch (PrivilegedActionException e) {
					// A NamingException thrown inside doAs is unwrapped and rethrown as is. Any
					// other cause is wrapped in a new NamingException.
					Throwable cause = e.getCause();
					if (cause instanceof NamingException) {
						throw (NamingException) cause;
					} else {
						NamingException ne = new NamingException("Error creating a GSSAPI/Kerberos connection to LDAP server"); 
						ne.initCause(cause);
						throw ne;
					}
				}
			} else {
				if (!StringUtil.isEmpty(principal)) {
					env.put(Context.SECURITY_PRINCIPAL, principal);
				}
				if (!StringUtil.isEmpty(credentials)) {
					env.put(Context.SECURITY_CREDENTIALS, credentials);
				}
				
				if (m_useFastBind) {
					s_log.trace("Connecting using the Fast Bind connection control");
					
					Control[] connectionControls = new Control[] {
						new FastBindControl(true)
					};
					// The fast bind control is passed as a connection control, so it applies to
					// the bind itself.
					context = new InitialLdapContext(env, connectionControls);
				} else {
					s_log.trace("Connecting without using any connection controls");
					
					context = new InitialLdapContext(env, null);
				}
			}
			
			s_log.debug("Successfully created an LDAP connection for principal" +
				" '" + principal + "' to LDAP server " + context.getEnvironment().get(Context.PROVIDER_URL));

			return context;
		} finally {
			TortenexLdapSSLSocketFactory.removeLdapConfig();
		}
	}
	
	/**
	 * The first matching key wins. Null is returned for a null list, an empty key, or no match.
	 */
	private String getCustomOption(List<Option> customProperties, String key) {
		if (customProperties != null && !StringUtil.isEmpty(key)) {
			for (Option property : customProperties) {
				if (key.equals(property.getKey())) {
					return property.getValue();
				}
			}
		}
		return null;
	}
	
	private Subject getKerberosSubject(String loginContextName, String username, String password) throws NamingException {
		// GSSAPI cannot proceed without a JAAS application entry name.
		if (StringUtil.isEmpty(loginContextName)) {
			String msg = "Failure acquiring a Kerberos TGT, no JAAS application configuration is configured"; 
			s_log.error(msg);
			throw new NamingException(msg);
		}
		
		LoginContext loginContext;
		try {
			// When both the name and the password are empty, login uses only the JAAS entry (the
			// keytab path). Otherwise AutoCallbackHandler supplies the name and password.
			if (StringUtil.isEmpty(username) && StringUtil.isEmpty(password)) {
				// Keytab file
				
				s_log.debug("Acquiring a Kerberos TGT using a keytab file");
				loginContext = new LoginContext(loginContextName);
			} else {
				// Password
					
				s_log.debug("Acquiring a Kerberos TGT for principal '" + username + "' using a password");
				AutoCallbackHandler callbackHandler = new AutoCallbackHandler(username, password);
				loginContext = new LoginContext(loginContextName, callbackHandler);
			}
			
			loginContext.login();
			s_log.trace("Successfully acquired a Kerberos TGT");
		} catch (LoginException e) {
			String msg = "Failure acquiring a Kerberos TGT using JAAS application configuration " + loginContextName; 
			s_log.error(msg, e);
			NamingException ne = new NamingException(msg); 
			ne.initCause(e);
			throw ne;
		}
		
		// This Subject holds the ticket-granting ticket that createInitialContext runs the bind
		// under.
		return loginContext.getSubject();
	}
}
