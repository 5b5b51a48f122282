package com.tortenex.server.api.userdir;

import com.tortenex.server.annotations.Api;
import com.tortenex.server.api.Guid;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Class for interacting with the Tortenex built-in user directory.
 * 
 * <p>
 * In a failover or load balanced server farm, changes done to an instance of this object on one application node will not be propagated to
 * objects representing the same principal on other application nodes. All updates must be done using <code>UserDirectory</code> instances. An
 * update to a {@link TortenexPrincipal} object will not be reflected in objects returned from other methods.
 * </p>
 * 
 * <p>
 * <code>UserDirectory</code> instances should not be cached. Instances should not be used after a session ends.
 * </p>
 * 
 * <p>
 * <code>NoSuchPrincipalException</code> will be thrown by a method if a parameter <code>TortenexPrincipal</code> no longer exist in the user
 * directory. However a temporary database failure may cause this exception to be thrown even if the user or group exists.
 * </p>
 */
@Api
public abstract class UserDirectory {

	/**
	 * The constructor is package-private, so implementations must live in this package; API code
	 * receives instances but cannot subclass UserDirectory. Argument errors documented as
	 * IllegalArgumentException are unchecked. InvalidArgumentException and its subtypes are
	 * checked UserDirectoryExceptions. So a catch of UserDirectoryException does not cover null or
	 * empty arguments. Principal objects are immutable snapshots, and setters return a new object,
	 * so callers must go on with the returned instance. Because TortenexPrincipal equality uses
	 * only the GUID, a stale object still equals its updated form in the sets returned here. A
	 * maxCount of zero means no limit, not no hits.
	 */
	UserDirectory() {
	}

	/**
	 * Returns the user with the specified name and domain name, or <code>null</code> if no such user exists.
	 * 
	 * @param name
	 *            the name.
	 * @param domainName
	 *            the domain name.
	 * @return the user, or <code>null</code> if no such user exists.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 * @throws IllegalArgumentException
	 *             if <code>name</code> or <code>domainName</code> is <code>null</code> or empty.
	 */
	public abstract UserPrincipal getUser(String name, String domainName) throws UserDirectoryException;

	/**
	 * Returns the user with the specified GUID, or <code>null</code> if no such user exists.
	 * 
	 * @param guid
	 *            the GUID.
	 * @return the user, or <code>null</code> if no such user exists.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 * @throws IllegalArgumentException
	 *             if <code>guid</code> is <code>null</code>.
	 */
	public abstract UserPrincipal getUser(Guid guid) throws UserDirectoryException;

	/**
	 * Returns the group with the specified name and domain name, or <code>null</code> if no such group exists.
	 * 
	 * @param name
	 *            the name.
	 * @param domainName
	 *            the domain name.
	 * @return the group, or <code>null</code> if no such group exists.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 * @throws IllegalArgumentException
	 *             if <code>name</code> or <code>domainName</code> is <code>null</code> or empty.
	 */
	public abstract GroupPrincipal getGroup(String name, String domainName) throws UserDirectoryException;

	/**
	 * Returns the group with the specified GUID, or <code>null</code> if no such group exists.
	 * 
	 * @param guid
	 *            the GUID.
	 * @return the group, or <code>null</code> if no such group exists.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 * @throws IllegalArgumentException
	 *             if <code>guid</code> is <code>null</code>.
	 */
	public abstract GroupPrincipal getGroup(Guid guid) throws UserDirectoryException;

	/**
	 * Search for users in the user directory using the specified principal property.
	 * 
	 * @param property
	 *            the property to search using.
	 * @param pattern
	 *            the search pattern. The following wildcards can be used:
	 *            <p>
	 *            '?' to match any single character.
	 *            </p>
	 *            <p>
	 *            '*' to match zero or more characters.
	 *            </p>
	 *            <p>
	 *            '\' to escape a wildcard '?' or '*'.
	 *            </p>
	 * @param maxCount
	 *            the upper bounds for the number of hits to return. Specify zero to not limit the number of hits.
	 * @return the collection containing the matching users.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 * @throws IllegalArgumentException
	 *             if <code>property</code> or <code>pattern</code> is <code>null</code> or empty.
	 */
	public abstract Set<UserPrincipal> searchUsers(PrincipalProperty property, String pattern, int maxCount) throws UserDirectoryException;

	/**
	 * Search for groups in the user directory using the specified principal property.
	 * 
	 * @param property
	 *            the property to search using.
	 * @param pattern
	 *            the search pattern. The following wildcards can be used:
	 *            <p>
	 *            '?' to match any single character.
	 *            </p>
	 *            <p>
	 *            '*' to match zero or more characters.
	 *            </p>
	 *            <p>
	 *            '\' to escape a wildcard '?' or '*'.
	 *            </p>
	 * @param maxCount
	 *            the upper bounds for the number of hits to return. Specify zero to not limit the number of hits.
	 * @return the collection containing the matching groups.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 * @throws IllegalArgumentException
	 *             if <code>property</code> or <code>pattern</code> is <code>null</code> or empty.
	 */
	public abstract Set<GroupPrincipal> searchGroups(PrincipalProperty property, String pattern, int maxCount) throws UserDirectoryException;

	/**
	 * Creates a user in the database and returns a principal object representing the user.
	 * 
	 * @param name
	 *            the name of the user. Note that parts of the name may be converted to lowercase.
	 * @param domainName
	 *            the domain name of the user.
	 * @param displayName
	 *            the display name of the user.
	 * @param email
	 *            the email of the user.
	 * @param password
	 *            the user's password, or <code>null</code> if the user should not have a password.
	 * @return the created user.
	 * @throws PrincipalAlreadyExistsException
	 *             if there is already a user with the specified name and domain name.
	 * @throws InvalidArgumentException
	 *             if <code>name</code>, <code>domainName</code> or <code>displayName</code> is <code>null</code> or empty or if the password is
	 *             not valid according to the set password rules or is otherwise invalid.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract UserPrincipal createUser(
			String name,
			String domainName,
			String displayName,
			String email,
			String password) throws InvalidArgumentException, PrincipalAlreadyExistsException, UserDirectoryException;

	/**
	 * Creates a group in the database and returns a principal object representing the group.
	 * 
	 * @param name
	 *            the name of the group.
	 * @param domainName
	 *            the domain name of the group.
	 * @param displayName
	 *            the display name of the group.
	 * @return the created group.
	 * @throws PrincipalAlreadyExistsException
	 *             if there is already a group with the specified name and domain name.
	 * @throws InvalidArgumentException
	 *             if <code>name</code>, <code>domainName</code> or <code>displayName</code> is <code>null</code> or empty.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract GroupPrincipal createGroup(String name, String domainName, String displayName)
			throws InvalidArgumentException, PrincipalAlreadyExistsException, UserDirectoryException;

	/**
	 * Sets a principal's name. This also sets the account name which is a concatenation of the name and the domain name.
	 * 
	 * @param principal
	 *            the principal.
	 * @param name
	 *            the new name.
	 * @return the new principal object representing the principal.
	 * @throws IllegalArgumentException
	 *             if <code>principal</code> or <code>name</code> is <code>null</code> or empty.
	 * @throws NoSuchPrincipalException
	 *             if the principal does not exist.
	 * @throws InvalidArgumentException
	 *             if <code>name</code>, is <code>null</code> or empty.
	 * @throws PrincipalAlreadyExistsException
	 *             if there is already a principal with the specified name and domain name.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract <T extends TortenexPrincipal> T setName(T principal, String name)
			throws InvalidArgumentException, NoSuchPrincipalException, PrincipalAlreadyExistsException, UserDirectoryException;

	/**
	 * Sets a principal's display name.
	 * 
	 * @param principal
	 *            the principal.
	 * @param displayName
	 *            the new display name.
	 * @return the new principal object representing the principal.
	 * @throws IllegalArgumentException
	 *             if <code>principal</code> or <code>displayName</code> is <code>null</code> or empty.
	 * @throws NoSuchPrincipalException
	 *             if the principal does not exist.
	 * @throws InvalidArgumentException
	 *             if <code>displayName</code> is <code>null</code> or empty.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract <T extends TortenexPrincipal> T setDisplayName(T principal, String displayName)
			throws InvalidArgumentException, NoSuchPrincipalException, UserDirectoryException;

	/**
	 * Sets a principal's email address.
	 * 
	 * @param principal
	 *            the principal.
	 * @param email
	 *            an email address, <code>null</code> to remove an existing email address.
	 * @return the new principal object representing the principal.
	 * @throws IllegalArgumentException
	 *             if <code>principal</code> is <code>null</code>.
	 * @throws NoSuchPrincipalException
	 *             if the principal does not exist.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract <T extends TortenexPrincipal> T setEmailAddress(T principal, String email)
			throws InvalidArgumentException, NoSuchPrincipalException, UserDirectoryException;

	/**
	 * Sets if a user is enabled or disabled in the user directory.
	 * 
	 * @param user
	 *            the user to enable/disable.
	 * @param enabled
	 *            <code>true</code> to enable the user, or <code>false</code> to disable the user.
	 * @return the user.
	 * @throws IllegalArgumentException
	 *             if <code>user</code> is <code>null</code>.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract UserPrincipal setEnabled(UserPrincipal user, boolean enabled) throws NoSuchPrincipalException, UserDirectoryException;

	/**
	 * Unlocks a user so that the user can log in again.
	 * 
	 * @param user
	 *            the user to unlock.
	 * @return the user.
	 * @throws IllegalArgumentException
	 *             if <code>user</code> is <code>null</code>.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract UserPrincipal unlock(UserPrincipal user) throws NoSuchPrincipalException, UserDirectoryException;

	/**
	 * Locks a user so that the user cannot log in.
	 * 
	 * @param user
	 *            the user to lock.
	 * @param duration
	 *            the duration of the lock, after which the user is automatically unlocked.
	 * @param unit
	 *            the unit of the duration parameter.
	 * @return the user.
	 * @throws IllegalArgumentException
	 *             if <code>user</code> is <code>null</code> or if <code>duration</code> is negative.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract UserPrincipal lock(UserPrincipal user, long duration, TimeUnit unit)
			throws InvalidArgumentException, NoSuchPrincipalException, UserDirectoryException;

	/**
	 * Sets a user's password.
	 * 
	 * @param user
	 *            the user to set the password for.
	 * @param password
	 *            the new password.
	 * @throws IllegalArgumentException
	 *             if <code>user</code> is <code>null</code>.
	 * @throws InvalidPasswordException
	 *             if <code>password</code> is not valid.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract void setPassword(UserPrincipal user, String password)
			throws InvalidPasswordException, NoSuchPrincipalException, UserDirectoryException;

	/**
	 * Deletes a principal.
	 * 
	 * @param principal
	 *            the principal to delete.
	 * @return <code>true</code> if the principal was deleted, <code>false</code> if it did not exist in the database.
	 * @throws IllegalArgumentException
	 *             if <code>principal</code> is <code>null</code>.
	 * @throws InvalidArgumentException
	 *             if the principal is {@link TortenexPrincipal#isFixed()}.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract boolean deletePrincipal(TortenexPrincipal principal) throws UserDirectoryException;

	/**
	 * Deletes multiple principals.
	 * 
	 * @param principals
	 *            the principals to delete.
	 * @return <code>true</code> if at least one principal was deleted, <code>false</code> if no principals were deleted.
	 * @throws IllegalArgumentException
	 *             if <code>principals</code> is <code>null</code> or empty.
	 * @throws InvalidArgumentException
	 *             if a principal is {@link TortenexPrincipal#isFixed()}.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract boolean deletePrincipals(Collection<? extends TortenexPrincipal> principals) throws UserDirectoryException;

	/**
	 * Returns the direct parent groups of a principal.
	 * 
	 * @param principal
	 *            the principal to get the parent groups of.
	 * @return the direct parent groups of the principal.
	 * @throws IllegalArgumentException
	 *             if <code>principal</code> is <code>null</code>.
	 * @throws NoSuchPrincipalException
	 *             if the principal does not exist.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract Set<GroupPrincipal> getParentGroups(TortenexPrincipal principal) throws NoSuchPrincipalException, UserDirectoryException;

	/**
	 * Sets the direct parent groups of a principal. Existing groups not included in parentGroups will be removed from parents of the specified
	 * principal.
	 * 
	 * @param principal
	 *            the principal to set the parent groups on.
	 * @param parentGroups
	 *            the new parent groups.
	 * @throws IllegalArgumentException
	 *             if <code>principal</code> or <code>parentGroups</code> is <code>null</code>.
	 * @throws NoSuchPrincipalException
	 *             if the principal does not exist.
	 * @throws InvalidArgumentException
	 *             if a principal in <code>parentGroups</code> is not a group or is {@link GroupPrincipal#isImmutable()}.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract void setParentGroups(TortenexPrincipal principal, Collection<GroupPrincipal> parentGroups)
			throws NoSuchPrincipalException, UserDirectoryException;

	/**
	 * Returns the ancestor groups of a principal.
	 * 
	 * @param principal
	 *            the principal to get the ancestor groups from.
	 * @return the ancestor groups of the principal.
	 * @throws IllegalArgumentException
	 *             if <code>principal</code> is <code>null</code>.
	 * @throws NoSuchPrincipalException
	 *             if the principal does not exist.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract Set<GroupPrincipal> getAncestorGroups(TortenexPrincipal principal) throws NoSuchPrincipalException, UserDirectoryException;

	/**
	 * Indicates if a principal is a direct or indirect member in a group.
	 * 
	 * @param group
	 *            the group.
	 * @param principal
	 *            the principal that may be a direct or indirect member of the group.
	 * @return <code>true</code>, if <code>principal</code> is a direct or indirect member of <code>group</code>, <code>false</code> otherwise.
	 * @throws IllegalArgumentException
	 *             if <code>group</code> or <code>principal</code> is <code>null</code>.
	 * @throws NoSuchPrincipalException
	 *             if the group or principal does not exist.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract boolean isMember(GroupPrincipal group, TortenexPrincipal principal) throws NoSuchPrincipalException, UserDirectoryException;

	/**
	 * Returns the members of a group.
	 * 
	 * @param group
	 *            the group to get the members from.
	 * @return the members of the group.
	 * @throws IllegalArgumentException
	 *             if <code>group</code> is <code>null</code>.
	 * @throws NoSuchPrincipalException
	 *             if the group does not exist.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract Set<TortenexPrincipal> getMembers(GroupPrincipal group) throws NoSuchPrincipalException, UserDirectoryException;

	/**
	 * Sets the members of a group. Existing members not included in members will be removed from the group.
	 * 
	 * @param group
	 *            the group to set the members on.
	 * @param members
	 *            the new members.
	 * @throws IllegalArgumentException
	 *             if <code>group</code> or <code>members</code> is <code>null</code>.
	 * @throws NoSuchPrincipalException
	 *             if the group does not exist.
	 * @throws InvalidArgumentException
	 *             if <code>members</code> contains more than 1 element and one of those is the group itself. Or if <code>group</code> is
	 *             {@link GroupPrincipal#isImmutable()}.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract void setMembers(GroupPrincipal group, Collection<? extends TortenexPrincipal> members)
			throws NoSuchPrincipalException, UserDirectoryException;

	/**
	 * Adds a member to a group. Does nothing if the principal already is a member of the group.
	 * 
	 * @param group
	 *            the group to add the member to.
	 * @param member
	 *            the new member.
	 * @throws IllegalArgumentException
	 *             if <code>group</code> or <code>member</code> is <code>null</code>.
	 * @throws NoSuchPrincipalException
	 *             if the group or member does not exist.
	 * @throws InvalidArgumentException
	 *             if <code>group</code> and <code>member</code> is the same group. Or if <code>member</code> is a {@link GroupPrincipal} and
	 *             adding the member would create a cycle in the hierarchy. Or if <code>group</code> is
	 *             {@link GroupPrincipal#isImmutable()}.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract void addMember(GroupPrincipal group, TortenexPrincipal member) throws NoSuchPrincipalException, UserDirectoryException;

	/**
	 * Adds multiple members to a group. Nothing happens for members that are already members of <code>group</code>.
	 * 
	 * @param group
	 *            the group to add the members to.
	 * @param members
	 *            the new members.
	 * @throws IllegalArgumentException
	 *             if <code>group</code> or <code>members</code> is <code>null</code>.
	 * @throws NoSuchPrincipalException
	 *             if the group or a member does not exist.
	 * @throws InvalidArgumentException
	 *             if <code>group</code> and a <code>member</code> is the same group. Or if a <code>member</code> is a {@link GroupPrincipal} and
	 *             adding a member would create a cycle in the hierarchy. Or if <code>group</code> is {@link GroupPrincipal#isImmutable}.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract void addMembers(GroupPrincipal group, Collection<? extends TortenexPrincipal> members)
			throws NoSuchPrincipalException, UserDirectoryException;

	/**
	 * Removes a member from a group. Nothing happens if the principal is not a direct member of the group.
	 * 
	 * @param group
	 *            the group to remove the member from.
	 * @param member
	 *            the member.
	 * @return <code>true</code> if the member was removed, <code>false</code> if the member was not a direct member of the group.
	 * @throws IllegalArgumentException
	 *             if <code>group</code> or <code>member</code> is <code>null</code>.
	 * @throws NoSuchPrincipalException
	 *             if the group or member does not exist.
	 * @throws InvalidArgumentException
	 *             if <code>group</code> is {@link GroupPrincipal#isImmutable}.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract boolean removeMember(GroupPrincipal group, TortenexPrincipal member) throws NoSuchPrincipalException, UserDirectoryException;

	/**
	 * Removes multiple members from a group.
	 * 
	 * @param group
	 *            the group to remove the members from.
	 * @param members
	 *            the members.
	 * @return <code>true</code> if at least one member was removed, <code>false</code> if all members already are not direct members of the group.
	 * @throws IllegalArgumentException
	 *             if <code>group</code> or <code>members</code> is <code>null</code>.
	 * @throws NoSuchPrincipalException
	 *             if <code>group</code> or a member does not exist.
	 * @throws InvalidArgumentException
	 *             if <code>group</code> is {@link GroupPrincipal#isImmutable}.
	 * @throws UserDirectoryException
	 *             if a problem occurs while communicating with the data source.
	 */
	public abstract boolean removeMembers(GroupPrincipal group, Collection<? extends TortenexPrincipal> members)
			throws NoSuchPrincipalException, UserDirectoryException;
}
