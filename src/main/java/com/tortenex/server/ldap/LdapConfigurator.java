/*
 * Connects to the configured LDAP servers through JNDI, reads the root DSE to classify the server,
 * derives default base context names, drops servers that refuse the service-account bind, and
 * walks directory trees to build ContextName hierarchies of subcontexts and, optionally, groups.
 * autoConfigure and autoConfigureLdapServerType open one context over all server URLs and call
 * LdapConfigFactory.initRootDSE first, because getLdapServerType and getDefaultContextNames read
 * the RootDSE stored in the config. getContextNames probes the server's supported request controls
 * once per call, then searches each root DN recursively through LdapSearcher using paged results,
 * virtual list view or a plain search. One static DistinguishedNameFactory, with its duplicate-DN
 * set, is shared by every search, and every context opened here is closed in a finally block.
 */
package com.tortenex.server.ldap;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.logging.log4j.Logger;

public final class LdapConfigurator
{
	private static final String CLASS = LdapConfigurator.class.getName();
	private static Logger s_log = LogManager.getLogger(CLASS);
	
	/**
	 * Matches entries whose objectClass is any of five container-like classes; combined with
	 * one-level scope, each search returns only the direct child containers of the base DN.
	 */
	private static final String CONTEXT_SEARCH_FILTER = "(|(objectClass=domain)" +
                                                        "(objectClass=domainDNS)" +
                                                        "(objectClass=container)" +
                                                        "(objectClass=organizationalUnit)" +
                                                        "(objectClass=organization))";
	/**
	 * One-level scope, no count or time limit (0 means unlimited for SearchControls), an empty
	 * attribute array so no attributes come back, and no link dereferencing; only entry names are
	 * needed, because the factory builds each result from the SearchResult and the search context.
	 */
	private static final SearchControls CONTEXT_SEARCH_CONTROLS = new SearchControls(SearchControls.ONELEVEL_SCOPE,
                                                                                     0,
	                                                                                 0,
	                                                                                 new String[0],
	                                                                                 false,
	                                                                                 false); // no returnObj
    /**
     * Single static instance used by every child-context and group search, so its duplicate-DN set
     * lives as long as the class and is shared across all calls and threads.
     */
    private static DistinguishedNameFactory s_resultObjectsFactory = new DistinguishedNameFactory();

	private LdapConfigurator()
	{
	}

    /**
     * Sets only the server type: binds with the configured account, loads the root DSE into the
     * config and classifies it; a NamingException is logged and rethrown, and the context is
     * closed either way.
     */
    public static void autoConfigureLdapServerType(final LdapConfig ldapConfig) throws NamingException
    {
        LdapContext ldapContext = null;
        
        try
        {
            // The URL list is joined with spaces into one provider URL, so the JNDI LDAP provider
            // tries the servers in turn until one accepts the connection.
            ldapContext = connect(ldapConfig.getServers(), ldapConfig.getUsername(), ldapConfig.getPassword());
            // Must run before getLdapServerType, which reads the root DSE from the config rather
            // than from this context.
            LdapConfigFactory.initRootDSE(ldapConfig, ldapContext);
			ldapConfig.setType(getLdapServerType(ldapConfig));
        }
        catch (NamingException e)
        {
			s_log.error("Error looking up LDAP server type");
            throw e;
        }
        finally
        {
			// ldapContext stays null when connect threw, so there is nothing to close in that
			// case.
			if (ldapContext != null)
			{
				try
				{
					ldapContext.close();
				}
				catch (NamingException e)
				{
					// A close failure is only logged so it neither hides the original exception
					// nor discards a completed configuration.
					s_log.warn("Error closing LDAP context", e);
				}
			}
        }
    }

	/**
	 * Full auto-configuration: server type, then context names (root DSE naming contexts plus
	 * domain-mapping DNs), then pruning of servers that refuse the bind; all steps share one
	 * connection, which is closed at the end.
	 */
	public static void autoConfigure(final LdapConfig ldapConfig) throws NamingException
	{
        LdapContext ldapContext = null;
		
		try
		{
			ldapContext = connect(ldapConfig.getServers(), ldapConfig.getUsername(), ldapConfig.getPassword());
            LdapConfigFactory.initRootDSE(ldapConfig, ldapContext);
			ldapConfig.setType(getLdapServerType(ldapConfig));

            // Returns a new mutable ArrayList, which is why mapping DNs can be appended to it
            // below.
            List<String> contextNames = getDefaultContextNames(ldapConfig);
            // A failure building the domain-name mappings is only a warning; the config still
            // receives the context names taken from the root DSE.
            try
            {
	            LdapConfigFactory.initDomainNameMap(ldapConfig, ldapContext);
            }
            catch (ServerInitializationException e)
            {
                s_log.warn("Error initializing the domain name mappings", e);
            }
            Map<String, LdapDomainName> domainNameMappings = ldapConfig.getDomainNameMappings();
            if (!CollectionUtil.isEmpty(domainNameMappings))
            {
                for (LdapDomainName domainName : domainNameMappings.values())
                {
                    // Duplicate check is an exact, case-sensitive string match: if the root DSE
                    // gives "DC=a,DC=com" and a mapping's DN is "dc=a,dc=com", both end up in the
                    // list.
                    if (!contextNames.contains(domainName.getDn())) 
                        contextNames.add(domainName.getDn());
                }
            }
            s_log.debug("Auto-configured default context names: " + CollectionUtil.toString(contextNames));
			ldapConfig.setContextNames(contextNames);

			// Make sure there aren't any servers on the list that we can't authenticate.
			removeBlockedServers(ldapConfig);
		}
		catch (NamingException e)
		{
			// The original exception is rethrown after logging which configuration failed, so
			// callers see the real cause.
			s_log.error("Error auto-configuring LDAP configuration with id '" + ldapConfig.getId() + "'");
			throw e;
		}
        finally
		{
            if (ldapContext != null)
            {
                try
                {
                    ldapContext.close();
                }
                catch (NamingException e)
                {
                    s_log.warn("Error closing LDAP context", e);
                }
            }
		}
		
	}

	/**
	 * Checks vendorVersion substrings first, then the presence of domainControllerFunctionality,
	 * and falls back to CUSTOM; for example a vendorVersion of "Oracle-Directory-Server" matches
	 * the Oracle and Directory-Server test and yields SUN_JAVA_SYSTEM.
	 */
	public static LdapServerType getLdapServerType(final LdapConfig ldapConfig)
	{
		// The root DSE is dereferenced without a null check, so initRootDSE must already have
		// stored it in the config.
		final RootDSE rootDSE = ldapConfig.getRootDSE();
		String vendorVersion = rootDSE.getAttributeValue("vendorVersion");
        String vendorName = rootDSE.getAttributeValue("vendorName");
        
		// When vendorVersion is missing, only the Active Directory test below can pick a
		// non-custom type.
		if (vendorVersion != null)
		{
			if (vendorVersion.contains("Sun-ONE-Directory"))
				return LdapServerType.SUN_ONE;
			else if (vendorVersion.contains("Sun-Java(tm)-System-Directory") ||
			         vendorVersion.contains("Sun-Directory-Server") ||
                     vendorVersion.contains("Oracle-Java(tm)-System-Directory") ||
                     (vendorVersion.contains("Oracle") && vendorVersion.contains("Directory-Server")) ||
                     (vendorName != null && vendorName.contains("Oracle") && vendorVersion.contains("Directory-Server")))
				return LdapServerType.SUN_JAVA_SYSTEM;
			// Other vendors could be checked for here.
		}
		
		// This is an Active Directory server if it has a domainControllerFunctionality attribute.
		String domainControllerFunctionality = rootDSE.getAttributeValue("domainControllerFunctionality");
		// Any value of the attribute counts; only its presence is tested.
		if (domainControllerFunctionality != null)
			return LdapServerType.ACTIVE_DIRECTORY;
		
		return LdapServerType.CUSTOM;
	}

	// Filter out the Active Directory Configuration, Schema, DomainDNSZones, and ForestDNSZones
	// entries, which produces a list of context names similar to the other LDAP servers.
	static List<String> getDefaultContextNames(final LdapConfig ldapConfig)
	{
		final RootDSE  rootDSE = ldapConfig.getRootDSE();
		// A set removes exact duplicates between namingContexts and rootDomainNamingContext, but
		// the order of the returned list is then unspecified.
		final HashSet<String> contextNames = new HashSet<String>();

		List<String> namingContexts = rootDSE.getAttributeValues("namingContexts");
		if (!CollectionUtil.isEmpty(namingContexts))
			contextNames.addAll(namingContexts);

		List<String> rootDomainNamingContext = rootDSE.getAttributeValues("rootDomainNamingContext");
		if (!CollectionUtil.isEmpty(rootDomainNamingContext))
			contextNames.addAll(rootDomainNamingContext);

		// Prefix tests ignore case, so "cn=Schema,CN=Configuration,DC=x,DC=com" is dropped while
		// "DC=x,DC=com" stays.
		for (Iterator<String> iterator = contextNames.iterator(); iterator.hasNext(); )
		{
			final String contextName = iterator.next();
			if (StringUtil.startsWithIgnoreCase(contextName, "CN=Configuration")     ||
				StringUtil.startsWithIgnoreCase(contextName, "CN=Schema")            ||
				StringUtil.startsWithIgnoreCase(contextName, "DC=DomainDnsZones")   ||
				StringUtil.startsWithIgnoreCase(contextName, "DC=ForestDnsZones")   )
			{
				iterator.remove();
			}
		}

		// A fresh ArrayList is returned so the caller can append to it.
		return new ArrayList<String>(contextNames);
	}

	/**
	 * Binds to each URL on its own with the raw username and password; any NamingException,
	 * including an unreachable host and not only an authentication failure, removes that URL from
	 * the list returned by getServers, through the iterator.
	 */
	private static void removeBlockedServers(final LdapConfig config) throws NamingException
	{
		for (Iterator<String> i = config.getServers().iterator();i.hasNext();)
		{
			LdapContext context = null;
			String serverURL = i.next();
			try
			{
				// Each probe opens a separate connection to a single URL, independent of the
				// context autoConfigure still holds open.
				context = connect(serverURL, config.getUsername(), config.getPassword());
			}
			catch (NamingException e)
			{
				s_log.debug("Discarding LDAP server because the specified LDAP service account is not permitted to login on this host: " + serverURL);
				i.remove();
			}
			finally
			{
				if (context != null)
				{
					try
					{
						context.close();
					}
					catch (NamingException e)
					{
						s_log.warn("Error closing LDAP context", e);
					}
				}
			}
		}
	}

    /**
     * Builds one ContextName tree per root DN: a negative maxDepth means no depth limit, 0 returns
     * roots without children, and includeGroups adds group DNs to each node. A NamingException
     * from connect propagates, while a RuntimeException yields an empty list.
     */
    public static List<ContextName> getContextNames(final LdapConfig config,
	                                                final List<String> rootContextDNs, 
	                                                int maxDepth,
	                                                boolean includeGroups) throws NamingException
	{
		if (includeGroups)
			s_log.debug("Looking up groups in base contexts " + CollectionUtil.toString(rootContextDNs));
		else
			s_log.debug("Looking up child contexts in base contexts " + CollectionUtil.toString(rootContextDNs));

		LdapContext context = null;

		try
		{
			// Uses the connect overload that retries with DNs built from the context names when
			// the raw username fails.
			context = connect(config);
            RequestControl requestControl = RequestControl.NO_CONTROL;
            try
            {
                // Probed once and reused for every search of this call.
                requestControl = getRequestControl(config, context);
            }
            catch (RuntimeException e)
            {
                // Be not prohibit anybody from logging on just because the request control probing failed.
                // Be sure to carry on with LDAP lookups acting as if paged results controls are not supported.
                s_log.error("Error proving for request controls", e);
            }
            ArrayList<ContextName> contextNames = new ArrayList<ContextName>();
            for (String rootContextDN : rootContextDNs)
            {
                // A root already found as a descendant of an earlier root is skipped, so order
                // matters: with "DC=a,DC=com" listed before "OU=x,DC=a,DC=com", the second is
                // skipped when the tree reached it; in the reverse order both are looked up.
                if (isAlreadyLookedUp(rootContextDN, contextNames))
                {
                    // Skip lookup of subcontext already added as child context.
                    s_log.trace("Already looked up root context " + rootContextDN);
                    continue;
                }
                try
                {
                    s_log.trace("Looking up root context " + rootContextDN);
                    // Roots start at depth 0, and the depth limit is counted from here.
                    ContextName contextName = getContextName(config, context, requestControl, rootContextDN, 0, maxDepth, includeGroups);
                    contextNames.add(contextName);
                }
                catch (NamingException e)
                {
                    // Erroneous context names may have been auto-detected, ignore that context.
                    s_log.trace("Ignoring detected root context " + rootContextDN, e);
                }
            }
            return contextNames;
		}
		catch (RuntimeException e)
		{
			s_log.debug("Error looking up contexts", e);
			return new ArrayList<ContextName>();
		}
		finally
		{
			s_log.debug("...done looking up contexts");

			if (context != null)
			{
				try
				{
					context.close();
				}
				catch (NamingException e)
				{
					s_log.warn("Error closing LDAP context", e);
				}
			}
		}
	}

    /**
     * Depth-first search through the already built trees using case-sensitive equals; nodes whose
     * children are null end the recursion.
     */
    private static boolean isAlreadyLookedUp(final String rootContextDN, final List<ContextName> contextNames)
    {
        if (contextNames != null)
        {
            for (ContextName contextName : contextNames)
            {
                if (rootContextDN.equals(contextName.getName()) || isAlreadyLookedUp(rootContextDN, contextName.getChildren()))
                    return true;
            }
        }
        return false;
    }

	/**
	 * Recursion example with maxDepth 2: the root at depth 0 fetches its children; since 0+1 is
	 * below 2 it recurses into each child at depth 1, which fetches grandchildren and, since 1+1
	 * reaches 2, wraps them as leaf ContextNames at depth 2 without searching beneath them. With
	 * maxDepth 0 no child search is made and childContextNames stays null.
	 */
	private static ContextName getContextName(final LdapConfig config,
	                                          final LdapContext context,
	                                          final RequestControl requestControl,
	                                          final String baseContextDN,
	                                          final int currentDepth,
	                                          final int maxDepth,
	                                          final boolean includeGroups) throws NamingException
	{
		s_log.trace("Looking up base context name " + baseContextDN);

		ArrayList<ContextName> childContextNames = null;
        if (maxDepth < 0 || currentDepth < maxDepth) // Look up and return groups/subcontexts for current depth if we don't have reached the max depth.
        {
            // A NamingException from this search propagates, ending the lookup of this node and
            // any ancestors up to the per-root catch in getContextNames.
            List<String> childContextDNs = getChildContextDNs(config, context, requestControl, baseContextDN);

            if (!CollectionUtil.isEmpty(childContextDNs))
            {
                childContextNames = new ArrayList<ContextName>();
                if (maxDepth >= 0 && currentDepth + 1 >= maxDepth) // Looking up subcontexts at next depth between min and max depth?
                {
                    for (String childContextDN : childContextDNs)
                    {
                        // We are done with lookup of context means and groups at the lower depth (current depth + 1) if
                        // the max depth has been reached, so create ContextName object(s) based only
                        // on the context/group names (no further lookups needed).
                        List<String> groupDNs = includeGroups ? getGroupNames(config, context, requestControl, childContextDN) : null;
                        ContextName contextName = new ContextName(childContextDN, null, groupDNs, currentDepth + 1);
                        childContextNames.add(contextName);
                    }
                }
                else
                {
                    for (String childContextDN : childContextDNs)
                    {
                        if (!childContextDN.startsWith("ldap://"))
                        {
                            try
                            {
                                // We have not reached the max depth yet, so let's go for more lookups of more depth.
                                ContextName contextName = getContextName(config, context, requestControl, childContextDN, currentDepth + 1, maxDepth, includeGroups);
                                s_log.trace("Adding child context " + contextName.getName());
                                childContextNames.add(contextName);
                            }
                            catch (InvalidNameException e)
                            {
                                // Erroneous child context DNs may have been auto-detected, ignore child context.
                                s_log.trace("Error searching child context DN " + childContextDN + " (entry ignored)", e);
                            }
                        }
                        else
                        {
                            s_log.trace("Ignoring child context DN " + childContextDN);
                        }
                    }
                }
            }
        }

        // Groups of the base context are fetched after its children; the result is null when
        // includeGroups is false, and childContextNames is null when there were no children or the
        // depth limit stopped the search.
        List<String> groupDNs = includeGroups ? getGroupNames(config, context, requestControl, baseContextDN) : null;
		return new ContextName(baseContextDN, childContextNames, groupDNs, currentDepth);
	}

    private static List<String> getChildContextDNs(final LdapConfig config,
                                                   final LdapContext context,
                                                   final RequestControl requestControl,
                                                   final String baseContextDN) throws NamingException
    {
        s_log.trace("Looking up child context DNs for context " + baseContextDN);

        // The same page size is passed to the paged and virtual-list-view searches; the plain
        // search gets -1 for both of its numeric arguments instead.
        final int pageSize = 500;
        Set<String> foundContextDNs = null;

        try
        {
            switch (requestControl)
            {
                case PAGED_RESULTS_CONTROL:
                    foundContextDNs = LdapSearcher.lookupUsingPagedResultsControl(context, baseContextDN, CONTEXT_SEARCH_FILTER, CONTEXT_SEARCH_CONTROLS, pageSize, s_resultObjectsFactory);
                    break;
                case VIRTUAL_LIST_VIEW_CONTROL:
                    foundContextDNs = LdapSearcher.lookupUsingVirtualListViewControl(context, baseContextDN, CONTEXT_SEARCH_FILTER, CONTEXT_SEARCH_CONTROLS, pageSize, s_resultObjectsFactory);
                    break;
                default:
                    // NO_CONTROL, and any value not matched above, uses the plain search.
                    foundContextDNs = LdapSearcher.lookupUsingNoRequestControl(context, baseContextDN, CONTEXT_SEARCH_FILTER, CONTEXT_SEARCH_CONTROLS, -1, -1, s_resultObjectsFactory);
                    break;
            }
        }
        catch (NamingException e)
        {
            s_log.error("Error looking up child contexts for context " + baseContextDN, e);
            throw e;
        }
        catch (IOException e)
        {
            s_log.error("Error looking up child contexts for context " + baseContextDN, e);
            NamingException namingException = new NamingException(e.getMessage());
            namingException.setRootCause(e);
            throw namingException;
        }

        // The set is copied into a list in the set's iteration order; nothing found gives an empty
        // list, never null.
        ArrayList<String> childContextDNs = new ArrayList<String>();
        if (CollectionUtil.isEmpty(foundContextDNs))
        {
            s_log.trace("Found no child context DNs in context " + baseContextDN);
        }
        else
        {
            s_log.trace("Found #" + foundContextDNs.size() + " child contexts for context " + baseContextDN);
            for (String childContextDN : foundContextDNs)
            {
                s_log.trace("Found child context DN " + childContextDN);
                childContextDNs.add(childContextDN);
            }
        }

        return childContextDNs;
    }

    /**
     * Unlike getChildContextDNs, search failures here are only logged and yield an empty list, so
     * one unreadable context never aborts the tree walk.
     */
    private static List<String> getGroupNames(final LdapConfig config,
                                              final LdapContext context,
                                              final RequestControl requestControl,
                                              final String baseContextDN) throws NamingException
    {
        s_log.trace("Looking up group names in context " + baseContextDN);

        Set<String> foundGroupDNs = null;

        // The configured filter is wrapped in parentheses, so a value such as "objectClass=group"
        // becomes "(objectClass=group)"; the config value is expected without outer parentheses.
        final String searchFilter = "(" + config.getGroupSearchFilter() + ")";
        // Only the group name attribute is requested; the factory still returns each entry's DN,
        // not that attribute's value.
        final SearchControls searchControls = new SearchControls(SearchControls.ONELEVEL_SCOPE,
                                                                 0,
                                                                 0,
                                                                 new String[]{config.getGroupNameAttribute()},
                                                                 false,
                                                                 false); // no returnObj
        final int pageSize = 500;

        try
        {
            switch (requestControl)
            {
                case PAGED_RESULTS_CONTROL:
                    foundGroupDNs = LdapSearcher.lookupUsingPagedResultsControl(context, baseContextDN, searchFilter, searchControls, pageSize, s_resultObjectsFactory);
                    break;
                case VIRTUAL_LIST_VIEW_CONTROL:
                    foundGroupDNs = LdapSearcher.lookupUsingVirtualListViewControl(context, baseContextDN, searchFilter, searchControls, pageSize, s_resultObjectsFactory);
                    break;
                default:
                    foundGroupDNs = LdapSearcher.lookupUsingNoRequestControl(context, baseContextDN, searchFilter, searchControls, -1, -1, s_resultObjectsFactory);
                    break;
            }
        }
        catch (NamingException | IOException e)
        {
            s_log.error("Error looking up group names in context " + baseContextDN, e);
        }

        ArrayList<String> groupDNs = new ArrayList<String>();
        if (CollectionUtil.isEmpty(foundGroupDNs))
        {
            s_log.trace("Found no groups in context " + baseContextDN);
        }
        else
        {
            s_log.trace("Found #" + foundGroupDNs.size() + " groups in context " + baseContextDN);
            for (String groupDN : foundGroupDNs)
            {
                s_log.trace("Found group " + groupDN + " in context " + baseContextDN);
                groupDNs.add(groupDN);
            }
        }

        return groupDNs;
    }
	
	/**
	 * Tries the raw username first; on failure, for each context name it tries
	 * "cn=<username>,<context>" and then "<user name attribute>=<username>,<context>", returning
	 * the first successful bind. For username "svc", context "DC=a,DC=com" and attribute "uid" it
	 * tries "svc", "cn=svc,DC=a,DC=com" and "uid=svc,DC=a,DC=com".
	 */
	private static LdapContext connect(final LdapConfig config) throws NamingException
	{
		final List<String> serverUrls = config.getServers();
		final String username = config.getUsername();
		final String password = config.getPassword();

		try
		{
			return connect(serverUrls, username, password);
		}
		catch (NamingException e)
		{
			// Assume a simple username w/o any context was set.
			s_log.debug("Error creating LDAP connection for principal '" + username  + "' to LDAP server(s) " + serverUrls);
			// Context names come from an earlier autoConfigure or other configuration; without
			// any, only the raw username is tried.
			final List<String> contextNames = config.getContextNames();

			if (!CollectionUtil.isEmpty(contextNames))
			{
				final String userNameAttribute = config.getUserNameAttribute();

				for (String contextName : contextNames)
				{
					// Try scheme for Microsoft Active Directory: CN=<username>,<base context name>
					String userDN = null;
					try
					{
						userDN = "cn=" + username + "," + contextName;
						return connect(serverUrls, userDN, password);
					}
					catch (NamingException e2)
					{
						s_log.debug("Error creating LDAP connection for principal '" + userDN  + "' to LDAP server(s) " + serverUrls);

						// Try scheme for Sun iPlanet: <user name attribute>=<username>,<base context name>
						try
						{
							userDN = userNameAttribute + "=" + username + "," + contextName;
							return connect(serverUrls, userDN, password);
						}
						catch (NamingException e21)
						{
							s_log.debug("Error creating LDAP connection for principal '" + userDN  + "' to LDAP server(s) " + serverUrls);
						}
					}
				}
			}
			// If every attempt fails, the exception from the first, raw-username bind is rethrown,
			// not the later ones.
			throw e;
		}
	}

	private static LdapContext connect(final List<String> serverURLs,
	                                   final String principal,
	                                   final String credentials) throws NamingException
	{
		// URLs are joined with single spaces; an empty list gives an empty provider URL.
		final StringBuilder sb = new StringBuilder();
		for (String serverURL : serverURLs)
		{
			if (sb.length() > 0)
				sb.append(" ");

			sb.append(serverURL);
		}

		return connect(sb.toString(), principal, credentials);
	}

	private static LdapContext connect(final String serverURLs,
	                                   final String principal,
	                                   final String credentials) throws NamingException
	{
		// Builds the JNDI environment for Sun's LDAP provider; a new Hashtable per call keeps
		// connections from sharing settings.
		final Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, serverURLs);
		// "follow" makes the provider chase referrals automatically instead of raising referral
		// exceptions.
		env.put(Context.REFERRAL, "follow");
		// Principal and credentials are only set when non-null, so a null value leaves them out of
		// the environment entirely.
		if (principal != null)
			env.put(Context.SECURITY_PRINCIPAL, principal);
		if (credentials != null)
			env.put(Context.SECURITY_CREDENTIALS, credentials);

		// No connection request controls are attached; search controls are chosen per search
		// through getRequestControl.
		return new InitialLdapContext(env, null);
	}

    /**
     * Reads the supportedControl attribute of the root DSE (empty name) and prefers
     * PagedResultsControl over VirtualListViewControl when both are advertised. A NamingException
     * is logged, and any flag set before it still counts; with no flag set the result is
     * NO_CONTROL.
     */
    private static RequestControl getRequestControl(final LdapConfig ldapConfig, final LdapContext context)
    {
        s_log.debug("Probing LDAP server for supported controls");

        boolean pagedResultsControlSupported = false;
        boolean virtualListViewControlSupported = false;

        try
        {
            final Attributes attrs = context.getAttributes("",
                                                           new String[]{"supportedControl"});

            Attribute attr = attrs.get("supportedControl");
            if (attr == null)
            {
                s_log.debug("Probing for supported controls failed, no OIDs returned from LDAP server");
            }
            else
            {
                // Every value is scanned, so the preference below does not depend on the order in
                // which the server lists its OIDs.
                for (int i = 0; i < attr.size(); i++)
                {
                    String oid = attr.get(i).toString();
                    s_log.trace("Checking attribute value: " + oid);
                    if ("1.2.840.113556.1.4.319".equals(oid))
                    {
                        s_log.debug("LDAP server supports PagedResultsControl");
                        pagedResultsControlSupported = true;
                    }
                    else if ("2.16.840.1.113730.3.4.9".equals(oid))
                    {
                        s_log.debug("LDAP server supports VirtualListViewControl");
                        virtualListViewControlSupported = true;
                    }
                }
            }
        }
        catch (NamingException e)
        {
            s_log.warn("Error probing LDAP server for supported controls", e);
        }

        if (pagedResultsControlSupported)
        {
            s_log.debug("Using PagedResultsControl");
            return RequestControl.PAGED_RESULTS_CONTROL;
        }
        if (virtualListViewControlSupported)
        {
            s_log.debug("Using VirtualListViewControl");
            return RequestControl.VIRTUAL_LIST_VIEW_CONTROL;
        }

        s_log.debug("Using no request control");
        return RequestControl.NO_CONTROL;
    }

    /**
     * Turns each search hit into its distinguished-name string, so the result object and its DN
     * are the same value.
     */
    private static class DistinguishedNameFactory implements LdapSearcher.ResultObjectFactory<String,String>
    {
        private final HashSet<String> m_duplicateDNs = new HashSet<String>();

        DistinguishedNameFactory()
        {
        }

        @Override
        public String createResultObject(final SearchResult searchResult,
                                         final String searchContext)
        {
            // Passing the search context lets the name be built from the SearchResult relative to
            // the base searched.
            return LdapUtilities.getLdapNameFrom(searchResult, searchContext);
        }

        @Override
        public String getDistinguishedName(final String resultObject)
        {
            return resultObject;
        }

        @Override
        public Set<String> getDuplicateResults()
        {
            // Returns the live set rather than a copy, so anything added to it stays in this
            // shared instance across later searches.
            return m_duplicateDNs;
        }
    }
}
