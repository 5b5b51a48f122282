package com.tortenex.ws.pub;

import com.tortenex.server.userdir.GroupPrincipalImpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Representation of a group principal.
 */
@XmlType(name = "GroupPrincipal", namespace = "http://tortenex.tibco.com/ws/pub/2013/03/userdir.xsd")
@XmlAccessorType(XmlAccessType.FIELD)
public final class GroupPrincipal extends TortenexPrincipal
{
    /**
     * Creates a new, empty instance.
     */
    public GroupPrincipal()
    {
    }

    /**
     * Creates a new instance with the specified values.
     * @param group The group principal on the Tortenex Server side.
     */
    GroupPrincipal(GroupPrincipalImpl group)
    {
        // Builds the public form from the server-side group. The id goes through its string form.
        // A null group throws NullPointerException.
        this(ConversionUtil.toPublicFormat(group.getGuid()),
                new GroupName(group.getName(), group.getDomainName()),
                group.getDisplayName(), group.getEmail(),
                group.isImmutable(), group.isFixed());
    }

    /**
     * Creates a new instance with the specified values.
     *
     * @param id The id of the group.
     * @param name The name of the group.
     * @param displayName The display name of the group.
     * @param email The email of the group.
     * @param immutable {@code true} if this group is immutable, {@code false} otherwise.
     * @param fixed {@code true} if this group is fixed, {@code false} otherwise.
     */
    GroupPrincipal(Guid id, GroupName name, String displayName, String email, boolean immutable, boolean fixed)
    {
        // Id, name, display name and email are held by TortenexPrincipal. Only the two group flags
        // are kept here.
        super(id, name, displayName, email);
        m_immutable = immutable;
        m_fixed = fixed;
    }

    /**
     * Returns {@code true} if this group is immutable, {@code false} otherwise.
     *
     * @return Returns {@code true} if this group is immutable, {@code false} otherwise.
     */
    public boolean isImmutable()
    {
        return m_immutable;
    }

    /**
     * Returns {@code true} if this group is fixed, {@code false} otherwise.
     *
     * @return Returns {@code true} if this group is fixed, {@code false} otherwise.
     */
    public boolean isFixed()
    {
        return m_fixed;
    }

    /**
     * Primitive booleans, so absent immutable or fixed elements unmarshal as false.
     */
    @XmlElement(name = "immutable", required = true)
    private boolean m_immutable;

    @XmlElement(name = "fixed", required = true)
    private boolean m_fixed;
}
