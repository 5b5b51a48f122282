package com.tortenex.server.userdir;

import com.tortenex.server.ldap.DomainNameStyle;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.userdir.ldap.LdapDirectory;
import com.tortenex.server.userdir.ldap.LdapUser;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.Pair;

import java.util.List;
import java.util.Map;

public interface DatabaseProvider {
	/**
	 * Gets the principal with the specified guid.
	 * @param guid The guid of the principal.
	 * @return The principal.
	 */
	TortenexPrincipalImpl getPrincipal(Guid guid) throws DirectoryException;
	
	/**
	 * Gets the user with the specified guid.
	 * @param guid The guid of the user.
	 * @return The user.
	 */
	UserPrincipalImpl getUserPrincipal(Guid guid) throws DirectoryException;

	/**
	 * Gets the group with the specified guid.
	 * @param guid The guid of the group.
	 * @return The group.
	 */
	GroupPrincipalImpl getGroupPrincipal(Guid guid) throws DirectoryException;

	/**
	 * Gets the specified user.
	 * @param domainName The domain name.
	 * @param name The name of the user.
	 * @return The user.
	 */
	UserPrincipalImpl getUserPrincipal(String domainName, String name) throws DirectoryException;

	/**
	 * Gets the specified group.
	 * @param domainName The domain name.
	 * @param name The name of the group.
	 * @return The group.
	 */
	GroupPrincipalImpl getGroupPrincipal(String domainName, String name) throws DirectoryException;
	
	/**
	 * Gets all users.
	 * @param clearUserProperties Clear all user properties but username and domain name for performance.
	 * @return The users.
	 */
	List<UserPrincipalImpl> getUserPrincipals(boolean clearUserProperties) throws DirectoryException;
	
	/**
	 * Searches for enabled users by username.
	 * @param search The regular expression search pattern.
	 * @param limit The limit, or -1 for no limit.
	 * @param clearUserProperties Clear all user properties but username and domain name for performance.
	 * @return The users.
	 */
	List<UserPrincipalImpl> searchUsersByUsername(String search, int limit, boolean clearUserProperties) throws DirectoryException;
	
	/**
	 * Searches for enabled users by display name.
	 * @param search The regular expression search pattern.
	 * @param limit The limit, or -1 for no limit.
	 * @param clearUserProperties Clear all user properties except display name for performance.
	 * @return The users.
	 */
	List<UserPrincipalImpl> searchUsersByDisplayName(String search, int limit, boolean clearUserProperties) throws DirectoryException;
	
	/**
	 * Gets all groups.
	 * @return All groups.
	 */
	List<GroupPrincipalImpl> getGroupPrincipals() throws DirectoryException;
	
	/**
	 * Searches for connected groups.
	 * @param search The regular expression search pattern.
	 * @param limit The limit, or -1 for no limit.
	 * @return The connected groups.
	 */
	List<GroupPrincipalImpl> getGroupPrincipals(String search, int limit) throws DirectoryException;

	/**
	 * Gets all connected groups.
	 * @return All connected groups.
	 */
	List<GroupPrincipalImpl> getConnectedGroups() throws DirectoryException;
	
	/**
	 * Gets immediate parent groups of a principal.
	 * @param principal The principal.
	 * @return The parent groups.
	 */
	List<GroupPrincipalImpl> getParentGroups(TortenexPrincipalImpl principal) throws DirectoryException;
	
	/**
	 * Gets immediate and indirect parent groups of a principal.
	 * @param principal The principal.
	 * @return The parent groups.
	 */
	List<GroupPrincipalImpl> getParentGroupsRecursive(TortenexPrincipalImpl principal) throws DirectoryException;

	/**
	 * Searches for connected groups hierarchically
	 * @param search The regular expression search pattern.
	 * @param limit The limit, or -1 for no limit. 
	 * @return All connected or unconnected groups matching the search in hierarchical order.
	 */
	List<HierarchicalGroup> searchGroupsHierarchically(String search, int limit) throws DirectoryException;
	
	/**
	 * Gets the members of a group.
	 * @param group The group.
	 * @param search The regular expression search pattern.
	 * @param limit The limit, or -1 for no limit.
	 * @return The members.
	 */
	List<? extends TortenexPrincipalImpl> getMembers(GroupPrincipalImpl group, String search, int limit) throws DirectoryException;

	/**
	 * Determines if a principal is a member of a group.
	 * @param group The group.
	 * @param principal The principal.
	 * @return True if the principal is a member of the group.
	 */
	boolean isMember(GroupPrincipalImpl group, TortenexPrincipalImpl principal) throws DirectoryException;
	
	/**
	 * Determines if a principal is an immediate member of a group.
	 * @param group The group.
	 * @param principal The principal.
	 * @return True if the principal is a member of the group.
	 */
	boolean isImmediateMember(GroupPrincipalImpl group, TortenexPrincipalImpl principal) throws DirectoryException;

	/**
	 * Adds members to a group.
	 * @param group The group.
	 * @param members The members.
	 */
	void addMembers(GroupPrincipalImpl group, List<? extends TortenexPrincipalImpl> members) throws DirectoryException;
	
	/**
	 * Removes members from a group.
	 * @param group The group.
	 * @param members The members.
	 */
	void removeMembers(GroupPrincipalImpl group, List<? extends TortenexPrincipalImpl> members) throws DirectoryException;

	/**
	 * Sets all members in a group.
	 * @param group The group.
	 * @param members The members.
	 */
	void setMembers(GroupPrincipalImpl group, List<? extends TortenexPrincipalImpl> members) throws DirectoryException;

	/**
	 * Sets the groups that a principal is a member of.
	 * @param principal The principal.
	 * @param groups The groups.
	 */
	void setGroups(TortenexPrincipalImpl principal, List<GroupPrincipalImpl> groups) throws DirectoryException;
	
	/**
	 * Gets the primary group of the specified user.
	 * @param principal The principal.
	 * @return The primary group.
	 */
	GroupPrincipalImpl getPrimaryGroup(TortenexPrincipalImpl principal) throws DirectoryException;
	
	/**
	 * Sets the primary group of a principal.
	 * @param principal The principal.
	 * @param primaryGroup The primary group.
	 */
	void setPrimaryGroup(TortenexPrincipalImpl principal, GroupPrincipalImpl primaryGroup) throws DirectoryException;
	
	/**
	 * Updates the last login time for a user.
	 * @param user The user.
	 */
	void updateLastLoginTime(UserPrincipalImpl user) throws DirectoryException;

	/**
	 * Locks a user for a specified number of milliseconds.
	 * @param user The user.
	 * @param lockoutDuration The number of milliseconds to lock the user
	 */
	void lockUser(UserPrincipalImpl user, int lockoutDuration) throws DirectoryException;
	
	/**
	 * Unlocks a user.
	 * @param user The user.
	 */
	void unlockUser(UserPrincipalImpl user) throws DirectoryException;

	/**
	 * Creates a user with the specified name in the specified domain.
	 * @param domainName The domain name.
	 * @param name The name of the user.
	 * @param externalId The id of the user in an external system.
	 * @param displayName The user's display name.
	 * @param emailAddress The user's email address.
	 */
	UserPrincipalImpl createUserPrincipal(String domainName, String name, String externalId, String displayName, String emailAddress) throws DirectoryException;

	/**
	 * Sets the password of the user with the specified name in the specified domain.
	 * @param user The user.
	 * @param password The new password.
	 */
	void setPassword(UserPrincipalImpl user, String password) throws DirectoryException;
	
	/**
	 * Creates a group with the specified name in the specified domain.
	 * @param domainName The domain name.
	 * @param name The name of the group.
	 * @param externalId The id of the group in an external system.
	 */
	GroupPrincipalImpl createGroupPrincipal(String domainName, String name, String externalId) throws DirectoryException;

	/**
	 * Creates a group with the specified name in the specified domain and a name that includes the parent group's domain and name.
	 * @param parent The parent to the group to create
	 */
	GroupPrincipalImpl createChildGroupPrincipal(GroupPrincipalImpl parent, String domainName, String name,
			String externalId) throws DirectoryException;
	
	/**
	 * Removes a user.
	 * @param user The user.
	 */
	void removeUserPrincipal(UserPrincipalImpl user) throws DirectoryException;

	/**
	 * Removes a group.
	 * @param group The group.
	 */
	void removeGroupPrincipal(GroupPrincipalImpl group) throws DirectoryException;

	/**
	 * Removes a batch of principals.
	 * @param principals The principals.
	 */
	void removePrincipals(List<? extends TortenexPrincipalImpl> principals) throws DirectoryException;

	/**
	 * Renames a group.
	 * @param group The group.
	 * @param name The new name for the group.
	 */
	GroupPrincipalImpl renameGroupPrincipal(GroupPrincipalImpl group, String name) throws DirectoryException;

	/**
	 * Renames a user.
	 * @param user The user.
	 * @param name The new name for the user.
	 */
	UserPrincipalImpl renameUserPrincipal(UserPrincipalImpl user, String name) throws DirectoryException;
	
	/**
	 * Enables or disables a user based on the specified flag.
	 * @param user The user.
	 * @param enabled The new enabled status for the user. 
	 * @return The updated user principal
	 */
	UserPrincipalImpl enableUserPrincipal(UserPrincipalImpl user, boolean enabled) throws DirectoryException;

	/**
	 * Enables or disables all users based on the specified flag.
	 * @param enabled The new enabled status for all users.
	 * @return The number of updated users.
	 */
	int enableAllUserPrincipals(boolean enabled) throws DirectoryException;
	
	/**
	 * Gets the group hierarchy.
	 * @return A map of the group hierarchy.
	 */
	Map<GroupPrincipalImpl, List<TortenexPrincipalImpl>> getGroupHierarchy() throws DirectoryException;

	/**
	 * Gets all users along with their password hashes. Includes only local users.
	 * @return The local users and their password hashes.
	 */
	List<Pair<UserPrincipalImpl, String>> getUserPrincipalsAndPasswordHashes() throws DirectoryException;
	
	/**
	 * Imports users and their passwords ensuring all members of their groups exist beforehand.
	 * All users are freshly created.
	 * 
	 * @param users The map of users and their password hashes.
	 * @param messages Messages describing the outcome of the import.
	 */
	List<UserPrincipalImpl> importUsers(Map<UserPrincipalImpl, String> users, StringBuilder messages) throws DirectoryException;
	
	/**
	 * Imports or updates a user during the synchronization process.
	 * 
	 * @param user The user to import.
	 */
	UserPrincipalImpl importUser(LdapUser user) throws DirectoryException;
	
	/**
	 * Imports or updates a group during the synchronization process.
	 * If the group has a not enabled parent group that may now have became part of a sync, this will be called twice
	 * since member groups will be added during the second round of synchronization.
	 * 
	 * @param group The group to import.
	 */
	void importGroup(GroupPrincipalImpl group) throws DirectoryException;
	
	/**
	 * Adds or updates a local copy of an LDAP directory.
	 * @param directory The directory
	 */
	void updateLdapDirectory(LdapDirectory directory) throws DirectoryException;
	
	/**
	 * Sets the display name of the specified principal.
	 * @param principal The principal.
	 * @param displayName The display name.
	 */
	void setDisplayName(TortenexPrincipalImpl principal, String displayName) throws DirectoryException;
	
	/**
	 * Sets the email address of a specified principal.
	 * @param principal The principal.
	 * @param emailAddress The email address.
	 */
	void setEmailAddress(TortenexPrincipalImpl principal, String emailAddress) throws DirectoryException;

	/**
	 * Switches between the full-style and resolving-style domain name of the specified domain names
	 * @param domainNames The set of configured domain names to switch style on
	 * @param newStyle The new domain name style to switch to
	 */
	void switchDomainNameStyle(List<LdapDomainName> domainNames, DomainNameStyle newStyle) throws DirectoryException;
}
