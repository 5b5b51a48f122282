package com.tortenex.server.userdir.ldap;

import com.tortenex.server.ldap.LdapDomainName;

import javax.naming.ldap.LdapName;

/**
 * An LDAP group.
 */
public class LdapGroup extends LdapAccount {

	/**
	 * The only state this class adds to LdapAccount. It is ignored by equals and hashCode.
	 */
	private final boolean m_connected;

	/**
	 * Create an LDAP group.
	 * 
	 * @param accountName
	 *            The account name.
	 * @param displayName
	 *            The account's full name.
	 * @param emailAddress
	 *            The account's email address.
	 * @param distinguishedName
	 *            the distinguished name.
	 * @param domainName
	 *            the domain name.
	 * @param connected
	 *            <code>true</code> if the group is connected,
	 *            <code>false</code> otherwise.
	 */
	public LdapGroup(String accountName, String displayName, String emailAddress, LdapName distinguishedName, LdapDomainName domainName,
			boolean connected) {
		// The external ID becomes the string form of the distinguished name.
		super(accountName, displayName, emailAddress, distinguishedName, domainName);
		m_connected = connected;
	}

	/**
	 * Create an LDAP group.
	 * 
	 * @param accountName
	 *            The account name.
	 * @param displayName
	 *            The account's full name.
	 * @param emailAddress
	 *            The account's email address.
	 * @param externalId
	 *            The external ID.
	 * @param domainName
	 *            The domain name.
	 * @param connected
	 *            <code>true</code> if the group is connected,
	 *            <code>false</code> otherwise.
	 */
	public LdapGroup(String accountName, String displayName, String emailAddress, String externalId, LdapDomainName domainName, boolean connected) {
		// No distinguished name is kept with this constructor, only the external ID.
		super(accountName, displayName, emailAddress, externalId, domainName);
		m_connected = connected;
	}

	/**
	 * Returns <code>true</code> if the group is connected,
	 * <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if the group is connected,
	 *         <code>false</code> otherwise.
	 */
	public boolean isConnected() {
		return m_connected;
	}

	/**
	 * Fixed type string for every group.
	 */
	@Override
	public String getType() {
		return "group";
	}

}
