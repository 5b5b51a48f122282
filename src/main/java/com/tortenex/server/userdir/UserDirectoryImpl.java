/*
 * Serves user and group lookups and edits from a database provider, with a cache in front of it.
 * In LDAP or Windows mode it also holds that external provider and, when a lifecycle manager is
 * given, its synchronizer. The constructor reads the configuration, picks the mode and sets the
 * process-wide domain name style. It then loads the special groups into PrincipalConstants and
 * pins them in the cache before it builds the role manager, so the order of these steps matters.
 * Reads check the cache first, fall back to the database and cache what they find. Writes go to
 * the database, then evict the changed principals from the cache or invalidate its administrator
 * data.
 */
package com.tortenex.server.userdir;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ILifecycleManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.actionlog.ActionLog;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.DomainNameStyle;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.security.PasswordUtil;
import com.tortenex.server.security.RoleManager;
import com.tortenex.server.security.RoleManagerImpl;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.SecurityFilterConfig;
import com.tortenex.server.userdir.ldap.LdapProvider;
import com.tortenex.server.userdir.ldap.LdapSynchronizer;
import com.tortenex.server.userdir.ldap.LdapUser;
import com.tortenex.server.userdir.win.WindowsProvider;
import com.tortenex.server.userdir.win.WindowsSynchronizer;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.Pair;
import com.tortenex.server.util.StringUtil;
import com.tortenex.util.Robustness;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.logging.log4j.Logger;

public class UserDirectoryImpl {
    /**
     * Configuration key read once in the constructor; when it is absent the default domain is
     * TORTENEX, and the value is only exposed through getDefaultDomainName.
     */
    public static final String DEFAULT_DOMAIN_PROP = "security.default-domain";

    private static final Logger s_log = LogManager.getLogger(UserDirectoryImpl.class.getName());

    /**
     * The validate helpers below compare against these limits with a strict greater-than, so a
     * 200-character name is accepted and a 201-character name throws IllegalArgumentException.
     */
    public static final int MAXIMUM_PRINCIPAL_NAME_LENGTH = 200;

    public static final int MAXIMUM_DOMAIN_NAME_LENGTH = 200;

    /**
     * Display names and email addresses share the larger 450-character limit; an email is only
     * length-checked when it is non-empty.
     */
    public static final int MAXIMUM_DISPLAY_NAME_LENGTH = 450;

    public static final int MAXIMUM_EMAIL_LENGTH = 450;

    /**
     * Set from user-directory.provider with DATABASE as the default; the constructor branches on
     * it so that at most one of the LDAP and Windows providers is non-null.
     */
    private final UserDirectoryMode m_mode;

    /**
     * Backing store for every read and write here; the external providers are only consulted by
     * the name-based user lookup and switchDomainNameStyle.
     */
    private final DatabaseProvider m_databaseProvider;

    private final LdapProvider m_ldapProvider;

    /**
     * Created only in LDAP mode and only when the constructor received a lifecycle manager,
     * otherwise null, which destroy tolerates.
     */
    private final LdapSynchronizer m_ldapSynchronizer;

    private final WindowsProvider m_windowsProvider;

    /**
     * Windows counterpart of the LDAP synchronizer, created under the same lifecycle-manager
     * condition and null in every other case.
     */
    private final WindowsSynchronizer m_windowsSynchronizer;

    /**
     * True in LDAP and WINDOWS modes; it blocks user creation, password changes and user edits,
     * and it flips the user answers in the isOperationSupported helpers.
     */
    private final boolean m_externalProviderEnabled;

    /**
     * Lets a database miss in getUserPrincipal fall through to the external provider; forced false
     * in DATABASE mode and read from configuration (default true) in the other modes.
     */
    private final boolean m_checkExternalUsers;

    private final String m_defaultDomainName;

    /**
     * When true, getUserPrincipal never asks an external provider, even if m_checkExternalUsers is
     * set.
     */
    private final boolean m_collapseDomains;

    private final RoleManager m_roleManager;

    /**
     * Always built case-insensitive; it holds principals by GUID and by name, each principal's
     * recursive group GUIDs, and the administrator data that membership edits invalidate.
     */
    private final UserDirectoryCache m_cache;

    /**
     * A copy-on-write set lets listeners be added or removed while firePasswordChangedEvent
     * iterates, and a listener that is registered twice is kept once.
     */
    private final CopyOnWriteArraySet<PasswordChangeListener> m_passwordChangeListeners;

    private final ConfigurationProperties m_configurationProperties;

    private final SecurityFilterConfig m_securityFilterConfig;

    /**
     * Read once from user-directory.allow-user-password-modification with default true; it is the
     * first gate in isPasswordModificationSupported.
     */
    private final boolean m_isPasswordModificationAllowed;

    /**
     * Value of security.basic.jaas-config, compared only in isPasswordModificationSupported; when
     * the key is missing the comparison there is made against whatever getString returned, and a
     * null yields false.
     */
    @SuppressWarnings({"FieldCanBeLocal"})
    private final String m_jaasConfig;

    /**
     * A missing special group or a failing role manager surfaces as ServerInitializationException;
     * configuration lookup failures are declared as ConfigurationException.
     */
    public UserDirectoryImpl(ConfigurationProperties configProps, DatabaseProvider databaseProvider,
        ILifecycleManager lifecycleManager, ProviderFactory providerFactory, SecurityFilterConfig securityFilterConfig)
        throws ServerInitializationException,
        ConfigurationException {
        s_log.debug("Creating the " + UserDirectoryImpl.class.getName() + " instance");
        m_databaseProvider = databaseProvider;
        m_defaultDomainName = configProps.getString(DEFAULT_DOMAIN_PROP, "TORTENEX");
        s_log.info("Using domain " + m_defaultDomainName + " as the default domain");
        m_collapseDomains = configProps.getBoolean("user-directory.collapse-domains", false);
        if (m_collapseDomains) {
            s_log.info("The User Directory will collapse all external domains into the internal TORTENEX domain");
        }
        m_passwordChangeListeners = new CopyOnWriteArraySet<PasswordChangeListener>();
        // Exactly one of the three branches below runs, and each one assigns every final provider,
        // synchronizer and flag field, as Java's definite-assignment rule for final fields
        // requires.
        m_mode = configProps.getValue("user-directory.provider", UserDirectoryMode.class, UserDirectoryMode.DATABASE);
        if (m_mode == UserDirectoryMode.LDAP) {
            m_ldapProvider = providerFactory.createLdapProvider();
            DomainNameStyle domainNameStyle =
                configProps.getValue("user-directory.domain-name-style", DomainNameStyle.class, DomainNameStyle.DNS);
            s_log.info("Setting domain name style to " + domainNameStyle);
            // setDomainNameStyle is a static call, so the style applies to all LdapDomainName
            // formatting in the process, not only to this instance.
            LdapDomainName.setDomainNameStyle(domainNameStyle);
            // A null lifecycle manager is accepted; no synchronizer is created then, and destroy
            // skips it.
            if (lifecycleManager != null) {
                s_log.debug("Creating the LDAP synchronizer");
                m_ldapSynchronizer = new LdapSynchronizer(m_ldapProvider, m_databaseProvider, lifecycleManager);
            } else {
                s_log.debug("No LifecycleManager given - no LDAP synchronizer will be created");
                m_ldapSynchronizer = null;
            }
            m_checkExternalUsers = configProps.getBoolean("user-directory.check-external-users", true);
            m_externalProviderEnabled = true;
            m_windowsProvider = null;
            m_windowsSynchronizer = null;
        } else if (m_mode == UserDirectoryMode.WINDOWS) {
            m_windowsProvider = providerFactory.createWindowsProvider();
            DomainNameStyle domainNameStyle =
                configProps.getValue("user-directory.domain-name-style", DomainNameStyle.class, DomainNameStyle.NETBIOS);
            s_log.info("Setting domain name style to " + domainNameStyle);
            LdapDomainName.setDomainNameStyle(domainNameStyle);
            if (domainNameStyle == DomainNameStyle.DNS) {
                s_log.warn("The configured domain name style DNS is incompatible with the Windows NT User Directory mode");
            }
            if (lifecycleManager != null) {
                m_windowsSynchronizer = new WindowsSynchronizer(m_windowsProvider, m_databaseProvider, lifecycleManager);
            } else {
                m_windowsSynchronizer = null;
            }
            m_checkExternalUsers = configProps.getBoolean("user-directory.check-external-users", true);
            m_externalProviderEnabled = true;
            m_ldapProvider = null;
            m_ldapSynchronizer = null;
        } else {
            // DATABASE mode still sets the domain name style (default DNS) because name formatting
            // elsewhere reads it, but all external lookups are switched off.
            DomainNameStyle domainNameStyle =
                configProps.getValue("user-directory.domain-name-style", DomainNameStyle.class, DomainNameStyle.DNS);
            s_log.info("Setting domain name style to " + domainNameStyle);
            LdapDomainName.setDomainNameStyle(domainNameStyle);
            m_ldapProvider = null;
            m_ldapSynchronizer = null;
            m_windowsProvider = null;
            m_windowsSynchronizer = null;
            m_checkExternalUsers = false;
            m_externalProviderEnabled = false;
        }

        // Passed as a local so the case rule for cache keys is fixed here rather than read from
        // configuration.
        boolean caseInsensitive = true;
        m_cache = new UserDirectoryCache(configProps, caseInsensitive);
        // Needs m_cache already assigned, because it pins the special groups there, and must
        // finish before the role manager is built; a missing group aborts construction.
        initializeSpecialGroups();
        try {
            // The role manager receives this object before the last four fields below are
            // assigned, so during its own construction it sees those fields at their default
            // values.
            m_roleManager = new RoleManagerImpl(this, configProps);
        } catch (ServerInitializationException e) {
            throw new ServerInitializationException("Error creating the role manager", e);
        }
        m_configurationProperties = configProps;
        m_securityFilterConfig = securityFilterConfig;
        m_isPasswordModificationAllowed =
            m_configurationProperties.getBoolean("user-directory.allow-user-password-modification", true);
        m_jaasConfig = m_configurationProperties.getString("security.basic.jaas-config");
    }

    /**
     * Synchronizers are stopped before their provider is released so that a running LDAP
     * synchronizer does not keep using a destroyed provider; the cache is shut down last.
     */
    public void destroy() {
        if (m_ldapSynchronizer != null) {
            m_ldapSynchronizer.destroy();
        }
        if (m_ldapProvider != null) {
            m_ldapProvider.destroy();
        }
        if (m_windowsSynchronizer != null) {
            m_windowsSynchronizer.destroy();
        }
        m_cache.destroy();
    }

    public RoleManager getRoleManager() {
        return m_roleManager;
    }

    public String getDefaultDomainName() {
        return m_defaultDomainName;
    }

    /**
     * All four conditions are required: the setting allows it, users are writable, basic
     * authentication is configured and the configured JAAS entry is TortenexDBLogin. A missing
     * JAAS setting yields false.
     */
    public boolean isPasswordModificationSupported() throws IllegalArgumentException, IllegalStateException {
        if (!m_isPasswordModificationAllowed) {
            return false;
        }
        // With ServiceProviderType.ALL, WRITE_USERS is true only when no external provider is
        // enabled, so LDAP and WINDOWS modes always return false here.
        if (!isOperationSupported(UserDirectoryOperation.WRITE_USERS, ServiceProviderType.ALL)) {
            return false;
        }
        if (ConfiguredAuthMethod.BASIC_AUTH != m_securityFilterConfig.getAuthMethod()) {
            return false;
        }
        return "TortenexDBLogin".equals(m_jaasConfig);
    }

    public boolean isCollapsingDomains() {
        return m_collapseDomains;
    }

    public UserDirectoryMode getMode() {
        return m_mode;
    }

    public DatabaseProvider getDatabaseProvider() {
        return m_databaseProvider;
    }

    /**
     * Gets the LDAP provider or null if the User Directory is not run in LDAP mode.
     *
     * @return the LDAP provider or null if the User Directory is not run in LDAP mode
     */
    public LdapProvider getLdapProvider() {
        return m_ldapProvider;
    }

    /**
     * Gets the Windows provider or null if the User Directory is not run in WINDOWS mode.
     *
     * @return the Windows provider or null if the User Directory is not run in WINDOWS mode
     */
    public WindowsProvider getWindowsProvider() {
        return m_windowsProvider;
    }

    /**
     * The list from getConnectedGroups is appended to in place, so the provider must return a
     * modifiable list; the connected groups and the three added special groups are all written to
     * the cache before returning.
     */
    public List<GroupPrincipalImpl> getImmutableGroups() throws DirectoryException {
        List<GroupPrincipalImpl> immutableGroups = m_databaseProvider.getConnectedGroups();
        immutableGroups.add(PrincipalConstants.getEveryoneGroup());
        immutableGroups.add(PrincipalConstants.getAnonymousUserGroup());
        immutableGroups.add(PrincipalConstants.getSystemAccountGroup());
        for (GroupPrincipalImpl group : immutableGroups) {
            m_cache.addPrincipal(group);
        }
        return immutableGroups;
    }

    /**
     * Only the connected groups are cached here; the predefined groups are appended after the loop
     * and are not re-cached by this call.
     */
    public List<GroupPrincipalImpl> getFixedGroups() throws DirectoryException {
        List<GroupPrincipalImpl> fixedGroups = m_databaseProvider.getConnectedGroups();
        for (GroupPrincipalImpl group : fixedGroups) {
            m_cache.addPrincipal(group);
        }
        fixedGroups.addAll(PrincipalConstants.getPredefinedGroups());
        return fixedGroups;
    }

    /**
     * Goes through isMember, so the answer usually comes from the cached recursive group set of
     * the user rather than from the database.
     */
    public boolean isAdministrator(UserPrincipalImpl user) throws DirectoryException {
        Robustness.validateArgumentNotNull("user", user);
        return isMember(PrincipalConstants.getAdministratorGroup(), user);
    }

    /**
     * Tries the user cache, then the group cache, then the database; a principal found in the
     * database is cached, but a null result is not, so repeated misses hit the database each time.
     */
    public TortenexPrincipalImpl getPrincipal(Guid guid) throws DirectoryException {
        Robustness.validateArgumentNotNull("guid", guid);
        TortenexPrincipalImpl principal = m_cache.getUser(guid);
        if (principal != null) {
            return principal;
        }
        principal = m_cache.getGroup(guid);
        if (principal != null) {
            return principal;
        }
        principal = m_databaseProvider.getPrincipal(guid);
        if (principal != null) {
            m_cache.addPrincipal(principal);
        }
        return principal;
    }

    /**
     * Same cache-then-database pattern as getPrincipal, but it only looks at users, so a group's
     * GUID yields whatever the provider returns for a user lookup.
     */
    public UserPrincipalImpl getUserPrincipal(Guid guid) throws DirectoryException {
        Robustness.validateArgumentNotNull("guid", guid);
        UserPrincipalImpl user = m_cache.getUser(guid);
        if (user != null) {
            return user;
        }
        user = m_databaseProvider.getUserPrincipal(guid);
        if (user != null) {
            m_cache.addPrincipal(user);
        }
        return user;
    }

    /**
     * Group-only counterpart of the GUID lookups; a hit in the database is cached for later calls.
     */
    public GroupPrincipalImpl getGroupPrincipal(Guid guid) throws DirectoryException {
        Robustness.validateArgumentNotNull("guid", guid);
        GroupPrincipalImpl group = m_cache.getGroup(guid);
        if (group != null) {
            return group;
        }
        group = m_databaseProvider.getGroupPrincipal(guid);
        if (group != null) {
            m_cache.addPrincipal(group);
        }
        return group;
    }

    /**
     * Resolves a user by name and canonicalized domain through three sources in order: cache,
     * database, then the configured external provider. For example, in LDAP mode a lookup of alice
     * in CORP that misses the cache and database calls loadUserPrincipal, and a found entry is
     * imported into the database and cached. Null is returned when none of the sources has the
     * user.
     */
    public UserPrincipalImpl getUserPrincipal(final String name, final String domainName) throws DirectoryException {
        Robustness.validateArgumentNotNullOrEmptyString("name", name);
        Robustness.validateArgumentNotNullOrEmptyString("domainName", domainName);
        // Outside LDAP mode the provider passed here is null; the canonical domain is then used
        // both as the cache key and as the database key.
        String canonicalizedDomainName = LdapDomainName.canonicalizeDomainName(domainName, m_ldapProvider);
        UserPrincipalImpl user = m_cache.getUser(name, canonicalizedDomainName);
        if (user != null) {
            return user;
        }

        user = m_databaseProvider.getUserPrincipal(name, canonicalizedDomainName);
        // The external fallback needs all five conditions: a database miss, external checks
        // enabled, a domain other than TORTENEX and the two reserved domains, and no domain
        // collapsing.
        if (user == null && m_checkExternalUsers && !"TORTENEX".equals(canonicalizedDomainName) &&
            !"SPOTFIRESYSTEM".equals(canonicalizedDomainName) &&
            !"ANONYMOUS".equals(canonicalizedDomainName) && !m_collapseDomains) {
            // -- Check if the user has recently been added to an external provider in the same domain --
            DomainNameStyle st = LdapDomainName.getDomainNameStyle();
            s_log.debug("Checking if the user principal " + st.format(name, canonicalizedDomainName) +
                " has been recently added to the external provider");
            // The LDAP provider is tried before the Windows one, but the constructor never sets
            // both, so only one branch can apply.
            if (m_ldapProvider != null) {
                LdapUser ldapUser = m_ldapProvider.loadUserPrincipal(name, canonicalizedDomainName);
                if (ldapUser != null) {
                    s_log.debug("Importing user principal " + st.format(name, canonicalizedDomainName) +
                        " that was recently added to the external provider");
                    // importUser writes the external user into the database, so the next lookup of
                    // the same name is served by the database or the cache instead of the
                    // provider.
                    user = m_databaseProvider.importUser(ldapUser);
                } else {
                    s_log.debug("The user principal " + st.format(name, canonicalizedDomainName) +
                        " has not been recently added to the external provider");
                }
            } else if (m_windowsProvider != null) {
                LdapUser ldapUser = m_windowsProvider.loadUser(name, canonicalizedDomainName);
                if (ldapUser != null) {
                    s_log.debug("Importing user principal " + st.format(name, canonicalizedDomainName) +
                        " recently added to the external provider");
                    user = m_databaseProvider.importUser(ldapUser);
                } else {
                    s_log.debug("The user principal " + st.format(name, canonicalizedDomainName) +
                        " has not been recently added to the external provider");
                }
            }
        }

        // Imported users are cached the same way as users found in the database.
        if (user != null) {
            m_cache.addPrincipal(user);
        }
        return user;
    }

    /**
     * Unlike the user lookup, the domain is not canonicalized and no external provider is
     * consulted, so the domain must already be in the form the cache and database store.
     */
    public GroupPrincipalImpl getGroupPrincipal(String name, String domainName) throws DirectoryException {
        Robustness.validateArgumentNotNullOrEmptyString("name", name);
        Robustness.validateArgumentNotNullOrEmptyString("domainName", domainName);
        GroupPrincipalImpl group = m_cache.getGroup(name, domainName);
        if (group != null) {
            return group;
        }
        group = m_databaseProvider.getGroupPrincipal(name, domainName);
        if (group != null) {
            m_cache.addPrincipal(group);
        }
        return group;
    }

    /**
     * Anonymous users are included here; the private overload with true is used for the members of
     * Everyone.
     */
    public List<UserPrincipalImpl> getUserPrincipals() throws DirectoryException {
        return getUserPrincipals(false);
    }

    /**
     * Every user is returned, but only users whose hasEverLoggedIn is true go into the cache.
     */
    private List<UserPrincipalImpl> getUserPrincipals(boolean excludeAnonymousUsers) throws DirectoryException {
        List<UserPrincipalImpl> users = m_databaseProvider.getUserPrincipals(excludeAnonymousUsers);
        for (UserPrincipalImpl user : users) {
            if (user.hasEverLoggedIn()) {
                m_cache.addPrincipal(user);
            }
        }
        s_log.debug("Returning #" + users.size() + " users");
        return users;
    }

    /**
     * Dispatches on the search property to one of two provider searches and passes limit and
     * excludeDisabled through unchanged; every user found is returned, and only those who have
     * logged in are cached.
     */
    public List<UserPrincipalImpl> getUserPrincipals(PrincipalProperty searchProperty, String searchExpression,
        int limit, boolean excludeDisabled) throws IllegalArgumentException, DirectoryException {
        Robustness.validateArgumentNotNull("searchProperty", searchProperty);
        Robustness.validateArgumentNotNullOrEmptyString("searchExpression", searchExpression);
        List<UserPrincipalImpl> users;
        switch (searchProperty) {
            case NAME:
                users = m_databaseProvider.searchUsersByUsername(searchExpression, limit, excludeDisabled);
                break;
            case DISPLAY_NAME:
                users = m_databaseProvider.searchUsersByDisplayName(searchExpression, limit, excludeDisabled);
                break;
            // Any PrincipalProperty other than NAME or DISPLAY_NAME ends here as a
            // RuntimeException.
            default:
                throw new RuntimeException("Internal error: unexpected enum value: " + searchProperty);
        }
        for (UserPrincipalImpl user : users) {
            if (user.hasEverLoggedIn()) {
                m_cache.addPrincipal(user);
            }
        }
        s_log.debug("Returning #" + users.size() + " users");
        return users;
    }

    /**
     * Unlike the user listings, every group returned is cached, with no further condition.
     */
    public List<GroupPrincipalImpl> getGroupPrincipals() throws DirectoryException {
        List<GroupPrincipalImpl> groups = m_databaseProvider.getGroupPrincipals();
        for (GroupPrincipalImpl group : groups) {
            m_cache.addPrincipal(group);
        }
        s_log.debug("Returning #" + groups.size() + " groups");
        return groups;
    }

    /**
     * The search expression must be non-empty; limit goes straight to the provider, and every
     * group found is cached.
     */
    public List<GroupPrincipalImpl> getGroupPrincipals(String searchExpression, int limit) throws DirectoryException {
        Robustness.validateArgumentNotNullOrEmptyString("searchExpression", searchExpression);
        List<GroupPrincipalImpl> groups = m_databaseProvider.getGroupPrincipals(searchExpression, limit);
        for (GroupPrincipalImpl group : groups) {
            m_cache.addPrincipal(group);
        }
        s_log.debug("Returning #" + groups.size() + " groups");
        return groups;
    }

    /**
     * Returns a mixed list of user and group principals.
     *
     * @param searchExpression a search expression
     * @param limit            a positive limit for the maximum number of principals in the returned list, 0 for no results, or a negative limit for unlimited
     *                         number of principals
     * @return a mixed list of user and group principals
     * @throws IllegalArgumentException if the search expression is not given (that is, it is null or an empty string)
     * @throws DirectoryException       if there is a problem communicating with the User Directory
     */
    public List<? extends TortenexPrincipalImpl> getPrincipals(String searchExpression, int limit)
        throws DirectoryException {
        Robustness.validateArgumentNotNullOrEmptyString("searchExpression", searchExpression);
        List<UserPrincipalImpl> users = getUserPrincipals(PrincipalProperty.NAME, searchExpression, limit, false);
        // The group search gets what is left of the limit after the users. For example, limit 10
        // with 4 users gives a group limit of 6, and limit 3 with 3 users gives 0, which means no
        // groups. A negative limit passes through unchanged and stays unlimited.
        int groupLimit = (limit >= 0) ? (limit - users.size()) : limit;
        List<GroupPrincipalImpl> groups = getGroupPrincipals(searchExpression, groupLimit);
        List<TortenexPrincipalImpl> principals = new ArrayList<TortenexPrincipalImpl>(users.size() + groups.size());
        principals.addAll(users);
        principals.addAll(groups);
        return principals;
    }

    /**
     * Returns only the direct parent groups. Users also get Everyone appended, because setGroups
     * strips Everyone before storing, so that membership is never read back from the database.
     */
    public List<GroupPrincipalImpl> getGroups(TortenexPrincipalImpl principal) throws DirectoryException {
        Robustness.validateArgumentNotNull("principal", principal);
        validatePrincipalType(principal);
        List<GroupPrincipalImpl> groups = m_databaseProvider.getParentGroups(principal);
        if (principal instanceof UserPrincipalImpl) {
            groups.add(PrincipalConstants.getEveryoneGroup());
        }
        for (GroupPrincipalImpl group : groups) {
            m_cache.addPrincipal(group);
        }
        return groups;
    }

    /**
     * Returns all ancestor groups. The cached GUID set is used only when every GUID still resolves
     * in the group cache; a single missing group forces a full database query. A result from the
     * cache comes in hash-set order, which can differ from the database order.
     */
    public List<GroupPrincipalImpl> getGroupsRecursive(TortenexPrincipalImpl principal) throws DirectoryException {
        Robustness.validateArgumentNotNull("principal", principal);
        validatePrincipalType(principal);
        HashSet<Guid> recursiveGroups = m_cache.getPrincipalGroups(principal);
        if (recursiveGroups != null) {
            ArrayList<GroupPrincipalImpl> result = new ArrayList<GroupPrincipalImpl>();
            boolean completeCachedResult = true;
            for (Guid groupId : recursiveGroups) {
                GroupPrincipalImpl group = m_cache.getGroup(groupId);
                // If any group is missing from the cache, the groups are fetched from the database instead
                if (group == null) {
                    completeCachedResult = false;
                    break;
                }
                result.add(group);
            }
            if (completeCachedResult) {
                return result;
            }
        }
        if (s_log.isTraceEnabled()) {
            s_log.trace("getGroupRecursive - cache miss for " + principal);
        }
        List<GroupPrincipalImpl> groups = m_databaseProvider.getParentGroupsRecursive(principal);
        HashSet<Guid> groupIds = new HashSet<Guid>();
        for (GroupPrincipalImpl group : groups) {
            m_cache.addPrincipal(group);
            groupIds.add(group.getGuid());
        }
        // Storing the GUID set lets later isMember and getGroupsRecursive calls for this principal
        // skip the database.
        m_cache.setPrincipalGroups(principal, groupIds);
        return groups;
    }

    /**
     * @throws IllegalArgumentException if the <code>searchText</code> is not given.
     */
    public List<HierarchicalGroup> searchGroupsHierarchically(String searchText, int maxResults)
        throws DirectoryException {
        // maxResults goes straight to the provider, and nothing from this search is cached.
        Robustness.validateArgumentNotNullOrEmptyString("searchText", searchText);
        List<HierarchicalGroup> groups = m_databaseProvider.searchGroupsHierarchically(searchText, maxResults);
        return groups;
    }

    public List<? extends TortenexPrincipalImpl> getMembers(GroupPrincipalImpl group) throws DirectoryException {
        // A null search expression with limit -1 asks the provider for all direct members.
        return getMembers(group, null, -1);
    }

    public List<? extends TortenexPrincipalImpl> getMembers(GroupPrincipalImpl group, String searchExpression,
        int limit)
        throws DirectoryException {
        Robustness.validateArgumentNotNull("group", group);
        // Members of Everyone are computed as all users except anonymous ones, and
        // searchExpression and limit are ignored on this path.
        if (PrincipalConstants.isEveryoneGroup(group)) {
            return getUserPrincipals(true);
        }
        List<? extends TortenexPrincipalImpl> members = m_databaseProvider.getMembers(group, searchExpression, limit);
        // Groups are always cached, and users only when they have logged in, matching the rule in
        // the user listings.
        for (TortenexPrincipalImpl member : members) {
            if (member instanceof GroupPrincipalImpl ||
                (member instanceof UserPrincipalImpl && ((UserPrincipalImpl) member).hasEverLoggedIn())) {
                m_cache.addPrincipal(member);
            }
        }
        return members;
    }

    /**
     * Tests transitive membership. Everyone contains every user outside the ANONYMOUS domain and
     * never a group. Other groups are answered from the cached GUID set when one exists, otherwise
     * through getGroupsRecursive, which also fills that set for the next call. Trace output is
     * only produced for the Administrator group.
     */
    public boolean isMember(GroupPrincipalImpl group, TortenexPrincipalImpl principal) throws DirectoryException {
        Robustness.validateArgumentNotNull("group", group);
        Robustness.validateArgumentNotNull("principal", principal);
        validatePrincipalType(principal);

        if (PrincipalConstants.isEveryoneGroup(group)) {
            return (principal instanceof UserPrincipalImpl) && (!"ANONYMOUS".equals(principal.getDomainName()));
        }

        // The GUID test here does not need the group objects to be cached, unlike the cached path
        // in getGroupsRecursive.
        HashSet<Guid> groupsRecursive = m_cache.getPrincipalGroups(principal);
        if (groupsRecursive != null) {
            boolean isMember = groupsRecursive.contains(group.getGuid());
            if (s_log.isTraceEnabled() && PrincipalConstants.isAdministratorGroup(group)) {
                if (isMember) {
                    s_log.trace("User " + principal + " is an administrator (cached data)");
                } else {
                    s_log.trace("User " + principal + " is not an administrator (cached data)");
                }
            }
            return isMember;
        }

        List<GroupPrincipalImpl> groups = getGroupsRecursive(principal);
        for (GroupPrincipalImpl groupPrincipal : groups) {
            if (groupPrincipal.equals(group)) {
                if (s_log.isTraceEnabled() && PrincipalConstants.isAdministratorGroup(group)) {
                    s_log.trace("User " + principal + " is an administrator");
                }
                return true;
            }
        }
        if (s_log.isTraceEnabled() && PrincipalConstants.isAdministratorGroup(group)) {
            s_log.trace("User " + principal + " is not an administrator");
        }
        return false;
    }

    /**
     * Checks direct membership only and always asks the database; the Everyone rule is the same as
     * in isMember.
     */
    public boolean isImmediateMember(GroupPrincipalImpl group, TortenexPrincipalImpl principal)
        throws DirectoryException {
        Robustness.validateArgumentNotNull("group", group);
        Robustness.validateArgumentNotNull("principal", principal);
        validatePrincipalType(principal);

        if (PrincipalConstants.isEveryoneGroup(group)) {
            return (principal instanceof UserPrincipalImpl) && (!"ANONYMOUS".equals(principal.getDomainName()));
        }

        boolean isMember = m_databaseProvider.isImmediateMember(group, principal);
        return isMember;
    }

    /**
     * All principals are type-checked first, then the group is checked for immutability, then each
     * principal is checked for cycles; the database is written only after every check has passed.
     * An empty list is not short-circuited and still reaches the provider.
     */
    public void addMembers(GroupPrincipalImpl group, List<? extends TortenexPrincipalImpl> principals)
        throws DirectoryException {
        Robustness.validateArgumentNotNull("group", group);
        Robustness.validateArgumentNotNull("principals", principals);
        for (TortenexPrincipalImpl principal : principals) {
            validatePrincipalType(principal);
        }

        if (group.isImmutable()) {
            throw new DirectoryException("The " + group.getName() + " group may not be modified");
        }
        for (TortenexPrincipalImpl principal : principals) {
            assertNoCircularGroupMemberships(group, principal);
        }
        m_databaseProvider.addMembers(group, principals);
        // Membership changes can change who holds the Administrator group, so the administrator
        // data in the cache is invalidated after the write.
        m_cache.invalidateAdministratorCache();
    }

    public void removeMembers(GroupPrincipalImpl group, List<? extends TortenexPrincipalImpl> principals)
        throws DirectoryException {
        Robustness.validateArgumentNotNull("group", group);
        Robustness.validateArgumentNotNull("principals", principals);
        for (TortenexPrincipalImpl principal : principals) {
            validatePrincipalType(principal);
        }
        if (group.isImmutable()) {
            throw new DirectoryException("The " + group.getName() + " group may not be modified");
        }
        // The empty-list return comes after the immutability check, so even an empty removal from
        // an immutable group throws.
        if (principals.isEmpty()) {
            s_log.debug("The list of member principals to remove is empty, returning");
            return;
        }
        // No cycle check is made, since removing a member cannot create a membership loop.
        m_databaseProvider.removeMembers(group, principals);
        m_cache.invalidateAdministratorCache();
    }

    /**
     * Replaces the group's member list with the same checks as addMembers, including the cycle
     * check for each new member.
     */
    public void setMembers(GroupPrincipalImpl group, List<? extends TortenexPrincipalImpl> principals)
        throws DirectoryException {
        Robustness.validateArgumentNotNull("group", group);
        Robustness.validateArgumentNotNull("principals", principals);
        for (TortenexPrincipalImpl principal : principals) {
            validatePrincipalType(principal);
        }
        if (group.isImmutable()) {
            throw new DirectoryException("The " + group.getName() + " group may not be modified");
        }
        for (TortenexPrincipalImpl principal : principals) {
            assertNoCircularGroupMemberships(group, principal);
        }
        m_databaseProvider.setMembers(group, principals);
        m_cache.invalidateAdministratorCache();
    }

    /**
     * Replaces the direct parent groups of a principal. A user must keep Everyone in the list, a
     * group may not join it, immutable groups can be kept but not newly joined or left, and
     * Everyone is dropped before the write. For example, a user currently in System Account whose
     * new list is Everyone and Sales fails with the "may not be removed" error.
     */
    public void setGroups(TortenexPrincipalImpl principal, List<GroupPrincipalImpl> groups) throws DirectoryException {
        Robustness.validateArgumentNotNull("principal", principal);
        validatePrincipalType(principal);
        Robustness.validateArgumentNotNull("groups", groups);
        if (s_log.isTraceEnabled()) {
            s_log.trace("Setting groups for principal " + principal + ": " + CollectionUtil.toString(groups));
        }
        // Immutable groups are the connected groups plus Everyone, Anonymous User and System
        // Account, as built by getImmutableGroups.
        List<GroupPrincipalImpl> immutableGroups = getImmutableGroups();
        List<GroupPrincipalImpl> oldGroups = m_databaseProvider.getParentGroups(principal);
        List<GroupPrincipalImpl> groupsToSet = new ArrayList<GroupPrincipalImpl>();
        for (GroupPrincipalImpl group : groups) {
            assertNoCircularGroupMemberships(group, principal);
            // Everyone is tested before the immutable branch because it is also in the immutable
            // list, where it would be rejected for any user not already stored as a member.
            if (PrincipalConstants.isEveryoneGroup(group)) {
                if (principal instanceof GroupPrincipalImpl) {
                    throw new DirectoryException("The Everyone group may not include groups");
                } else {
                    groupsToSet.add(group);
                }
            } else if (immutableGroups.contains(group)) {
                if (oldGroups.contains(group)) {
                    groupsToSet.add(group);
                } else {
                    throw new DirectoryException("The " + group.getName() + " group may not be modified: " +
                        "member " + principal + " may not be added");
                }
            } else {
                groupsToSet.add(group);
            }
        }
        // Each old immutable parent must still be in the new list, so leaving an immutable group
        // is refused even when joining others is allowed.
        for (GroupPrincipalImpl oldGroup : oldGroups) {
            if (immutableGroups.contains(oldGroup)) {
                if (!groupsToSet.contains(oldGroup)) {
                    throw new DirectoryException("The " + oldGroup.getName() + " group may not be modified: " +
                        "member " + principal + " may not be removed");
                }
            }
        }
        GroupPrincipalImpl everyoneGroup = PrincipalConstants.getEveryoneGroup();
        // The Everyone check looks at groupsToSet, so the caller's list must name Everyone
        // explicitly for a user.
        if ((principal instanceof UserPrincipalImpl) && !groupsToSet.contains(everyoneGroup)) {
            throw new DirectoryException("Users cannot be removed from the Everyone group");
        }
        // Everyone membership is implicit for users and is never stored, which is why getGroups
        // appends it on every read.
        groupsToSet.remove(everyoneGroup);
        m_databaseProvider.setGroups(principal, groupsToSet);
        // The old parent groups are re-cached after the write, and the administrator data is
        // invalidated, because the write can change who is an administrator.
        for (GroupPrincipalImpl group : oldGroups) {
            m_cache.addPrincipal(group);
        }
        m_cache.invalidateAdministratorCache();
    }

    /**
     * A user can never close a cycle, so only group principals are checked. Adding a group to
     * itself fails at once. Otherwise the principal must not already be an ancestor of the target:
     * if A contains B, adding A to B finds A among B's recursive parents and throws.
     */
    private void assertNoCircularGroupMemberships(GroupPrincipalImpl group, TortenexPrincipalImpl principal)
        throws DirectoryException {
        if (principal instanceof UserPrincipalImpl) {
            return;
        }
        if (group.equals(principal)) {
            throw new CircularMembershipDirectoryException("Circular group memberships are not allowed: " +
                "cannot add group " + principal + " to itself", group, group);
        }
        List<GroupPrincipalImpl> groupPrincipals = m_databaseProvider.getParentGroupsRecursive(group);
        if (groupPrincipals.contains(principal)) {
            throw new CircularMembershipDirectoryException("Circular group memberships are not allowed: " +
                "cannot add group " + principal + " to group " + group, group, (GroupPrincipalImpl) principal);
        }
    }

    /**
     * The primary group comes from the database on every call and is cached when it is non-null.
     */
    public GroupPrincipalImpl getPrimaryGroup(TortenexPrincipalImpl principal) throws DirectoryException {
        Robustness.validateArgumentNotNull("principal", principal);
        validatePrincipalType(principal);
        GroupPrincipalImpl primaryGroup = m_databaseProvider.getPrimaryGroup(principal);
        if (primaryGroup != null) {
            m_cache.addPrincipal(primaryGroup);
        }
        return primaryGroup;
    }

    /**
     * Only the database is updated; no cache entry is evicted or replaced here.
     */
    public void setPrimaryGroup(TortenexPrincipalImpl principal, GroupPrincipalImpl primaryGroup)
        throws DirectoryException {
        Robustness.validateArgumentNotNull("principal", principal);
        validatePrincipalType(principal);
        Robustness.validateArgumentNotNull("primaryGroup", primaryGroup);
        m_databaseProvider.setPrimaryGroup(principal, primaryGroup);
    }

    /**
     * All validation and mode checks of the full overload apply, so this call fails in LDAP and
     * WINDOWS modes as well.
     */
    public UserPrincipalImpl createUserPrincipal(String name, String password, String displayName,
        String email) throws DirectoryException {
        // Users created this way always go into the internal TORTENEX domain.
        return createUserPrincipal(name, "TORTENEX", password, displayName, email);
    }

    public UserPrincipalImpl createUserPrincipal(String name, String domainName, String password,
        String displayName,
        String email) throws DirectoryException {
        // The argument checks run before the mode checks, so invalid arguments raise
        // IllegalArgumentException even in modes where user creation is refused.
        validatePrincipalName(name);
        validateDomainName(domainName);
        validatePassword(password);
        validateDisplayName(displayName);
        validateEmail(email);

        if (m_externalProviderEnabled) {
            throw new UnsupportedOperationDirectoryException(
                "The User Directory does not support creating new users");
        } else if ("ANONYMOUS".equals(domainName)) {
            //-- Reserved domain for the anonymous user
            throw new UnsupportedOperationDirectoryException(
                "Users may not be created in the ANONYMOUS domain");
        } else if ("SPOTFIRESYSTEM".equals(domainName)) {
            //-- Reserved domain for system principals
            throw new UnsupportedOperationDirectoryException(
                "Users may not be created in the SPOTFIRESYSTEM domain");
        }
        // The user is created in the database, then written to the action log, then cached, in
        // that order.
        UserPrincipalImpl user =
            m_databaseProvider.createUserPrincipal(name, domainName, password, displayName, email);
        ActionLog.logCreateUserPrincipal(user, displayName, email);
        m_cache.addPrincipal(user);
        return user;
    }

    /**
     * Refused when an external provider is enabled or the user is fixed. Listeners are notified
     * only after the database write and the action log entry have succeeded.
     */
    public void setPassword(UserPrincipalImpl user, String password) throws DirectoryException {
        Robustness.validateArgumentNotNull("user", user);
        validatePassword(password);
        if (m_externalProviderEnabled) {
            throw new UnsupportedOperationDirectoryException(
                "The User Directory does not support modifying user passwords");
        } else if (user.isFixed()) {
            throw new UnsupportedOperationDirectoryException("The " + user.getName() +
                " principal may not be modified");
        }
        m_databaseProvider.setPassword(user, password);
        ActionLog.logSetPassword(user);
        firePasswordChangedEvent(user);
    }

    /**
     * Groups can be renamed for display in any mode, but users only when no external provider is
     * enabled. The cache entry is evicted rather than updated, so the next lookup reloads the
     * principal from the database.
     */
    public void setDisplayName(TortenexPrincipalImpl principal, String displayName) throws DirectoryException {
        Robustness.validateArgumentNotNull("principal", principal);
        validatePrincipalType(principal);
        validateDisplayName(displayName);
        if (principal.isFixed()) {
            throw new UnsupportedOperationDirectoryException("The " + principal.getName() +
                " principal may not be modified");
        }
        if (principal instanceof UserPrincipalImpl) {
            validateUserModicationSupported();
        }
        m_databaseProvider.setDisplayName(principal, displayName);
        m_cache.removePrincipal(principal);
    }

    /**
     * Same rules as setDisplayName: fixed principals are refused, and users are refused when an
     * external provider is enabled; the cache entry is evicted after the write.
     */
    public void setEmailAddress(TortenexPrincipalImpl principal, String email) throws DirectoryException {
        Robustness.validateArgumentNotNull("principal", principal);
        validatePrincipalType(principal);
        validateEmail(email);
        if (principal.isFixed()) {
            throw new UnsupportedOperationDirectoryException("The " + principal.getName() +
                " principal may not be modified");
        }
        if (principal instanceof UserPrincipalImpl) {
            validateUserModicationSupported();
        }
        m_databaseProvider.setEmailAddress(principal, email);
        m_cache.removePrincipal(principal);
    }

    /**
     * Evicting the user after the write makes the next lookup read the new login state from the
     * database.
     */
    public void updateLastLoginTime(UserPrincipalImpl user) throws DirectoryException {
        Robustness.validateArgumentNotNull("user", user);
        m_databaseProvider.updateLastLoginTime(user);
        m_cache.removePrincipal(user);
    }

    public void lockUser(UserPrincipalImpl user, int lockTime) throws DirectoryException {
        Robustness.validateArgumentNotNull("user", user);
        // Zero passes this check; any negative lock time throws before the database is touched.
        Robustness.validateArgumentNotNegative("lockTime", lockTime);
        m_databaseProvider.lockUser(user, lockTime);
        m_cache.removePrincipal(user);
    }

    public void unlockUser(UserPrincipalImpl user) throws DirectoryException {
        Robustness.validateArgumentNotNull("user", user);
        m_databaseProvider.unlockUser(user);
        m_cache.removePrincipal(user);
    }

    /**
     * No domain is passed, so the provider decides where the group lives; group writes are allowed
     * in every mode, as isOperationSupported reports.
     */
    public GroupPrincipalImpl createGroupPrincipal(String name, String displayName, String email)
        throws DirectoryException {
        validatePrincipalName(name);
        validateDisplayName(displayName);
        validateEmail(email);

        GroupPrincipalImpl group = m_databaseProvider.createGroupPrincipal(name, displayName, email);
        ActionLog.logCreateGroup(group, displayName, email);
        m_cache.addPrincipal(group);
        return group;
    }

    /**
     * Same validation as createGroupPrincipal; the new group is action-logged and cached once the
     * provider has created it under the parent.
     */
    public GroupPrincipalImpl createChildGroupPrincipal(GroupPrincipalImpl parentGroup, String name,
        String displayName, String email) throws DirectoryException {
        validatePrincipalName(name);
        validateDisplayName(displayName);
        validateEmail(email);

        GroupPrincipalImpl group =
            m_databaseProvider.createChildGroupPrincipal(parentGroup, name, displayName, email);
        ActionLog.logCreateGroup(group, displayName, email);
        m_cache.addPrincipal(group);
        return group;
    }

    /**
     * Groups can be removed in any mode, but users only without an external provider. The action
     * log entry gets a null grouping id because this is a single removal.
     */
    public void removePrincipal(TortenexPrincipalImpl principal) throws DirectoryException {
        Robustness.validateArgumentNotNull("principal", principal);
        validatePrincipalType(principal);
        if (principal.isFixed()) {
            throw new UnsupportedOperationDirectoryException("The " + principal.getName() +
                " principal may not be removed");
        }
        if (principal instanceof GroupPrincipalImpl) {
            m_databaseProvider.removeGroupPrincipal((GroupPrincipalImpl) principal);
        } else {
            validateUserModicationSupported();
            m_databaseProvider.removeUserPrincipal((UserPrincipalImpl) principal);
        }
        logPrincipalRemoval(principal, null);
        m_cache.removePrincipal(principal);
    }

    /**
     * Returns early when the admin action-log category is off, so disabled logging costs no work;
     * the sort label is "group" for groups and "user" otherwise.
     */
    private void logPrincipalRemoval(TortenexPrincipalImpl principal, String groupingId) {
        if (!ActionLog.isCategoryEnabled("admin")) {
            return;
        }

        String sort = "user";
        if (principal instanceof GroupPrincipalImpl) {
            sort = "group";
        }

        ActionLog.logPrincipalRemoval(principal, sort, groupingId);
    }

    /**
     * Every principal is validated before any write, so one fixed principal, or one user while an
     * external provider is enabled, aborts the whole batch. An empty list returns after the type
     * checks.
     */
    public void removePrincipals(List<TortenexPrincipalImpl> principals) throws DirectoryException {
        Robustness.validateArgumentNotNull("principals", principals);
        for (TortenexPrincipalImpl principal : principals) {
            validatePrincipalType(principal);
        }
        if (principals.isEmpty()) {
            s_log.debug("The list of principals to remove is empty, returning");
            return;
        }
        for (TortenexPrincipalImpl principal : principals) {
            if (principal.isFixed()) {
                throw new UnsupportedOperationDirectoryException("The " + principal.getName() +
                    " principal may not be removed");
            }
            if (principal instanceof UserPrincipalImpl) {
                validateUserModicationSupported();
            }
        }
        m_databaseProvider.removePrincipals(principals);
        // One GUID is shared by all the log entries of this batch, so they can be tied together as
        // one removal.
        Guid groupingId = new Guid();
        for (TortenexPrincipalImpl principal : principals) {
            m_cache.removePrincipal(principal);
            logPrincipalRemoval(principal, groupingId.toString());
        }
    }

    /**
     * The provider returns a new principal object under the new name. The cached copy, found by
     * GUID, is removed before the renamed principal is added and returned. User renames are
     * refused while an external provider is enabled.
     */
    public TortenexPrincipalImpl renamePrincipal(TortenexPrincipalImpl principal, String name)
        throws DirectoryException {
        Robustness.validateArgumentNotNull("principal", principal);
        validatePrincipalType(principal);
        validatePrincipalName(name);
        if (principal.isFixed()) {
            throw new UnsupportedOperationDirectoryException("The " + principal.getName() +
                " principal may not be modified");
        }
        if (principal instanceof GroupPrincipalImpl) {
            GroupPrincipalImpl group = (GroupPrincipalImpl) principal;
            GroupPrincipalImpl renamedGroup = m_databaseProvider.renameGroupPrincipal(group, name);
            GroupPrincipalImpl oldGroup = m_cache.getGroup(group.getGuid());
            if (oldGroup != null) {
                m_cache.removePrincipal(oldGroup);
            }
            ActionLog.logRenamedPrincipal(group, renamedGroup, "group");
            m_cache.addPrincipal(renamedGroup);
            return renamedGroup;
        } else {
            validateUserModicationSupported();
            UserPrincipalImpl user = (UserPrincipalImpl) principal;
            UserPrincipalImpl renamedUser = m_databaseProvider.renameUserPrincipal(user, name);
            UserPrincipalImpl oldUser = m_cache.getUser(user.getGuid());
            if (oldUser != null) {
                m_cache.removePrincipal(oldUser);
            }
            ActionLog.logRenamedPrincipal(user, renamedUser, "user");
            m_cache.addPrincipal(renamedUser);
            return renamedUser;
        }
    }

    /**
     * Takes the updated principal from the provider and swaps it into the cache in place of any
     * cached copy found by GUID.
     */
    public UserPrincipalImpl enableUserPrincipal(UserPrincipalImpl principal, boolean enabled)
        throws DirectoryException {
        UserPrincipalImpl updatedPrincipal = m_databaseProvider.enableUserPrincipal(principal, enabled);
        UserPrincipalImpl oldUser = m_cache.getUser(principal.getGuid());
        if (oldUser != null) {
            m_cache.removePrincipal(oldUser);
        }
        m_cache.addPrincipal(updatedPrincipal);
        return updatedPrincipal;
    }

    /**
     * Any user may have changed, so all caches are invalidated instead of evicting users one by
     * one; the return value is the count reported by the provider.
     */
    public int enableAllUserPrincipals(boolean enabled) throws DirectoryException {
        int nrOfUpdatedUsers = m_databaseProvider.enableAllUserPrincipals(enabled);
        m_cache.invalidateCaches();
        return nrOfUpdatedUsers;
    }

    public Map<GroupPrincipalImpl, List<TortenexPrincipalImpl>> getGroupHierarchy() throws DirectoryException {
        return m_databaseProvider.getGroupHierarchy();
    }

    public List<Pair<UserPrincipalImpl, String>> getUserPrincipalsAndPasswordHashes() throws DirectoryException {
        return m_databaseProvider.getUserPrincipalsAndPasswordHashes();
    }

    /**
     * Imports users with passwords. When hashPasswords is false, the map values are taken as
     * already hashed and the given map is used directly. When it is true, each value is hashed
     * with createStoredHash first, and a NoSuchAlgorithmException for any user aborts the call
     * before the database is touched. Action log entries are written before the import itself, and
     * nothing is cached.
     */
    List<UserPrincipalImpl> importUsers(HashMap<UserPrincipalImpl, String> usersAndPasswords,
        boolean hashPasswords, StringBuilder reportBuilder)
        throws DirectoryException {
        Robustness.validateArgumentNotNull("usersAndPasswords", usersAndPasswords);
        Robustness.validateArgumentNotNull("reportBuilder", reportBuilder);

        final HashMap<UserPrincipalImpl, String> usersAndPasswordHashes;
        if (!hashPasswords) {
            // Password strings are already hashed
            usersAndPasswordHashes = usersAndPasswords;
        } else {
            // Create hashes from the given clear text passwords
            usersAndPasswordHashes = new HashMap<UserPrincipalImpl, String>(usersAndPasswords.size());

            for (Map.Entry<UserPrincipalImpl, String> userAndPassword : usersAndPasswords.entrySet()) {
                UserPrincipalImpl user = userAndPassword.getKey();
                try {
                    String passwordHash = PasswordUtil.createStoredHash(userAndPassword.getValue());
                    usersAndPasswordHashes.put(user, passwordHash);
                } catch (NoSuchAlgorithmException e) {
                    throw new DirectoryException("Failed to create a password hash for user '" + user + "'", e);
                }
            }
        }
        // Every user in the map gets a creation entry, whether or not the provider import later
        // reports it as created.
        if (ActionLog.isCategoryEnabled("admin")) {
            for (UserPrincipalImpl user : usersAndPasswordHashes.keySet()) {
                ActionLog.logCreateUserPrincipal(user, user.getDisplayName(), user.getEmail());
            }
        }
        return m_databaseProvider.importUsers(usersAndPasswordHashes, reportBuilder);
    }

    /**
     * Runs in two passes. The first pass creates or reuses the listed groups; immutable ones are
     * reported as errors and their members skipped. The second pass adds member groups and users
     * from the two maps. A failure to create a group aborts the whole import before any member is
     * added, leaving the report partial.
     */
    void importGroups(Set<GroupPrincipalImpl> groups,
        Map<CompositeName, ? extends Set<CompositeName>> memberGroupMap,
        Map<CompositeName, ? extends Set<CompositeName>> memberUserMap,
        StringBuilder reportBuilder) throws DirectoryException
    {
        Robustness.validateArgumentNotNull("memberGroupMap", memberGroupMap);
        Robustness.validateArgumentNotNull("memberUserMap", memberUserMap);
        Robustness.validateArgumentNotNull("reportBuilder", reportBuilder);

        // Both lookup sets key groups by their formatted composite name, so they only match input
        // groups that format to the same text under the current domain name style.
        Map<String, Guid> immutableGroupMap = new HashMap<String, Guid>();
        for (GroupPrincipalImpl immutableGroup : getImmutableGroups()) {
            String compositeName = LdapDomainName.format(immutableGroup.getName(), immutableGroup.getDomainName());
            immutableGroupMap.put(compositeName, immutableGroup.getGuid());
        }
        Set<String> fixedGroups = new HashSet<String>();
        for (GroupPrincipalImpl fixedGroup : getFixedGroups()) {
            fixedGroups.add(LdapDomainName.format(fixedGroup.getName(), fixedGroup.getDomainName()));
        }

        int groupsCreated = 0;
        int errors = 0;
        int warnings = 0;
        Set<GroupPrincipalImpl> actualGroups = new HashSet<GroupPrincipalImpl>(); // Groups in Tortenex DB
        for (GroupPrincipalImpl group : groups) {
            String compositeName = LdapDomainName.getDomainNameStyle().format(group.getName(), group.getDomainName());
            if (immutableGroupMap.containsKey(compositeName)) {
                errors++;
                reportBuilder.append("Error: Group " + compositeName + " with GUID " + immutableGroupMap.get(compositeName) +
                    " already exists and is immutable (all members will be ignored)" +
                    System.getProperty("line.separator"));
            } else {
                GroupPrincipalImpl existingGroup =
                    getGroupPrincipal(group.getName(), group.getDomainName());
                // An existing group is reused and still gets its members; the warning is left out
                // when it is one of the fixed groups.
                if (existingGroup != null) { // The group already exists
                    actualGroups.add(existingGroup);
                    if (!fixedGroups.contains(compositeName)) {
                        warnings++;
                        reportBuilder.append("Warning: Group ").append(compositeName);
                        reportBuilder.append(" already exists with GUID ").append(existingGroup.getGuid());
                        reportBuilder.append(System.getProperty("line.separator"));
                    }
                } else {
                    try {
                        m_databaseProvider.importGroup(group);
                        actualGroups.add(group);
                        groupsCreated++;
                        reportBuilder.append("Created group ").append(compositeName);
                        reportBuilder.append(" with GUID ").append(group.getGuid());
                        reportBuilder.append(System.getProperty("line.separator"));
                        ActionLog.logCreateGroup(group, group.getDisplayName(), group.getEmail());
                    } catch (DirectoryException e) {
                        s_log.debug("Error creating group '" + compositeName + "'", e);
                        throw e;
                    }
                }
            }
        }

        // -- Add members --
        for (GroupPrincipalImpl group : actualGroups) {
            s_log.debug("Adding members to group '" + group + "'");
            int groupsAdded = 0;
            int usersAdded = 0;
            // The member maps must be keyed by a CompositeName built from the same name and domain
            // as the group, or no members are found for it.
            CompositeName groupName = new CompositeName(group.getName(), group.getDomainName());

            // If a group has already been created the member group and user sets may be empty

            Set<CompositeName> memberNames = memberGroupMap.get(groupName);
            if (memberNames != null && memberNames.size() != 0) {
                s_log.debug("Adding member groups to group '" + group + "'");
                for (CompositeName memberName : memberNames) {
                    // If the member group does not exist it will be flagged as an error
                    // If it exists it may have been added as a result of a previous addMember operation
                    GroupPrincipalImpl memberGroup =
                        getGroupPrincipal(memberName.getName(), memberName.getDomainName());
                    if (memberGroup == null) {
                        errors++;
                        reportBuilder.append("Error: Cannot add group ").append(memberName);
                        reportBuilder.append(" as member of group ").append(groupName);
                        reportBuilder.append(" as the group does not exist");
                        reportBuilder.append(System.getProperty("line.separator"));
                    } else {
                        try {
                            // Members are added one at a time, so a cycle only adds one error to
                            // the report and the loop goes on; other DirectoryExceptions from
                            // addMembers still end the import.
                            addMembers(group, Arrays.asList(memberGroup));
                            groupsAdded++;
                            reportBuilder.append("Added group ").append(memberName);
                            reportBuilder.append(" as member of group ").append(groupName);
                            reportBuilder.append(System.getProperty("line.separator"));
                        } catch (CircularMembershipDirectoryException e) {
                            s_log.debug("Attempt to create a circular membership during import", e);
                            errors++;
                            reportBuilder.append("Error: Adding group " + memberName + " as member to group " +
                                groupName + " would create a membership cycle" + System.getProperty("line.separator"));
                        }
                    }
                }
            } else {
                s_log.debug("No member groups to add to group '" + group + "'");
            }
            memberNames = memberUserMap.get(groupName);
            if (memberNames != null && memberNames.size() != 0) {
                s_log.debug("Adding member users to group '" + group + "'");
                for (CompositeName memberName : memberNames) {
                    // If the member user does not exist it will be flagged as an error
                    UserPrincipalImpl memberUser =
                        getUserPrincipal(memberName.getName(), memberName.getDomainName());
                    if (memberUser == null) {
                        errors++;
                        reportBuilder.append("Error: Cannot add user ").append(memberName);
                        reportBuilder.append(" as member of group ").append(groupName);
                        reportBuilder.append(" as the user does not exist");
                        reportBuilder.append(System.getProperty("line.separator"));
                    } else {
                        // No cycle check can fail for a user member, so only the general
                        // DirectoryExceptions from addMembers can stop the loop here.
                        addMembers(group, Arrays.asList(memberUser));
                        usersAdded++;
                        reportBuilder.append("Added user ").append(memberName);
                        reportBuilder.append(" as member of group ").append(groupName);
                        reportBuilder.append(System.getProperty("line.separator"));
                    }
                }
            } else {
                s_log.debug("No member users to add to group '" + group + "'");
            }
            // A per-group summary is written only when at least one member was added to that
            // group.
            if (groupsAdded + usersAdded > 0) {
                reportBuilder.append("Added #" + groupsAdded + " groups and #" + usersAdded + " users to group " +
                    groupName + System.getProperty("line.separator"));
            }
        }
        // The totals count all errors and warnings from both passes, after a blank separator line.
        reportBuilder.append(System.getProperty("line.separator"));
        reportBuilder.append("Created #" + groupsCreated + " groups" + System.getProperty("line.separator"));
        reportBuilder.append("Total number of errors: #" + errors + System.getProperty("line.separator"));
        reportBuilder.append("Total number of warnings: #" + warnings + System.getProperty("line.separator"));
        s_log.debug("\r\nDone importing groups\r\n");
    }

    /**
     * Rewrites the stored domain names to the given style. The style must already be configured as
     * current, the directory must be in LDAP mode, and every LDAP domain must have a NetBIOS name.
     * For example, with NETBIOS configured, a call with NETBIOS logs a move from DNS to NETBIOS,
     * while a call with DNS throws.
     */
    public void switchDomainNameStyle(DomainNameStyle newDomainNameStyle) throws DirectoryException {
        Robustness.validateArgumentNotNull("operation", newDomainNameStyle);
        if (LdapDomainName.getDomainNameStyle() != newDomainNameStyle) {
            throw new DirectoryException("Cannot switch domain name style to " + newDomainNameStyle +
                ", the currently used domain name style is " + LdapDomainName.getDomainNameStyle());
        }
        if (m_mode != UserDirectoryMode.LDAP) {
            throw new DirectoryException(
                "Domain names can only be switched from one domain name style to another " +
                    "when the User Directory is in LDAP mode");
        }
        List<LdapDomainName> domainNames = m_ldapProvider.getLdapDomainNames();
        for (LdapDomainName domainName : domainNames) {
            // All domains are checked before the provider is called, so one domain without a
            // NetBIOS name stops the switch before any name is rewritten.
            if (domainName.getNetbiosName() == null) {
                throw new DirectoryException("The " + domainName.getDnsName() + " domain does not have a NetBIOS name");
            }
        }
        s_log.debug("Updating all user and group domain names from the " +
            ((newDomainNameStyle == DomainNameStyle.NETBIOS) ? DomainNameStyle.DNS : DomainNameStyle.NETBIOS) +
            " domain name style to the " + newDomainNameStyle + " domain name style");
        m_databaseProvider.switchDomainNameStyle(domainNames, newDomainNameStyle);
        s_log.trace("Successfully updated user and group domain names");
    }

    /**
     * This will register <code>listener</code> to receive notifications of new password events.
     *
     * @param listener the instance of the listener to register
     */
    public void addListener(PasswordChangeListener listener) {
        // Adding a listener that is already registered leaves the set unchanged.
        m_passwordChangeListeners.add(listener);
    }

    /**
     * This will unregister <code>listener</code> from the notification lists
     *
     * @param listener the instance of the listener to unregister
     */
    public void removeListener(PasswordChangeListener listener) {
        // Removing a listener that was never registered does nothing.
        m_passwordChangeListeners.remove(listener);
    }

    /**
     * Dispatches to one of three tables by provider type. In LDAP mode, for example, INTERNAL
     * READ_USERS is false, EXTERNAL READ_USERS is true and ALL WRITE_USERS is false. An unlisted
     * provider type throws IllegalStateException.
     */
    public boolean isOperationSupported(UserDirectoryOperation operation, ServiceProviderType serviceProviderType) {
        Robustness.validateArgumentNotNull("operation", operation);
        Robustness.validateArgumentNotNull("serviceProviderType", serviceProviderType);

        boolean supported = false;
        switch (serviceProviderType) {
            case INTERNAL:
                supported = isOperationSupportedByInternalProvider(operation);
                break;
            case EXTERNAL:
                supported = isOperationSupportedByExternalProvider(operation);
                break;
            case ALL:
                supported = isOperationSupportedByAll(operation);
                break;
            default:
                throw new IllegalStateException("Internal server error: switch clause " +
                    "lacks at least one case statement for service provider argument " + serviceProviderType);
        }
        s_log.debug("isOperationSupported(" + operation + ", " + serviceProviderType + ") returned: " + supported);
        return supported;
    }

    /**
     * The internal provider serves users only while no external provider is enabled, and it always
     * serves groups.
     */
    private boolean isOperationSupportedByInternalProvider(UserDirectoryOperation operation) {
        switch (operation) {
            case READ_USERS:
                return !m_externalProviderEnabled;  // Current implementation is not optimal (better to check if an external provider for users is actually running)
            case WRITE_USERS:
                return !m_externalProviderEnabled;  // Current implementation is not optimal (better to check if an external provider for users is actually running)
            case READ_GROUPS:
                return true;
            case WRITE_GROUPS:
                return true;
            default:
                throw new IllegalStateException("Internal server error: switch clause " +
                    "lacks at least one case statement for operation argument " + operation);
        }
    }

    /**
     * An external provider can at most read users; every write and all group operations report
     * false.
     */
    private boolean isOperationSupportedByExternalProvider(UserDirectoryOperation operation) {
        switch (operation) {
            case READ_USERS:
                return m_externalProviderEnabled;   // Current implementation is not optimal (better to check if an external provider for users is actually running)
            case WRITE_USERS:
                return false;
            case READ_GROUPS:
                return false;
            case WRITE_GROUPS:
                return false;
            default:
                throw new IllegalStateException("Internal server error: switch clause " +
                    "lacks at least one case statement for operation argument " + operation);
        }
    }

    /**
     * ALL reads and group writes are always true, and user writes follow the same rule as for the
     * internal provider.
     */
    private boolean isOperationSupportedByAll(UserDirectoryOperation operation) {
        switch (operation) {
            case READ_USERS:
                return true;
            case WRITE_USERS:
                return !m_externalProviderEnabled;
            case READ_GROUPS:
                return true;
            case WRITE_GROUPS:
                return true;
            default:
                throw new IllegalStateException("Internal server error: switch clause " +
                    "lacks at least one case statement for operation argument " + operation);
        }
    }

    /**
     * Special groups always live in the TORTENEX domain. A missing one is an error, and during
     * construction it fails server startup.
     */
    private GroupPrincipalImpl getSpecialGroup(String groupName) throws DirectoryException {
        GroupPrincipalImpl groupPrincipal = m_databaseProvider.getGroupPrincipal(groupName, "TORTENEX");
        if (groupPrincipal == null) {
            throw new DirectoryException("Could not find the " + groupName + " group in the database provider");
        }
        return groupPrincipal;
    }

    private static void validatePassword(String password) throws IllegalArgumentException {
        // Only the empty string is rejected; no length or content rule applies to the password
        // here.
        if ("".equals(password)) {
            throw new IllegalArgumentException("The password must not be an empty string");
        }
    }

    private static void validatePrincipalName(String name) {
        // Both null and empty fail; the length limit is checked only after that.
        if (StringUtil.isEmpty(name)) {
            throw new IllegalArgumentException("The name must not be null or an empty string");
        } else if (name.length() > MAXIMUM_PRINCIPAL_NAME_LENGTH) {
            throw new IllegalArgumentException("The name must not be longer than " +
                MAXIMUM_PRINCIPAL_NAME_LENGTH + " characters");
        }
    }

    private static void validateDomainName(String domainName) {
        if (StringUtil.isEmpty(domainName)) {
            throw new IllegalArgumentException("The domain name must not be null or an empty string");
        } else if (!domainName.trim().equals(domainName)) {
            throw new IllegalArgumentException("The domain name must not start or end with whitespace");
        } else if (domainName.length() > MAXIMUM_DOMAIN_NAME_LENGTH) {
            throw new IllegalArgumentException("The domain name must not be longer than " +
                MAXIMUM_DOMAIN_NAME_LENGTH + " characters");
        } else if (domainName.contains("@")) {
            throw new IllegalArgumentException("The domain name must not contain the @ character");
        } else if (domainName.contains("\\")) {
            throw new IllegalArgumentException("The domain name must not contain the \\ character");
        }
    }

    private static void validateDisplayName(String displayName) {
        // The display name is required, unlike the email address.
        if (StringUtil.isEmpty(displayName)) {
            throw new IllegalArgumentException("The display name must not be null or an empty string");
        } else if (displayName.length() > MAXIMUM_DISPLAY_NAME_LENGTH) {
            throw new IllegalArgumentException("The display name must not be longer than " +
                MAXIMUM_DISPLAY_NAME_LENGTH + " characters");
        }
    }

    private static void validateEmail(String email) {
        // Null or empty email addresses are accepted, and only a non-empty value is
        // length-checked.
        if (!StringUtil.isEmpty(email) && email.length() > MAXIMUM_EMAIL_LENGTH) {
            throw new IllegalArgumentException("The email address must not be longer than " +
                MAXIMUM_EMAIL_LENGTH + " characters");
        }
    }

    private static void validatePrincipalType(TortenexPrincipalImpl principal) {
        // A null principal fails both instanceof tests, so this also rejects null with
        // IllegalArgumentException.
        if (!(principal instanceof GroupPrincipalImpl) && !(principal instanceof UserPrincipalImpl)) {
            throw new IllegalArgumentException("The principal must be either a  " +
                GroupPrincipalImpl.class.getName() + " or a " + UserPrincipalImpl.class.getName());
        }
    }

    private void validateUserModicationSupported() throws UnsupportedOperationDirectoryException {
        // Used for user edits only; group edits skip this check and so work in every mode.
        if (m_externalProviderEnabled) {
            throw new UnsupportedOperationDirectoryException("The User Directory does not support modifying users");
        }
    }

    private void firePasswordChangedEvent(UserPrincipalImpl user) {
        PasswordChangedEvent event = new PasswordChangedEvent(user);
        // Each listener runs in turn; a RuntimeException is logged and the next listener is still
        // called, so one failing listener cannot undo the password change or block the others.
        for (PasswordChangeListener listener : m_passwordChangeListeners) {
            try {
                listener.passwordChanged(event);
            } catch (RuntimeException e) {
                s_log.error("Error while invoking notifying listener of password change", e);
            }
        }
    }

    /**
     * Loads fifteen named groups from the TORTENEX domain into PrincipalConstants, then pins each
     * of them in the cache. A missing group stops at the failing lookup; setters called before it
     * have already changed PrincipalConstants. The exception is rethrown as
     * ServerInitializationException, and nothing is pinned.
     */
    private void initializeSpecialGroups() throws ServerInitializationException {
        try {
            PrincipalConstants.setEveryoneGroup(getSpecialGroup("Everyone"));
            PrincipalConstants.setAdministratorGroup(getSpecialGroup("Administrator"));
            PrincipalConstants.setScheduledUpdatesUsersGroup(
                getSpecialGroup("Scheduled Updates Users"));
            PrincipalConstants.setScriptAuthorGroup(getSpecialGroup("Script Author"));
            PrincipalConstants.setCustomQueryAuthorGroup(
                getSpecialGroup("Custom Query Author"));
            PrincipalConstants.setDeploymentAdministratorGroup(
                getSpecialGroup("Deployment Administrator"));
            PrincipalConstants.setDiagnosticsAdministratorGroup(
                getSpecialGroup("Diagnostics Administrator"));
            PrincipalConstants.setLibraryAdministratorGroup(
                getSpecialGroup("Library Administrator"));
            PrincipalConstants.setWebPlayerAdministratorGroup(
                getSpecialGroup("Web Player Administrator"));
            PrincipalConstants.setSchedulingRoutingAdministratorGroup(
                getSpecialGroup("Scheduling and Routing Administrator"));
            PrincipalConstants.setApiUserGroup(getSpecialGroup("API User"));
            PrincipalConstants.setImpersonatorGroup(getSpecialGroup("Impersonator"));
            PrincipalConstants.setAnonymousUserGroup(getSpecialGroup("Anonymous User"));
            PrincipalConstants.setSystemAccountGroup(getSpecialGroup("System Account"));
            PrincipalConstants.setAutomationServicesUsersGroup(
                getSpecialGroup("Automation Services Users"));
        } catch (DirectoryException e) {
            throw new ServerInitializationException("Error initializing PrincipalConstants", e);
        }
        // The groups are read back through the PrincipalConstants getters, so the cache pins
        // exactly the instances that were just stored there.
        m_cache.addPermanently(PrincipalConstants.getEveryoneGroup());
        m_cache.addPermanently(PrincipalConstants.getAdministratorGroup());
        m_cache.addPermanently(PrincipalConstants.getScheduledUpdatesUsersGroup());
        m_cache.addPermanently(PrincipalConstants.getScriptAuthorGroup());
        m_cache.addPermanently(PrincipalConstants.getCustomQueryAuthorGroup());
        m_cache.addPermanently(PrincipalConstants.getDeploymentAdministratorGroup());
        m_cache.addPermanently(PrincipalConstants.getDiagnosticsAdministratorGroup());
        m_cache.addPermanently(PrincipalConstants.getLibraryAdministratorGroup());
        m_cache.addPermanently(PrincipalConstants.getWebPlayerAdministratorGroup());
        m_cache.addPermanently(PrincipalConstants.getSchedulingRoutingAdministratorGroup());
        m_cache.addPermanently(PrincipalConstants.getApiUserGroup());
        m_cache.addPermanently(PrincipalConstants.getImpersonatorGroup());
        m_cache.addPermanently(PrincipalConstants.getAnonymousUserGroup());
        m_cache.addPermanently(PrincipalConstants.getSystemAccountGroup());
        m_cache.addPermanently(PrincipalConstants.getAutomationServicesUsersGroup());
    }
}
