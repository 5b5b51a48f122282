package com.tortenex.server.ldap;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.ldap.LdapProvider;
import com.tortenex.server.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * Names one directory domain by DN, DNS name and NetBIOS name; at least one of the last two is
 * non-null. Equality and hash code use all three fields, with null matching null.
 */
public class LdapDomainName {

	/**
	 * A fake LDAP domain name used internally to mean "the local Tortenex Server".
	 */
	public static final LdapDomainName INTERNAL_DOMAIN =
		new LdapDomainName(null, "TORTENEX", "TORTENEX");

	/**
	 * Greedy, so the split is at the last backslash: "a\b\jdoe" gives domain "a\b" and user
	 * "jdoe". Either part may be empty.
	 */
	private static final Pattern NETBIOS_DOMAIN_AND_USERNAME_PATTERN = Pattern.compile("^(.*)\\\\(.*)$");

	private static final Pattern USER_PRINCIPAL_PATTERN = Pattern.compile("^(.*)@(.*)$");

	private static final Logger s_log = LogManager.getLogger(LdapDomainName.class.getName());

	/**
	 * Shared by the whole process; it decides getPreferredName, parsing and format for every
	 * instance.
	 */
	private static DomainNameStyle s_domainNameStyle = DomainNameStyle.DNS;

	private final String m_dn;
	private final String m_dnsName;
	private final String m_netbiosName;

	public LdapDomainName(String dn, String dnsName, String netbiosName) {
		if (dnsName == null && netbiosName == null) {
			throw new IllegalArgumentException("Both DNS name and NetBIOS name cannot be null");
		}

		m_dn = dn;
		m_dnsName = dnsName;
		m_netbiosName = netbiosName;
	}

	public String getDn() {
		return m_dn;
	}

	public String getDnsName() {
		return m_dnsName;
	}

	public String getNetbiosName() {
		return m_netbiosName;
	}

	/**
	 * In DNS style a missing DNS name throws. In NetBIOS style a missing NetBIOS name falls back
	 * to the DNS name, which may be null.
	 */
	public String getPreferredName() {
		if (s_domainNameStyle == DomainNameStyle.DNS) {
			if (StringUtil.isEmpty(m_dnsName)) {
				throw new IllegalStateException("Cannot return the preferred DNS name, because it is null");
			}
			return m_dnsName;
		} else {
			if (StringUtil.isEmpty(m_netbiosName)) {
				return m_dnsName;
			}
			return m_netbiosName;
		}
	}

	@Override
	public String toString() {
		return "LdapDomainName [DN='" + m_dn + "', DNS name='" + m_dnsName + "', NetBIOS name='" + m_netbiosName + "']";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_dn == null) ? 0 : m_dn.hashCode());
		result = prime * result + ((m_dnsName == null) ? 0 : m_dnsName.hashCode());
		result = prime * result + ((m_netbiosName == null) ? 0 : m_netbiosName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		LdapDomainName other = (LdapDomainName) obj;
		if (m_dn == null) {
			if (other.m_dn != null) {
				return false;
			}
		} else if (!m_dn.equals(other.m_dn)) {
			return false;
		}
		if (m_dnsName == null) {
			if (other.m_dnsName != null) {
				return false;
			}
		} else if (!m_dnsName.equals(other.m_dnsName)) {
			return false;
		}
		if (m_netbiosName == null) {
			if (other.m_netbiosName != null) {
				return false;
			}
		} else if (!m_netbiosName.equals(other.m_netbiosName)) {
			return false;
		}
		return true;
	}

	public synchronized static DomainNameStyle getDomainNameStyle() {
		return s_domainNameStyle;
	}

	public synchronized static void setDomainNameStyle(DomainNameStyle domainNameStyle) {
		s_domainNameStyle = domainNameStyle;
	}

	/**
	 * Parse a fully qualified account name into a compound name, trying the current preferred style first
	 * and then the other style.
	 *
	 * @param userAndDomainName fully qualified account name
	 * @return a compound name, or null if the name could not be parsed
	 */
	public static CompositeName parseUserAndDomainName(String userAndDomainName) {
		if (getDomainNameStyle() == DomainNameStyle.NETBIOS) {
			final Matcher matcher = NETBIOS_DOMAIN_AND_USERNAME_PATTERN.matcher(userAndDomainName);
			if (matcher.matches()) {
				return new CompositeName(matcher.group(2), matcher.group(1));
			}
			final Matcher matcher2 = USER_PRINCIPAL_PATTERN.matcher(userAndDomainName);
			if (matcher2.matches()) {
				return new CompositeName(matcher2.group(1), matcher2.group(2));
			}
		} else {
			final Matcher matcher = USER_PRINCIPAL_PATTERN.matcher(userAndDomainName);
			if (matcher.matches()) {
				return new CompositeName(matcher.group(1), matcher.group(2));
			}
			final Matcher matcher2 = NETBIOS_DOMAIN_AND_USERNAME_PATTERN.matcher(userAndDomainName);
			if (matcher2.matches()) {
				return new CompositeName(matcher2.group(2), matcher2.group(1));
			}
		}
		return null;
	}

	/**
	 * Parse a NetBIOS account name into a compound name.
	 *
	 * @param userAndDomainName fully qualified NetBIOS account name
	 * @return a compound name, or null if the name could not be parsed
	 */
	public static CompositeName parseUserAndNetBiosDomainName(String userAndDomainName) {
		final Matcher matcher = NETBIOS_DOMAIN_AND_USERNAME_PATTERN.matcher(userAndDomainName);
		if (matcher.matches()) {
			return new CompositeName(matcher.group(2), matcher.group(1));
		}
		return null;
	}

	/**
	 * Parse a fully qualified account name into a compound name according to the current preferred style.
	 *
	 * @param userAndDomainName fully qualified account name
	 * @return a compound name, or null if the name could not be parsed
	 */
	public static CompositeName parseUserAndDomainNameUsingCurrentStyle(String userAndDomainName) {
		// Unlike parseUserAndDomainName, a name in the other style returns null.
		if (getDomainNameStyle() == DomainNameStyle.NETBIOS) {
			final Matcher matcher = NETBIOS_DOMAIN_AND_USERNAME_PATTERN.matcher(userAndDomainName);
			if (matcher.matches()) {
				return new CompositeName(matcher.group(2), matcher.group(1));
			}
		} else if (getDomainNameStyle() == DomainNameStyle.DNS) {
			final Matcher matcher = USER_PRINCIPAL_PATTERN.matcher(userAndDomainName);
			if (matcher.matches()) {
				return new CompositeName(matcher.group(1), matcher.group(2));
			}
		}
		return null;
	}

	/**
	 * Format a user name and a domain name into a fully qualified account name according to the preferred style.
	 *
	 * @param name user name
	 * @param domainName domain name
	 * @return a single string containing the fully qualified account name
	 */
	public static String format(String name, String domainName) {
		return getDomainNameStyle().format(name, domainName);
	}

	/**
	 * Names in no domain or in the internal domain are returned bare.
	 */
	public static String formatIgnoringInternalDomain(String name, String domainName) {
		if (StringUtil.isEmpty(domainName) || "TORTENEX".equals(domainName)) {
			return name;
		} else {
			return format(name, domainName);
		}
	}

	/**
	 * Returns the preferred name of the first provider domain whose preferred, DNS or NetBIOS name
	 * matches, ignoring case; an exact match is tried first. For example, "CORP" matching NetBIOS
	 * name "corp" in DNS style returns the DNS name. Unmatched names are returned unchanged.
	 * domainName must be non-null when a provider is given.
	 */
	public static String canonicalizeDomainName(String domainName, LdapProvider ldapProvider) {
		if (ldapProvider == null) {
			return domainName;
		}

		for (LdapDomainName ldapDomainName : ldapProvider.getLdapDomainNames()) {
			String preferredDomainName = ldapDomainName.getPreferredName();
			if (domainName.equals(preferredDomainName)) {
				return preferredDomainName;
			} else if (domainName.equalsIgnoreCase(preferredDomainName)) {
				if (preferredDomainName.equals(ldapDomainName.getDnsName())) {
					s_log.debug("Canonicalizing DNS domain name " + domainName + " to " + preferredDomainName);
				} else {
					s_log.debug("Canonicalizing NetBIOS domain name " + domainName + " to " + preferredDomainName);
				}
				return preferredDomainName;
			} else if (domainName.equalsIgnoreCase(ldapDomainName.getDnsName())) {
				s_log.debug("Canonicalizing DNS domain name " + domainName + " to " + preferredDomainName);
				return preferredDomainName;
			} else if (domainName.equalsIgnoreCase(ldapDomainName.getNetbiosName())) {
				s_log.debug("Canonicalizing NetBIOS domain name " + domainName + " to " + preferredDomainName);
				return preferredDomainName;
			}
		}

		return domainName;
	}
}
