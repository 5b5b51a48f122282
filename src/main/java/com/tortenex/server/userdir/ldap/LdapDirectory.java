package com.tortenex.server.userdir.ldap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the collections exactly as given, without copying. Getters return the same instances and
 * setters replace them.
 */
public class LdapDirectory {

	private List<String> m_domainNames;

	private Set<LdapUser> m_users;

	/**
	 * Member sets are typed as LdapAccount, so a group's members may include other groups as well
	 * as users.
	 */
	private Map<LdapGroup, ? extends Set<LdapAccount>> m_groupMap;
	
	private boolean m_synchronizingUsersInMultipleLdapConfigs;
	 
	private boolean m_synchronizingGroupsInMultipleLdapConfigs;

	/**
	 * This constructor sets both multiple-configuration flags to false.
	 */
	public LdapDirectory(List<String> domainNames, Set<LdapUser> users, Map<LdapGroup, ? extends Set<LdapAccount>> groupMap) {
		m_domainNames = domainNames;
		m_users = users;
		m_groupMap = groupMap;
		m_synchronizingUsersInMultipleLdapConfigs = false;
		m_synchronizingGroupsInMultipleLdapConfigs = false;
	}

	/**
	 * Same as above, but with the two synchronization flags set by the caller.
	 */
	public LdapDirectory(List<String> domainNames, Set<LdapUser> users, Map<LdapGroup, ? extends Set<LdapAccount>> groupMap,
			boolean synchronizingUsersInMultipleLdapConfigs, boolean synchronizingGroupsInMultipleLdapConfigs) {
		m_domainNames = domainNames;
		m_users = users;
		m_groupMap = groupMap;
		m_synchronizingUsersInMultipleLdapConfigs = synchronizingUsersInMultipleLdapConfigs;
		m_synchronizingGroupsInMultipleLdapConfigs = synchronizingGroupsInMultipleLdapConfigs;
	}

	public boolean isSynchronizingUsersInMultipleLdapConfigs() {
		return m_synchronizingUsersInMultipleLdapConfigs;
	}
	
	public boolean isSynchronizingGroupsInMultipleLdapConfigs() {
		return m_synchronizingGroupsInMultipleLdapConfigs;
	}

	/**
	 * Get all domain names in the LDAP directory.
	 * 
	 * @return all domain names in the LDAP directory.
	 */
	public List<String> getDomainNames() {
		return m_domainNames;
	}

	/**
	 * Set all domain names in the LDAP directory.
	 * 
	 * @param domainNames
	 *            All domain names in the LDAP directory.
	 */
	public void setDomainNames(List<String> domainNames) {
		m_domainNames = domainNames;
	}

	/**
	 * Get all user principals in the LDAP directory.
	 * 
	 * @return all user principals in the LDAP directory.
	 */
	public Set<LdapUser> getUserPrincipals() {
		return m_users;
	}

	/**
	 * Get the groups in the LDAP directory and their members.
	 * 
	 * @return groups in the LDAP directory and their members.
	 */
	public Map<LdapGroup, ? extends Set<LdapAccount>> getGroupPrincipalMap() {
		return m_groupMap;
	}

	/**
	 * Set the groups in the LDAP directory and their members.
	 * 
	 * @param groupMap
	 *            The groups in the LDAP directory and their members.
	 */
	public void setGroupPrincipalMap(Map<LdapGroup, ? extends Set<LdapAccount>> groupMap) {
		m_groupMap = groupMap;
	}
}
