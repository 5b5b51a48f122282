/*
 * Carries a user principal's identity together with its enabled, locked and last-login state for
 * the web service, built from a server-side UserPrincipalImpl, from a few fields with defaults, or
 * from JSON. Each shorter constructor chains to the full one, which stores the shared fields in
 * the base class and the user-only fields through the setters. The last-login date is copied both
 * on the way in and on the way out, so callers never share the stored Date.
 */
package com.tortenex.ws.userdir;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;

import java.util.Date;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "UserPrincipal", namespace = "http://tortenex.tibco.com/ws/2008/10/userdir.xsd")
public final class UserPrincipalRef extends TortenexPrincipalRef {

    private boolean m_enabled;
    private boolean m_locked;
    private Date m_lastLogin;

    public Date getLastLogin() {
        // Returns a copy, so changing the returned Date does not change this object.
        return m_lastLogin == null ? null : new Date(m_lastLogin.getTime());
    }

    public void setLastLogin(Date lastLogin) {
        m_lastLogin = lastLogin == null ? null : new Date(lastLogin.getTime());
    }

    public UserPrincipalRef() {
        super();
    }

    public UserPrincipalRef(UserPrincipalImpl principal) {

        // Copies every field from the server-side principal, including its fixed flag.
        this(principal.getGuid(), principal.getName(), principal.getDomainName(), principal.getExternalId(),
                principal.getDisplayName(), principal.getEmail(), principal.isEnabled(), principal.isLocked(),
                principal.getLastLogin(), principal.isFixed());
    }

    public UserPrincipalRef(Guid guid, String name, String domainName) {
        this(guid, name, domainName, null);
    }

    public UserPrincipalRef(Guid guid, String name, String domainName, String displayName) {
        // Defaults are: no external id or email, enabled, not locked, no last login and not fixed.
        this(guid, name, domainName, null, displayName, null, true, false, null, false);
    }

    /**
     * The JSON property "id" supplies the guid; the other properties match the parameter names.
     */
    @JsonCreator
    public UserPrincipalRef(@JsonProperty("id") Guid guid, @JsonProperty("name") String name,
            @JsonProperty("domainName") String domainName, @JsonProperty("externalId") String externalId,
            @JsonProperty("displayName") String displayName, @JsonProperty("email") String email,
            @JsonProperty("enabled") boolean enabled, @JsonProperty("locked") boolean locked,
            @JsonProperty("lastLogin") Date lastLogin, @JsonProperty("fixed") boolean fixed) {
        super(guid, name, domainName, externalId, displayName, email, fixed);
        this.setEnabled(enabled);
        this.setLocked(locked);
        // Goes through the setter, so the stored Date is a copy of the one passed in.
        this.setLastLogin(lastLogin);
    }

    @Override
    public String getTypeName() {
        // Used as the type name in fault messages, for example by createNoSuchPrincipalFault.
        return "user";
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    public boolean isLocked() {
        return m_locked;
    }

    public void setLocked(boolean locked) {
        m_locked = locked;
    }
}
