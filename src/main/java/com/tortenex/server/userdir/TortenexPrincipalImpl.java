/*
 * Holds the immutable fields shared by principal types: guid, name, domain, display name, an
 * optional external id and email, and a fixed flag. Equality rests on the guid together with the
 * runtime class. Two principals with the same name but different guids are therefore unequal, and
 * so are instances of different subclasses that share a guid. getCompositeName and toString build
 * their text with LdapDomainName formatting, and toString appends the guid in brackets.
 */
package com.tortenex.server.userdir;

import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.util.Guid;
import com.tortenex.util.Robustness;

public abstract class TortenexPrincipalImpl implements TortenexPrincipal {

    private final Guid m_guid;
    private final String m_name;
    private final String m_domainName;
    private final String m_externalId;
    private final String m_displayName;
    private final String m_email;
    private final boolean m_fixed;

    protected TortenexPrincipalImpl(Guid guid, String name, String domainName, String externalId, String displayName, String email, boolean fixed) {
        // The guid must be non-null, and the name, domain and display name must be non-empty. The
        // external id and email may be null.
        Robustness.validateArgumentNotNull("guid", guid);
        Robustness.validateArgumentNotNullOrEmptyString("name", name);
        Robustness.validateArgumentNotNullOrEmptyString("domainName", domainName);
        Robustness.validateArgumentNotNullOrEmptyString("displayName", displayName);

        m_guid = guid;
        m_name = name;
        m_domainName = domainName;
        m_externalId = externalId;
        m_displayName = displayName;
        m_email = email;
        m_fixed = fixed;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public Guid getGuid() {
        return m_guid;
    }

    public String getDomainName() {
        return m_domainName;
    }

    public String getExternalId() {
        return m_externalId;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public String getEmail() {
        return m_email;
    }

    public boolean isFixed() {
        return m_fixed;
    }

    public String getCompositeName() {
        return LdapDomainName.format(m_name, m_domainName);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requiring the exact same runtime class keeps equals symmetric between a class and its
        // subclasses, and the cast cannot fail once the classes match.
        return obj.getClass().equals(getClass()) && getGuid().equals(((TortenexPrincipal) obj).getGuid());
    }

    @Override
    public int hashCode() {
        // Hashes the guid only, which is consistent with equals comparing guids.
        return m_guid.hashCode();
    }

    @Override
    public String toString() {
        return LdapDomainName.formatIgnoringInternalDomain(m_name, m_domainName) + "[" + m_guid + "]";
    }

}
