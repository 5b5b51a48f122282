/*
 * Declares the SOAP contract of a user and group directory. It covers lookups by name or id,
 * searches, membership queries, and the creation and removal of principals. It also covers updates
 * to names, display names, emails, passwords, enabled state and group membership. JAX-WS builds
 * the WSDL and message bindings from these annotations. Document/literal wrapped style wraps each
 * operation's parameters in one element whose children take the @WebParam names. Every operation
 * declares UserDirectoryServiceException, which reaches clients as a SOAP fault.
 */
package com.tortenex.ws.pub;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(targetNamespace = "http://tortenex.tibco.com/ws/pub/2013/03/userdir.xsd")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public interface UserDirectoryService {
    @WebMethod
    UserPrincipal getUserByName(@WebParam(name = "userName") UserName userName) throws UserDirectoryServiceException;

    @WebMethod
    GroupPrincipal getGroupByName(@WebParam(name = "groupName") GroupName groupName)
            throws UserDirectoryServiceException;

    @WebMethod
    UserPrincipal getUserById(@WebParam(name = "id") Guid id) throws UserDirectoryServiceException;

    @WebMethod
    GroupPrincipal getGroupById(@WebParam(name = "id") Guid id) throws UserDirectoryServiceException;

    /**
     * maxResults is a primitive int, so it can't be null on the Java side; searchGroups has the
     * same shape.
     */
    @WebMethod
    List<UserPrincipal> searchUsers(@WebParam(name = "searchExpression") String searchExpression,
            @WebParam(name = "maxResults") int maxResults) throws UserDirectoryServiceException;

    @WebMethod
    List<GroupPrincipal> searchGroups(@WebParam(name = "searchExpression") String searchExpression,
            @WebParam(name = "maxResults") int maxResults) throws UserDirectoryServiceException;

    /**
     * Returns the TortenexPrincipal supertype so that one list can carry members of more than one
     * principal subtype.
     */
    @WebMethod
    List<TortenexPrincipal> getMembers(@WebParam(name = "groupName") GroupName groupName)
            throws UserDirectoryServiceException;

    /**
     * Takes the PrincipalName supertype, so a UserName can be passed here as well as any other
     * subclass; getAllGroups takes the same argument.
     */
    @WebMethod
    List<GroupPrincipal> getImmediateGroups(@WebParam(name = "principalName") PrincipalName principalName)
            throws UserDirectoryServiceException;

    @WebMethod
    List<GroupPrincipal> getAllGroups(@WebParam(name = "principalName") PrincipalName principalName)
            throws UserDirectoryServiceException;

    /**
     * Takes plain strings rather than a UserName, and the password travels in the SOAP body as an
     * ordinary string parameter.
     */
    @WebMethod
    UserPrincipal createUser(@WebParam(name = "username") String username,
            @WebParam(name = "domainName") String domainName, @WebParam(name = "displayName") String displayName,
            @WebParam(name = "email") String email, @WebParam(name = "password") String password)
            throws UserDirectoryServiceException;

    @WebMethod
    GroupPrincipal createGroup(@WebParam(name = "groupName") String groupName,
            @WebParam(name = "displayName") String displayName, @WebParam(name = "email") String email)
            throws UserDirectoryServiceException;

    /**
     * Accepts a list of PrincipalName, so one call can name principals of different subtypes.
     */
    @WebMethod
    void removePrincipals(@WebParam(name = "principalNames") List<PrincipalName> principalNames)
            throws UserDirectoryServiceException;

    @WebMethod
    void setName(@WebParam(name = "principalName") PrincipalName principalName,
            @WebParam(name = "name") String name) throws UserDirectoryServiceException;

    @WebMethod
    void setDisplayName(@WebParam(name = "principalName") PrincipalName principalName,
            @WebParam(name = "displayName") String displayName) throws UserDirectoryServiceException;

    @WebMethod
    void setEmail(@WebParam(name = "principalName") PrincipalName principalName,
            @WebParam(name = "email") String email) throws UserDirectoryServiceException;

    /**
     * Typed to UserName rather than PrincipalName, so only user names fit this and setUserEnabled
     * at compile time; the enabled flag is what UserPrincipal.isEnabled reports.
     */
    @WebMethod
    void setPassword(@WebParam(name = "userName") UserName userName,
            @WebParam(name = "password") String password) throws UserDirectoryServiceException;

    @WebMethod
    void setUserEnabled(@WebParam(name = "userName") UserName userName,
            @WebParam(name = "enabled") boolean enabled) throws UserDirectoryServiceException;

    @WebMethod
    boolean isMember(@WebParam(name = "groupName") GroupName groupName,
            @WebParam(name = "principalName") PrincipalName principalName) throws UserDirectoryServiceException;

    @WebMethod
    void addMembers(@WebParam(name = "groupName") GroupName groupName,
            @WebParam(name = "memberNames") List<PrincipalName> memberNames) throws UserDirectoryServiceException;

    @WebMethod
    void removeMembers(@WebParam(name = "groupName") GroupName groupName,
            @WebParam(name = "memberNames") List<PrincipalName> memberNames)
            throws UserDirectoryServiceException;

    @WebMethod
    void setMembers(@WebParam(name = "groupName") GroupName groupName,
            @WebParam(name = "memberNames") List<PrincipalName> memberNames)
            throws UserDirectoryServiceException;
}
