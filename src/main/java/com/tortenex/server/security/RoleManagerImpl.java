/*
 * Decides whether a user holds a role. It looks the user up by GUID in the UserDirectoryImpl, then
 * matches built-in role names by domain name or administrator group, and any other name by
 * membership in a group of that name. Two configuration flags are read once at construction. One
 * switches off administrator checks and the other switches off diagnostics administration alone.
 * The required group principals are fetched from PrincipalConstants at construction, and
 * construction fails if any of them is missing. Directory errors are logged and turned into a
 * false or null result, so a lookup failure never grants a role.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.PrincipalConstants;
import com.tortenex.server.userdir.TortenexPrincipal;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Logger;

/** Implementation of RoleManager that relies on the injected UserDirectoryImpl to get role membership for the users */
public final class RoleManagerImpl implements RoleManager {

    /**
     * Read once in the constructor. When false, isAdministrator and every sub-administrator check
     * except the diagnostics one return false.
     */
    public static final String ADMINISTRATION_ENABLED_PROP = "security.administration.enabled";

    /**
     * Governs the diagnostics administrator group on its own. It is checked instead of the
     * administration flag, not as well, so diagnostics administration can stay on while
     * administration is off.
     */
    public static final String DIAGNOSTICS_ENABLED_PROP = "security.administration.diagnostics-enabled";

    private static final Logger s_log = LogManager.getLogger(RoleManagerImpl.class.getName());

    /**
     * Source of user lookup, group lookup and membership tests. Every DirectoryException it throws
     * is caught in this class.
     */
    private final UserDirectoryImpl m_userDirectory;

    private final boolean m_administrationEnabled;
    private final boolean m_diagnosticsEnabled;

    /**
     * Resolved once in the constructor and never null afterwards, because the constructor throws
     * when any of them is missing.
     */
    private final GroupPrincipalImpl m_administratorGroup;
    private final GroupPrincipalImpl m_deploymentAdministratorGroup;
    private final GroupPrincipalImpl m_diagnosticsAdministratorGroup;
    private final GroupPrincipalImpl m_libraryAdministratorGroup;
    private final GroupPrincipalImpl m_webPlayerAdministratorGroup;
    private final GroupPrincipalImpl m_schedulingRoutingAdministratorGroup;
    private final GroupPrincipalImpl m_apiUserGroup;
    private final GroupPrincipalImpl m_impersonatorGroup;
    private final GroupPrincipalImpl m_systemAccountGroup;

    public RoleManagerImpl(UserDirectoryImpl userDirectory, ConfigurationProperties config) throws ServerInitializationException {
        s_log.debug("Creating RoleManager");

        m_userDirectory = userDirectory;

        // administration and diagnostics are enabled by default
        m_administrationEnabled = config.getBoolean(ADMINISTRATION_ENABLED_PROP, true);
        m_diagnosticsEnabled = config.getBoolean(DIAGNOSTICS_ENABLED_PROP, true);

        if (s_log.isDebugEnabled()) {
            s_log.debug("Administration enabled (on this server): " + m_administrationEnabled);
        }
        if (s_log.isDebugEnabled()) {
            s_log.debug("Diagnostics enabled (on this server): " + m_diagnosticsEnabled);
        }

        // Groups are checked in this order, and the first missing one aborts construction with an
        // exception that names it.
        m_administratorGroup = PrincipalConstants.getAdministratorGroup();
        if (m_administratorGroup == null) {
            throw new ServerInitializationException("Cannot initialize RoleManager: The 'Administrator' group does not exist.");
        }
        m_deploymentAdministratorGroup = PrincipalConstants.getDeploymentAdministratorGroup();
        if (m_deploymentAdministratorGroup == null) {
            throw new ServerInitializationException("Cannot initialize RoleManager: The 'Deployment Administrator' group does not exist.");
        }
        m_diagnosticsAdministratorGroup = PrincipalConstants.getDiagnosticsAdministratorGroup();
        if (m_diagnosticsAdministratorGroup == null) {
            throw new ServerInitializationException(
                    "Cannot initialize RoleManager: The 'Diagnostics Administrator' group does not exist.");
        }
        m_libraryAdministratorGroup = PrincipalConstants.getLibraryAdministratorGroup();
        if (m_libraryAdministratorGroup == null) {
            throw new ServerInitializationException("Cannot initialize RoleManager: The 'Library Administrator' group does not exist.");
        }
        m_webPlayerAdministratorGroup = PrincipalConstants.getWebPlayerAdministratorGroup();
        if (m_webPlayerAdministratorGroup == null) {
            throw new ServerInitializationException(
                    "Cannot initialize RoleManager: The 'Web Player Administrator' group does not exist.");
        }
        m_schedulingRoutingAdministratorGroup = PrincipalConstants.getSchedulingRoutingAdministratorGroup();
        if (m_schedulingRoutingAdministratorGroup == null) {
            throw new ServerInitializationException(
                    "Cannot initialize RoleManager: The 'Scheduling and Routing Administrator' group does not exist.");
        }
        m_apiUserGroup = PrincipalConstants.getApiUserGroup();
        if (m_apiUserGroup == null) {
            throw new ServerInitializationException("Cannot initialize RoleManager: The 'API User' group does not exist.");
        }
        m_impersonatorGroup = PrincipalConstants.getImpersonatorGroup();
        if (m_impersonatorGroup == null) {
            throw new ServerInitializationException("Cannot initialize RoleManager: The 'Impersonator' group does not exist.");
        }
        m_systemAccountGroup = PrincipalConstants.getSystemAccountGroup();
        if (m_systemAccountGroup == null) {
            throw new ServerInitializationException("Cannot initialize RoleManager: The 'System Account' group does not exist.");
        }
    }

    @Override
    public boolean isUserInRoles(TortenexPrincipal principal, String... roleNames) {
        // Arrays.asList wraps the varargs array, so a call with no role names gives an empty list
        // and a false result.
        return isUserInRoles(principal, Arrays.asList(roleNames));
    }

    @Override
    public boolean isUserInRoles(TortenexPrincipal principal, List<String> roleNames) {
        if (principal == null) {
            return false;
        }

        // Only the GUID of the passed principal is used, so the checks run against the directory's
        // record. If the lookup fails, the method returns false before any role is tried.
        UserPrincipalImpl user = getUserPrincipal(principal.getGuid());
        if (user == null) {
            return false;
        }

        // Stops at the first matching role. With ["Everyone", "Administrator"] and an
        // authenticated user outside the ANONYMOUS domain, it returns true without any
        // administrator lookup.
        for(String roleName : roleNames) {
            if (isUserInRole(user, roleName)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isUserInRole(TortenexPrincipal principal, String roleName) {
        // This overload rejects an empty role name up front, with StringUtil.isEmpty deciding what
        // counts as empty.
        if (principal == null || StringUtil.isEmpty(roleName)) {
            s_log.trace("isUserInRole called with a null principal or an empty role name, returning 'false'");
            return false;
        }

        // A null lookup result is passed on. The private overload returns false for it in every
        // branch.
        UserPrincipalImpl user = getUserPrincipal(principal.getGuid());

        // Because user is typed UserPrincipalImpl, this call binds to the private overload, not
        // back to this method.
        return isUserInRole(user, roleName);
    }

    /**
     * Resolves role membership for an already looked up user. The built-in roles are decided by the
     * domain name of the user or by the administrator checks, all other roles by membership in the
     * group with that name in the TORTENEX domain.
     * @return false if the user is null, else true or false to reflect if the user belongs to the specified role.
     */
    private boolean isUserInRole(UserPrincipalImpl user, String roleName) {
        // Trimming applies to the built-in name comparisons, so " Everyone " still takes the
        // Everyone branch.
        String trimmedRoleName = roleName.trim();
        boolean isUserInRole = false;

        // Built-in names are compared case-sensitively with String.equals, so "everyone" falls
        // through to the group lookup at the end.
        if ("Everyone".equals(trimmedRoleName)) {
            // Everyone matches all authenticated users
            isUserInRole = user != null && !"ANONYMOUS".equals(user.getDomainName());

        } else if ("Anonymous User".equals(trimmedRoleName)) {
            // The anonymous user only matches users in the 'ANONYMOUS' domain.
            isUserInRole = user != null && "ANONYMOUS".equals(user.getDomainName());

        } else if ("System Account".equals(trimmedRoleName)) {
            // The System user only matches users in the 'SPOTFIRESYSTEM' domain.
            isUserInRole = user != null && "SPOTFIRESYSTEM".equals(user.getDomainName());

        } else if ("Administrator".equals(trimmedRoleName)) {
            // Uses the directory's own administrator check, behind the administration flag, with
            // no group-membership lookup.
            isUserInRole = isAdministrator(user);

        } else if ("Deployment Administrator".equals(trimmedRoleName)) {
            // Sub-administrator roles are also satisfied by full administrators, because
            // isSubAdministrator checks that first.
            isUserInRole = isSubAdministrator(user, m_deploymentAdministratorGroup);

        } else if ("Diagnostics Administrator".equals(trimmedRoleName)) {
            isUserInRole = isSubAdministrator(user, m_diagnosticsAdministratorGroup);

        } else if ("Library Administrator".equals(trimmedRoleName)) {
            isUserInRole = isSubAdministrator(user, m_libraryAdministratorGroup);

        } else if ("Web Player Administrator".equals(trimmedRoleName)) {
            isUserInRole = isSubAdministrator(user, m_webPlayerAdministratorGroup);

        } else if ("Scheduling and Routing Administrator".equals(trimmedRoleName)) {
            isUserInRole = isSubAdministrator(user, m_schedulingRoutingAdministratorGroup);

        } else {
            // Names not listed above resolve only through a same-named group in the TORTENEX
            // domain.
            isUserInRole = isGroupMember(user, roleName);
        }

        return isUserInRole;
    }

    /**
     * On a DirectoryException it logs and returns null, and callers treat null as holding no role.
     */
    private UserPrincipalImpl getUserPrincipal(Guid guid) {
        try {
            return m_userDirectory.getUserPrincipal(guid);
        } catch (DirectoryException e) {
            s_log.error("Internal error when looking up user principal with GUID '" + guid + "' in the UserDirectory", e);
            return null;
        }
    }

    @Override
    public boolean isAdministrator(UserPrincipalImpl user) {
        if (user == null) {
            return false;
        }

        // The flag is tested before the directory, so when administration is disabled no directory
        // call is made.
        if (!m_administrationEnabled) {
            if (s_log.isTraceEnabled()) {
                s_log.trace("All administration is disabled on this server, user '" + user + "' will not be considered an Administrator");
            }
            return false;
        }

        try {
            return m_userDirectory.isAdministrator(user);
        } catch (DirectoryException e) {
            s_log.error("Internal error when looking up administrator privileges for user '" + user + "' in the UserDirectory", e);
            return false;
        }
    }

    @Override
    public boolean isDeploymentAdministrator(UserPrincipalImpl user) {
        // Each public sub-administrator check goes through isSubAdministrator, so the enable flags
        // and the full-administrator shortcut apply to all of them.
        return isSubAdministrator(user, m_deploymentAdministratorGroup);
    }

    @Override
    public boolean isDiagnosticsAdministrator(UserPrincipalImpl user) {
        return isSubAdministrator(user, m_diagnosticsAdministratorGroup);
    }

    @Override
    public boolean isLibraryAdministrator(UserPrincipalImpl user) {
        return isSubAdministrator(user, m_libraryAdministratorGroup);
    }

    @Override
    public boolean isWebPlayerAdministrator(UserPrincipalImpl user) {
        return isSubAdministrator(user, m_webPlayerAdministratorGroup);
    }

    @Override
    public boolean isSchedulingRoutingAdministrator(UserPrincipalImpl user) {
        return isSubAdministrator(user, m_schedulingRoutingAdministratorGroup);
    }

    @Override
    public boolean isScriptAuthor(UserPrincipalImpl user) {
        if (user == null) {
            return false;
        }

        try {
            // The Script Author group comes from PrincipalConstants on each call rather than from
            // a field resolved in the constructor.
            return m_userDirectory.isMember(PrincipalConstants.getScriptAuthorGroup(), user);
        } catch (DirectoryException e) {
            s_log.error("Internal error when looking up membership in group 'Script Author' for user '" + user + "'", e);
            return false;
        }
    }

    @Override
    public boolean isCustomQueryAuthor(UserPrincipalImpl user) {
        if (user == null) {
            return false;
        }

        try {
            return m_userDirectory.isMember(PrincipalConstants.getCustomQueryAuthorGroup(), user);
        } catch (DirectoryException e) {
            s_log.error("Internal error when looking up membership in group 'Custom Query Author' for user '" + user + "'", e);
            return false;
        }
    }

    @Override
    public boolean isApiUser(UserPrincipalImpl user) {
        if (user == null) {
            return false;
        }

        try {
            return m_userDirectory.isMember(m_apiUserGroup, user);
        } catch (DirectoryException e) {
            s_log.error("Internal error when looking up membership in group 'API User' for user '" + user + "'", e);
            return false;
        }
    }

    @Override
    public boolean isImpersonator(UserPrincipalImpl user) {
        if (user == null) {
            return false;
        }

        try {
            return m_userDirectory.isMember(m_impersonatorGroup, user);
        } catch (DirectoryException e) {
            s_log.error("Internal error when looking up membership in group 'Impersonator' for user '" + user + "'", e);
            return false;
        }
    }

    @Override
    public boolean isSystemAccount(UserPrincipalImpl user) {
        if (user == null) {
            return false;
        }

        // Decided by domain name alone with no directory call, the same test as the System Account
        // branch of isUserInRole.
        return "SPOTFIRESYSTEM".equals(user.getDomainName());
	}

    /**
     * Checks run in order: null user, then the flag that governs this group, then full
     * administrator, then direct membership. With diagnostics enabled and administration disabled,
     * a directory administrator asking for the diagnostics group passes the flag check and gets
     * true. The same user asking for the library group gets false.
     */
    private boolean isSubAdministrator(UserPrincipalImpl user, GroupPrincipalImpl administratorGroup) {
        if (user == null) {
            return false;
        }

        // diagnostics administration check
        if (m_diagnosticsAdministratorGroup.equals(administratorGroup)) {
            if (!m_diagnosticsEnabled) {
                if (s_log.isTraceEnabled()) {
                    s_log.trace("All diagnostics administration is disabled on this server, user '" + user
                                    + "' will not be considered a member of the '" + administratorGroup + "' group");
                }
                return false;
            }
        }

        // normal administration check
        else {
            if (!m_administrationEnabled) {
                if (s_log.isTraceEnabled()) {
                    s_log.trace("All administration is disabled on this server, user '" + user
                                    + "' will not be considered a member of the '" + administratorGroup + "' group");
                }
                return false;
            }
        }

        try {
            // A full administrator holds every enabled sub-administrator role, so direct
            // membership is only looked up for other users.
            if (m_userDirectory.isAdministrator(user)) {
                return true;
            }

            return m_userDirectory.isMember(administratorGroup, user);

        } catch (DirectoryException e) {
            s_log.error("Internal error when looking up administrator privileges for user '" + user + "' in the User Directory", e);
            return false;
        }
    }

    private boolean isGroupMember(UserPrincipalImpl user, String groupName) {
        if (user == null) {
            return false;
        }

        try {
            // Only a group in this fixed domain can match, so a same-named group in any other
            // domain never grants the role.
            GroupPrincipalImpl group = m_userDirectory.getGroupPrincipal(groupName, "TORTENEX");
            if (group == null) {
                // there is no such group
                return false;
            }

            return m_userDirectory.isMember(group, user);

        } catch (DirectoryException e) {
            s_log.error("Internal error when looking up membership in group '" + groupName + "' for user '" + user + "'", e);
            return false;
        }
    }

    @Override
    public List<GroupPrincipalImpl> getAdministratorRoles() {
        // A new list is built on each call, sub-administrator groups first and Administrator last,
        // so callers can change it without touching this manager.
        List<GroupPrincipalImpl> roles = new ArrayList<>();
        roles.add(m_deploymentAdministratorGroup);
        roles.add(m_diagnosticsAdministratorGroup);
        roles.add(m_libraryAdministratorGroup);
        roles.add(m_webPlayerAdministratorGroup);
        roles.add(m_schedulingRoutingAdministratorGroup);
        roles.add(m_administratorGroup);
        return roles;
	}
}
