package com.tortenex.server.ldap;

import java.util.Locale;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents the domain name style to be used by user directory searches.
 */
@XmlRootElement(name = "domain-name-style")
public enum DomainNameStyle
	{
	/**
	 * The domain name is appended to the user name with an {@code @} separator.
	 */
	@XmlEnumValue("dns")
	DNS("%1$s@%2$s"),

	/**
	 * The domain name is used as a prefix to the user name with a {@code \} separator.
	 */
	@XmlEnumValue("netbios")
	NETBIOS("%2$s\\%1$s");

	private final String m_format;

	DomainNameStyle(String format)
		{
		m_format = format;
		}

	/**
	 * Composes a qualified principal name from the relative principal name and the domain name according to this domain name style.
	 *
	 * @param name the user name.
	 * @param domainName the domain name.
	 * @return the qualified principal name.
	 */
	public String format(String name, String domainName)
		{
		// The positional indexes allow NETBIOS to reverse the order: format("jdoe", "corp") gives
		// "jdoe@corp" for DNS and "corp\jdoe" for NETBIOS.
		return String.format(m_format, name, domainName);
		}

	@Override
	public String toString()
		{
		// Lower case matches the XML enum values "dns" and "netbios".
		return name().toLowerCase(Locale.ENGLISH);
		}

	/**
	 * Parses the string representation of a domain name style.
	 *
	 * @param name the string representation.
	 * @return the domain name style.
	 */
	public static DomainNameStyle parse(String name)
		{
		// Case-insensitive, and Locale.ENGLISH keeps the upper-casing locale-independent. Unknown
		// names throw IllegalArgumentException; null throws NullPointerException.
		return valueOf(name.toUpperCase(Locale.ENGLISH));
		}
	}
