package com.tortenex.server.userdir.ldap;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.ldap.LdapConfig;
import com.tortenex.server.ldap.LdapConfigFactory;
import com.tortenex.server.ldap.LdapContextFactory;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.ldap.LdapDomainUtil;
import com.tortenex.server.ldap.LdapSearcher;
import com.tortenex.server.ldap.LdapUtilities;
import com.tortenex.server.ldap.RequestControl;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.logging.log4j.Logger;

/**
	 * LDAP user and group provider: populates {@link LdapDirectory} data structures from the configuration.
	 * 
	*/
	public class LdapProvider
	{
		//
		// private fields
		//	
		
		/**
		 * The logger.
		 */
		private static Logger s_log = LogManager.getLogger (LdapProvider.class.getName ());
		
		/**
		 * The LDAP configurations, never {@code null}.
		 */
		private final List<LdapConfig> m_ldapConfigs;
		
		/**
		 * The LDAP context factories built from the LDAP configurations, never {@code null}.
		 */
		private final List<LdapContextFactory> m_contextFactories;

		/**
		 * The sleep time between synchronizations.
		 */
		private final int m_sleepTime;

		/**
		 * Whether all domains are collapsed into the internal domain.
		 */
		private final boolean m_collapseDomains;
	
		//
		// constructors and factory methods
		//

		/**
		 * Constructor.
		 * @param ldapConfigFactory the LDAP configuration factory
		 * @param ldapConfigs a non-empty list of LDAP configurations
		 * @param sleepTime the time between synchronizations
		 * @param collapseDomains whether all domains are collapsed into the internal domain
		 * @throws ServerInitializationException if no LDAP configuration is provided
		 */
		public LdapProvider(LdapConfigFactory ldapConfigFactory, List<LdapConfig> ldapConfigs, int sleepTime, 
			boolean collapseDomains) throws ServerInitializationException
		{		
			// An empty list is rejected, so a constructed provider always holds at least one
			// configuration and one context factory.
			if (CollectionUtil.isEmpty (ldapConfigs))
			{
				throw new ServerInitializationException ("At least one LDAP configuration must be provided");
			}
			
			// The caller's list is copied, so later changes to it do not reach this provider.
			m_ldapConfigs = new ArrayList<LdapConfig> (ldapConfigs);
			m_sleepTime = sleepTime;
			m_collapseDomains = collapseDomains;
			
			m_contextFactories = new ArrayList<LdapContextFactory> ();
			
			// Factories are created in the order of the configurations, so both lists share the
			// same order.
			for (LdapConfig ldapConfig : m_ldapConfigs)
			{	
				// Cache the LDAP names
				ldapConfig.initLdapNames ();

				// Initialize LDAP context factories and create one connection to test
				LdapContextFactory contextFactory = new LdapContextFactory(ldapConfig);
				// The factory is kept before the test connection, so a server that cannot be
				// reached now is still used by later synchronizations.
				m_contextFactories.add (contextFactory);
				LdapContext context = null;
				try
				{
					context = contextFactory.createContext ();
				}
				catch (NamingException e)
				{
					// A failed test connection is only logged; construction still succeeds.
					s_log.warn ("Error creating connection for LDAP configuration " + ldapConfig.getId (), e);
				}
				finally
				{
					// The test connection is closed at once; it only serves to report connection
					// errors early.
					LdapContextFactory.close (context);
				}
			}
		}

		//
		// private methods
		//

		/**
		 * Tests whether {@code dn} lies within one of the context names of {@code ldapConfig}.
		 * @param ldapConfig the LDAP configuration
		 * @param dn the DN to test
		 * @return {@code true} if {@code dn} is in one of the contexts
		 */
		private boolean isInContext (LdapConfig ldapConfig, LdapName dn)
		{
			return isInContext (ldapConfig.getLdapNames (), dn);
		}

		/**
		 * Tests whether {@code dn} lies within one of {@code containerDNs}.
		 * @param containerDNs the container DNs
		 * @param dn the DN to test
		 * @return {@code true} if {@code dn} starts with one of the container DNs
		 */
		private boolean isInContext (List<LdapName> containerDNs, LdapName dn)
		{
			// LdapName.startsWith compares RDNs from the right-hand end of the DN string, so a
			// container matches every entry beneath it. For example,
			// cn=Sales,ou=Groups,dc=example,dc=com starts with ou=Groups,dc=example,dc=com. A DN
			// also starts with itself, and an empty list yields false.
			for (LdapName ldapContextName : containerDNs)
			{
				// Does the LDAP name starts with the given context?
				if (dn.startsWith (ldapContextName))
				{
					return true;
				}
			}

			return false;
		}

		//
		// public methods
		//

		/**
		 * Frees all resources of the LDAP context factories.
		 */
		public void destroy ()
		{
			for (LdapContextFactory factory : m_contextFactories)
			{
				try
				{
					// Each factory is destroyed in its own try, so a failure in one does not keep
					// the others from being destroyed.
					factory.destroy ();
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
		}

		//
		// accessors
		//
		
		/**
		 * Returns the sleep time.
		 * @return the sleep time
		 */
		public int getSleepTime ()
		{
			return m_sleepTime;
		}

		/**
		 * Returns a mutable list of LDAP configurations, never {@code null}.
		 * @return a mutable list of LDAP configurations, never {@code null}
		 */
		public List<LdapConfig> getLdapConfigs ()
		{
			// The internal list is returned. Context factories were built once in the constructor,
			// so configurations added later have no factory, although the multiple-configuration
			// checks count them.
			return m_ldapConfigs;
		}

		/**
		 * Returns a mutable list of LDAP context factories, never {@code null}.
		 * @return a mutable list LDAP context factories, never {@code null}
		 */
		public List<LdapContextFactory> getContextFactories ()
		{
			return m_contextFactories;
		}

		/**
		 * Returns a mutable list of LDAP domain names, never {@code null}.
		 * @return a mutable list of LDAP domain names, never {@code null}
		 */
		public List<LdapDomainName> getLdapDomainNames ()
		{
			// A new list is built on every call, in factory order, so callers may change it
			// freely.
			ArrayList<LdapDomainName> domainNames = new ArrayList<LdapDomainName> ();

			for (LdapContextFactory contextFactory : m_contextFactories)
			{
				LdapConfig ldapConfig = contextFactory.getLdapConfig ();
				Map<String, LdapDomainName> domainNameMap = ldapConfig.getDomainNameMappings ();
				for (LdapDomainName domainName : domainNameMap.values ())
				{
					domainNames.add (domainName);
				}
			}

			return domainNames;
		}

		/**
		 * Searches all configured LDAP contexts (using configured servers and credentials) for a user whose user name matches {@code username}
		 * and whose domain name matches {@code domainName}.
		 * @param username 
		 * @param domainName
		 * @return see {@link LdapUser}
		 */
		public LdapUser loadUserPrincipal (String username, String domainName)
		{
			// Fails instead of returning null, so callers can tell an unsupported lookup from a
			// missing user.
			if (m_collapseDomains)
			{
				// Not supported
				throw new IllegalStateException ("Loading LDAP users on demand when collapsing domains is not supported");
			}
			
			String canonicalizedDomainName = LdapDomainName.canonicalizeDomainName (domainName, this);

			// The first configuration that maps the domain is the only one searched. Its result,
			// null included, is returned without trying later configurations.
			for (LdapContextFactory contextFactory : m_contextFactories)
			{
				LdapConfig ldapConfig = contextFactory.getLdapConfig ();
				Map<String, LdapDomainName> domainNameMappings = ldapConfig.getDomainNameMappings ();
				for (LdapDomainName mappedDomainName : domainNameMappings.values ())					
				{
					if (mappedDomainName == null)
					{
						s_log.warn ("LDAP configuration " + ldapConfig.getId () + " has a mapped domain name which is null (ignored)");
					}
					else
					{
						String preferredName = mappedDomainName.getPreferredName ();
						// Preferred names are compared against the canonicalized domain ignoring
						// case.
						if (preferredName.equalsIgnoreCase (canonicalizedDomainName))
						{
							s_log.trace ("Looking up user " + LdapDomainName.format (username, canonicalizedDomainName) + " in LDAP configuration " + ldapConfig.getId ());
							return loadUserPrincipal (ldapConfig, username, canonicalizedDomainName);
						}
					}
				}
			}

			// Null when no configuration maps the domain.
			return null;
		}
		
		/**
		 * Searches {@code ldapConfig} for a user whose user name matches {@code username}
		 * and whose domain name matches {@code domainName}.
		 * @param ldapConfig the LDAP configuration
		 * @param username 
		 * @param domainName
		 * @return see {@link LdapUser}
		 */
		private LdapUser loadUserPrincipal (LdapConfig ldapConfig, String username, String domainName)
		{
			// The clone receives the narrowed user filter below, so the configuration held by this
			// provider keeps its original filter.
			LdapConfig clonedLdapConfig = (LdapConfig)ldapConfig.clone ();
			String userSearchFilter = clonedLdapConfig.getUserSearchFilter ();
			String userNameAttribute = clonedLdapConfig.getUserNameAttribute (); 
			
			// A base filter objectClass=person, name attribute uid and username jdoe yield
			// (&(objectClass=person)(uid=jdoe)), with wildcards in the username escaped. An empty
			// username leaves just (objectClass=person), which matches every user of the
			// configuration.
			String specificUserSearchFilter = getSearchFilter (userSearchFilter, userNameAttribute, username);
			
			// Don't get carried away and load all users 
			clonedLdapConfig.setUserSearchFilter (specificUserSearchFilter);
			
			try
			{
				// A separate factory is built from the clone because loadDirectory reads the
				// configuration, including the user filter, from the factory it is given.
				LdapContextFactory ldapContextFactory = new LdapContextFactory (clonedLdapConfig);
				// The configuration's group synchronization settings still apply, so groups are
				// loaded as well; getUserPrincipal needs them to fill in the memberships.
				LdapDirectory ldapDirectory = loadDirectory (ldapContextFactory);
				return getUserPrincipal (ldapDirectory, username, domainName);
			}
			catch (DirectoryException e)
			{
				// A failed lookup is logged and returns null, the same result as a user that does
				// not exist.
				s_log.error ("Aborting lookup of user principal in LDAP configuration " + ldapConfig.getId (), e);
				return null;
			}
		}
		
		/**
		 * Gets a {@link LdapUser} in {@code ldapDirectory} whose user name matches {@code username}
		 * and whose domain name matches {@code domainName}.
		 * @param ldapDirectory
		 * @param username 
		 * @param domainName
		 * @return see {@link LdapUser}
		 */
		private LdapUser getUserPrincipal (LdapDirectory ldapDirectory, String username, String domainName)
		{
			LdapUser user = null;
			
			Set<LdapUser> users = ldapDirectory.getUserPrincipals ();
			if (!CollectionUtil.isEmpty (users))
			{
				// The account name is not compared again here; the narrowed search filter already
				// restricted the results to that name. If several candidates carry the domain, the
				// last one in iteration order is kept.
				for (LdapUser userCandidate : users)
				{
					if (domainName.equalsIgnoreCase (userCandidate.getDomainName ()))
					{
						user = userCandidate;
					}
				}
			}
			
			if (user == null)
			{
				return null;
			}
			
			// Fill in the groups
			Set<LdapGroup> groups = new HashSet<LdapGroup> ();
			// The empty set is attached first and filled by the loop below through the same
			// reference.
			user.setGroups (groups);
			Map<LdapGroup, ? extends Set<LdapAccount>> groupMap = ldapDirectory.getGroupPrincipalMap ();
			if (!CollectionUtil.isEmpty (groupMap))
			{
				for (Entry<LdapGroup, ? extends Set<LdapAccount>> entry : groupMap.entrySet ())
				{
					Set<? extends LdapAccount> members = entry.getValue ();
					// Groups whose member set holds the user directly, or through a substituted
					// hidden group, are added. Membership through a visible member group is not
					// followed.
					if (members.contains (user))
					{
						groups.add (entry.getKey());
					}
				}
			}
			
			return user;
		}

		/**
		 * Creates a {@link LdapDirectory}.
		 * @param contextFactory
		 * @return see {@link LdapDirectory}
		 * @throws DirectoryException in the case of problems querying the backing {@link LdapDirectory}
		 */
		public LdapDirectory loadDirectory (LdapContextFactory contextFactory) throws DirectoryException
		{
			// The configuration comes from the factory, not from m_ldapConfigs, so a factory built
			// on a cloned configuration is searched with the clone's settings.
			LdapConfig ldapConfig = contextFactory.getLdapConfig ();
			LdapContext ldapContext = null;
			try
			{
				// The connection used for doing lookups
				ldapContext = contextFactory.createContext ();

				/**
				 * The DNs of duplicate LDAP objects, populated by {@link #loadUsers} and
				 * {@link #loadGroupMembersMap}.
				 */
				Set<LdapName> duplicateResultDNs = new HashSet<LdapName> ();

				/**
				 * The DNs of invalid LDAP objects (users and groups), populated by {@link #loadUsers} and
				 * {@link #loadGroupMembersMap}.
				 */
				Set<LdapName> invalidResultDNs = new HashSet<LdapName> ();

				// Get users
				Map<LdapName, LdapUser> dnToUserMap = null;

				// When both flags are on, users are loaded only as members of synchronized groups,
				// so users in no such group are never loaded. Filtering by groups without group
				// synchronization still loads all users.
				if (ldapConfig.isGroupSynchronizationEnabled () && ldapConfig.isFilterUsersByGroupsEnabled ())
				{
					// Don't load users yet: member users are loaded one by one
					dnToUserMap = new HashMap<LdapName, LdapUser> ();
				}
				else
				{
					// Load all users
					dnToUserMap = loadUsers (ldapConfig, ldapContext, duplicateResultDNs, invalidResultDNs);
				}

				// Users are loaded before groups so member DNs can be matched against dnToUserMap.
				// In filtering mode the group loading fills that map, which is why the user count
				// is logged afterwards.
				if (ldapConfig.isGroupSynchronizationEnabled())
				{
					// Get groups
					Map<LdapGroup, ? extends Set<LdapAccount>> groupToMembersMap = loadGroupMembersMap (
						ldapConfig, ldapContext, dnToUserMap, duplicateResultDNs, invalidResultDNs);

					// Populate the result
					s_log.debug ("Loaded principals for LDAP configuration " + ldapConfig.getId () + ": found #" +
						dnToUserMap.size () + " users and #" + groupToMembersMap.keySet ().size () + " groups");
					return createLdapDirectory (ldapConfig, dnToUserMap, groupToMembersMap);
				}
				else
				{
					// Populate result using only user map
					s_log.debug ("Loaded principals for LDAP configuration " + ldapConfig.getId () + ": found #" +
						dnToUserMap.size () + " users (group synchronization is not enabled)");
					// A null group map gives a directory without groups.
					return createLdapDirectory (ldapConfig, dnToUserMap, null);
				}
			}
			catch (NamingException e)
			{
				// Only opening the connection throws NamingException in this block. Search
				// failures are logged and skipped inside lookupPrincipals, so a synchronization
				// can finish with partial results.
				throw new DirectoryException ("Aborting the synchronization for LDAP configuration " + ldapConfig.getId (), e);
			}
			finally
			{
				// The connection is closed on every path; it is still null here when createContext
				// failed.
				LdapContextFactory.close (ldapContext);
			}
		}
		
		//
		// private methods
		//

		/**
		 * Loads the user map.
		 * @param ldapConfig the LDAP Configuration
		 * @param ldapContext the LDAP context 
		 * @param duplicateResultDNs a container of DNS filled with potential duplicate results
		 * @param invalidResultDNs a container filled with invalid results
		 * @return an {@link HashMap} keyed by DN with {@link LdapUser} values.
		 */
		private Map<LdapName, LdapUser> loadUsers (
			LdapConfig ldapConfig, LdapContext ldapContext, Set<LdapName> duplicateResultDNs, Set<LdapName> invalidResultDNs)
		{
			// Get the configuration settings
			s_log.debug ("Loading users for LDAP configuration " + ldapConfig.getId ());
			// A new factory per load keeps the invalid count to the results of this search.
			LdapUserFactory userFactory = new LdapUserFactory (ldapConfig, m_collapseDomains);
			String userSearchFilter = ldapConfig.getUserSearchFilter ();
			String[] userAttributes = ldapConfig.getUserAttributes ();
			
			// Load users of all configured contexts and key them by DN
			Set<LdapUser> users = lookupPrincipals (ldapConfig, ldapContext, userSearchFilter, userAttributes, userFactory);
			Map<LdapName, LdapUser> dnToUserMap = new HashMap<LdapName, LdapUser> (users.size ());
			for (LdapUser user : users)
			{
				dnToUserMap.put (user.getDistinguishedName (), user);					
			}
			
			// Check for invalid users
			int invalidUserCount = userFactory.getInvalidCount ();
			// Finding no users at all is reported as an error, split by whether invalid entries
			// caused it; loading continues with the empty map.
			if (dnToUserMap.size () == 0)
			{
				if (invalidUserCount > 0)
				{
					s_log.error ("Skipped #" + invalidUserCount + " invalid users: review the settings for the LDAP configuration " + ldapConfig.getId ());
				}
				else
				{
					s_log.error ("Found no users: review the settings for the LDAP configuration " + ldapConfig.getId ());
				}
			}
			else if (invalidUserCount > 0)
			{
				s_log.warn ("Skipped #" + invalidUserCount + " invalid users: review the settings for the LDAP configuration " + ldapConfig.getId ());
			}

			// Keep track of the DN of duplicate results
			duplicateResultDNs.addAll (userFactory.getDuplicateResults ());

			// Keep track of the DN of invalid results
			invalidResultDNs.addAll (userFactory.getInvalidResults ());
			
			return dnToUserMap;
		}

		/**
		 * Returns a map of groups to members.
		 * @param ldapConfig the LDAP Configuration
		 * @param ldapContext the LDAP context 
		 * @param dnToUserMap the user DN map
		 * @param duplicateResultDNs a container of DNS filled with potential duplicate results
		 * @param invalidResultDNs a container of DNS filled with invalid results
		 * @return an {@link HashMap} keyed by {@link LdapGroup} with {@link Set}s of {@link LdapAccount}s (visible groups or users) values
		 */
		private Map<LdapGroup, ? extends Set<LdapAccount>> loadGroupMembersMap (
			LdapConfig ldapConfig, LdapContext ldapContext, Map<LdapName, LdapUser> dnToUserMap, 
			Set<LdapName> duplicateResultDNs, Set<LdapName> invalidResultDNs)
		{
			s_log.debug ("Loading groups for LDAP configuration " + ldapConfig.getId ());

			// The map of groups to members, where the members are Set<LdapAccount>
			Map<LdapGroup, ? extends Set<LdapAccount>> groupMembersMap;
			if (ldapConfig.getSupportsMemberOf ())
			{
				// Memberof is supported: all queries are forwarded to 
				// LDAP server and the group map is constructed recursively
				groupMembersMap = loadGroupMembersMapUsingMemberOfAttribute (
					ldapConfig, ldapContext, dnToUserMap, duplicateResultDNs, invalidResultDNs);
			}
			else
			{
				groupMembersMap = loadGroupMembersMapUsingMemberAttribute (
					ldapConfig, ldapContext, dnToUserMap, duplicateResultDNs, invalidResultDNs);
			}

			return groupMembersMap;
		}

		/**
		 * Returns a map of groups to members (using the {@code memberOf} attribute).
		 * @param ldapConfig the LDAP Configuration
		 * @param ldapContext the LDAP context 
		 * @param dnToUserMap the user DN map
		 * @param duplicateResultDNs a container of DNS filled with potential duplicate results
		 * @param invalidResultDNs a container of DNS filled with invalid results
		 * @return an {@link HashMap} keyed by {@link LdapGroup} with {@link Set}s of {@link LdapAccount}s (visible groups or users) values
		 */
		@SuppressWarnings("boxing")
		private Map<LdapGroup, ? extends Set<LdapAccount>> loadGroupMembersMapUsingMemberOfAttribute (
			LdapConfig ldapConfig, LdapContext ldapContext, Map<LdapName, LdapUser> dnToUserMap, 
			Set<LdapName> duplicateResultDNs, Set<LdapName> invalidResultDNs)
		{
			// Get the list of visible groups
			Map<LdapName, LdapGroup> dnToVisibleGroupMap = loadGroups (ldapConfig, ldapContext, duplicateResultDNs, invalidResultDNs);

			// Get the DN of all expanded members
			Map<LdapName, Set<LdapName>> groupDnToMemberDnsMap = new HashMap<LdapName, Set<LdapName>> ();

			// Get the memberOf attributes of the visible groups recursively
			Set<LdapName> visibleGroupDNs = dnToVisibleGroupMap.keySet ();
			// Each visible group starts with an empty path set. groupDnToMemberDnsMap is shared,
			// so a hidden group expanded for one visible group is reused for the others.
			for (LdapName groupDN : visibleGroupDNs)
			{
				loadGroupMembersUsingMemberOfAttribute (ldapConfig, ldapContext, dnToUserMap, 
					visibleGroupDNs, groupDnToMemberDnsMap, invalidResultDNs, groupDN, new HashSet<LdapName> ());
			}

			s_log.debug ("Creating group map");
			// The group map is built only after every expansion, so each hidden group's members
			// are already stored when resolveMembers substitutes them.
			Map<LdapGroup, Set<LdapAccount>> groupMembersMap = new HashMap<LdapGroup, Set<LdapAccount>> ();
			for (Entry<LdapName, LdapGroup> groupEntry : dnToVisibleGroupMap.entrySet ())
			{
				// Get the group
				LdapName groupDN = groupEntry.getKey ();
				LdapGroup group = groupEntry.getValue ();

				// Create the set of members (could be empty)
				Set<LdapAccount> members = new HashSet<LdapAccount> ();
				Set<LdapName> memberDNs = groupDnToMemberDnsMap.get (groupDN);
				if (!CollectionUtil.isEmpty (memberDNs))
				{
					// The member attribute can be either a user, a group or a group of ((group, group, ...) in the case of nested groups). 
					// Note that the {@code members} set is modified by side effect
					for (LdapName memberDN : memberDNs)
					{
						if (groupDN.equals (memberDN))
						{
							s_log.debug ("Skipping adding group " + groupDN + " to itself");
						}
						else
						{
							// groupMembersMap only holds groups resolved earlier in this loop.
							// Which side of a cycle loses its link therefore follows the iteration
							// order of dnToVisibleGroupMap, a HashMap.
							resolveMembers (
								dnToUserMap, dnToVisibleGroupMap, groupDnToMemberDnsMap, groupMembersMap, group, 
								members, new HashSet<LdapName> (), duplicateResultDNs, invalidResultDNs, memberDN);
						}
					}
				}
				
				// The group is added even if it has no members
				groupMembersMap.put (group, members);
			}
			return groupMembersMap;
		}

		/**
		 * Returns a map of DN to LDAP visible groups
		 * @param ldapConfig
		 * @param ldapContext
		 * @param duplicateResultDNs
		 * @param invalidResultDNs
		 * @return a map of DN to LDAP group
		 */
		private Map<LdapName, LdapGroup> loadGroups (
			LdapConfig ldapConfig, LdapContext ldapContext, Set<LdapName> duplicateResultDNs, Set<LdapName> invalidResultDNs)
		{
			// Preparation: get groups to synchronize (includes DN expansion)
			List<LdapName> groupsToSynchronize = getGroupsToSynchronize (ldapConfig, ldapContext);
			
			// Create group factory
			LdapGroupFactory groupFactory = new LdapGroupFactory (ldapConfig, m_collapseDomains);

			// Get the search filter and the standard group attributes (without the member attribute)
			String groupSearchFilter = ldapConfig.getGroupSearchFilter (); 							// The group search filter is used as-is
			// The member attribute is not requested, since members are found by separate memberOf
			// searches.
			String[] groupAttributes = getGroupAttributes (ldapConfig, true, false);

			// Finalizing list of groups: look up the groups in each group/container on the list
			s_log.debug ("Finalizing the list of groups to synchronize");
			Map<LdapName, LdapGroup> dnToVisibleGroupMap = new HashMap<LdapName, LdapGroup> ();
			// Each entry serves as a search base with subtree scope. A container yields every
			// group beneath it, and a group DN yields that group if it passes the filter. A group
			// reached through two entries is stored once under its DN.
			for (LdapName groupToSynchronize : groupsToSynchronize)
			{
				String searchContext = groupToSynchronize.toString ();

				// Call the server
				Set<LdapGroup> groups = lookupPrincipals (ldapConfig, ldapContext, searchContext, groupSearchFilter, groupAttributes, groupFactory);

				// Finalize the list of groups
				for (LdapGroup group : groups)
				{
					s_log.debug ("Finalizing the list of groups to synchronize: synchronizing group " + group.getDistinguishedName ());
					dnToVisibleGroupMap.put (group.getDistinguishedName (), group);
				}
			}

			// Check for invalid groups
			int invalidGroupCount = groupFactory.getInvalidCount ();
			// With no groups left, the error is logged and loading continues with an empty map.
			if (dnToVisibleGroupMap.size () == 0)
			{
				// Oops! We lost all groups (suspicious configuration)
				s_log.error ("All groups to synchronize are invalid: review the settings for the LDAP configuration " + ldapConfig.getId ());
			}
			else if (invalidGroupCount > 0)
			{
				s_log.warn ("Skipped #" + invalidGroupCount + " invalid groups: review the settings for the LDAP configuration " + ldapConfig.getId ());
			}

			// Keep track of the DN of duplicate results
			duplicateResultDNs.addAll (groupFactory.getDuplicateResults ());

			// Keep track of the DN of invalid results
			invalidResultDNs.addAll (groupFactory.getInvalidResults ());
			
			return dnToVisibleGroupMap;
		}

		/**
		 * Gets the list of groups to synchronize, used by both algorithms (member and memberof). 
		 * Supports DN and asterisk (*) expansion.
		 * @param ldapConfig
		 * @param ldapContext
		 * @return the list of groups to synchronize
		 */
		private List<LdapName> getGroupsToSynchronize (LdapConfig ldapConfig, LdapContext ldapContext)
		{
			List<String> groupsToSynchronize = ldapConfig.getGroupsToSynchronize ();
			if (CollectionUtil.isEmpty (groupsToSynchronize))
			{
				// Groups to synchronize is empty, hence all groups must be synchronized
				s_log.debug ("Preparing list of groups to synchronize: synchronizing all groups");
				// The cached context names are returned as they are, not copied, so callers must
				// only read this list. Every context is then searched for groups.
				return ldapConfig.getLdapNames ();
			}

			List<LdapName> groupDNsToSynchronize = new ArrayList<LdapName>(groupsToSynchronize.size ());
			DistinguishedNameFactory dnFactory = new DistinguishedNameFactory ();
			// An empty attribute array asks the server for no attributes, since only DNs are
			// needed.
			String[] requestedAttributes = new String[] {};
			// Each entry is either a DN, recognized by an equals sign after its first character,
			// or a plain account name such as Sales. Invalid DNs and unknown account names are
			// dropped, so the returned list can be empty even when the configured list is not.
			for (String groupToSynchronize : groupsToSynchronize)
			{
				// An '=' after the first character means the entry is a DN
				if (groupToSynchronize.indexOf(61) > 0)
				{
					LdapName name;
					try
					{
						name = new LdapName (groupToSynchronize);
					}
					catch (InvalidNameException e)
					{
						// The DN is invalid
						s_log.debug ("Creating list of groups to synchronize: skipping group/container with invalid DN: " + groupToSynchronize);
						continue;
					}

					// Index 0 of an LdapName is the rightmost RDN, so size - 1 selects the
					// leftmost, most specific one. For cn=Sales*,ou=Groups,dc=example,dc=com the
					// index is 3, the RDN is cn=Sales*, and getPrefix(3) below gives
					// ou=Groups,dc=example,dc=com.
					int rdnIndex = name.size ()-1;

					Rdn rdn = name.getRdn (rdnIndex);
					// Only a wildcard in that leftmost RDN triggers a search; an asterisk in any
					// other RDN stays part of a literal DN.
					if (rdn.toString ().indexOf ("*") < 0)
					{
						// No wildcard character in the last RDN of the DN: it must be the group
						s_log.debug ("Creating list of groups to synchronize: synchronizing group/container " + groupToSynchronize);
						groupDNsToSynchronize.add (name);
						continue;
					}
					
					// Wildcard character found in last RDN: perform a lookup below the prefix, filter is built from rdn and config filter
					s_log.debug ("Looking up groups matching the group DN expression " + groupToSynchronize);
					String searchContext = name.getPrefix (rdnIndex).toString ();
					// For the example above this builds (&(<group filter>)(cn=Sales*)) with the
					// wildcard left active. With subtree scope, every group below the parent whose
					// cn starts with Sales is found.
					String searchFilter = getSearchFilter (ldapConfig.getGroupSearchFilter (), rdn.getType ().toString (), rdn.getValue ().toString (), true);
					Set<LdapName> groupDNs = lookupPrincipals (ldapConfig, ldapContext, searchContext, searchFilter, requestedAttributes, dnFactory);
					if (CollectionUtil.isEmpty (groupDNs))
					{
						// Nothing found: handle the group DN expression as a plain group entry
						s_log.warn ("Preparing list of groups to synchronize: group DN expression " + groupToSynchronize + " does not resolve to any groups, handling it as a group/container instead");
						// With no match, the expression itself is kept and is later used as a
						// search base as it stands.
						groupDNsToSynchronize.add (name);
						continue;
					}
					
					// The lookup was successful: add all groups to list
					for (LdapName groupDN : groupDNs)
					{
						s_log.debug ("Preparing list of groups to synchronize: synchronizing group " + groupDN + " matching group DN expression " + groupToSynchronize);
						groupDNsToSynchronize.add (groupDN);
					}
				}
				else
				{
					// Not a DN: look up the account name in the configured containers
					s_log.debug ("Looking up DN for group account " + groupToSynchronize);
					String groupSearchFilter = ldapConfig.getGroupSearchFilter ();
					String groupNameAttribute = ldapConfig.getGroupNameAttribute ();
					// Wildcards are allowed here as well, so an account name such as Sales*
					// selects every matching group in all configured contexts.
					String searchFilter = getSearchFilter (groupSearchFilter, groupNameAttribute, groupToSynchronize, true);
					Set<LdapName> groupDNs = lookupPrincipals (ldapConfig, ldapContext, searchFilter, requestedAttributes, dnFactory);
					if (CollectionUtil.isEmpty (groupDNs))
					{
						s_log.warn ("Preparing list of groups to synchronize: skipping group with account name " + groupToSynchronize + 
								" as the account cannot be found in any of the configured context names");
						continue;
					}
					
					// The lookup was successful: add all groups to list (note that only one match is typically expected)
					for (LdapName groupDN : groupDNs)
					{
						s_log.debug ("Preparing list of groups to synchronize: synchronizing group " + groupDN + " matching account name " + groupToSynchronize);
						groupDNsToSynchronize.add (groupDN);
					}
				}
			}

			return groupDNsToSynchronize;
		}

		/**
		 * Gets the array of attributes usded when reading groups.
		 * @param ldapConfig the LDAP configuration
		 * @param includeStandardAttributes whether standard (name, displayname and email) groups attributes are included
		 * @param includeMemberAttribute whether the member attribute is included
		 * @return an array of attribute names
		 */
		private String[] getGroupAttributes (LdapConfig ldapConfig, boolean includeStandardAttributes, boolean includeMemberAttribute)
		{
			if (includeStandardAttributes && includeMemberAttribute)
			{
				// All attributes
				return new String[] {
					ldapConfig.getGroupNameAttribute (),
					ldapConfig.getGroupDisplayNameAttribute (),
					ldapConfig.getEmailAttribute (),
					ldapConfig.getMemberAttribute (),
				};
			}
			else if (includeStandardAttributes && !includeMemberAttribute)
			{
				// All attributes except member
				return new String[] {
					ldapConfig.getGroupNameAttribute (),
					ldapConfig.getGroupDisplayNameAttribute (),
					ldapConfig.getEmailAttribute (),
				};
			}
			else if (!includeStandardAttributes && includeMemberAttribute)
			{
				// Member only
				return new String[] {
					ldapConfig.getMemberAttribute (),
				};
			}
			else
			{
				// No attributes
				return new String[] {};
			}
		}

		/**
		 * Resolves the members of a group and populates {@code groupDnToMemberDnMap} (and {@code dnToUserMap} when users are filtered by groups).
		 * Method used with {@code memberof} attribute.
		 * @param ldapConfig the LDAP configuration
		 * @param ldapContext the LDAP context
		 * @param dnToUserMap the map of users
		 * @param visibleGroupDNs the set of visible groups DNs
		 * @param groupDnToMemberDnMap the map of DN to member
		 * @param invalidResults
		 * @param groupDN the group DN
		 * @param expandedGroupDns the set of group dns which are being expanded
		 */
		private void loadGroupMembersUsingMemberOfAttribute (
			LdapConfig ldapConfig, LdapContext ldapContext, Map<LdapName, LdapUser> dnToUserMap, 
			Set<LdapName> visibleGroupDNs, Map<LdapName, Set<LdapName>> groupDnToMemberDnMap, Set<LdapName> invalidResults,
			LdapName groupDN, Set<LdapName> expandedGroupDns)
		{
			// Create the mutable list of members
			Set<LdapName> memberDNs = new HashSet<LdapName> ();

			// In this algorithm, the search filter is built from the DN of the group, not its account name
			String memberOfAttribute = ldapConfig.getMemberAttribute ();
			String[] returnAttributes;
			// When users are filtered by groups, the member users found here are the only users
			// loaded, so their full attributes are requested. Otherwise the users are already
			// loaded and only DNs are needed.
			if (ldapConfig.isFilterUsersByGroupsEnabled ())
			{
				returnAttributes = ldapConfig.getUserAttributes ();
			}
			else
			{
				returnAttributes = new String[0]; // Only the DNs are needed
			}

			// Perform the query for member users
			s_log.trace ("Looking up direct member users of group " + groupDN);
			String userSearchFilter = ldapConfig.getUserSearchFilter ();
			// In this mode the configured member attribute names the attribute pointing from a
			// member to its group. The result is, for example, (&(<user
			// filter>)(memberOf=cn=Sales,ou=Groups,dc=example,dc=com)). Wildcards in the DN are
			// escaped because the three-argument overload is used.
			String memberUserSearchFilter = getSearchFilter (userSearchFilter, memberOfAttribute, groupDN.toString ());
			if (ldapConfig.isFilterUsersByGroupsEnabled ())
			{
				// Load users individually 
				LdapUserFactory userFactory =  new LdapUserFactory (ldapConfig, m_collapseDomains);
				Set<LdapUser> memberUsers = lookupPrincipals (ldapConfig, ldapContext, memberUserSearchFilter, returnAttributes, userFactory);
				for (LdapUser memberUser : memberUsers)
				{
					LdapName memberUserDN = (LdapName)memberUser.getDistinguishedName (); 
					s_log.trace ("Found member user " + memberUserDN);
					// Users found through any group, including hidden ones being expanded, are
					// added to the shared user map.
					dnToUserMap.put (memberUserDN, memberUser);
					memberDNs.add (memberUserDN);
				}
			}
			else
			{
				DistinguishedNameFactory dnFactory = new DistinguishedNameFactory ();
				Set<LdapName> memberUserDNs = lookupPrincipals (ldapConfig, ldapContext, memberUserSearchFilter, returnAttributes, dnFactory);
				for (LdapName memberUserDN : memberUserDNs)
				{
					s_log.trace ("Found member user " + memberUserDN);
					memberDNs.add (memberUserDN);
				}
			}

			// Perform the query for member nested groups
			if (!Boolean.TRUE.equals (ldapConfig.getIgnoreMemberGroups ()))
			{
				s_log.trace ("Looking up direct member groups of group " + groupDN);
				String groupSearchFilter = ldapConfig.getGroupSearchFilter ();
				String memberGroupSearchFilter = getSearchFilter (groupSearchFilter, memberOfAttribute, groupDN.toString ());

				DistinguishedNameFactory dnFactory = new DistinguishedNameFactory ();
				
				// Build the set of unique search contexts: base contexts plus visible contexts which are not 
				// already included in the base contexts.
				List<String> searchContexts = new ArrayList<String> (ldapConfig.getContextNames ());
				// Visible group DNs outside the configured contexts are added as extra search
				// bases, so member groups stored beneath them are still found. DNs already inside
				// a context are left out so the same subtree is not searched twice.
				for (LdapName visibleGroupDN : visibleGroupDNs)
				{ 
					// Add visible group DN unless it is already contained in configured contexts (prefix)
					if (!isInContext (ldapConfig, visibleGroupDN))
					{
						searchContexts.add (visibleGroupDN.toString ());
					}
				}
				
				// Call the server and add the DN of each member group
				Set<LdapName> memberGroupDNs = lookupPrincipals (ldapConfig, ldapContext, searchContexts, memberGroupSearchFilter, returnAttributes, dnFactory);
				
				for (LdapName memberGroupDN : memberGroupDNs)
				{
					// invalidResults already holds the invalid visible groups, because loadGroups
					// runs before any expansion. An invalid group found as a member is dropped
					// with all of its members.
					if (invalidResults.contains (memberGroupDN))
					{
						s_log.warn ("Skipping invalid group with DN '" + memberGroupDN + "' and all of its members");
					}
					else if (groupDN.equals (memberGroupDN))
					{
						s_log.trace ("Skipping self when expanding groups recursively");
					}
					else if (visibleGroupDNs.contains (memberGroupDN))
					{
						// The member group is visible: add it to the map
						s_log.trace ("Found member group " + memberGroupDN);
						// Visible groups are kept as a single DN and not flattened; resolveMembers
						// turns them into group members later.
						memberDNs.add (memberGroupDN);
					}
					else
					{
						// Group is hidden: expand it unless it is already being expanded or has been expanded,
						// then substitute it with its members
						if (expandedGroupDns.contains (memberGroupDN))
						{
							// The group is still being expanded higher up, so it has no stored
							// members yet and contributes nothing here. This is what ends cycles
							// among hidden groups.
							s_log.trace ("Ignoring member group " + memberGroupDN + ", because it is already being expanded");
						}
						else if (!groupDnToMemberDnMap.containsKey (memberGroupDN))
						{
							// expandedGroupDns marks only the groups on the current recursion
							// path: the DN is added before the call and removed after it. A group
							// expanded in another branch is skipped by the containsKey check
							// instead, because its result is already stored.
							s_log.trace ("Expanding member group " + memberGroupDN);
							expandedGroupDns.add (memberGroupDN);
							loadGroupMembersUsingMemberOfAttribute (
								ldapConfig, ldapContext, dnToUserMap, visibleGroupDNs, groupDnToMemberDnMap,
								invalidResults, memberGroupDN, expandedGroupDns);
							expandedGroupDns.remove (memberGroupDN);
						}
						
						// Append hidden group members
						Set<LdapName> memberGroupMemberDNs = groupDnToMemberDnMap.get (memberGroupDN);
						if (!CollectionUtil.isEmpty (memberGroupMemberDNs))
						{
							// A hidden group is replaced by its flattened members, which can
							// include users, visible group DNs and members of deeper hidden
							// groups.
							memberDNs.addAll (memberGroupMemberDNs);
						}
					}
				}
			}

			// Finally, keep track of the found members
			groupDnToMemberDnMap.put (groupDN, memberDNs);
		}

		/**
		 * Gets the value of a given attribute.
		 * @param result the search result
		 * @param attributeName the attribute name
		 * @return the value of the attribute, or {@code null} of the attribute doesn't exist.
		 * @throws NamingException
		 */
		public static String getAttributeValue (SearchResult result, String attributeName) throws NamingException
		{
			Map<String, List<String>> attributesMap = getAttributes (result);
			return getAttributeValue (attributesMap, attributeName);
		}

		/**
		 * Returns the {@link Attributes} decoded into a more convenient structure such as a map, or {@code null} if no {@link Attributes} are supplied.
		 * @param result the search result
		 * @return {@link Map} of attribute name and values
		 * @throws NamingException
		 */
		private static Map<String, List<String>> getAttributes (SearchResult result) throws NamingException
		{
			Attributes attributes = result.getAttributes ();
			Map<String, List<String>> attributesMap;
			
			// No attributes gives null rather than an empty map; getAttributeValue treats null as
			// no value.
			if (attributes.size () == 0)
			{
				// No attributes returned
				attributesMap = null;
			}
			else
			{
				attributesMap = new HashMap<String, List<String>> (); 
				NamingEnumeration<? extends Attribute> attributesEnum = attributes.getAll ();
				try
				{
					while (attributesEnum.hasMore ())
					{
						Attribute attribute = attributesEnum.next ();
						String attributeName = attribute.getID ();
						List<String> attributeValues = null;
						
						NamingEnumeration<?> valuesEnum = attribute.getAll ();
						try
						{
							while (valuesEnum.hasMore())
							{
								Object value = valuesEnum.next ();
								if (value != null)
								{
									if (attributeValues == null)
									{
										attributeValues = new ArrayList<String> ();
									}

									attributeValues.add (value.toString ());
								}
							}
						}
						finally
						{
							// Closed in finally so the enumeration is released even when reading a
							// value fails.
							LdapContextFactory.close (valuesEnum);
						}
						
						// An attribute whose values are all null is left out, so it reads the same
						// as an absent one; a stored list is never empty.
						if (attributeValues != null)
						{
							// Names are stored in lower case with Locale.ENGLISH, so displayName
							// and DISPLAYNAME both become displayname whatever case the server
							// returns. The default locale cannot alter the letters.
							attributesMap.put (attributeName.toLowerCase (Locale.ENGLISH), attributeValues);
						}
					}
				}
				finally
				{
					LdapContextFactory.close (attributesEnum);
				}
			}
			
			return attributesMap;
		}

		/**
		 * Returns attribute value for a given attribute name.
		 * @param attributesMap the attributes map
		 * @param attributeName the attribute name
		 * @return attribute value or {@code null} if not found
		 */
		private static String getAttributeValue (Map<String, List<String>> attributesMap, String attributeName)
		{
			if (attributesMap == null)
			{
				return null;
			}
			// The name is lowered the same way as the stored keys.
			List<String> values = attributesMap.get (attributeName.toLowerCase (Locale.ENGLISH));				
			// Only the first value of a multi-valued attribute is returned. The list is never
			// empty because it is created with its first value.
			return values != null ? values.get (0) : null;
		}

		/**
		 * Returns a search filter (`nameAttribute`=`name`), combined as
      * <code>(&(`baseFilter`)(`nameAttribute`=`name`))</code> if {@code baseFilter} is non-empty. Wildcards in {@code name} are escaped.
		 * @param baseFilter the base filter
		 * @param nameAttribute the name attribute
		 * @param name the name
		 * @return the search filter
		 */
		private String getSearchFilter (String baseFilter, String nameAttribute, String name)
		{
			// Wildcards in the name are always escaped through this overload.
			return getSearchFilter (baseFilter, nameAttribute, name, false);
		}
			
		/**
		 * Returns a search filter (`nameAttribute`=`name`), combined as
      * <code>(&(`baseFilter`)(`nameAttribute`=`name`))</code> if {@code baseFilter} is non-empty.
		 * @param baseFilter the base filter, may be empty
		 * @param nameAttribute the name attribute
		 * @param name the name
		 * @param allowWildcards whether wildcards are allowed in the {@code name}, if it's becoming part of the generated search filter
		 * @return the search filter
		 */
		private String getSearchFilter (String baseFilter, String nameAttribute, String name, boolean allowWildcards)
		{
			String filter = "";
 
			// Create (`nameAttribute`=`name`)  subfilter
			if (!StringUtil.isEmpty (name))
			{
				// With allowWildcards false, an asterisk in the name is escaped and matched
				// literally; with true it stays a wildcard, as in cn=Sales*.
				filter = "(" + nameAttribute + "=" + LdapUtilities.escapeSearchFilterValue (name, allowWildcards) + ")";
			}
			
			// Create <code>&(`baseFilter`)(`nameAttribute`=`name`)</code> or (`baseFilter`)
			// or just (`nameAttribute`=`name`)
			if (!StringUtil.isEmpty (baseFilter))
			{
				// An empty name leaves only (baseFilter). When both are empty the result is the
				// empty string, which fixSearchFilter rejects, so the search returns no results.
				if (StringUtil.isEmpty (filter))
				{
					filter = "(" + baseFilter + ")";
				}
				else
				{
					// baseFilter is wrapped in its own parentheses here, so it is expected without
					// outer ones. objectClass=group, attribute cn and name Sales give
					// (&(objectClass=group)(cn=Sales)).
					filter = "(&(" + baseFilter + ")" + filter + ")";
				}
			}
			
			return filter;
		}

		/**
		 * Resolves the member and populates {@code members}.
		 * @param dnToUserMap the map of DN to member User
		 * @param dnToVisibleGroupMap the map of DN to member Group
		 * @param groupDnToMemberDnsMap the map of DN to member
		 * @param groupMembersMap the map of group to members
		 * @param parentGroup the group
		 * @param members the mutable set of members
		 * @param processedGroupDNs the set of processed group DNs
		 * @param duplicateResultDNs
		 * @param invalidResultDNs
		 * @param memberDN a member DN
		 */
		@SuppressWarnings("boxing")
		private void resolveMembers (
         Map<LdapName, LdapUser> dnToUserMap, Map<LdapName, LdapGroup> dnToVisibleGroupMap,
			Map<LdapName, Set<LdapName>> groupDnToMemberDnsMap, Map<LdapGroup, Set<LdapAccount>> groupMembersMap, 
			LdapGroup parentGroup, Set<LdapAccount> members, Set<LdapName> processedGroupDNs, 
			Set<LdapName> duplicateResultDNs, Set<LdapName> invalidResultDNs, LdapName memberDN)
		{
			s_log.trace ("Resolving member for group " + parentGroup);
			// The checks run in this order: invalid, duplicate, user, visible group, hidden group
			// already on the current path, then hidden group to expand. Invalid and duplicate DNs
			// are rejected first, even when they also appear in the user map.
			if (invalidResultDNs.contains (memberDN))
			{
				// This log message rightly reports invalid members in the groups referred by parent group
				s_log.warn ("Skipping invalid member with DN '" + memberDN + "'");
			}
			else if (duplicateResultDNs.contains (memberDN))
			{
				// This log message rightly reports duplicate members in the groups referred by parent group
				s_log.warn ("Skipping member with DN '" + memberDN + "', because it is a duplicate account");
			}
			else if (dnToUserMap.containsKey (memberDN))
			{
				// The member attribute is a user: we add the corresponding user to the set of members
				LdapUser memberUser = dnToUserMap.get (memberDN);
				s_log.trace ("Adding member user " + memberUser + " to group " + parentGroup);
				// members is the caller's set and is filled here by side effect. Recursive calls
				// add to the same set, so a hidden group's users land directly in parentGroup.
				members.add (memberUser);
			}
			else if (dnToVisibleGroupMap.containsKey (memberDN))
			{
				// The member attribute is a visible group: we add the corresponding group to the set of members (unless there's a loop)
				LdapGroup memberGroup = dnToVisibleGroupMap.get (memberDN);
				// isMemberRecursively asks whether parentGroup is already reachable from
				// memberGroup among the groups stored so far. If so, adding memberGroup would
				// close a cycle, and the link is dropped. It also catches memberGroup being
				// parentGroup itself.
				if (!isMemberRecursively (groupMembersMap, memberGroup, parentGroup))
				{
					// OK, no loop identified: group is added to members
					s_log.trace ("Adding member group " + memberGroup + " to group " + parentGroup);
					members.add (memberGroup);
				}
				else
				{
					// Introducing a group cycle is not allowed: we break the membership of the existing group in parent group (two-way links)
					s_log.trace ("Preventing a group cycle by breaking up membership of " + memberGroup + " in " + parentGroup);
				}
			}
			else if (processedGroupDNs.contains (memberDN))
			{
				// Processing of the group has started in this branch (group cycle): we skip it
			}
			else
			{
				// Group is not visible: we substitute it with each of its own members, which have been stored in the group DN map
				processedGroupDNs.add (memberDN);
				// processedGroupDNs holds only the hidden groups on the current substitution path:
				// the DN is added before recursing and removed afterwards. A hidden group reached
				// along two separate paths is expanded twice, and the member set absorbs the
				// repeats.
				Set<LdapName> subMemberDNs = groupDnToMemberDnsMap.get (memberDN);
				// Null when the DN is neither a known user, a visible group, nor a hidden group
				// whose members were loaded, for example a member outside every configured
				// context.
				if (subMemberDNs == null)
				{
					s_log.warn ("Skipping stale member with DN '" + memberDN + "'");							
				}
				else
				{
					for (LdapName subMemberDN : subMemberDNs)
					{
						s_log.trace ("Substituting non-visible group " + memberDN + " with its members");							
						resolveMembers (
							dnToUserMap, dnToVisibleGroupMap, groupDnToMemberDnsMap, groupMembersMap, 
							parentGroup, members, processedGroupDNs, duplicateResultDNs, invalidResultDNs, subMemberDN);
						s_log.trace ("...done substituing non-visible group " + memberDN + " with its members");
					}
				}
				processedGroupDNs.remove (memberDN);
			}
		}

		/**
		 * Tests whether {@code otherGroup} is a member of {@code parentGroup}, including indirect (recursive) membership.
		 * @param groupMembersMap map of collected member dns per group
		 * @param parentGroup the parent group
		 * @param otherGroup thew other group
		 * @return {@code true} if {@code otherGroup} is a member of {@code parentGroup}, {@code false} otherwise
		 */
		private boolean isMemberRecursively (Map<LdapGroup, Set<LdapAccount>> groupMembersMap, LdapGroup parentGroup, LdapGroup otherGroup)
		{
			// The parent group is the same group
			if (parentGroup.equals (otherGroup))
			{
				return true;
			}

			// Find the set of members in parent group
			Set<LdapAccount> members = groupMembersMap.get (parentGroup);
			// Null when parentGroup has not been resolved yet; its links are then unknown and
			// count as no membership.
			if (members != null)
			{
				// Check if it contains the other group
				if (members.contains (otherGroup))
				{
					return true;
				}

				// Check if any of the members is a group which stands for the other
				for (LdapAccount member : members)
				{
					if (member instanceof LdapGroup)
					{
						LdapGroup subGroup = (LdapGroup)member; 
						if (isMemberRecursively (groupMembersMap, subGroup, otherGroup))
						{
							return true;
						}
					}
				}
			}

			return false;			
		}

		/**
		 * Returns a map of groups to members (using the {@code member} attribute).
		 * @param ldapConfig the LDAP configuration
		 * @param ldapContext the LDAP context
		 * @param dnToUserMap the map of user DN to user
		 * @param duplicateResultDNs
		 * @param invalidResultDNs
		 * @return the map of group to members
		 */
		@SuppressWarnings("boxing")
		private Map<LdapGroup, ? extends Set<LdapAccount>> loadGroupMembersMapUsingMemberAttribute (
			LdapConfig ldapConfig, LdapContext ldapContext, Map<LdapName, LdapUser> dnToUserMap, 
			Set<LdapName> duplicateResultDNs, Set<LdapName> invalidResultDNs)
		{
			// One set of factories serves the whole recursive load, so invalid and duplicate
			// results are collected across all groups.
			LdapObjectFactory ldapObjectFactory = new LdapObjectFactory ();
			LdapGroupFactory groupFactory = new LdapGroupFactory (ldapConfig, m_collapseDomains);
			LdapUserFactory userFactory = new LdapUserFactory (ldapConfig, m_collapseDomains);
			boolean ignoreMemberGroups = Boolean.TRUE.equals (ldapConfig.getIgnoreMemberGroups ());
			List<LdapName> groupOrContainerDNs = getGroupsToSynchronize (ldapConfig, ldapContext);

			// All visible groups must be available to groups when computing membership
			Map<LdapName, LdapGroup> dnToVisibleGroupMap = new HashMap<LdapName, LdapGroup> ();
			
			Map<LdapName, Set<LdapName>> groupDnToMemberDNsMap = new HashMap<LdapName, Set<LdapName>> ();

			// Load groups
			for (LdapName groupOrContainerDN : groupOrContainerDNs)
			{
				// Top-level entries are loaded as visible; nested groups found along the way are
				// loaded as hidden.
				loadGroupsAndMembers (
					ldapConfig, ldapContext, ldapObjectFactory, groupFactory, userFactory, ignoreMemberGroups,
					dnToUserMap, duplicateResultDNs, invalidResultDNs, dnToVisibleGroupMap, groupDnToMemberDNsMap,
					groupOrContainerDNs, groupOrContainerDN, true);
			}

			// Sort groups by name and skip duplicate names
			Map<LdapGroup, Set<LdapAccount>> groupMembersMap = new HashMap<LdapGroup, Set<LdapAccount>> ();
			// A TreeMap is used so that values() later yields groups sorted by composite name. Of
			// several groups with the same domain and account name, the one met first in the
			// HashMap iteration is kept.
			TreeMap<String, LdapName> compositeNameToGroupDnMap = new TreeMap<String, LdapName> ();
			for (Entry<LdapName, LdapGroup> groupEntry : dnToVisibleGroupMap.entrySet ())
			{
				LdapName groupDN = groupEntry.getKey ();
				LdapGroup group = groupEntry.getValue ();

				// Skip duplicate groups with identical domain and account name
				String compositeName = LdapDomainName.format (group.getAccountName (), group.getDomainName ());
				if (compositeNameToGroupDnMap.containsKey (compositeName))
				{
					s_log.trace ("Skipping duplicate group " + groupDN);
				}
				else
				{
					compositeNameToGroupDnMap.put (compositeName, groupDN);
				}
			}

			// Check for invalid groups
			int invalidGroupCount = groupFactory.getInvalidCount ();
			if (compositeNameToGroupDnMap.size () == 0)
			{
				// Oops! We lost all groups (suspicious configuration)
				s_log.error ("All groups to synchronize are invalid: review the settings for the LDAP configuration " + ldapConfig.getId ());
			}
			else if (invalidGroupCount > 0)
			{
				s_log.warn ("Skipped #" + invalidGroupCount + " invalid groups: review the settings for the LDAP configuration " + ldapConfig.getId ());
			}

			// Keep track of the DN of duplicate results
			duplicateResultDNs.addAll (groupFactory.getDuplicateResults ());

			// Keep track of the DN of invalid results
			invalidResultDNs.addAll (groupFactory.getInvalidResults ());
			
			
			// OK, now we know the groups which should synchronized (visible and distinct names)
			// We will walk through each of these groups and add valid visible members
			s_log.debug ("Creating group map");
			for (LdapName groupDN : compositeNameToGroupDnMap.values ())
			{
				LdapGroup group = dnToVisibleGroupMap.get (groupDN);

				// Create the set of members (could be empty)
				Set<LdapAccount> members = new HashSet<LdapAccount> ();
				Set<LdapName> memberDNs = groupDnToMemberDNsMap.get (groupDN);
				if (!CollectionUtil.isEmpty (memberDNs))
				{
					for (LdapName memberDN : memberDNs)
					{
						if (groupDN.equals (memberDN))
						{
							s_log.debug ("Skipping adding group " + groupDN + " to itself");
						}
						else
						{
							// groupMembersMap only holds groups resolved earlier in this loop, so
							// in a cycle from A to B and back the group resolved second loses its
							// link. Iterating the TreeMap values resolves groups in composite-name
							// order, which makes that choice the same on every run.
							resolveMembers (
								dnToUserMap, dnToVisibleGroupMap, groupDnToMemberDNsMap, groupMembersMap, group, 
								members, new HashSet<LdapName> (), duplicateResultDNs, invalidResultDNs, memberDN);
						}
					}
				}
				
				// The group is added even if it has no members
				groupMembersMap.put (group, members);
			}
			
			return groupMembersMap;
		}


		/**
		 * Loads the groups found in {@code groupOrContainerDN} and records their member DNs, expanding nested
		 * groups recursively.
		 * @param ldapConfig
		 * @param ldapContext
		 * @param ldapObjectFactory
		 * @param groupFactory
		 * @param userFactory
		 * @param ignoreMemberGroups
		 * @param dnToUserMap
		 * @param duplicateResultDNs
		 * @param invalidResultDNs
		 * @param dnToVisibleGroupMap
		 * @param groupDnToMemberDNsMap
		 * @param groupOrContainerDNs
		 * @param groupOrContainerDN
		 * @param visible whether the loaded groups are visible
		 */
		private void loadGroupsAndMembers (
			LdapConfig ldapConfig, LdapContext ldapContext, LdapObjectFactory ldapObjectFactory, 
			LdapGroupFactory groupFactory, LdapUserFactory userFactory, boolean ignoreMemberGroups, 
			Map<LdapName, LdapUser> dnToUserMap, Set<LdapName> duplicateResultDNs, Set<LdapName> invalidResultDNs, 
			Map<LdapName, LdapGroup> dnToVisibleGroupMap, Map<LdapName, Set<LdapName>> groupDnToMemberDNsMap, 
			List<LdapName> groupOrContainerDNs, LdapName groupOrContainerDN, boolean visible)
		{
			String memberAttribute = ldapConfig.getMemberAttribute ();

			// The search starts at groupOrContainerDN with subtree scope. A container yields every
			// group below it, and a nested group DN yields that group plus any group stored under
			// it.
			Set<LdapObject> groupObjects = loadGroupObjects (
				ldapConfig, ldapContext, ldapObjectFactory, groupOrContainerDN, visible);
			for (Iterator<LdapObject> iterator = groupObjects.iterator (); iterator.hasNext ();)
			{
				LdapObject groupObject = iterator.next ();
				// Each object is removed from the set once taken, and its reference is cleared
				// below. This lets the decoded attributes of groups already handled be reclaimed
				// while recursion loads further groups.
				iterator.remove ();

				LdapName groupDN = (LdapName)groupObject.getDistinguishedName ();

				if (visible)
				{
					LdapGroup group = groupFactory.createResultObject (groupDN, groupObject.getAttributes ());
					// An invalid visible group is skipped together with its members. Its DN
					// reaches invalidResultDNs only after the caller has finished the whole load.
					if (group == null)
					{
						s_log.warn ("Skipping invalid group with DN '" + groupDN + "' and all of its members");
						continue;
					}
					s_log.trace ("Loaded visible group " + groupDN);
					dnToVisibleGroupMap.put (groupDN, group);
				}
				else
				{
					s_log.trace ("Loaded hidden nested group " + groupOrContainerDN);
				}

				List<String> loadedMemberAttributeValues = groupObject.getAttributeValues (memberAttribute);
				groupObject = null; // Help garbage-collector to clean out the ldapObject as soon as possible

				// Create the set of members (could be empty)
				Set<LdapName> memberDNs;

				// Groups without members still get an entry, so the DN counts as known and is
				// neither queried as a user nor expanded a second time.
				if (CollectionUtil.isEmpty (loadedMemberAttributeValues))
				{
					s_log.trace ("Group " + groupOrContainerDN + " has no members");
					memberDNs = new HashSet<LdapName> ();
					groupDnToMemberDNsMap.put (groupDN, memberDNs);
					continue;
				}

				// Create the mutable list of members
				memberDNs = new HashSet<LdapName> ();
				// The entry is stored before the member values are read. When a nested group
				// refers back to this one, the recursion finds the key at the hidden-group branch
				// and stops instead of loading it again. The stored key also keeps this DN from
				// being looked up as a user at the filter-by-groups check.
				groupDnToMemberDNsMap.put (groupDN, memberDNs);

				for (String memberAttributeValue : loadedMemberAttributeValues)
				{
					LdapName memberDN;
					try
					{
						memberDN = new LdapName (memberAttributeValue);
					}
					catch (InvalidNameException e)
					{
						// Log and skip invalid member name
						s_log.warn ("Skipping member reference to invalid DN " + memberAttributeValue, e);
						continue;
					}

					// Load the member user if users are filtered by groups and the member is not known yet
					if (ldapConfig.isFilterUsersByGroupsEnabled ()
               && !groupDnToMemberDNsMap.containsKey (memberDN) && !duplicateResultDNs.contains (memberDN) && !invalidResultDNs.contains (memberDN))
					{
						// Load single user from the directory
						LdapUser user = loadUser (ldapConfig, ldapContext, userFactory, memberDN);
						// Null when no entry at or below memberDN passes the user filter; the DN
						// then continues to the group checks below.
						if (user != null)
						{
							s_log.trace ("Found member user " + memberDN);
							dnToUserMap.put (memberDN, user);							
						}
					}

					// The checks run in this order: known user, duplicate, invalid, member groups
					// ignored, self, visible group, already loaded hidden group, group under a
					// configured context, group under a group container, otherwise skipped. A DN
					// that is a user therefore never reaches the group branches.
					if (dnToUserMap.containsKey (memberDN))
					{
						// Add the visible user to the set of members
						s_log.trace ("Adding member user " + memberDN + " to group " + groupDN);
						memberDNs.add (memberDN);
					}
					else if (duplicateResultDNs.contains (memberDN))
					{
						s_log.trace ("Skipping member " + memberDN + " of group " + groupDN + ", because it's a duplicate account");
					}
					else if (invalidResultDNs.contains (memberDN))
					{
						s_log.trace ("Skipping invalid member " + memberDN + " of group " + groupDN);
					}
					else if (ignoreMemberGroups)
					{
						s_log.trace ("Skipping member group " + memberDN + " of group " + groupDN + " because we're ignoring member groups");						
					}
					else if (groupDN.equals (memberDN))
					{
						s_log.trace ("Skipping self when expanding groups recursively");
					}
					else if (groupOrContainerDNs.contains (memberDN) || dnToVisibleGroupMap.containsKey (memberDN))
					{
						// Add the visible group to the set of members
						s_log.trace ("Adding visible external member group " + memberDN + " to group " + groupDN);
						// groupOrContainerDNs.contains recognizes a configured group even before
						// the top-level loop has loaded it. Only the exact DN matches here, not
						// entries beneath a container.
						memberDNs.add (memberDN);
					}
					else if (groupDnToMemberDNsMap.containsKey (memberDN))
					{
						// Append hidden group members, skip recursive inclusion
						s_log.trace ("Adding invisible external member group " + memberDN + " to group " + groupDN);
						// The group is already loaded, or is being loaded further up the
						// recursion, so only its DN is recorded. Not recursing again is what ends
						// membership cycles in this algorithm.
						memberDNs.add (memberDN);
					}
					else if (isInContext (ldapConfig, memberDN))
					{
						// Expand hidden group nested in LDAP configuration contexts
						s_log.trace ("Adding unexpanded invisible external member group " + memberDN + " to group " + groupDN);
						memberDNs.add (memberDN);

						// The DN is added to memberDNs before the recursion. The recursion then
						// records this group in groupDnToMemberDNsMap, which resolveMembers later
						// uses to replace the hidden group with its members.
						loadGroupsAndMembers (
							ldapConfig, ldapContext, ldapObjectFactory, groupFactory, userFactory, ignoreMemberGroups,
							dnToUserMap, duplicateResultDNs, invalidResultDNs, dnToVisibleGroupMap, groupDnToMemberDNsMap,
							groupOrContainerDNs, memberDN, false);
					}
					else if (isInContext (groupOrContainerDNs, memberDN))
					{
						// Expand visible group nested in group containers
						s_log.trace ("Adding unexpanded visible external member group " + memberDN + " to group " + groupDN);
						memberDNs.add (memberDN);
						// Nested groups are always loaded as hidden here. A group that lies under
						// a group container is still recorded as visible by the top-level pass
						// over that container. If that pass ran earlier, the DN is already in
						// dnToVisibleGroupMap and this branch is not reached.
						loadGroupsAndMembers (
							ldapConfig, ldapContext, ldapObjectFactory, groupFactory, userFactory, ignoreMemberGroups,
							dnToUserMap, duplicateResultDNs, invalidResultDNs, dnToVisibleGroupMap, groupDnToMemberDNsMap,
							groupOrContainerDNs, memberDN, false);
					}
					else
					{
						// Skip non-configured groups (ex during the DFS search when crossing from a visible group to any other directory 
						// object external to the list of groups to synchronize)
						s_log.trace ("Member " + memberDN + " does not belong to any configured context name or group container");
					}
				}
			}
		}

		/**
		 * Loads a single user by looking up its DN.
		 * @param ldapConfig
		 * @param ldapContext
		 * @param userFactory
		 * @param memberDN
		 * @return the loaded user, or {@code null} if not found
		 */
		private LdapUser loadUser (LdapConfig ldapConfig, LdapContext ldapContext, LdapUserFactory userFactory, LdapName memberDN)
		{
			String userSearchFilter = ldapConfig.getUserSearchFilter ();
			String[] userAttributes = ldapConfig.getUserAttributes ();

			// Resolve the user from its distinguished name
			List<String> searchContexts = new ArrayList<String> (1);
			// The member DN itself is the search base with subtree scope, so entries below it that
			// pass the user filter can match as well. The first element of the unordered result
			// set is returned.
			searchContexts.add (memberDN.toString ());
			Set<LdapUser> users = lookupPrincipals (ldapConfig, ldapContext, searchContexts, userSearchFilter, userAttributes, userFactory);
			return CollectionUtil.isEmpty (users) ? null : users.iterator ().next ();
		}


		/**
		 * Looks up the group objects found in {@code groupOrContainerDN}.
		 * @param ldapConfig
		 * @param ldapContext
		 * @param ldapObjectFactory
		 * @param groupOrContainerDN 
		 * @param visible whether the standard group attributes are requested
		 * @return the found group objects
		 */
		private Set<LdapObject> loadGroupObjects (
			LdapConfig ldapConfig, LdapContext ldapContext, LdapObjectFactory ldapObjectFactory, 
			LdapName groupOrContainerDN, boolean visible)
		{
			String groupSearchFilter = ldapConfig.getGroupSearchFilter ();
			// Hidden groups request only the member attribute; visible ones also need the standard
			// attributes to build an LdapGroup.
			String[] groupAttributes = getGroupAttributes (ldapConfig, visible, true);   // Member attribute, plus standard attributes for visible groups
			String searchContext = groupOrContainerDN.toString ();

			return lookupPrincipals (ldapConfig, ldapContext, searchContext, groupSearchFilter, groupAttributes, ldapObjectFactory);
		}

		/**
		 * Creates a {@link LdapDirectory}.
		 * @param ldapConfig 
		 * @param dnToUserMap the map of DN to {@link LdapUser}
		 * @param groupToMembersMap the groups mapped to their members
		 * @return a {@link LdapDirectory}
		 */
		private LdapDirectory createLdapDirectory (
			LdapConfig ldapConfig, Map<LdapName, LdapUser> dnToUserMap, 
			Map<LdapGroup, ? extends Set<LdapAccount>> groupToMembersMap)
		{
			// Find the domain name associated with the map
			List<String> domainNames = getDomainNames (ldapConfig);

			// Convert Map<LdapName, LdapUser> to Set<LdapUser>
			Set<LdapUser> users = new HashSet<LdapUser> (dnToUserMap.values ());

			// Create the final directory data structure, where the groups contain their members and the users their memberships.
			return new LdapDirectory (
				domainNames, users, groupToMembersMap, 
				isSynchronizingUsersInMultipleLdapConfigs (), 
				isSynchronizingGroupsInMultipleLdapConfigs ());
		}

		/**
		 * Returns the domain names found in {@code ldapConfig}.
		 * @param ldapConfig the LDAP configuration
		 * @return an list of domain names, in arbitrary order
		 */
		private List<String> getDomainNames (LdapConfig ldapConfig)
		{
			List<String> domainNames = new ArrayList<String> ();
			
			// When domains are collapsed, only the internal domain name is reported and the
			// configured mappings are ignored.
			if (m_collapseDomains)
			{
				// Domain name is always TORTENEX
				domainNames.add ("TORTENEX");
			}
			else
			{
				// Find the domain name associated with the map
				Map<String, LdapDomainName> domainNameMappings = ldapConfig.getDomainNameMappings ();
				for (LdapDomainName domainName : domainNameMappings.values ())					
				{
					if (domainName == null)
					{
						s_log.warn ("LDAP configuration " + ldapConfig.getId () + " has a mapped domain name which is null (ignored)");
					}
					else
					{
						String mappedDomainName = domainName.getPreferredName ();
						domainNames.add (mappedDomainName);
					}
				}
			}

			return domainNames;
		}

		/**
		 * Returns whether more than one LDAP is predicted to create new users.
		 * @return whether more than one LDAP is predicted to create new users
		 */
		private boolean isSynchronizingUsersInMultipleLdapConfigs ()
		{
			// True whenever more than one configuration exists, whether or not they actually share
			// users.
			return m_ldapConfigs.size () > 1;
		}

		/**
		 * Returns whether more than one configured LDAP supports group synchronization.
		 * @return whether more than one configured LDAP supports group synchronization 
		 */
		private boolean isSynchronizingGroupsInMultipleLdapConfigs ()
		{
			if (m_ldapConfigs.size () <= 1)
			{
				return false;
			}
			
			int groupSynchronizationCount = 0;
			for (LdapConfig ldapConfig : m_ldapConfigs)
			{
				if (ldapConfig.isGroupSynchronizationEnabled ())
				{
					++groupSynchronizationCount;
				}
			}
			
			// Counts group synchronization over all configurations, not only the one being loaded.
			return groupSynchronizationCount > 1;
		}

		/**
		 * Performs an LDAP lookup and returns a search result (a set of distinct objects matching the query parameters) for
		 * all of the configured contexts.
		 * @param ldapConfig the LDAP configuration
		 * @param ldapContext the LDAP context
		 * @param searchFilter the search filter
		 * @param returnAttributes the attributes to return
		 * @param factory the factory used to instantiate data structures from the search result
		 * @return a non-{@code null} set of unique (non-null) decoded search results
		 */
		private <T> Set<T> lookupPrincipals (
			LdapConfig ldapConfig, LdapContext ldapContext, String searchFilter, String[] returnAttributes, 
			LdapSearcher.ResultObjectFactory<T, LdapName> factory)
		{
			List<String> searchContexts = ldapConfig.getContextNames ();
			return lookupPrincipals (ldapConfig, ldapContext, searchContexts, searchFilter, returnAttributes, factory);
		}

		/**
		 * Performs an LDAP lookup and returns a search result (a set of distinct objects matching the query parameters) for
		 * a given search context.
		 * @param ldapConfig the LDAP configuration
		 * @param ldapContext the LDAP context
		 * @param searchContext the search context
		 * @param searchFilter the search filter
		 * @param returnAttributes the attributes to return
		 * @param factory the factory used to instantiate data structures from the search result
		 * @return a non-{@code null} set of unique (non-null) decoded search results
		 */
		private <T> Set<T> lookupPrincipals (
			LdapConfig ldapConfig, LdapContext ldapContext, String searchContext, String searchFilter, String[] returnAttributes, 
			LdapSearcher.ResultObjectFactory<T, LdapName> factory)
		{
			List<String> searchContexts = new ArrayList<String> (1);
			searchContexts.add (searchContext.toString ());
			return lookupPrincipals (ldapConfig, ldapContext, searchContexts, searchFilter, returnAttributes, factory);
		}

		/**
		 * Performs an LDAP lookup and returns a search result for a given sub-search context and all distinct objects present in all contexts
		 * @param ldapConfig the ldap configuration
		 * @param ldapContext the ldap context
		 * @param searchContexts the list of contexts used for searching
		 * @param searchFilter the ldap search filter
		 * @param returnAttributes the attributes to return
		 * @param factory the factory used to instantiate data structures from the search result
		 * @return a set of all valid search results
		 */
		private <T> Set<T> lookupPrincipals (
			LdapConfig ldapConfig, LdapContext ldapContext, List<String> searchContexts, String searchFilter, String[] returnAttributes, 
			LdapSearcher.ResultObjectFactory<T, LdapName> factory)
		{
			// Intermediate method which builds the search control from the input parameters and dispatches
			// to the configured request control: paged results, virtual list view or no control at all

			// Create a mutable set where all principals present in each context are accumulated
			// (limit is applied globally)
			HashSet<T> principals = new HashSet<T> ();

			// An empty filter throws from fixSearchFilter before any context is searched, and the
			// empty set is returned.
			try
			{
				// Fix search filter
				String fixedSearchFilter = fixSearchFilter (searchFilter, ldapConfig);

				// Build the shared search control with the specific attributes to return
				SearchControls searchControls = getSearchControls (returnAttributes);

				// Get the request control and the page size
				RequestControl requestControl = LdapContextFactory.getRequestControl (ldapConfig);
				int pageSize = ldapConfig.getPageSize ();
				// importLimit and the running count reach only the search without a request
				// control; the paged and virtual list view searches receive the page size instead.
				int importLimit = ldapConfig.getImportLimit ();
				int currentImportCount = 0;

				// Perform one lookup for each of the context
				for (String searchContext : searchContexts)
				{
					// Each context has its own try, so a failing context is logged and the others
					// are still searched, giving partial results.
					try
					{
						// Search the directory
						switch (requestControl)
						{
							case PAGED_RESULTS_CONTROL:
							{
								Set<T> foundPrincipals = LdapSearcher.lookupUsingPagedResultsControl (ldapContext, searchContext, fixedSearchFilter, searchControls, pageSize, factory);
								// Results from several contexts merge into one set, so an object
								// found in overlapping contexts appears once, by the equality of
								// its type.
								principals.addAll (foundPrincipals);

								s_log.trace ("Found #" + foundPrincipals.size () + " principals in context " + searchContext);
								break;
							}

							case VIRTUAL_LIST_VIEW_CONTROL:
							{
								Set<T> foundPrincipals = LdapSearcher.lookupUsingVirtualListViewControl (ldapContext, searchContext, fixedSearchFilter, searchControls, pageSize, factory);
								principals.addAll (foundPrincipals);

								s_log.trace ("Found #" + foundPrincipals.size () + " principals in context " + searchContext);
								break;
							}

							default:
							{
								Set<T> foundPrincipals = LdapSearcher.lookupUsingNoRequestControl (ldapContext, searchContext, fixedSearchFilter, searchControls, importLimit, currentImportCount, factory);
								// The count carries over to the next context, so the limit applies
								// across all contexts of this call; it restarts at zero in each
								// call.
								currentImportCount += foundPrincipals.size ();
								principals.addAll (foundPrincipals);

								s_log.trace ("Found #" + foundPrincipals.size () + " principals in context " + searchContext);
								break;
							}
						}
					}
					catch (NamingException | IOException e)
					{
						// Log and skip the failing context
						s_log.error ("Error looking up principals in context " + searchContext, e);
					}
				}
			}
			catch (NamingException e)
			{
				// Thrown when the search filter is empty
				s_log.error ("Error querying the directory for LDAP configuration " + ldapConfig.getId (), e);
			}

			// All matching principals have been found
			return principals;
		}

		/**
		 * Fixes the LDAP {@code searchFilter} if it doesn't start with a parenthesis.
		 * @param searchFilter the search filter
		 * @param ldapConfig the LDAP configuration
		 * @return the search filter, wrapped in parentheses if need be
		 * @throws NamingException if the search filter is empty
		 */
		private static String fixSearchFilter (String searchFilter, LdapConfig ldapConfig) throws NamingException
		{
			if (StringUtil.isEmpty (searchFilter))
			{
				// An empty search filter may still slip through the net and cause a problem later,
				// so the logging is a backup for the synchronization failure.  
				throw new NamingException ("Empty LDAP search filter for LDAP configuration " + ldapConfig.getId ());
			}
			else if (searchFilter.startsWith ("("))
			{
				return searchFilter;
			}
			else
			{
				// Only the first character is checked: objectClass=user becomes
				// (objectClass=user), while (a)(b) is passed on unchanged.
				return "(" + searchFilter + ")";
			}
		}

		/**
		 * Returns a shared search control for all configured LDAP contexts
		 * @param returningAttributes the attributes requested
		 * @return a search control
		 */
		private static SearchControls getSearchControls (String[] returningAttributes)
		{
   		SearchControls searchControls = new SearchControls ();

   		// Set search scope to subtree so that each nested object is searched recursively
   		searchControls.setSearchScope (SearchControls.SUBTREE_SCOPE);

   		// Set returning attributes to reduce network traffic
   		searchControls.setReturningAttributes (trimMatchingRulesFromAttributeNames (returningAttributes));

   		return searchControls;
		}

		/**
		 * Trims the matching rules from a set of attribute names.
		 * @param attributeNames a non-{@code null} array of possibly qualified attribute names 
		 * @return a non-{@code null} array of trimmed attribute names
		 */
		private static String[] trimMatchingRulesFromAttributeNames (String[] attributeNames)
		{
			// The array must not be null; its length and order are kept.
			String[] trimmedAttributeNames = new String[attributeNames.length];
			for (int i = 0; i < attributeNames.length; i++)
			{
				trimmedAttributeNames[i] = trimMatchingRulesFromAttributeName (attributeNames[i]);
			}

			return trimmedAttributeNames;
		}

		/**
		 * Trims the matching rule from a possibly qualified attribute name
		 * @param attributeName the possibly qualified attribute name to trim
		 * @return the trimmed attribute name
		 */
		private static String trimMatchingRulesFromAttributeName (String attributeName)
		{
			// A configured attribute may carry a matching rule after a colon, which search filters
			// accept as an extensible match, for example cn:caseExactMatch:=Sales. Requested
			// return attributes must be plain names, so everything from the first colon on is cut:
			// cn:caseExactMatch: becomes cn.
			int index = attributeName.indexOf (":");
			if (index < 0)
			{
				return attributeName;
			}

			return attributeName.substring (0, index);
		}

		//
		// inner classes
		//

		/**
		 * A factory of an {@link Set} of {@link LdapName} which can be filtered
		 */		
		private static class DistinguishedNameFactory implements LdapSearcher.ResultObjectFactory<LdapName, LdapName>
		{		
			/** 
			 * The set of duplicate DNs discarded
			 */
			private final HashSet<LdapName> m_duplicateDNs = new HashSet<LdapName> ();

			/**
			 * Constructor.
			 */
			DistinguishedNameFactory ()
			{
			}

			/* (non-Javadoc)
			 * @see com.tortenex.server.ldap.LdapSearcher.ResultObjectFactory#createResultObject(javax.naming.directory.SearchResult, java.lang.String)
			 */
			public LdapName createResultObject (SearchResult result, String ldapContext)
			{
				try
				{
					// getNameInNamespace gives the full DN, whereas getName is relative to the
					// search base; the full DN is what the maps are keyed by.
					LdapName distinguishedName = new LdapName (result.getNameInNamespace ());
					s_log.trace ("Found search result with DN '" + distinguishedName + "' and JNDI name '" + result.getName () + "'");

					return (LdapName)distinguishedName;
				}
				catch (InvalidNameException e)
				{
					s_log.warn ("Unable to create LdapName from search result", e);
					return null;
				}
			}

			/* (non-Javadoc)
			 * @see com.tortenex.server.ldap.LdapSearcher.ResultObjectFactory#getDistinguishedName(java.lang.Object)
			 */
			public LdapName getDistinguishedName (LdapName distinguishedName)
			{
				return distinguishedName;
			}

			/* (non-Javadoc)
			 * @see com.tortenex.server.ldap.LdapSearcher.ResultObjectFactory#getDuplicateResults()
			 */
			public Set<LdapName> getDuplicateResults()
			{
				return m_duplicateDNs;
			}
		}
		
		/**
		 * A factory of an {@link Set} of {@link LdapObject} which can be filtered
		 */		
		private static class LdapObjectFactory implements LdapSearcher.ResultObjectFactory<LdapObject, LdapName>
		{		
			/** 
			 * The set of duplicate DNs discarded
			 */
			private final HashSet<LdapName> m_duplicateDNs = new HashSet<LdapName> ();

			/**
			 * Constructor.
			 */
			LdapObjectFactory ()
			{
			}

			/* (non-Javadoc)
			 * @see com.tortenex.server.ldap.LdapSearcher.ResultObjectFactory#createResultObject(javax.naming.directory.SearchResult, java.lang.String)
			 */
			public LdapObject createResultObject (SearchResult result, String ldapContext)
			{
				try
				{
					LdapName distinguishedName = new LdapName (result.getNameInNamespace ());
					Map<String, List<String>> attributesMap = getAttributes (result);
					LdapObject ldapObject = new LdapObject (distinguishedName, attributesMap);
					s_log.trace ("Created new LdapObject " + ldapObject + " with JNDI name '" + result.getName() + "'");
					return ldapObject;
				}
				catch (NamingException e)
				{
					s_log.warn ("Unable to create LdapObject from search result", e);
					return null;
				}
			}

			/* (non-Javadoc)
			 * @see com.tortenex.server.ldap.LdapSearcher.ResultObjectFactory#getDistinguishedName(java.lang.Object)
			 */
			public LdapName getDistinguishedName (LdapObject ldapObject)
			{
				return ldapObject.getDistinguishedName ();
			}

			/* (non-Javadoc)
			 * @see com.tortenex.server.ldap.LdapSearcher.ResultObjectFactory#getDuplicateResults()
			 */
			public Set<LdapName> getDuplicateResults()
			{
				return m_duplicateDNs;
			}
		}

		/**
		 * A factory of an {@link Set} of {@link LdapUser} which can be filtered
		 */		
		private static class LdapUserFactory implements LdapSearcher.ResultObjectFactory<LdapUser, LdapName>
		{
			/** 
			 * The ldap configuration
			 */
			private final LdapConfig m_ldapConfig;

			/** 
			 * Whether all domains are collapsed into the internal domain
			 */
			private final boolean m_collapseDomains;

			/** 
			 * The set of duplicate DNs discarded
			 */
			private final HashSet<LdapName> m_duplicateDNs = new HashSet<LdapName> ();

			/** 
			 * The set of found invalid objects - discarded
			 */
			private final HashSet<LdapName> m_invalidResults = new HashSet<LdapName> ();

			/**
			 * Constructor.
			 * @param ldapConfig the LDAP configuration
			 * @param collapseDomains whether all domains are collapsed into the internal domain
			 */
			LdapUserFactory (LdapConfig ldapConfig, boolean collapseDomains)
			{
				m_ldapConfig = ldapConfig;
				m_collapseDomains = collapseDomains;
			}

			/* (non-Javadoc)
			 * @see com.tortenex.server.ldap.LdapSearcher.ResultObjectFactory#createResultObject(javax.naming.directory.SearchResult, java.lang.String)
			 */
			public LdapUser createResultObject (SearchResult result, String ldapContext)
			{
				LdapName distinguishedName;
				Map<String, List<String>> attributesMap;

				try
				{
					distinguishedName = new LdapName (result.getNameInNamespace ());
					attributesMap = getAttributes (result);
				}
				catch (NamingException e)
				{
					s_log.warn ("Unable to create LdapUser from search result", e);
					return null;
				}

				// Get LDAP attribute values
				String accountName = getAttributeValue (attributesMap, m_ldapConfig.getUserNameAttribute ());
				String displayName = getAttributeValue (attributesMap, m_ldapConfig.getUserDisplayNameAttribute ());
				String emailAddress = getAttributeValue (attributesMap, m_ldapConfig.getEmailAttribute ());
				LdapDomainName domainName = LdapDomainUtil.getDomainName (m_ldapConfig, distinguishedName.toString ());
				String userAccountControl = getAttributeValue (attributesMap, "userAccountControl");
				// A missing userAccountControl value counts as enabled.
				boolean enabled = StringUtil.isEmpty (userAccountControl) ? true : LdapUtilities.isAccountEnabled (userAccountControl);

				// A result without an account name is rejected and counted as invalid. Its DN is
				// then skipped as a member wherever invalidResultDNs is checked.
				if (StringUtil.isEmpty (accountName))
				{
					s_log.debug ("No account name found for search result with DN '" + distinguishedName + "', ignoring the search result");
					m_invalidResults.add (distinguishedName);
					return null;
				}

				// Without collapsing, a DN outside every mapped domain is rejected and counted as
				// invalid.
				if (domainName == null && !m_collapseDomains)
				{
					// Oops! The DN doesn't belong to any of the mapped domain names, and collapsed domains are not allowed: skip user
					s_log.debug ("No matching domain name found for search result with DN '" + distinguishedName + "', ignoring the search result");
					m_invalidResults.add (distinguishedName);
					return null;
				}

				if (m_collapseDomains)
				{
					// Collapsed domains: replace the original domain with the internal TORTENEX domain
					if (s_log.isDebugEnabled ())
					{
						if (domainName == null)
						{
							s_log.debug ("No matching domain found for user with DN '" + distinguishedName + "', using the internal " + "TORTENEX" + " domain");
						}
						else
						{
							s_log.debug ("Collapsing external domain '" + domainName.getPreferredName () + "' for user with DN '" + distinguishedName + "' into the internal " + "TORTENEX" + " domain");
						}
					}

					// Once collapsed, the internal domain replaces even a mapped domain.
					domainName = LdapDomainName.INTERNAL_DOMAIN;
				}

				LdapUser ldapUser = new LdapUser (
					accountName, displayName, emailAddress, distinguishedName, 
					domainName, enabled); 
				s_log.trace ("Created new LdapUser " + ldapUser + " with JNDI name '" + result.getName() + "'");
				return ldapUser;
			}

			/* (non-Javadoc)
			 * @see com.tortenex.server.ldap.LdapSearcher.ResultObjectFactory#getDistinguishedName(java.lang.Object)
			 */
			public LdapName getDistinguishedName (LdapUser ldapUser)
			{
				return ldapUser.getDistinguishedName ();
			}

			/* (non-Javadoc)
			 * @see com.tortenex.server.ldap.LdapSearcher.ResultObjectFactory#getDuplicateResults()
			 */
			public Set<LdapName> getDuplicateResults()
			{
				return m_duplicateDNs;
			}

			/**
			 * Gets the set of invalid results.
			 */	
			public Set<LdapName> getInvalidResults()
			{
				return m_invalidResults;
			}

			/**
			 * Gets the number of invalid results.
			 */			
			public int getInvalidCount()
			{
				// Counts distinct DNs, so an entry rejected twice counts once.
				return m_invalidResults.size ();
			}
		}
		
		/**
		 * A factory of an {@link Set} of {@link LdapGroup} which can be filtered
		 */		
		private static class LdapGroupFactory implements LdapSearcher.ResultObjectFactory<LdapGroup, LdapName>
		{
			/** 
			 * The ldap configuration
			 */
			private final LdapConfig m_ldapConfig;

			/** 
			 * Whether all domains are collapsed into the internal domain
			 */
			private final boolean m_collapseDomains;

			/** 
			 * The set of duplicate DNs discarded
			 */
			private final HashSet<LdapName> m_duplicateDNs = new HashSet<LdapName> ();

			/** 
			 * The set of found invalid objects - discarded
			 */
			private final HashSet<LdapName> m_invalidResults = new HashSet<LdapName> ();

			/**
			 * Constructor.
			 * @param ldapConfig the LDAP configuration
			 * @param collapseDomains whether all domains are collapsed into the internal domain
			 */
			LdapGroupFactory (LdapConfig ldapConfig, boolean collapseDomains)
			{
				m_ldapConfig = ldapConfig;
				m_collapseDomains = collapseDomains;
			}

			/* (non-Javadoc)
			 * @see com.tortenex.server.ldap.LdapSearcher.ResultObjectFactory#createResultObject(javax.naming.directory.SearchResult, java.lang.String)
			 */
			public LdapGroup createResultObject (SearchResult result, String ldapContext)
			{
				try
				{
					LdapName distinguishedName = new LdapName (result.getNameInNamespace ());
					Map<String, List<String>> attributesMap = getAttributes (result);
					return createResultObject (distinguishedName, attributesMap, result); 
				}
				catch (NamingException e)
				{
					s_log.warn ("Unable to create LdapGroup from search result", e);
					return null;
				}
			}

			/**
			 * Creates an {@link LdapGroup} object from a DN and its attributes.
			 * @param distinguishedName the group distinguished name
			 * @param attributesMap the pre-processed attributes map
			 */
			public LdapGroup createResultObject (LdapName distinguishedName, Map<String, List<String>> attributesMap)
			{
				// Used with attributes already decoded from an LdapObject. The search result
				// serves only for logging, so null is accepted.
				return createResultObject (distinguishedName, attributesMap, null);
			}

			/**
			 * Creates an {@link LdapGroup} object from a DN and its attributes.
			 * @param distinguishedName the group distinguished name
			 * @param attributesMap the pre-processed attributes map
			 * @param result the search result, may be {@code null}
			 * @return an {@link LdapGroup} object (mutable)
			 */
			private LdapGroup createResultObject (LdapName distinguishedName, Map<String, List<String>> attributesMap, SearchResult result)
			{
				String accountName = getAttributeValue (attributesMap, m_ldapConfig.getGroupNameAttribute ());
				String displayName = getAttributeValue (attributesMap, m_ldapConfig.getGroupDisplayNameAttribute ());
				String emailAddress = getAttributeValue (attributesMap, m_ldapConfig.getEmailAttribute ());

				// Find the domain name associated with the group
				LdapDomainName domainName = LdapDomainUtil.getDomainName (m_ldapConfig, distinguishedName.toString ());

				// As for users, a missing account name makes the group invalid and records its DN.
				if (StringUtil.isEmpty (accountName))
				{
					s_log.debug ("No account name found for search result with DN '" + distinguishedName + "', ignoring the search result");
					m_invalidResults.add (distinguishedName);
					return null;
				}
				
				if (domainName == null && !m_collapseDomains)
				{
					// Oops! The DN doesn't belong to any of the mapped domain names, and collapsed domains are not allowed: skip group
					s_log.debug ("No matching domain name found for search result with DN '" + distinguishedName + "', ignoring the search result");
					m_invalidResults.add (distinguishedName);
					return null;
				}

				if (m_collapseDomains)
				{
					// Collapsed domains: replace the original domain with the internal TORTENEX domain
					if (s_log.isDebugEnabled ())
					{
						if (domainName == null)
						{
							s_log.trace ("No matching domain found for group with DN '" + distinguishedName + "', using the internal " + "TORTENEX" + " domain");
						}
						else
						{
							s_log.trace ("Collapsing external domain '" + domainName.getPreferredName () + "' for group with DN '" + distinguishedName + "' into the internal " + "TORTENEX" + " domain");
						}
					}
					
					domainName = LdapDomainName.INTERNAL_DOMAIN;
				}

				// Groups are automatically enabled
				LdapGroup ldapGroup = new LdapGroup (accountName, displayName, emailAddress, distinguishedName, domainName, true);

				if (result == null)
				{
					s_log.trace ("Created new LdapGroup " + ldapGroup);
				}
				else
				{
					s_log.trace ("Created new LdapGroup " + ldapGroup + " with JNDI name '" + result.getName() + "'");
				}

				return ldapGroup;
			}

			/* (non-Javadoc)
			 * @see com.tortenex.server.ldap.LdapSearcher.ResultObjectFactory#getDistinguishedName(java.lang.Object)
			 */
			public LdapName getDistinguishedName (LdapGroup ldapGroup)
			{
				return ldapGroup.getDistinguishedName ();
			}

			/* (non-Javadoc)
			 * @see com.tortenex.server.ldap.LdapSearcher.ResultObjectFactory#getDuplicateResults()
			 */
			public Set<LdapName> getDuplicateResults()
			{
				return m_duplicateDNs;
			}

			/**
			 * Gets the set of invalid results.
			 */	
			public Set<LdapName> getInvalidResults()
			{
				return m_invalidResults;
			}

			/**
			 * Gets the number of invalid results.
			 */			
			public int getInvalidCount()
			{
				return m_invalidResults.size ();
			}
		}

		//
		// EOF
		//
	}
