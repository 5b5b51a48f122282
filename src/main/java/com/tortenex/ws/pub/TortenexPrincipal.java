package com.tortenex.ws.pub;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB base type for a directory principal sent over the public web service, with UserPrincipal
 * and GroupPrincipal registered as subtypes through XmlSeeAlso. Fields are mapped directly; id,
 * principalName and displayName are marked required and email optional. The no-argument
 * constructor serves JAXB, while code in this package uses the four-argument one.
 */
@XmlType(name = "TortenexPrincipal", namespace = "http://tortenex.tibco.com/ws/pub/2013/03/userdir.xsd")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ UserPrincipal.class, GroupPrincipal.class })
public abstract class TortenexPrincipal {

    @XmlElement(name = "id", required = true)
    private Guid m_id;

    @XmlElement(name = "principalName", required = true)
    private PrincipalName m_name;

    @XmlElement(name = "displayName", required = true)
    private String m_displayName;

    @XmlElement(name = "email", required = false)
    private String m_email;

    public TortenexPrincipal() {
        // For JAXB
    }

    /* package */TortenexPrincipal(Guid id, PrincipalName name, String displayName, String email) {
        m_id = id;
        m_name = name;
        m_displayName = displayName;
        m_email = email;
    }

    public Guid getId() {
        return m_id;
    }

    public PrincipalName getName() {
        return m_name;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public String getEmail() {
        return m_email;
    }

}
