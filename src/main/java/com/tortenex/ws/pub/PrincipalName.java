package com.tortenex.ws.pub;

import com.tortenex.server.ldap.LdapDomainName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB base for user and group names; XmlSeeAlso lets JAXB bind the subclasses wherever a field is
 * typed as PrincipalName.
 */
@XmlType(name = "PrincipalName", namespace = "http://tortenex.tibco.com/ws/pub/2013/03/userdir.xsd")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ UserName.class, GroupName.class })
public abstract class PrincipalName {

    @XmlElement(name = "name", required = true)
    private String m_name;

    @XmlElement(name = "domainName", required = false)
    private String m_domainName;

    public PrincipalName() {
        // Needed for JAXB and JAXWS
    }

    /* package */PrincipalName(String name, String domainName) {
        m_name = name;
        m_domainName = domainName;
    }

    public String getName() {
        return m_name;
    }

    // A missing domain reads as "TORTENEX". toString passes the raw field instead, so a null
    // domain reaches the formatter unchanged.
    public String getDomainName() {
        return m_domainName != null ? m_domainName : "TORTENEX";
    }

    @Override
    public String toString() {
        return getType() + "(" + LdapDomainName.formatIgnoringInternalDomain(m_name, m_domainName) + ")";
    }

    protected abstract String getType();

}
