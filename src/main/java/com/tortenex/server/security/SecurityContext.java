package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ApplicationContext;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.TortenexPrincipal;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.StringUtil;

import java.io.Serializable;

import org.apache.logging.log4j.Logger;

/**
 * The security context contains information about an authenticated user.
 */
public class SecurityContext implements Serializable {

	/**
	 * Fixed serial version: changing it makes contexts serialized before the change fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 8282701558083405870L;

	/**
	 * Static, so the logger is not part of the serialized state.
	 */
	private static Logger s_log = LogManager.getLogger(SecurityContext.class);

	private final String m_username;
	private final String m_domainName;
	private final String m_displayName;
	private final String m_emailAddress;

	/**
	 * Looked up lazily by getPrincipal and then reused. It is volatile so a value stored by one
	 * thread is seen by others. Two threads may both query the directory before either stores the
	 * result, and the last write wins.
	 */
	private volatile TortenexPrincipal m_principal;


	/**
	 * Constructs a new security context in the default domain. The user name cannot be
	 * null and must be a non-empty string.
	 * @param username The user name that uniquely identifies the user.
	 * @throws IllegalArgumentException If the specified user name is null or an
	 * empty string.
	 */
	@Deprecated
	public SecurityContext(String username) {
		// The default domain comes from the "userDirectory" Spring bean, so this constructor needs
		// a current ApplicationContext, and the cast fails if that bean is not a
		// UserDirectoryImpl.
		this(
			username,
			((UserDirectoryImpl)ApplicationContext.getCurrent().getSpringBean(
				"userDirectory")).getDefaultDomainName(),
			null,
			null);
	}

	/**
	 * Constructs a new security context.
	 * The user name cannot be null or an empty string.
	 * The domain name segment cannot be null or an empty string.
	 *
	 * @param username The user name that uniquely identifies the user.
	 * @param domainName The name of the domain that the user belongs to.
	 * @throws IllegalArgumentException If the specified user name or domain name is
	 * null or an empty string.
	 */
	public SecurityContext(String username, String domainName) {
		this(username, domainName, null, null);
	}

	/**
	 * Constructs a new security context.
	 * The user name cannot be null or an empty string.
	 * The domain name segment cannot be null or an empty string.
	 * The display name may be null, but cannot be an empty string.
	 * The email address may be null, but cannot be an empty string.
	 *
	 * @param username The user name that uniquely identifies the user.
	 * @param domainName The name of the domain that the user belongs to.
	 * @param displayName The display name of the user.
	 * @param emailAddress The email address of the user.
	 * @throws IllegalArgumentException If the specified user name or domain segment
	 * is null or an empty string, or if the display name or email address is an
	 * empty string.
	 */
	public SecurityContext(String username, String domainName, String displayName, String emailAddress) { 
		if (StringUtil.isEmpty(username))
			throw new IllegalArgumentException("The username must not be null or an empty string");

		if (StringUtil.isEmpty(domainName))
			throw new IllegalArgumentException("The domain name must not be null or an empty string");

		// Null means "not set" and is accepted; only a non-null value that StringUtil.isEmpty
		// treats as empty is rejected. The same rule applies to the email address.
		if (displayName != null && StringUtil.isEmpty(displayName))
			throw new IllegalArgumentException("The display name must not be an empty string");

		if (emailAddress != null && StringUtil.isEmpty(emailAddress))
			throw new IllegalArgumentException("The email address must not be an empty string");

		m_username = username;
		m_domainName = domainName;
		m_displayName = displayName;
		m_emailAddress = emailAddress;
	}

	/**
	 * Returns the username of the user associated with this security context.
	 */
	public final String getUsername() {
		return m_username;
	}
	
	/**
	 * Returns the name of the domain that the user associated with this security
	 * context belongs to.
	 */
	public final String getDomainName() {
		return m_domainName;
	}

	/**
	 * The display name of the authenticated user, or null if the display name is not set.
	 */
	public final String getDisplayName() {
		return m_displayName;
	}

	/**
	 * The email address of the authenticated user, or null if the email address is not set.
	 */
	public final String getEmailAddress() {
		return m_emailAddress;
	}

	/**
	 * Returns the principal object associated with this security context.
	 * @return The principal associated with this security context.
	 * @throws RuntimeException If the user directory returns an exception.
	 */
	public final TortenexPrincipal getPrincipal() {
		if (m_principal == null) {
			UserDirectoryImpl userDirectory = (UserDirectoryImpl)ApplicationContext.getCurrent().getSpringBean("userDirectory");
			try {
				m_principal = userDirectory.getUserPrincipal(getUsername(), getDomainName());
			} catch (DirectoryException e) {
				s_log.debug("Unable to retrieve the user principal from the user directory", e);
				// A failure is rethrown unchecked and nothing is stored, so the next call queries
				// the directory again.
				throw new RuntimeException("Unable to retrieve the user principal from the user directory", e);
			}
		}
		return m_principal;
	}

	/**
	 * Logs out.
	 * @deprecated No longer used.
	 */
	@Deprecated
	public void logout() {
		// Do nothing.
	}

	/**
	 * Converts this security context to a string that includes the user's name and
	 * domain name.
	 */
	@Override
	public String toString() {
		return LdapDomainName.formatIgnoringInternalDomain(m_username, m_domainName);
	}
}
