package com.tortenex.server.jaas.win;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ApplicationContext;
import com.tortenex.server.jaas.NamePasswordLoginModule;
import com.tortenex.server.jaas.PasswordCredential;
import com.tortenex.server.jaas.UsernameCredential;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.win.WinConnectorImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.login.FailedLoginException;

import org.apache.logging.log4j.Logger;

/**
 * Authenticates users using a number of Windows domains.
 *
 * The following options are supported:
 *
 * <h3>domains</h3>
 * <p>
 * Specifies the domains that are used for authentication.
 * </p>
 * <p>
 * The {@code domains} option is a comma-separated list of domain names.
 *
 * <h3>wildcardDomain</h3>
 * <p>
 * If set to {@code true} then users not qualified with a domain name are tried with all the configured domains. The default value is {@code true}.
 *
 * <h3>authenticator</h3>
 * <p>
 * Specifies a custom authenticator class. The class must implement the
 * <code>com.tortenex.server.jaas.win.WinAuthenticator</code> interface.
 *
 * @see WinAuthenticator
 */
public class WinLoginModule extends NamePasswordLoginModule
	{
	/** The log. */
	private static Logger s_log = LogManager.getLogger(WinLoginModule.class.getName());

	/** The authentication failure message. */
	private static final String AUTHENTICATION_FAILURE = "Failed to authenticate user";

	/** The authentication domains to be used. */
	private final List<String> m_domainNames = new ArrayList<String>();

	/** The Windows authenticator. */
	private WinAuthenticator m_authenticator;

	/** If the module tries all the configured domains for users without domain name. */
	private boolean m_tryAllDomains;

	/** User principal of the authenticated user or null if the user is not authenticated. */
	private WinUserPrincipal m_winUserPrincipal;

	/** Creates an empty login module. */
	public WinLoginModule()
		{
		super();
		}

	@Override
	public void init()
		{
		// init the authenticator
		String authenticatorClass = getOption("authenticator");
		// Without the option the platform connector is used. If loading a custom class fails, the
		// error is only logged and m_authenticator stays null; each later login then fails with an
		// internal-error FailedLoginException.
		if (authenticatorClass == null) m_authenticator = new WinConnectorImpl();
		else
			{
			try
				{
				Class<?> authenticatorType = Class.forName(authenticatorClass);
				// The class needs a no-argument constructor that is accessible from here.
				Object authenticator = authenticatorType.newInstance();
				if (authenticator instanceof WinAuthenticator) m_authenticator = (WinAuthenticator) authenticator;
				else
					s_log.error(
							"Cannot create authenticator for the " + getClass().getSimpleName() + ": " + "Class " + authenticatorClass + " does not implement the "
									+ WinAuthenticator.class.getName() + " interface");
				}
			catch (Exception e)
				{
				s_log.error("Cannot create " + WinAuthenticator.class.getName() + " instance of class " + authenticatorClass, e);
				}
			}

		if (m_authenticator != null) s_log.debug("Using authenticator class " + m_authenticator.getClass().getName() + " for the " + getClass().getSimpleName());
		else s_log.debug("No authenticator is created for the " + getClass().getSimpleName());

		// init the domains
		String domains = getOption("domains");
		if (StringUtil.isEmpty(domains)) s_log.error("No Windows domains are configured for the " + getClass().getSimpleName());
		else
			{
			// Both comma and space separate names, so "A, B" and "A B" each give [A, B], and empty
			// tokens are dropped.
			StringTokenizer tokenizer = new StringTokenizer(domains, ", ");
			while (tokenizer.hasMoreTokens())
				{
				String domain = tokenizer.nextToken().trim();
				m_domainNames.add(domain);
				}

			if (s_log.isDebugEnabled())
				{
				StringBuilder sb = new StringBuilder();
				sb.append("The " + getClass().getSimpleName() + " is authenticating users in the following domains: ");
				boolean first = true;
				for (String domain : m_domainNames)
					{
					if (first) first = false;
					else sb.append(", ");
					sb.append(domain);
					}
				s_log.debug(sb.toString());
				}
			}

		// init the wildcard domain
		m_tryAllDomains = this.getOption("wildcardDomain", true);
		s_log.debug("The wildcard domain option is " + (m_tryAllDomains ? "enabled" : "not enabled"));
		}

	/** @see NamePasswordLoginModule#authenticate(com.tortenex.server.jaas.UsernameCredential, com.tortenex.server.jaas.PasswordCredential) */
	@Override
	public boolean authenticate(UsernameCredential usernameCredential, PasswordCredential passwordCredential) throws FailedLoginException
		{
		// make sure we have configured domain names
		if (CollectionUtil.isEmpty(m_domainNames))
			{
			// Checked before the credentials, so a misconfigured module fails every login the same
			// way.
			s_log.warn("The " + getClass().getSimpleName() + " has no configured Windows domains");
			throw new FailedLoginException(AUTHENTICATION_FAILURE + ": no configured Windows domains");
			}

		// make sure the user name is not empty
		String username = usernameCredential.getName();
		if (StringUtil.isEmpty(username))
			{
			s_log.debug("Cannot authenticate user with empty username");
			throw new FailedLoginException(AUTHENTICATION_FAILURE);
			}

		// make sure the password is not empty
		String password = new String(passwordCredential.getPassword());
		if (StringUtil.isEmpty(password))
			{
			s_log.debug("Cannot authenticate user '" + username + "' with empty password");
			throw new FailedLoginException(AUTHENTICATION_FAILURE);
			}

		// check if the user is qualified with a domain name
		CompositeName userAndDomainName = LdapDomainName.parseUserAndNetBiosDomainName(username);
		// A qualified user is tried only in the named domain, and that domain must be one of the
		// configured ones.
		if (userAndDomainName != null && !isConfiguredDomain(userAndDomainName.getDomainName()))
			{
			s_log.debug("Cannot authenticate user '" + username + "' in a domain that is not configured");
			throw new FailedLoginException(AUTHENTICATION_FAILURE);
			}
		if (userAndDomainName != null) authenticate(userAndDomainName.getName(), userAndDomainName.getDomainName(), password);

		// not qualified user
		else if (m_tryAllDomains) authenticateInAnyDomain(username, password);
		else authenticateInDefaultDomain(username, password);

		// Failure is always reported by FailedLoginException, so reaching this line means success.
		return true;
		}

	/**
	 * Authenticates a user name without a domain qualification in any configured domains.
	 *
	 * @param username the user name to authenticate.
	 * @param password the password of the user.
	 * @throws FailedLoginException if the user cannot be authenticated.
	 */
	private void authenticateInAnyDomain(String username, String password) throws FailedLoginException
		{
		try
			{
			// The loop always runs at least once because authenticate() rejects an empty domain
			// list. Only the last domain's code is reported: if A returns -1 and B returns -3, the
			// user sees the plain failure.
			int errorCode = 0;
			for (String domainName : m_domainNames)
				{
				// A RuntimeException from any domain stops the search; later domains are not
				// tried.
				errorCode = m_authenticator.authenticate(domainName, username, password);
				if (errorCode == 1)
					{
					// success
					m_winUserPrincipal = new WinUserPrincipal(username, domainName);
					return;
					}
				}

			// authentication failed - analyze error code
			analyzeErrorCode(errorCode);
			}
		catch (RuntimeException e)
			{
			throw createFailedLoginException("Internal error authenticating user '" + username + "'", e);
			}
		}

	/**
	 * Authenticates a user name without a domain qualification in the default domain of the current server instance.
	 *
	 * @param username the user name to authenticate.
	 * @param password the password of the user.
	 * @throws FailedLoginException if the user cannot be authenticated.
	 */
	private void authenticateInDefaultDomain(String username, String password) throws FailedLoginException
		{
		try
			{
			// With the wildcard option off, the user directory's default domain is used, not the
			// configured domain list.
			UserDirectoryImpl userDirectory = (UserDirectoryImpl) ApplicationContext.getCurrent().getSpringBean("userDirectory");
			String defaultDomain = userDirectory.getDefaultDomainName();
			int errorCode = m_authenticator.authenticate(defaultDomain, username, password);
			if (errorCode == 1)
				{
				// success
				m_winUserPrincipal = new WinUserPrincipal(username, defaultDomain);
				return;
				}

			// authentication failed - analyze error code
			analyzeErrorCode(errorCode);
			}
		catch (RuntimeException e)
			{
			throw createFailedLoginException("Internal error authenticating user '" + username + "'", e);
			}
		}

	/**
	 * Authenticates the user in the given Windows domain.
	 *
	 * @param username the name of the user.
	 * @param domainName the name of the Windows domain.
	 * @param password the password of the user.
	 * @throws FailedLoginException if the authentication is failed.
	 */
	private void authenticate(String username, String domainName, String password) throws FailedLoginException
		{
		// The catch always throws, so errorCode is definitely assigned when it is analyzed below.
		int errorCode;
		try
			{
			// authenticate the user
			errorCode = m_authenticator.authenticate(domainName, username, password);

			// success?
			if (errorCode == 1) m_winUserPrincipal = new WinUserPrincipal(username, domainName);
			}
		catch (RuntimeException e)
			{
			throw createFailedLoginException("Internal error authenticating user '" + username + "' in domain '" + domainName + "'", e);
			}

		// analyze the error code
		analyzeErrorCode(errorCode);
		}

	/**
	 * Only 1 passes. -1, -2 and -3 get specific messages; every other value, including -4, -999
	 * and 0, is reported as an internal error.
	 */
	private void analyzeErrorCode(int result) throws FailedLoginException
		{
		switch (result)
			{
			case 1:
				// success
				return;
			case -1:
				throw new FailedLoginException(AUTHENTICATION_FAILURE + ": no SE_TCB_NAME privilige");
			case -2:
				throw new FailedLoginException(AUTHENTICATION_FAILURE + ": no SE_CHANGE_NOTIFY_NAME privilige");
			case -3:
				throw new FailedLoginException(AUTHENTICATION_FAILURE);
			default:
				throw new FailedLoginException(AUTHENTICATION_FAILURE + ": internal error");
			}
		}

	@Override
	public Collection getPrincipals()
		{
		// A new list on each call, empty until a login has succeeded.
		ArrayList<WinUserPrincipal> list = new ArrayList<WinUserPrincipal>();
		if (m_winUserPrincipal != null) list.add(m_winUserPrincipal);
		return list;
		}

	private boolean isConfiguredDomain(String domainName)
		{
		for (String configured : m_domainNames)
			{
			if (configured.equalsIgnoreCase(domainName)) return true;
			}
		return false;
		}

	private FailedLoginException createFailedLoginException(String message, Exception cause)
		{
		FailedLoginException fle = new FailedLoginException(message);
		// FailedLoginException has no constructor taking a cause, so the cause is attached
		// afterwards.
		fle.initCause(cause);
		return fle;
		}
	}
