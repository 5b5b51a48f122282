/*
 * Carries a user in the public web service format, adding an enabled flag to the fields of
 * TortenexPrincipal. Instances come from JAXB, from Jackson through the annotated constructor, or
 * from the internal UserPrincipalImpl through the package-private converting constructor.
 */
package com.tortenex.ws.pub;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tortenex.server.userdir.UserPrincipalImpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "UserPrincipal", namespace = "http://tortenex.tibco.com/ws/pub/2013/03/userdir.xsd")
@XmlAccessorType(XmlAccessType.FIELD)
public final class UserPrincipal extends TortenexPrincipal {
    /**
     * With field access JAXB reads this field directly, and required = true makes the element
     * mandatory in the generated schema.
     */
    @XmlElement(name="enabled", required = true)
    private boolean m_enabled;

    public UserPrincipal() {
        /* For JAXB */
    }

    /**
     * Converts the guid with ConversionUtil.toPublicFormat and joins the separate name and domain
     * strings into one UserName.
     */
    UserPrincipal(UserPrincipalImpl user) {
        this(ConversionUtil.toPublicFormat(user.getGuid()), new UserName(user.getName(), user.getDomainName()),
                user.getDisplayName(), user.getEmail(), user.isEnabled());
    }

    @JsonCreator
    public UserPrincipal(@JsonProperty("id") Guid id, @JsonProperty("name") UserName name,
            @JsonProperty("displayName") String displayName, @JsonProperty("email") String email,
            @JsonProperty("enabled") boolean enabled) {
        super(id, name, displayName, email);
        m_enabled = enabled;
    }

    public boolean isEnabled() {
        return m_enabled;
    }
}
