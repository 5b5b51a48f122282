package com.tortenex.server.userdir.ldap;

import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.util.StringUtil;
import com.tortenex.util.Robustness;

import javax.naming.ldap.LdapName;

/**
 * An LDAP account.
 */
public abstract class LdapAccount {

	private final String m_accountName;

	private final String m_displayName;

	private final String m_emailAddress;

	private final LdapName m_distinguishedName;

	private final String m_externalId;

	private final String m_domainName;

	/**
	 * Create an LDAP account.
	 * 
	 * @param accountName
	 *            the account name.
	 * @param displayName
	 *            the account's full name.
	 * @param emailAddress
	 *            the email address.
	 * @param distinguishedName
	 *            the distinguished name.
	 * @param domainName
	 *            the domain name.
	 */
	public LdapAccount(String accountName, String displayName, String emailAddress, LdapName distinguishedName,
			LdapDomainName domainName) {
		// Account name and domain must be non-null, because hashCode and equals dereference them
		// without checks.
		Robustness.validateArgumentNotNullOrEmptyString("accountName", accountName);
		Robustness.validateArgumentNotNull("distinguishedName", distinguishedName);
		Robustness.validateArgumentNotNull("domainName", domainName);

		m_accountName = accountName;
		m_displayName = displayName;
		m_distinguishedName = distinguishedName;
		// With this constructor the external ID is always the string form of the distinguished
		// name.
		m_externalId = distinguishedName.toString();
		m_emailAddress = emailAddress;
		// Only the preferred domain name is kept, so equality compares preferred names.
		m_domainName = domainName.getPreferredName();
	}

	/**
	 * Create an LDAP account.
	 * 
	 * @param accountName
	 *            the account name.
	 * @param displayName
	 *            the full name.
	 * @param emailAddress
	 *            the email address.
	 * @param externalId
	 *            the external ID.
	 * @param domainName
	 *            the domain name.
	 */
	public LdapAccount(String accountName, String displayName, String emailAddress, String externalId, LdapDomainName domainName) {
		Robustness.validateArgumentNotNullOrEmptyString("accountName", accountName);
		Robustness.validateArgumentNotNull("externalId", externalId);
		Robustness.validateArgumentNotNull("domainName", domainName);

		m_accountName = accountName;
		m_displayName = displayName;
		// This constructor leaves the distinguished name null, so getDistinguishedName may return
		// null.
		m_distinguishedName = null;
		m_externalId = externalId;
		m_emailAddress = emailAddress;
		m_domainName = domainName.getPreferredName();
	}

	/**
	 * Get the account name.
	 * 
	 * @return the account name.
	 */
	public final String getAccountName() {
		return m_accountName;
	}
	
	/**
	 * Get the full name of the account.
	 * 
	 * @return the full name, or the account name if no full name is set.
	 */
	public final String getDisplayName() {
		// A null or empty display name falls back to the account name.
		return StringUtil.isEmpty(m_displayName) ? m_accountName : m_displayName;
	}
	
	/**
	 * Get the email address.
	 * 
	 * @return the email address.
	 */
	public final String getEmailAddress() {
		return m_emailAddress;
	}

	/**
	 * Get the distinguished name.
	 * 
	 * @return the distinguished name.
	 */
	public final LdapName getDistinguishedName() {
		return m_distinguishedName;
	}

	/**
	 * Get the external ID, the distinguished name in case of the standard LDAP
	 * schema.
	 * 
	 * @return the external ID.
	 */
	public final String getExternalId() {
		return m_externalId;
	}

	/**
	 * Get the domain name.
	 * 
	 * @return the domain name.
	 */
	public final String getDomainName() {
		return m_domainName;
	}

	/**
	 * Get the type of account.
	 * 
	 * @return the type of account.
	 */
	public abstract String getType();

	/**
	 * Get a string representation.
	 */
	@Override
    public String toString() {
    	return LdapDomainName.format(m_accountName, m_domainName);
    }

	/**
	 * Identity is the account name plus domain only. Display name, email, external ID and
	 * distinguished name are ignored.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + m_accountName.hashCode();
		result = prime * result + m_domainName.hashCode();
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison, so a group and a non-group account with the same name and domain
		// are never equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		LdapAccount other = (LdapAccount) obj;
		if (!m_accountName.equals(other.m_accountName)) {
			return false;
		}
		if (!m_domainName.equals(other.m_domainName)) {
			return false;
		}
		return true;
	}

}
