/*
 * Exposes license queries and license changes for users and groups to the public web service
 * layer. Each public method validates its arguments before its try block, so those faults reach
 * the caller unchanged. It then resolves the user or group by name and domain through getUser or
 * getGroup and passes the principal's GUID to the license manager. License, directory and runtime
 * exceptions raised inside the try are turned into fault codes by the handleException overloads.
 * The two write methods also require an authenticated administrator; this is checked after
 * argument validation and before the group lookup.
 */
package com.tortenex.ws.pub;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.license.LicenseException;
import com.tortenex.server.license.LicenseManager;
import com.tortenex.server.license.LicenseNameGroupIDs;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.RoleManager;
import com.tortenex.server.userdir.ConnectionTimeoutDirectoryException;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.NoSuchPrincipalDirectoryException;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class LicenseUtil {

    private static final Logger s_log;

    static {
        s_log = LogManager.getLogger(LicenseUtil.class.getName());
    }

    private final UserDirectoryImpl m_userDirectory;

    private final RoleManager m_roleManager;

    private final LicenseManager m_licenseManager;

    /**
     * The role manager is taken from the directory once, here, and checkAdministratorPrivileges
     * reuses it on each later call.
     */
    @Autowired
    public LicenseUtil(UserDirectoryImpl userDirectory, LicenseManager licenseManager) {
        m_userDirectory = userDirectory;
        m_roleManager = userDirectory.getRoleManager();
        m_licenseManager = licenseManager;
    }

    /**
     * Only null is rejected for the names, so empty strings still go to the directory; an unknown
     * user becomes NO_SUCH_PRINCIPAL through getUser rather than an empty list.
     */
    public List<String> getLicensesForUser(String userName, String domainName) throws LicenseServiceException {
        validateArgumentNotNull("userName", userName);
        validateArgumentNotNull("domainName", domainName);

        try {

            UserPrincipalImpl user = getUser(userName, domainName);

            return m_licenseManager.getLicensesForUser(user.getGuid());

        } catch (LicenseException e) {
            throw handleException(e);
        } catch (DirectoryException e) {
            throw handleException(e);
        } catch (RuntimeException e) {
            throw handleException(e);
        }
    }

    public List<String> getFunctionsForUser(String userName, String domainName, String licenseName)
            throws LicenseServiceException {
        validateArgumentNotNull("userName", userName);
        validateArgumentNotNull("domainName", domainName);
        validateArgumentNotNullOrEmptyString("licenseName", licenseName);
        // An unknown license name fails with NO_SUCH_LICENSE before any directory lookup takes
        // place.
        validateLicenseExists(licenseName);

        try {

            UserPrincipalImpl user = getUser(userName, domainName);

            List<LicenseNameGroupIDs> allEnabledFunctionsForUser = m_licenseManager.getAllEnabledFunctionsForUser(
                    user.getGuid(), licenseName);

            ArrayList<String> result = new ArrayList<String>();
            for (LicenseNameGroupIDs lngids : allEnabledFunctionsForUser) {
                result.add(lngids.getLicenseName());
            }
            return result;

        } catch (LicenseException e) {
            throw handleException(e);
        } catch (DirectoryException e) {
            throw handleException(e);
        } catch (RuntimeException e) {
            throw handleException(e);
        }
    }

    /**
     * When includingHeritage is true, the manager's LicenseNameGroupIDs entries are reduced to
     * their names; when false, the direct list from the manager is returned as it is.
     */
    public List<String> getLicensesForGroup(String groupName, String domainName, boolean includingHeritage)
            throws LicenseServiceException {
        validateArgumentNotNull("groupName", groupName);
        validateArgumentNotNull("domainName", domainName);
        try {

            GroupPrincipalImpl group = getGroup(groupName, domainName);

            if (includingHeritage) {

                // All licenses, including heritate

                List<LicenseNameGroupIDs> allEnabledFunctionsForGroup = m_licenseManager
                        .getLicensesForGroup(group.getGuid());

                ArrayList<String> result = new ArrayList<String>();
                for (LicenseNameGroupIDs lngids : allEnabledFunctionsForGroup) {
                    result.add(lngids.getLicenseName());
                }

                return result;

            } else {

                // Only direct licenses for the group

                return m_licenseManager.getDirectLicensesForGroup(group.getGuid());

            }

        } catch (LicenseException e) {
            throw handleException(e);
        } catch (DirectoryException e) {
            throw handleException(e);
        } catch (RuntimeException e) {
            throw handleException(e);
        }

    }

    /**
     * Same split as getLicensesForGroup, but scoped to the functions of one license, which must
     * exist before the group is looked up.
     */
    public List<String> getFunctionsForGroup(String groupName, String domainName, String licenseName,
            boolean includingHeritage) throws LicenseServiceException {
        validateArgumentNotNull("groupName", groupName);
        validateArgumentNotNull("domainName", domainName);
        validateArgumentNotNullOrEmptyString("licenseName", licenseName);
        validateLicenseExists(licenseName);
        try {

            GroupPrincipalImpl group = getGroup(groupName, domainName);

            com.tortenex.server.util.Guid groupId = group.getGuid();

            if (includingHeritage) {

                // All functions, including those that are enabled due to heritage from parents.

                List<LicenseNameGroupIDs> allEnabledFunctionsForGroup = m_licenseManager
                        .getAllEnabledFunctionsForGroup(groupId, licenseName);

                ArrayList<String> result = new ArrayList<String>();
                for (LicenseNameGroupIDs lngids : allEnabledFunctionsForGroup) {
                    result.add(lngids.getLicenseName());
                }

                return result;

            } else {

                // Only direct functions that are enabled for the group explicitly, that is, not those that are enabeld
                // due to heritage from parents.
                return m_licenseManager.getDirectLicenseFunctionsForGroup(groupId, licenseName);

            }

        } catch (LicenseException e) {
            throw handleException(e);
        } catch (DirectoryException e) {
            throw handleException(e);
        } catch (RuntimeException e) {
            throw handleException(e);
        }
    }

    /**
     * The license manager is told which functions to exclude rather than which to enable, so the
     * requested list is inverted against the license's full function list.
     */
    public void setLicenseAndFunctionsForGroup(String groupName, String domainName, String licenseName, List<String> lfn)
            throws LicenseServiceException {
        validateArgumentNotNull("groupName", groupName);
        validateArgumentNotNull("domainName", domainName);
        validateArgumentNotNullOrEmptyString("licenseName", licenseName);
        validateLicenseExists(licenseName);
        List<String> licenseFunctionsNames = new ArrayList<String>();
        // A null function list is treated as an empty one.
        if (lfn != null) {
            licenseFunctionsNames = lfn;
        }
        // Only a non-empty list is checked; the first name that is not one of the license's
        // functions fails with NO_SUCH_FUNCTION.
        if (licenseFunctionsNames.size() > 0) {
            validateLicenseFunctionsExist(licenseName, licenseFunctionsNames);
        }
        checkAdministratorPrivileges();
        try {

            GroupPrincipalImpl group = getGroup(groupName, domainName);

            // We have the list of names of the functions to enable.
            // but we need a list of functions to disable.
            List<String> excludedFunctionNames = new ArrayList<String>();
            // Example: the license has functions [A, B, C] and the request is [A, C], so excluded
            // becomes [B]; an empty or null request leaves excluded empty, so the group gets the
            // license with nothing excluded.
            if (licenseFunctionsNames.size() > 0) {
                // select excludedfunctionNames where excludedFunctionNames contains those not already in
                // licenseFunctionsNames
                excludedFunctionNames = m_licenseManager.listFunctionsForLicense(licenseName);
                // removeAll drops every occurrence of each requested name, so duplicates in the
                // request do no harm.
                excludedFunctionNames.removeAll(licenseFunctionsNames);
            }

            m_licenseManager.setLicenseAndExcludedFunctionsForGroup(group.getGuid(), licenseName, excludedFunctionNames);

        } catch (LicenseException e) {
            throw handleException(e);
        } catch (DirectoryException e) {
            throw handleException(e);
        } catch (RuntimeException e) {
            throw handleException(e);
        }

    }

    /**
     * Validation order is arguments, then that the license exists, then administrator rights, then
     * the group lookup.
     */
    public void removeLicenseForGroup(String groupName, String domainName, String licenseName)
            throws LicenseServiceException {
        validateArgumentNotNull("groupName", groupName);
        validateArgumentNotNull("domainName", domainName);
        validateArgumentNotNullOrEmptyString("licenseName", licenseName);
        validateLicenseExists(licenseName);
        checkAdministratorPrivileges();
        try {

            GroupPrincipalImpl group = getGroup(groupName, domainName);

            m_licenseManager.disableLicenseForGroup(group.getGuid(), licenseName);

        } catch (LicenseException e) {
            throw handleException(e);
        } catch (DirectoryException e) {
            throw handleException(e);
        } catch (RuntimeException e) {
            throw handleException(e);
        }
    }

    /**
     * No directory call is made here, so only license and runtime exceptions need mapping;
     * validateLicenseExists also goes through this method, so a license store failure during
     * validation surfaces as INTERNAL_ERROR.
     */
    public List<String> listLicenses() throws LicenseServiceException {
        try {

            return m_licenseManager.listLicenses();

        } catch (LicenseException e) {
            throw handleException(e);
        } catch (RuntimeException e) {
            throw handleException(e);
        }
    }

    /**
     * validateLicenseFunctionsExist also calls this method, so on that path the license's
     * existence is checked a second time.
     */
    public List<String> listFunctionsForLicense(String licenseName) throws LicenseServiceException {
        validateArgumentNotNullOrEmptyString("licenseName", licenseName);
        validateLicenseExists(licenseName);
        try {

            return m_licenseManager.listFunctionsForLicense(licenseName);

        } catch (LicenseException e) {
            throw handleException(e);
        } catch (RuntimeException e) {
            throw handleException(e);
        }
    }

    /**
     * A missing principal and a non-administrator get the same UNAUTHORIZED fault; only the log
     * level differs, error versus warn.
     */
    private void checkAdministratorPrivileges() throws LicenseServiceException {
        UserPrincipalImpl user = RequestContext.getAuthenticatedPrincipal();

        if (user == null) {
            s_log.error("No authenticated principal found. This service should require authentication.");
            throw new LicenseServiceException(LicenseFault.UNAUTHORIZED);

        }

        if (!m_roleManager.isAdministrator(user)) {
            s_log.warn("User principal " + user + " does not have sufficient " + "administrator privileges to manipulate licenses.");
            throw new LicenseServiceException(LicenseFault.UNAUTHORIZED);
        }

    }

    /**
     * A null from the directory becomes NO_SUCH_PRINCIPAL with kind "user" and the name formatted
     * by LdapDomainName; a DirectoryException propagates to the caller's catch block.
     */
    private UserPrincipalImpl getUser(String userName, String domainName) throws LicenseServiceException,
    DirectoryException {
        UserPrincipalImpl user = m_userDirectory.getUserPrincipal(userName, domainName);
        if (user == null) {
            String formattedName = LdapDomainName.formatIgnoringInternalDomain(userName, domainName);
            s_log.debug("No user with the name " + formattedName + " found");
            throw new LicenseServiceException(LicenseFault.NO_SUCH_PRINCIPAL, "user", formattedName);
        }
        return user;
    }

    /**
     * Mirrors getUser with kind "group".
     */
    private GroupPrincipalImpl getGroup(String groupName, String domainName) throws LicenseServiceException,
    DirectoryException {
        GroupPrincipalImpl group = m_userDirectory.getGroupPrincipal(groupName, domainName);
        if (group == null) {
            String formattedName = LdapDomainName.formatIgnoringInternalDomain(groupName, domainName);
            s_log.debug("No group with the name " + formattedName + " found");
            throw new LicenseServiceException(LicenseFault.NO_SUCH_PRINCIPAL, "group", formattedName);
        }
        return group;
    }

    /**
     * Package-private and static so other classes in this package can share the check; empty
     * strings pass.
     */
    static void validateArgumentNotNull(String argumentName, Object value) throws LicenseServiceException {
        if (value == null) {
            throw new LicenseServiceException(LicenseFault.INVALID_ARGUMENT, "The " + argumentName
                    + " argument cannot be null");
        }
    }

    /**
     * Rejects whatever StringUtil.isEmpty reports as empty; the message names both the null and
     * the empty-string case.
     */
    static void validateArgumentNotNullOrEmptyString(String argumentName, String value) throws LicenseServiceException {
        if (StringUtil.isEmpty(value)) {
            throw new LicenseServiceException(LicenseFault.INVALID_ARGUMENT, "The " + argumentName
                    + " argument cannot be null or an empty string");
        }
    }

    /**
     * Fetches the full license list on each call and requires an exact List.contains match, so the
     * name comparison is case-sensitive.
     */
    private void validateLicenseExists(String licenseName) throws LicenseServiceException {
        List<String> allLicenses = listLicenses();
        if (!allLicenses.contains(licenseName)) {
            throw new LicenseServiceException(LicenseFault.NO_SUCH_LICENSE, licenseName);
        }
    }

    /**
     * Stops at the first function name missing from the license's functions, so only that name is
     * reported.
     */
    private void validateLicenseFunctionsExist(String licenseName, List<String> functions)
            throws LicenseServiceException {
        List<String> allFunctions = listFunctionsForLicense(licenseName);
        for (String f : functions) {
            if (!allFunctions.contains(f)) {
                throw new LicenseServiceException(LicenseFault.NO_SUCH_FUNCTION, f);
            }
        }
    }

    /**
     * The handleException overloads return the exception instead of throwing it, so callers write
     * "throw handleException(e)" and every catch branch visibly ends in a throw; the client sees
     * only INTERNAL_ERROR, while the stack trace goes to the log.
     */
    private static LicenseServiceException handleException(RuntimeException e) {
        s_log.error("A runtime exception occurred.", e);
        return new LicenseServiceException(LicenseFault.INTERNAL_ERROR);
    }

    private static LicenseServiceException handleException(LicenseException e) {
        s_log.error("An License exception occurred.", e);
        return new LicenseServiceException(LicenseFault.INTERNAL_ERROR);
    }

    /**
     * NoSuchPrincipalDirectoryException maps to NO_SUCH_PRINCIPAL, a connection timeout maps to
     * TRANSIENT_ERROR, and any other DirectoryException is logged at warn and maps to
     * INTERNAL_ERROR.
     */
    private static LicenseServiceException handleException(DirectoryException e) {
        if (e instanceof NoSuchPrincipalDirectoryException) {
            TortenexPrincipalImpl principal = ((NoSuchPrincipalDirectoryException) e).getPrincipal();
            String type;
            // Any principal that is not a UserPrincipalImpl is reported as a group.
            if (principal instanceof UserPrincipalImpl) {
                type = "user";
            } else {
                type = "group";
            }
            LicenseServiceException lse = new LicenseServiceException(LicenseFault.NO_SUCH_PRINCIPAL, type,
                    LdapDomainName.formatIgnoringInternalDomain(principal.getName(), principal.getDomainName()));
            s_log.debug(lse.getMessage(), e);
            return lse;
        } else if (e instanceof ConnectionTimeoutDirectoryException) {
            s_log.debug("Connection timeout", e);
            return new LicenseServiceException(LicenseFault.TRANSIENT_ERROR, "Database connection timeout");
        }
        s_log.warn("An error occured while processing request to the LicenseService", e);
        return new LicenseServiceException(LicenseFault.INTERNAL_ERROR);
    }

}
