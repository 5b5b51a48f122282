package com.tortenex.server.userdir.ldap;

import com.tortenex.server.ldap.LdapDomainName;

import java.util.Set;

import javax.naming.ldap.LdapName;

/**
 * A class representing an LDAP user.
 *
 */
public class LdapUser extends LdapAccount {
    /**
     * Fixed at construction. Both constructors require it.
     */
    private final boolean m_enabled;
    /**
     * Null until setGroups is called. The set is held by reference, not copied.
     */
    private Set<LdapGroup> m_groups;
    
    
    /**
     * Constructor for a user.
     * <p>
     * The user's account name will be set to the account name and the user's display
     * name will be set to the display name.
     * <p>
     * @param accountName account name (required)
     * @param displayName display name (required when sAMAccountName and UPN are the same,
     *			or this value is not present in the LDAP/AD server. Optional otherwise)
     * @param emailAddress email address (optional)
     * @param distinguishedName DN (optional)
     * @param domainName composite domain name (always defined)
     * @param enabled whether the user is enabled
     */
    public LdapUser(String accountName, String displayName, String emailAddress,
            LdapName distinguishedName, LdapDomainName domainName, boolean enabled) {
        // DN-based variant. The other constructor passes an external ID instead of a distinguished
        // name.
        super(accountName, displayName, emailAddress, distinguishedName, domainName);
        m_enabled = enabled;
    }
    
    /**
     * Constructor for a user.
     * <p>
     * The user's account name will be set to the account name and the user's display
     * name will be set to the display name.
     * <p>
     * @param accountName account name (required)
     * @param displayName display name (required when sAMAccountName and UPN are the same,
     *			or this value is not present in the LDAP/AD server. Optional otherwise)
     * @param emailAddress email address (optional)
     * @param externalId external ID value of the user (optional)
     * @param domainName composite domain name (always defined)
     * @param enabled whether the user is enabled
     */
    public LdapUser(String accountName, String displayName, String emailAddress, String externalId,
            LdapDomainName domainName, boolean enabled) {
        // External-ID variant, used when the account has no distinguished name, as for Windows NT
        // users.
        super(accountName, displayName, emailAddress, externalId, domainName);
        m_enabled = enabled;
    }
    
    
    /**
     * Returns <code>true</code> if the user is enabled.
     * <p>
     * @return a boolean telling if the user is enabled
     */
    public boolean isEnabled() {
        return m_enabled;
    }
    
    
    /**
     * Get the <code>"user"</code> string.
     * <p>
     * @return a string
     */
    @Override
    public String getType() {
        // A constant type tag for users.
        return "user";
    }
    
    
    /**
     * Set the groups that this user is a member of.
     * <p>
     * @param groups a collection of the groups that this user is a member of,
     *			or null.
     */
    public void setGroups(Set<LdapGroup> groups) {
        // Keeps the caller's set itself. Passing null resets the user to having no groups.
        m_groups = groups;
    }
    
    /**
     * Get the groups that this user is a member of, if any.
     * <p>
     * Note that nested/inherited group membership may not be reflected in the
     * collection, so each group needs to be traversed to find nested group
     * memberships.
     * <p>
     * Returns null unless groups have been set.
     * <p>
     * @return a collection of the groups that this user is a member of,
     *                      or null.
     */
    public Set<LdapGroup> getGroups() {
        // Returns the stored set, so changes made through it are visible to every holder.
        return m_groups;
    }
}
