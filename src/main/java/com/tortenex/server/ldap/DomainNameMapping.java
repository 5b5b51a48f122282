/*
 * Pairs the domain name used at authentication with the domain name used in the user directory, as
 * a JAXB-bound XML element whose two child elements are both required.
 */
package com.tortenex.server.ldap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "domain-name-mapping")
public class DomainNameMapping
	{

	@XmlElement(name = "authentication-domain", required = true)
	private String m_authenticationDomain;

	@XmlElement(name = "user-directory-domain", required = true)
	private String m_userDirectoryDomain;

	/**
	 * JAXB uses this no-argument constructor when unmarshalling; both fields stay null until
	 * filled from XML.
	 */
	public DomainNameMapping()
		{
		}

	public DomainNameMapping(String authenticationDomain, String userDirectoryDomain)
		{
		m_authenticationDomain = authenticationDomain;
		m_userDirectoryDomain = userDirectoryDomain;
		}
	
	public String getAuthenticationDomain()
		{
		return m_authenticationDomain;
		}

	public String getUserDirectoryDomain()
		{
		return m_userDirectoryDomain;
		}
	
	@Override
	public String toString()
		{
		// Yields, for example, DomainNameMapping[authenticationDomain=A, userDirectoryDomain=B]; a
		// null field prints as null.
		StringBuilder sb = new StringBuilder();
		sb.append(DomainNameMapping.class.getSimpleName());
		sb.append("[authenticationDomain=");
		sb.append(m_authenticationDomain);
		sb.append(", userDirectoryDomain=");
		sb.append(m_userDirectoryDomain);
		sb.append("]");
		return sb.toString();
		}
	}
