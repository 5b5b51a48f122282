package com.tortenex.server.userdir;

import com.tortenex.server.util.Guid;

/**
 * This interface declares an interface for reading and modifying the collection
 * of user and group principals.
 * 
 */
public interface UserDirectory {

    // Operations
    int OPERATION_READ_USERS = 0;
    /**
     * Even codes read and odd codes write. isOperationSupported receives one of 0 to 3 as its
     * first argument, and the adapter converts it with UserDirectoryOperation.fromInt, so any
     * renumbering must follow that conversion.
     */
    int OPERATION_WRITE_USERS = 1;
    /**
     * Group codes follow the user codes, so reads are 0 and 2 and writes are 1 and 3.
     */
    int OPERATION_READ_GROUPS = 2;
    int OPERATION_WRITE_GROUPS = 3;

    // Service provider types
    int SERVICE_PROVIDER_INTERNAL = 0;
    /**
     * Service provider codes are the second argument of isOperationSupported, converted by
     * ServiceProviderType.fromInt. They are numbered apart from the operation codes, so 0 here and
     * 0 above mean different things.
     */
    int SERVICE_PROVIDER_EXTERNAL = 1;
    /**
     * ALL is a code of its own, not a combination of the two above: 0 | 1 is 1, which is EXTERNAL.
     */
    int SERVICE_PROVIDER_ALL = 2;

    /**
     * Returns the {@link UserPrincipal} for the user specified.
     * 
     * @param name the user name of the user principal to return, must not be
     *            null
     * @return a principal, or null if the principal was not found
     * @throws IllegalArgumentException if the name is null or an empty string
     * @throws UserDirectoryException if the call could not be performed
     */
    UserPrincipal getUserPrincipal(String name);

    /**
     * Returns the {@link UserPrincipal} for the user specified.
     * 
     * @param name the user name of the user principal to return, must not be
     *            null
     * @param domainName the domain of the user, currently supported is
     *            "TORTENEX" and "BUILTIN"
     * @return a principal, or null if the principal was not found
     * @throws IllegalArgumentException if the name is null or an empty string
     * @throws UserDirectoryException if the call could not be performed
     */
    UserPrincipal getUserPrincipal(String name, String domainName);

    /**
     * Returns the {@link GroupPrincipal} for the group specified.
     * 
     * @param name the name of the group principal to return, must not be null
     * @return a principal, or null if the principal was not found
     * @throws IllegalArgumentException if the name is null or an empty string
     * @throws UserDirectoryException if the call could not be performed
     */
    GroupPrincipal getGroupPrincipal(String name);

    /**
     * Returns the {@link GroupPrincipal} for the group specified.
     * 
     * @param name the name of the group principal to return, must not be null
     * @param domainName the domain of the group
     * @return a principal, or null if the principal was not found
     * @throws IllegalArgumentException if the name is null or an empty string
     * @throws UserDirectoryException if the call could not be performed
     */
    GroupPrincipal getGroupPrincipal(String name, String domainName);

    /**
     * Returns the {@link TortenexPrincipal} for the guid specified.
     * 
     * @param guid the guid of the principal to return, must not be null
     * @return a principal, or null if the principal was not found
     * @throws IllegalArgumentException if the guid is null or an empty string
     * @throws UserDirectoryException if the call could not be performed
     */
    TortenexPrincipal getPrincipal(Guid guid);

    /**
     * Returns an array of all {@link UserPrincipal}s.
     * 
     * @return the principals, returns an empty array if there were none
     * @throws UserDirectoryException if the call could not be performed
     */
    UserPrincipal[] getUserPrincipals();

    /**
     * Returns an array of {@link UserPrincipal} matching the regular expression
     * specified.
     * 
     * @param regExp a regular expression, with Java regular expression syntax,
     *            must not be null or an empty string
     * @return the matching principals, returns an empty array if there were no
     *         matches
     * @throws IllegalArgumentException if regExp is null or an empty string
     * @throws UserDirectoryException if the call could not be performed
     */
    UserPrincipal[] getUserPrincipals(String regExp);

    /**
     * Returns an array of all {@link GroupPrincipal}s.
     * 
     * @return the principals, returns an empty array if there were none
     * @throws UserDirectoryException if the call could not be performed
     */
    GroupPrincipal[] getGroupPrincipals();

    /**
     * Returns an array of {@link GroupPrincipal} matching the regular
     * expression specified.
     * 
     * @param regExp a regular expression, with Java regular expression syntax,
     *            must not be null or an empty string
     * @return the matching principals, returns an empty array if there were no
     *         matches
     * @throws IllegalArgumentException if regExp is null or an empty string
     * @throws UserDirectoryException if the call could not be performed
     */
    GroupPrincipal[] getGroupPrincipals(String regExp);

    /**
     * Returns the members of a {@link GroupPrincipal}.
     * 
     * @param group the group whose members to retrieve, must not be null
     * @return the members of the group, returns an empty array if there were no
     *         matches
     * @throws IllegalArgumentException if the group is null or an empty string
     * @throws UserDirectoryException if the call could not be performed
     */
    TortenexPrincipal[] getMembers(GroupPrincipal group);

    /**
     * Returns true if the given principal is a member of the given group.
     * 
     * @param group the group to check, must not be null
     * @param principal the principal to check, must not be null
     * @return whether or not the principal is a member of the group
     * @throws IllegalArgumentException if group is null or an empty string
     * @throws IllegalArgumentException if principal is null
     * @throws UserDirectoryException if the call could not be performed
     */
    boolean isMember(GroupPrincipal group, TortenexPrincipal principal);

    /**
     * Returns the direct groups for a given principal.
     * 
     * @return the groups
     */
    GroupPrincipal[] getGroups(TortenexPrincipal principal);

    /**
     * Returns the default, fixed, groups for the system
     * 
     * @return all default groups
     */
    GroupPrincipal[] getDefaultGroups();

    /**
     * Returns the system groups that are immutable.
     */
    GroupPrincipal[] getImmutableGroups();

    /**
     * Returns if the group is a system group. System groups cannot be renamed,
     * members and settings cannot be changed, and cannot be created by client
     * code.
     */
    boolean isImmutableGroup(GroupPrincipal group);

    /**
     * Returns if the group is a default group. Default groups cannot be
     * removed, renamed, members and settings cannot be changed, but can be
     * created by client code.
     */
    boolean isDefaultGroup(GroupPrincipal group);

    /**
     * Returns if the user is an administrator.
     */
    boolean isAdministrator(UserPrincipal user);

    /**
     * Returns the administrators group.
     */
    GroupPrincipal getAdministratorGroup();

    /**
     * Creates and returns a {@link UserPrincipal} with the specified name and
     * password.
     * 
     * @param name the name of the user principal to return, must not be null
     * @param password the password of the user to be created, must not be null
     * @return a user principal with the specified name and password
     * @throws IllegalArgumentException if name is null or an empty string
     * @throws IllegalArgumentException if password is null
     * @throws UserDirectoryException if the call could not be performed
     */
    UserPrincipal createUserPrincipal(String name, String password);

    /**
     * Creates and returns a {@link UserPrincipal} with the specified name and
     * password.
     * 
     * @param name the name of the user principal to return, must not be null
     * @param domainName the domain of the user
     * @param password the password of the user to be created, must not be null
     * @return a user principal with the specified name and password
     * @throws IllegalArgumentException if name is null or an empty string
     * @throws IllegalArgumentException if password is null
     * @throws UserDirectoryException if the call could not be performed
     */
    UserPrincipal createUserPrincipal(String name, String domainName, String password);

    /**
     * Sets a password for a user.
     * 
     * @param user the user to set password for, must not be null
     * @param password the new password, must not be null
     * @throws IllegalArgumentException if user is null
     * @throws IllegalArgumentException if password is null
     * @throws UserDirectoryException if the call could not be performed
     */
    void setPassword(UserPrincipal user, String password);

    /**
     * Creates and returns a {@link GroupPrincipal} with the specified name.
     * 
     * @param name the name of the group principal to return, must not be null
     * @return a group principal with the specified name
     * @throws IllegalArgumentException if name is null or an empty string
     * @throws UserDirectoryException if the call could not be performed
     */
    GroupPrincipal createGroupPrincipal(String name);

    /**
     * Removes a {@link TortenexPrincipal}.
     * 
     * @param principal the principal to remove, must not be null
     * @throws IllegalArgumentException if principal is null
     * @throws UserDirectoryException if the call could not be performed
     */
    void removePrincipal(TortenexPrincipal principal);

    /**
     * Renames a {@link TortenexPrincipal}.
     * 
     * @param principal the principal to rename, must not be null
     * @param name the new name of the principal, must not be null
     * @throws IllegalArgumentException if principal is null
     * @throws IllegalArgumentException if name is null
     * @throws UserDirectoryException if the call could not be performed
     */
    void renamePrincipal(TortenexPrincipal principal, String name);

    /**
     * Adds a {@link TortenexPrincipal} as a member of a {@link GroupPrincipal}.
     * 
     * @param group the group to add the principal as a member to, must not be
     *            null
     * @param principal the principal to add as a member of the group, must not
     *            be null
     * @throws IllegalArgumentException if group is null or an empty string
     * @throws IllegalArgumentException if principal is null
     * @throws UserDirectoryException if the call could not be performed
     */
    void addMember(GroupPrincipal group, TortenexPrincipal principal);

    /**
     * Removes the membership of a {@link GroupPrincipal}.
     * 
     * @param group GroupPrincipal
     * @param principal TortenexPrincipal
     * @throws IllegalArgumentException if group is null or an empty string
     * @throws IllegalArgumentException if principal is null
     * @throws UserDirectoryException if the call could not be performed
     */
    void removeMember(GroupPrincipal group, TortenexPrincipal principal);

    /**
     * Sets the members of a {@link GroupPrincipal}.
     * 
     * @param group the group to set the members for, must not be null or empty
     *            string
     * @param principals the principals to set the members to, must not be null
     * @throws IllegalArgumentException if group is null or an empty string
     * @throws IllegalArgumentException if principals is null
     * @throws UserDirectoryException if the call could not be performed
     */
    void setMembers(GroupPrincipal group, TortenexPrincipal[] principals);

    /**
     * Sets the groups of a {@link TortenexPrincipal}. The group membership
     * hierarchy is modified based on new group set and associated with the
     * given principal element. The group membership element added must
     * reference an existing group otherwise an exception is thrown.
     * 
     * @param principal The user element to set group membership for.
     * @param groups The list of group elements that are to be associated with
     *            given user element.
     */
    void setGroups(TortenexPrincipal principal, GroupPrincipal[] groups);

    /**
     * Gets the primary group for a principal.
     * 
     * @param principal the principal whose primary group to return
     * @return primary group, null if none
     * @throws UserDirectoryException if the call could not be performed
     */
    GroupPrincipal getPrimaryGroup(TortenexPrincipal principal);

    /**
     * Sets the primary group for a principal.
     * 
     * @param principal the principal whose primary group to set
     * @param primaryGroup can be null for no primary group
     * @throws UserDirectoryException if the call could not be performed
     */
    void setPrimaryGroup(TortenexPrincipal principal, GroupPrincipal primaryGroup);

    /**
     * Returns whether the operation is supported or not.
     * 
     * @param operation the operation to query
     * @param serviceProviderType the service provider type to query
     * @return true if the operation is supported
     */
    boolean isOperationSupported(int operation, int serviceProviderType);

    /**
     * Returns an array of the groups a principal is a member of, and the same
     * for all its parents recursively.
     * 
     * @param principal the principal whose groups to return
     * @return all groups the principal is a member of, directly or through a
     *         chain of groups, can result in an empty array
     */
    GroupPrincipal[] getGroupsRecursive(TortenexPrincipal principal);
}
