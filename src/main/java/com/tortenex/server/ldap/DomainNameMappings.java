/*
 * Holds the list of domain name mappings as a JAXB root element, each written as a repeated
 * mapping child and bound directly through the field.
 */
package com.tortenex.server.ldap;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "domain-name-mappings")
@XmlAccessorType(XmlAccessType.FIELD)
public class DomainNameMappings
	{
	@XmlElement(name = "mapping")
	private List<DomainNameMapping> m_domainNameMappings = new ArrayList<DomainNameMapping>();

	public DomainNameMappings()
		{
		}

	/**
	 * Returns the live list, so a caller's changes alter this object.
	 */
	public List<DomainNameMapping> getMappings()
		{
		return m_domainNameMappings;
		}

	/**
	 * Passing null here makes a later addMapping throw NullPointerException.
	 */
	public void setMappings(List<DomainNameMapping> domainNameMappings)
		{
		m_domainNameMappings = domainNameMappings;
		}

	public void addMapping(String authenticationDomain, String userDirectoryDomain)
		{
		m_domainNameMappings.add(new DomainNameMapping(authenticationDomain, userDirectoryDomain));
		}
	}
