package com.tortenex.ws.userdir;

import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.util.Guid;

import javax.xml.bind.annotation.XmlType;

/**
 * This class wraps a lightweight reference to a principal, holding the guid, name,
 * domain name and a few descriptive fields. It should be used in place of
 * a full principal where only this data is needed.
 */
@XmlType(name="TortenexPrincipal", namespace="http://tortenex.tibco.com/ws/2008/10/userdir.xsd")
public class TortenexPrincipalRef {

    private Guid m_guid;

    private String m_name;

    private String m_domainName;

    private String m_compositeName;
    
    private String m_externalId;

    private String m_displayName;

    private String m_email;
    
    private boolean m_fixed;

    /**
     * Fields stay null until the setters are called. getGuid, hashCode and toString need the guid
     * to be set.
     */
    public TortenexPrincipalRef() {
        // No-args constructor required by JAXB
    }

    /**
     * @param guid
     * @param name
     * @param domainName
     */
    public TortenexPrincipalRef(Guid guid, String name, String domainName) {
        // externalId, displayName and email are left null, and fixed is false.
        this(guid, name, domainName, null, null, null, false);
    }

    /**
     * @param guid the guid of the object
     * @param name the name of the object
     * @param domainName the domain name of the object
     * @param externalId the ID of the object
     * @param displayName the display name of the object
     * @param email the email of the object
     * @param fixed whether the object is fixed
     */
    public TortenexPrincipalRef(Guid guid, String name, String domainName, String externalId, String displayName, String email, boolean fixed) {
        m_guid = guid;
        m_name = name;
        m_domainName = domainName;
        // The composite name is computed only here. setName and setDomainName leave it unchanged,
        // so setCompositeName must be used to keep it consistent.
        m_compositeName = LdapDomainName.formatIgnoringInternalDomain(m_name, m_domainName);
        m_externalId = externalId;
        m_displayName = displayName;
        m_email = email;
        m_fixed = fixed;
    }

    /**
     * 
     * @return the guid of the principal
     */
    public String getGuid() {
        return m_guid.toString();
    }

    public void setGuid(String guid) {
        // The string is parsed into a Guid, so getGuid returns it in Guid's own string form.
        m_guid = new Guid(guid);
    }

    /**
     * 
     * @return the name of the principal
     */
    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    /**
     * @return the domain name of the object
     */
    public String getDomainName() {
        return m_domainName;
    }
    
    public void setDomainName(String domainName) {
        m_domainName = domainName;
    }

    /**
     * 
     * @return the display name of the object
     */
    public String getDisplayName() {
        return m_displayName;
    }
    
    public void setDisplayName(String displayName) {
        m_displayName = displayName;
    }
    
    /**
     * 
     * @return the email of the object
     */
    public String getEmail() {
        return m_email;
    }

    public void setEmail(String email) {
        m_email = email;
    }

    public String getCompositeName() {
        return m_compositeName;
    }

    public void setCompositeName(String compositeName) {
        m_compositeName = compositeName;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality needs the same runtime class, guid and name. A user reference and a group
        // reference with the same guid are therefore not equal. A null name throws here.
        if (obj == null) {
            return false;
        }
        return obj.getClass().equals(this.getClass())
                && this.getGuid().equals(((TortenexPrincipalRef) obj).getGuid())
                && this.getName().equals(((TortenexPrincipalRef) obj).getName());
    }

    @Override
    public final int hashCode() {
        // Only the guid is hashed. This stays consistent with equals, because equal references
        // always share a guid.
        return m_guid.hashCode();
    }

    @Override
    public final String toString() {
        return getName() + "[" + getGuid() + "]";
    }

    /**
     * This base class returns "". SearchResult's readObject accepts only "user" or "group", so a
     * reference with this name cannot be restored from a session.
     */
    public String getTypeName() {
        return "";
    }

    public boolean isFixed() {
        return m_fixed;
    }

    public void setFixed(boolean fixed) {
        m_fixed = fixed;
    }

    public String getExternalId() {
        return m_externalId;
    }

    public void setExternalId(String externalId) {
        m_externalId = externalId;
    }
}
