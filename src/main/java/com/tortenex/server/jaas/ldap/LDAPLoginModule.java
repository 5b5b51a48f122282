package com.tortenex.server.jaas.ldap;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ApplicationContext;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.jaas.NamePasswordLoginModule;
import com.tortenex.server.jaas.PasswordCredential;
import com.tortenex.server.jaas.UsernameCredential;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapConfig;
import com.tortenex.server.ldap.LdapConfigFactory;
import com.tortenex.server.ldap.LdapContextFactory;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.ldap.LdapDomainUtil;
import com.tortenex.server.ldap.LdapUtilities;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserDirectoryMode;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Pair;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.InsufficientResourcesException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.security.auth.login.FailedLoginException;

import org.apache.logging.log4j.Logger;

public class LDAPLoginModule extends NamePasswordLoginModule {

	private static final String CLASS = LDAPLoginModule.class.getName();
	private static final Logger s_log = LogManager.getLogger(CLASS);

	private static final String INITIALIZATION_FAILURE = "Failed to initialize " + CLASS;
	private static final String AUTHENTICATION_FAILURE = "Failed to authenticate user";

	private final LdapConfigFactory m_ldapConfigFactory = (LdapConfigFactory)ApplicationContext.getCurrent().getSpringBean("ldapConfigFactory");
	private final UserDirectoryImpl m_userDirectory = (UserDirectoryImpl)ApplicationContext.getCurrent().getSpringBean("userDirectory");
	
	private LdapConfig m_ldapConfig;
	private LdapContextFactory m_contextFactory;
	private boolean m_tryAllDomains;
	private final boolean m_parseUsernames;
	private boolean m_useFastBindControl;

	private LDAPUserPrincipal m_ldapUserPrincipal;
	
	public LDAPLoginModule() {
		final ConfigurationProperties configProps = (ConfigurationProperties)ApplicationContext.getCurrent().getSpringBean("configurationProperties");
		m_parseUsernames = configProps.getBoolean("security.parse-user-and-domain-name", true);
	}
	
	@Override
	public void init() {
		s_log.debug("Initializing " + CLASS);
		
		final String ldapConfigId = getOption("ldapConfig");
		if (StringUtil.isEmpty(ldapConfigId)) {
			s_log.error(INITIALIZATION_FAILURE + ": no LDAP configuration reference could be found");
			return;
		}
		
		s_log.debug("Looking up the referenced LDAP configuration '" + ldapConfigId + "'");
		m_ldapConfig = m_ldapConfigFactory.getLdapConfig(ldapConfigId);
		if (m_ldapConfig == null) {
			s_log.error(INITIALIZATION_FAILURE + ": the referenced LDAP configuration '" + ldapConfigId + "' could not be found");
			return;
		}
		
		m_contextFactory = new LdapContextFactory(m_ldapConfig, false, false);
		m_tryAllDomains = this.getOption("wildcardDomain", true);
		s_log.debug("The wildcard domain option is "+(m_tryAllDomains ? "enabled" : "not enabled"));
		s_log.debug("The parse-user-and-domain name configuration property is "+(m_parseUsernames ? "enabled" : "not enabled"));

		m_useFastBindControl = this.getOption("useFastBindControl", true);
		s_log.debug("The fast bind control option is " + (m_useFastBindControl ? "enabled" : "not enabled"));

		s_log.debug(CLASS + " initialized");
	}
	
	@Override
	public boolean authenticate(UsernameCredential usernameCredential, PasswordCredential passwordCredential) throws FailedLoginException {
		// Extract username and check for empty values
		final String username = usernameCredential.getName();
		s_log.debug("Authenticating user '" + username + "' in " + this.getClass().getSimpleName());
		assertUsernameNotEmpty(username);
		
		// Extract password and check for empty values
		final String password = new String(passwordCredential.getPassword());
		assertPasswordNotEmpty(password);

		// Typically the user name is fully qualified with domain (at least when it comes from a manual login).
                CompositeName userAndDomainName = m_parseUsernames ? LdapDomainName.parseUserAndDomainName(username) : null;
                // If m_parseUsernames is false, we should have a null userAndDomainName. We still want to process the username string.
		if (userAndDomainName != null) {
			s_log.debug("Parsing the username into a user and a domain part");
			
			final String handledDomainName = getHandledDomainName(userAndDomainName.getDomainName());
			if (StringUtil.isEmpty(handledDomainName)) {
				s_log.trace("This login module doesn't handle domain " + userAndDomainName.getDomainName());
				// We can say we were unable to authenticate the credentials. There should be other login modules in the chain to try 
				return false;
			}

			if (!handledDomainName.equals(userAndDomainName.getDomainName())) {
				userAndDomainName = new CompositeName(userAndDomainName.getName(), handledDomainName);
				s_log.debug("Normalizing the account name '" + username + "' to '" + userAndDomainName + "'");
				// Now userAndDomainName is normalized to the LDAP domain preferred name.
			}
			
			if (StringUtil.isEmpty(m_ldapConfig.getAuthenticationAttribute()) && m_userDirectory.getMode() == UserDirectoryMode.LDAP) {
				try {
					s_log.debug("Looking up external ID for user '" + userAndDomainName.getName() + "' in domain '" + userAndDomainName.getDomainName() + "' in the User Directory");
					final UserPrincipalImpl userPrincipal = m_userDirectory.getUserPrincipal(userAndDomainName.getName(), userAndDomainName.getDomainName());
					if (userPrincipal == null) {
						s_log.debug("The user '" + userAndDomainName.getName() + "' in domain '" + userAndDomainName.getDomainName() + "' could not be found in the User Directory");
					} else {
						final String externalId = userPrincipal.getExternalId();
						if (StringUtil.isEmpty(externalId)) {
							s_log.debug("The user '" + userAndDomainName.getName() + "' in domain '" + userAndDomainName.getDomainName() + "' could be found in the User Directory, but doesn't have any recorded external ID");
						} else {
							s_log.debug("The user '" + userAndDomainName.getName() + "' in domain '" + userAndDomainName.getDomainName() + "' could be found in the User Directory with external ID '" + externalId + "'");
							if (authenticate(externalId, password)) {
								s_log.debug("Successfully authenticated user '" + userPrincipal.getName() + "' in domain '" + userPrincipal.getDomainName() + "' with DN '" + externalId + "'");
								m_ldapUserPrincipal = new LDAPUserPrincipal(userPrincipal.getName(), userPrincipal.getDomainName());
								return true;
							}
						}
					}
				}
				catch (DirectoryException e) {
					s_log.error("Error looking up the user principal '" + userAndDomainName + "' in the User Directory");
					throw createFailedLoginException(AUTHENTICATION_FAILURE, e);
				}
			}

			authenticate(userAndDomainName.getName(), userAndDomainName.getDomainName(), password);
		}
		// Try with no qualified domain if tryAllDomains is true
		else if (m_tryAllDomains) {
			authenticate(username, null, password);
		}
		// If the username is not fully qualified, add the default LDAP domain name
		else {
			final String defaultDomain = m_userDirectory.getDefaultDomainName();
			if (!isHandledByThisInstance(defaultDomain)) {
				// We can say we were unable to authenticate the credentials. There should be other login modules in the chain to try 
				return false;
			}

			authenticate(username, defaultDomain, password);
		}

		// If we made it here, the authentication succeeded
		return true;
	}

	private void assertUsernameNotEmpty(String username) throws FailedLoginException {
		if (StringUtil.isEmpty(username)) {
			s_log.debug("Cannot authenticate user with empty username");
			throw new FailedLoginException(AUTHENTICATION_FAILURE);
		}
	}
	
	private void assertPasswordNotEmpty(String password) throws FailedLoginException {
		if (StringUtil.isEmpty(password)) {
			s_log.debug("Cannot authenticate user with empty password");
			throw new FailedLoginException(AUTHENTICATION_FAILURE);
		}
	}
	
	private boolean isHandledByThisInstance(String domainName) {
		return getHandledDomainName(domainName) != null;
	}

	/*
	 * Returns the Preferred Domain name for the given domain name if it is handled by this login module, else returns null.
	 */
	private String getHandledDomainName(String domainName) {
		final Map<String, LdapDomainName> domainNameMappings = m_ldapConfig.getDomainNameMappings();
		for (LdapDomainName handledDomainName : domainNameMappings.values()) {
			if (handledDomainName == null) {
				s_log.warn("LDAP configuration " + m_ldapConfig.getId() + " has a mapped domain name which is null (ignored)");
				continue;
			}
			
			final String dnsDomainName = handledDomainName.getDnsName();
			if (!StringUtil.isEmpty(dnsDomainName) && dnsDomainName.equalsIgnoreCase(domainName)) {
				return handledDomainName.getPreferredName(); 
			}
			
			final String netBiosDomainName = handledDomainName.getNetbiosName();
			if (!StringUtil.isEmpty(netBiosDomainName) && netBiosDomainName.equalsIgnoreCase(domainName)) { 
				return handledDomainName.getPreferredName(); 
			}
		}

		if (s_log.isDebugEnabled()) {
			final StringBuilder sb = new StringBuilder();
			for (final LdapDomainName ldapDomainName : m_ldapConfig.getDomainNameMappings().values()) {
				if (ldapDomainName == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append("'");
				sb.append(ldapDomainName.getPreferredName());
				sb.append("'");
			}
			s_log.debug("The specified domain name does not match any of the domains handled by this instance: " + sb.toString());
		}
		return null;
	}

	private void authenticate(String username, String domainName, String password) throws FailedLoginException {
		// Create a context used to search for the user
		LdapContext context = null;
		try {
			try {
				context = m_contextFactory.createContext();
			}
			catch (NamingException e) {
				s_log.warn("Error creating connection for LDAP configuration " + m_ldapConfig.getId());
				throw createFailedLoginException(AUTHENTICATION_FAILURE, e);
			}
		
			
			// Construct the search filter to use
			final String searchFilter = createSearchFilter(username);
			s_log.debug("Using searchFilter '" + searchFilter + "'");

			// Construct the search controls
			String authenticationAttribute = m_ldapConfig.getAuthenticationAttribute();
			final String[] requestedAttributes = StringUtil.isEmpty(authenticationAttribute) ? new String[] {} : new String[] { authenticationAttribute };
			final SearchControls searchControls =  new SearchControls(
				SearchControls.SUBTREE_SCOPE,
				0 /* no limit should make this run on all results */,
				0 /* let ldap decide timeout */,
				requestedAttributes /* which attributes to return */,
				false /* don't return JAVA objects */,
				false /* don't dereference links */);

			// Two things to remember:
			//
			//  1) We shouldn't fail at the first context we encounter since we may want to do more work in other contexts
			//  2) If we always traverse all contexts, many login failures would make it too slow
			//
			// So when we encounter the first context in which anyone fails, we remember it.
			// When we then encounter a context in which we succeed, we ignore the thrown failed login exception.
			// If we go through all contexts and no one succeeds, we rethrow the exception we saved.
			FailedLoginException fle = null;
			
			// Search each of the contexts
			for (final String contextName : m_ldapConfig.getContextNames()) {
				try {
					if(s_log.isTraceEnabled()) {
						s_log.trace("Searching contextName '" + contextName + "'");
					}

					// Try to lookup a user with the given username in
					// the LDAP context specified by the current context name.
					final NamingEnumeration<SearchResult> results = lookupUsers(context, contextName, searchFilter, searchControls);
					try {
						// If there was no such user in the current context
						// don't throw an exception, just continue and try the next context instead.
						if (!results.hasMore()) {
							s_log.debug("Could not find any user '" + username +  "' in LDAP context '" + contextName + "'");
							// continue passes through finally which closes 'results'
							continue;
						}

						// Iterate over the found user or users looking for a user we can authenticate
						while (results.hasMore()) {
							final SearchResult result = results.next();

							Pair<String, String> principalId;
							try { // 1: get the principal id
								principalId = getPrincipalId(result, contextName, username);
								if (principalId != null) {
									if (authenticate(principalId, username, domainName, password))
										return; // success!
								}
							}
							catch (FailedLoginException e) {
								s_log.debug("User " + username + " was found in context " + contextName + " but authentication failed", e);
							}	
							catch (NamingException e) {
								s_log.debug("Error looking up user " + username, e);
								if (fle == null) {
									fle = createFailedLoginException(e);
								}
							}
						}
					}
					catch (NamingException e) {
						s_log.debug("Error iterating over search results", e);
						if (fle == null) {
							fle = createFailedLoginException(e);
						}
					}
					finally {
						try {
							results.close();
						}
						catch (NamingException e) {
							s_log.error("Error closing search enumeration", e);
							if (fle == null) {
								fle = createFailedLoginException(e);
							}
						}
					}
				}
				catch (FailedLoginException e) {
					// We may have no exception with user in it yet, if so, keep this one
					// Since contexts are usually in order of priority, we want the exception
					// from the highest prio context.
					if (fle == null) {
						fle = e;
					}
				}
			}
			if (fle != null) {
				// NB: It is our concern that a rethrow of fle here will lead to a proper failed login log entry.
				// We should not caught and logged here (again).
				throw fle;
			}
			s_log.debug("Could not find user '" + username + "'");
			// NB: It is our concern that a throw here will lead to a proper failed login log entry.
			// We should not caught and logged here (again).
			throw new FailedLoginException(AUTHENTICATION_FAILURE);
		}
		finally {
			LdapContextFactory.close(context);
		}
	}

	/**
	 * 
	 * @param principalId
	 * @param username
	 * @param domainName
	 * @param password
	 * @return true if user was successfully authenticated
	 * @throws FailedLoginException
	 */
	private boolean authenticate(final Pair<String, String> principalId, final String username, final String domainName, final String password) throws FailedLoginException {
		final String userDN = principalId.getFirst();
		final String authenticationId = principalId.getSecond();

		final String domainDN = LdapDomainUtil.getDomainComponentsFromDistinguishedName(userDN);
		if (StringUtil.isEmpty(domainDN)) {
			s_log.debug("Could not extract any domain name from user DN '" + userDN + "'");
			return false;
		}

		// Only process the found DN if the domain is known
		final Map<String, LdapDomainName> domainNameMappings = m_ldapConfig.getDomainNameMappings();
		LdapDomainName ldapDomainName = domainNameMappings.get(domainDN.toLowerCase());
		if (ldapDomainName == null) {
			if (domainName != null) {
				s_log.debug("Could not find any domain name mapping for domain DN '" + domainDN + "', skipping user with DN '" + userDN + "'");
				return false;
			}
			else {
				// Try to convert the DN domain name into a DNS domain name
				final String dnsDomainName = LdapDomainUtil.getDnsDomainName(domainDN);
				s_log.debug("Could not find any domain name mapping for domain DN '" + domainDN + "', extracted domain name '" + dnsDomainName + "' from DN");
				ldapDomainName = new LdapDomainName(domainDN, dnsDomainName, dnsDomainName);
			}
		}


		final String mappedDomainName = ldapDomainName.getPreferredName();
		if (domainName == null || (!StringUtil.isEmpty(mappedDomainName) && mappedDomainName.equals(domainName))) {
			final String finalAuthenticationId;
			if (!StringUtil.isEmpty(mappedDomainName) && "GSSAPI".equals(m_ldapConfig.getSecurityAuthentication())) {
				// Kerberos auth needs an explicit Kerberos realm in the principal name.
				finalAuthenticationId = authenticationId + "@" + mappedDomainName.toUpperCase();
				s_log.debug("Creating a Kerberos principal name for GSSAPI: " + finalAuthenticationId);
			} else {
				finalAuthenticationId = authenticationId;
			}
			if (authenticate(finalAuthenticationId, password)) {
				s_log.debug("Successfully authenticated user '" + username + "' with DN '" + userDN + "'");
				m_ldapUserPrincipal = new LDAPUserPrincipal(username, ldapDomainName.getPreferredName());
				return true;
			}
			if (domainName != null) {
				throw new FailedLoginException(AUTHENTICATION_FAILURE);
			}
		}
		throw new FailedLoginException(AUTHENTICATION_FAILURE);
	}

	private String createSearchFilter(String username) {
		// Add the required user filter.
		String searchFilter = m_ldapConfig.getUserNameAttribute() + "=" + LdapUtilities.escapeSearchFilterValue(username);
		// Add the optional, additional user filter.
		final String userFilter = m_ldapConfig.getUserSearchFilter();
		if (!StringUtil.isEmpty(userFilter)) {
			searchFilter = "(&(" + searchFilter + ")(" + userFilter + "))";
		}
		return searchFilter;
	}

	/**
	 * Searches for users; synchronized so that searches are not issued in parallel.
	 * @param context
	 * @param contextName
	 * @param searchFilter
	 * @param searchControls
	 * @return the search results
	 * @throws FailedLoginException
	 */
	private synchronized NamingEnumeration<SearchResult> lookupUsers(DirContext context, String contextName, String searchFilter, SearchControls searchControls) throws FailedLoginException {
		try {
			return context.search(LdapUtilities.getJndiNameFor(contextName), searchFilter, searchControls);
		} catch (NamingException e) {
			throw createFailedLoginException("Error searching for user in LDAP directory", e);
		}
	}

	/**Returns a Pair:
	 * <ul>
	 * <li>The user's distinguished name (DN)</li>
	 * <li>If an authentication attribute is specified in the LDAP configuration then the authentication
	 * attribute's value is returned, otherwise the DN is returned again</li>
	 * </ul>
	 * Returns null if the authentication attribute is missing on the user.
	 * @throws NamingException
	 */
	private Pair<String, String> getPrincipalId(SearchResult result, String contextName, String username) throws NamingException {
		final String dn =  getDN(result, contextName);
		final String authenticationAttribute = m_ldapConfig.getAuthenticationAttribute();

		if (StringUtil.isEmpty(authenticationAttribute)) {
			s_log.debug("Found LDAP user '" + dn + "', using DN as principal id");
			return new Pair<>(dn, dn);
		}

		final Attribute authAttr = result.getAttributes().get(authenticationAttribute);
		
		if (authAttr == null) {
			s_log.error("Ignoring LDAP user '" + dn + "': could not find authentication attribute '" + authenticationAttribute + "'");
			return null;
		}
		
		if (s_log.isDebugEnabled()) {
			s_log.debug("Found LDAP user '" + dn + "' with principal id '" + authAttr.get().toString() + "'");
		}
		return new Pair<>(dn, authAttr.get().toString());
	}
	
	private String getDN(SearchResult result, String contextName) {
		return LdapUtilities.getLdapNameFrom(result, contextName);
	}

	private boolean authenticate(String authenticationId, String password) {
		try {
			return doAuthenticate(authenticationId, password);
		} catch (CommunicationException e) {
			return retryAuthenticate(authenticationId, password, e);
		} catch (InsufficientResourcesException e) {
			return retryAuthenticate(authenticationId, password, e);
		} catch (NoInitialContextException e) {
			return retryAuthenticate(authenticationId, password, e);
		} catch (ServiceUnavailableException e) {
			return retryAuthenticate(authenticationId, password, e);
		} catch (NamingException e) {
			s_log.debug("Failed to authenticate user with principal id '" + authenticationId + "'", e);
			return false;
		}
	}
	
	private boolean doAuthenticate(String authenticationId, String password) throws NamingException {
		s_log.debug("Authenticating user with principal id '" + authenticationId + "'");

		// We need to create a new context in order to check if password is correct
		LdapContext context = null;
		try {
			final LdapConfig altLdapConfig = (LdapConfig)m_ldapConfig.clone();
			altLdapConfig.setUsername(authenticationId);
			altLdapConfig.setPassword(password);
			altLdapConfig.setAutoCompleteUsernamesEnabled(false);
			final LdapContextFactory altContextFactory = new LdapContextFactory(altLdapConfig, m_useFastBindControl, true);
			context = altContextFactory.createContext(); // triggers authentication
			// We get here if no exception was thrown, which means we successfully authenticated
			return true;
		} finally {
			LdapContextFactory.close(context);
		}
	}

	private boolean retryAuthenticate(String id, String password, NamingException cause) {
		NamingException finalCause = cause;
		int time = 1000;
		while(time < 8000) {
			s_log.debug("Error authenticating user with principal id '" + id + "', retrying", finalCause);
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				s_log.debug("Sleep interrupted", e);
				Thread.currentThread().interrupt();
				break;
			}

			try {
				doAuthenticate(id, password);
				return true;
			} catch(NamingException e) {
				finalCause = e;
				time*=2;
			}
		}
		
		s_log.debug("Failed to authenticate user with principal id '" + id + "'", finalCause);
		return false;
	}

	@Override
	public Collection getPrincipals() {
		final ArrayList<LDAPUserPrincipal> list = new ArrayList<>();
		if (m_ldapUserPrincipal != null) {
			list.add(m_ldapUserPrincipal);
		}
		return list;
	}

	private FailedLoginException createFailedLoginException(Exception cause) {
		FailedLoginException fle = new FailedLoginException();
		fle.initCause(cause);
		return fle;
	}
	
	private FailedLoginException createFailedLoginException(String message, Exception cause) {
		FailedLoginException fle = new FailedLoginException(message);
		fle.initCause(cause);
		return fle;
	}
}
