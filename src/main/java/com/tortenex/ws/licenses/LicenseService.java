package com.tortenex.ws.licenses;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.license.LicenseException;
import com.tortenex.server.license.LicenseManager;
import com.tortenex.server.license.LicenseNameGroupIDs;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.RoleManager;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.util.KeyValueCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.apache.logging.log4j.Logger;

/**
 * LicenseService provides Web services for managing license function groups.
 */
@WebService(targetNamespace = "http://tortenex.tibco.com/ws/2008/11/licenses.xsd")
@SOAPBinding(
    style = SOAPBinding.Style.DOCUMENT,
    use = SOAPBinding.Use.LITERAL,
    parameterStyle = SOAPBinding.ParameterStyle.WRAPPED
)
public class LicenseService {

    private static final String CLASS = LicenseService.class.getName();
    private static final Logger s_log = LogManager.getLogger(CLASS);

    private final LicenseManager m_manager;
    private final RoleManager m_roleManager;
    private final UserDirectoryImpl m_userDirectory;


    public LicenseService(LicenseManager licenseManager, RoleManager roleManager, UserDirectoryImpl userDirectory) {
        m_manager = licenseManager;
        m_roleManager = roleManager;
        m_userDirectory = userDirectory;
    }

    /**
     * Gets the licenses and their excluded functions for the authenticated user.
     *
     * @param username not used; the authenticated principal is used instead
     * @return collection of KeyValue pairs (where key is the license name and value is the excluded functions )
     * @throws LicenseWebServiceException if an error occurred while doing the request
     */
    @WebMethod
    public Collection<LicenseKeyValuePair> getLicenses(
        @WebParam(name = "username") String username
    ) throws LicenseWebServiceException {
        UserPrincipalImpl user = RequestContext.getAuthenticatedPrincipal();
        Guid userID = user.getGuid();
        try {
            Map<String, List<String>> licenses = m_manager.getLicenses(userID);
            return new KeyValueCollection<>(LicenseKeyValuePair.class, licenses);

        } catch(LicenseException e) {
            s_log.warn("An exception occurred in method 'getLicenses'.", e);
            throw new LicenseWebServiceException(LicenseWebServiceException.Keys.INTERNAL_SERVER_ERROR);
        } catch(RuntimeException e) {
            s_log.warn("An exception occurred in method 'getLicenses'.", e);
            throw new LicenseWebServiceException(LicenseWebServiceException.Keys.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns the list of all licenses for a specified user.
     *
     * @param username the name of the user
     * @return list of license names, empty if the user was not found in the internal domain
     * @throws LicenseWebServiceException if an error occurred while doing the request
     */
    @WebMethod
    public List<String> getLicensesForUser(
        @WebParam(name = "username") String username
    ) throws LicenseWebServiceException {
        if(username == null) {
            throw LicenseWebServiceException.createNullArgumentFault("username");
        }

        try {
            Guid userID = getUserID(username);
            if(userID == null) {
                // The user was not found; this has already been logged, so return an empty list.
                return Collections.emptyList();
            }
            return m_manager.getLicensesForUser(userID);
        } catch(LicenseException e) {
            s_log.warn("An exception occurred in method 'getLicensesForUser'.", e);
            throw new LicenseWebServiceException(LicenseWebServiceException.Keys.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns the licenses for a specified group.
     *
     * @param groupID the id for a group
     * @return list of licenses for the group
     * @throws LicenseWebServiceException if an error occurred while doing the request
     */
    @WebMethod
    public List<LicenseNameGroupIDs> getLicensesForGroup(
        @WebParam(name = "groupID") Guid groupID
    ) throws LicenseWebServiceException {
        if(groupID == null) {
            throw LicenseWebServiceException.createNullArgumentFault("groupID");
        }

        try {
            return m_manager.getLicensesForGroup(groupID);
        } catch(LicenseException e) {
            s_log.warn("An exception occurred in method 'getLicensesForGroup'.", e);
            throw new LicenseWebServiceException(LicenseWebServiceException.Keys.INTERNAL_SERVER_ERROR);
        }

    }

    /**
     * Returns a list with all the assembly qualified names of functions
     *
     * @return list with assembly qualified names
     * @throws LicenseWebServiceException if an error occurred while doing the request
     */
    @WebMethod
    public List<String> getAllAssemblyQualifiedNames() throws LicenseWebServiceException {
        try {
            return m_manager.getAllAssemblyQualifiedNames();
        } catch(LicenseException e) {
            s_log.warn("An exception occurred in method 'getAllAssemblyQualifiedNames'.", e);
            throw new LicenseWebServiceException(LicenseWebServiceException.Keys.INTERNAL_SERVER_ERROR);
        }

    }

    /**
     * Returns the list of excluded functions for a specified license and groupname
     *
     * @param groupID id for a group
     * @param licenseName name of license
     * @return collection of all excluded functions
     * @throws LicenseWebServiceException if an error occurred while doing the request
     */
    @WebMethod
    public List<String> getExcludedFunctionsForGroup(
        @WebParam(name = "groupID") String groupID,
        @WebParam(name = "licenseName") String licenseName
    ) throws LicenseWebServiceException {
        if(groupID == null) {
            throw LicenseWebServiceException.createNullArgumentFault("groupID");
        }

        if(licenseName == null) {
            throw LicenseWebServiceException.createNullArgumentFault("licenseName");
        }

        try {
            return m_manager.getExcludedFunctionsForGroup(groupID, licenseName);
        } catch(LicenseException e) {
            s_log.warn("An exception occurred in method 'getExcludedFunctionsForGroup'.", e);
            throw new LicenseWebServiceException(LicenseWebServiceException.Keys.INTERNAL_SERVER_ERROR);
        }

    }

    /*
     * Sets the license and the excluded functions for the specified group.
     *
     * @param groupID id for a group
     * @param licenseName name of license
     * @param licenseFunctionsNames list of functions
     */
    @WebMethod
    public void setLicenseAndExcludedFunctionsForGroup(
        @WebParam(name = "groupID") Guid groupID,
        @WebParam(name = "licenseName") String licenseName,
        @WebParam(name = "licenseFunctionsNames") List<String> licenseFunctionsNames
    ) throws LicenseWebServiceException {
        if(groupID == null) {
            throw LicenseWebServiceException.createNullArgumentFault("groupID");
        }

        if(licenseName == null) {
            throw LicenseWebServiceException.createNullArgumentFault("licenseName");
        }

        // Allow the user not to specify these arguments.
        if(licenseFunctionsNames == null) {
            licenseFunctionsNames = new ArrayList<>();
        }

        checkAdministratorPrivileges();

        try {
            m_manager.setLicenseAndExcludedFunctionsForGroup(groupID, licenseName, licenseFunctionsNames);
        } catch(LicenseException e) {
            s_log.warn("An exception occurred in method 'setLicenseAndExcludedFunctionsForGroup'.", e);
            throw new LicenseWebServiceException(LicenseWebServiceException.Keys.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Disables a license for a group.
     *
     * @param groupID id of group
     * @param licenseName name of license
     * @throws LicenseWebServiceException
     */
    @WebMethod
    public void disableLicenseForGroup(
        @WebParam(name = "groupID") Guid groupID,
        @WebParam(name = "licenseName") String licenseName
    ) throws LicenseWebServiceException {
        if(groupID == null) {
            throw LicenseWebServiceException.createNullArgumentFault("groupID");
        }

        if(licenseName == null) {
            throw LicenseWebServiceException.createNullArgumentFault("licenseName");
        }

        checkAdministratorPrivileges();

        try {
            m_manager.disableLicenseForGroup(groupID, licenseName);
        } catch(LicenseException e) {
            s_log.warn("An exception occurred in method 'disableLicenseForGroup'.", e);
            throw new LicenseWebServiceException(LicenseWebServiceException.Keys.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns a list of the enabled functions for a specified group.
     *
     * @param groupID id of group
     * @param licenseName name of license
     * @return list of enabled functions
     * @throws LicenseWebServiceException if an error occurred while doing the request
     */
    @WebMethod
    public List<LicenseNameGroupIDs> getAllEnabledFunctionsForGroup(
        @WebParam(name = "groupID") Guid groupID,
        @WebParam(name = "licenseName") String licenseName
    ) throws LicenseWebServiceException {
        if(groupID == null) {
            throw LicenseWebServiceException.createNullArgumentFault("groupID");
        }
        if(licenseName == null) {
            throw LicenseWebServiceException.createNullArgumentFault("licenseName");
        }

        checkAdministratorPrivileges();

        try {
            return m_manager.getAllEnabledFunctionsForGroup(groupID, licenseName);
        }

        catch(LicenseException e) {
            s_log.warn("An exception occurred in method 'getAllEnabledFunctionsForGroup'.", e);
            throw new LicenseWebServiceException(LicenseWebServiceException.Keys.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns a list of the enabled functions for a specified user.
     *
     * @param username name of the user
     * @param licenseName name of the license
     * @return list of enabled functions, empty if the user was not found in the internal domain
     * @throws LicenseWebServiceException
     */
    @WebMethod
    public List<LicenseNameGroupIDs> getAllEnabledFunctionsForUser(
        @WebParam(name = "username") String username,
        @WebParam(name = "licenseName") String licenseName
    ) throws LicenseWebServiceException {
        if(username == null) {
            throw LicenseWebServiceException.createNullArgumentFault("username");
        }
        if(licenseName == null) {
            throw LicenseWebServiceException.createNullArgumentFault("licenseName");
        }

        checkAdministratorPrivileges();

        try {
            Guid userID = getUserID(username);
            if(userID == null) {
                // The user was not found; this has already been logged, so return an empty list.
                return Collections.emptyList();
            }
            return m_manager.getAllEnabledFunctionsForUser(userID, licenseName);
        }

        catch(LicenseException e) {
            s_log.warn("An exception occurred in method 'getAllEnabledFunctionsForUser'.", e);
            throw new LicenseWebServiceException(LicenseWebServiceException.Keys.INTERNAL_SERVER_ERROR);
        }
    }


    /*
     * Obtains the id of a user from the user directory.
     *
     * @param username The name of the user to look for. The name should be on the format name_of_user@domain_of_user to indicate which domain to
     * look in. If the domain name is omitted, the user will be looked for in the internal domain.
     * @return Returns the id of the user, or null if the domain name was omitted and the user was not found.
     */
    private Guid getUserID(String username) throws LicenseWebServiceException {
        try {
            CompositeName userAndDomainName = LdapDomainName.parseUserAndDomainName(username);

            UserPrincipalImpl user;
            if(userAndDomainName == null) {
                s_log.debug("The provided username does not contain a domain name: " + username + ", falling back to the internal domain");
                user = m_userDirectory.getUserPrincipal(username, "TORTENEX");
            } else {
                user = m_userDirectory.getUserPrincipal(userAndDomainName.getName(), userAndDomainName.getDomainName());
            }

            if(user == null) {
                if(userAndDomainName == null) {
                    s_log.warn("No user with the name '" + username + "' found in the User Directory");
                    return null;
                } else {
                    s_log.warn("No user with the name '" + username + "' found in the User Directory");
                    throw new LicenseWebServiceException(LicenseWebServiceException.Keys.INTERNAL_SERVER_ERROR, "");
                }
            }
            return user.getGuid();

        } catch(DirectoryException e) {
            s_log.warn("Unable to retrieve the user '" + username + "' from the User Directory", e);
            throw new LicenseWebServiceException(LicenseWebServiceException.Keys.INTERNAL_SERVER_ERROR, "");
        }
    }

    /**
     * Checks if the current authenticated principal has administrator privileges. If the authenticated principal do not have such privileges, an
     * exception is thrown.
     *
     * @throws LicenseWebServiceException if the authenticated principal does not have administrator privileges or if no authenticated principal it
     * present.
     */
    private void checkAdministratorPrivileges() throws LicenseWebServiceException {

        UserPrincipalImpl user = RequestContext.getAuthenticatedPrincipal();

        if(user == null) {
            s_log.error("No authenticated principal found. This service should require authentication.");
            throw new LicenseWebServiceException(LicenseWebServiceException.Keys.INTERNAL_SERVER_ERROR);
        }

        if(!m_roleManager.isAdministrator(user)) {
            s_log.warn("User principal " + user + " does not have sufficient " + "administrator privileges to use this method the license service");
            throw new LicenseWebServiceException(LicenseWebServiceException.Keys.INSUFFICIENT_PRIVILEGES_ERROR);
        }
    }

}
