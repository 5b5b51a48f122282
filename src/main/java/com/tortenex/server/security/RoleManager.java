package com.tortenex.server.security;

import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.TortenexPrincipal;
import com.tortenex.server.userdir.UserPrincipalImpl;

import java.util.List;

/**
 * The RoleManager is responsible for resolving if a user is member of a specified role. It is also responsible for
 * checking role membership for Administrator subsystems.<br>
 * This is done separately from checking role membership in standard groups, because the direct membership
 * in the Administrator group is considered for all Administrator subsystems, and administration and diagnostics
 * administration can be disabled on a server through the configuration.<br>
 */
public interface RoleManager {

    /**
     * Determine whether the provided user belongs to any of the specified roles.<br>
     * The user is considered to belong to the roles 'Administrator' and the specific Administrator role for all
     * administrator subsystems that are enabled.<br>
     * The 'Everyone' role is satisfied by all authenticated users except the ANONYMOUS user.<br>
     * The 'Anonymous User' role is satisfied by the ANONYMOUS user.
     * @param user the user to check role membership for
     * @param roleNames the roles to be checked
     * @return true if the user belongs to any of the specified roles, false otherwise.
     */
    public boolean isUserInRoles(TortenexPrincipal user, String... roleNames);

    /**
     * Determine whether the provided user belongs to any of the specified roles.<br>
     * The user is considered to belong to the roles 'Administrator' and the specific Administrator role for all
     * administrator subsystems that are enabled.<br>
     * The 'Everyone' role is satisfied by all authenticated users except the ANONYMOUS user.<br>
     * The 'Anonymous User' role is satisfied by the ANONYMOUS user.
     * @param user the user to check role membership for
     * @param roleNames the roles to be checked
     * @return true if the user belongs to any of the specified roles, false otherwise.
     */
    public boolean isUserInRoles(TortenexPrincipal user, List<String> roleNames);

    /**
     * Determine whether the provided user belongs to the specified role.<br>
     * The user is considered to belong to the role 'Administrator' and the specific Administrator role for all
     * administrator subsystems that are enabled.<br>
     * The 'Everyone' role is satisfied by all authenticated users except the ANONYMOUS user.<br>
     * The 'Anonymous User' role is satisfied by the ANONYMOUS user.
     * @param user the user to check role membership for
     * @param roleName the role to be checked
     * @return true if the user belongs to the role, false otherwise.
     */
    public boolean isUserInRole(TortenexPrincipal user, String roleName);

    /** @return true if the specified user is an Administrator, false otherwise. */
    public boolean isAdministrator(UserPrincipalImpl user);

    /** @return true if the specified user is a Deployment Administrator, false otherwise. */
    public boolean isDeploymentAdministrator(UserPrincipalImpl user);

    /** @return true if the specified user is a Diagnostics Administrator, false otherwise. */
    public boolean isDiagnosticsAdministrator(UserPrincipalImpl user);

    /** @return true if the specified user is a Library Administrator, false otherwise. */
    public boolean isLibraryAdministrator(UserPrincipalImpl user);

    /** @return true if the specified user is a Web Player Administrator, false otherwise. */
    public boolean isWebPlayerAdministrator(UserPrincipalImpl user);

    /** @return true if the specified user is a Scheduling And Routing Administrator, false otherwise. */
    public boolean isSchedulingRoutingAdministrator(UserPrincipalImpl user);

    /** @return true if the specified user is a member of the Script Author group, false otherwise. */
    public boolean isScriptAuthor(UserPrincipalImpl user);

    /** @return true if the specified user is a member of the Custom Query Author group, false otherwise. */
    public boolean isCustomQueryAuthor(UserPrincipalImpl user);

    /** @return true if the specified user is a member of the API User group, false otherwise. */
    public boolean isApiUser(UserPrincipalImpl user);

    /** @return true if the specified user is a member of the Impersonator group, false otherwise. */
    public boolean isImpersonator(UserPrincipalImpl user);

    /** @return true if the specified user is the System Account, false otherwise. */
    public boolean isSystemAccount(UserPrincipalImpl user);

    /**
     * Returns the current sub administrator roles known by this manager, together with the Administrator role.
     */
    List<GroupPrincipalImpl> getAdministratorRoles();

}
