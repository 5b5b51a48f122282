package com.tortenex.ws.pub;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * An {@link AclEntry} represents the permissions that have been been assigned to a particular
 * {@link PrincipalName}
 */
@XmlType(name = "AclEntry", namespace = "http://tortenex.tibco.com/ws/pub/2013/03/library.xsd")
@XmlAccessorType(XmlAccessType.FIELD)
public class AclEntry
{

    /**
     * Creates a new, empty instance.
     */
    public AclEntry()
    {
    }

    /**
     * Creates a new instance.
     * 
     * @param principalName The {@link PrincipalName} to which the Permissions are granted.
     * @param permissions The Permissions which have been granted to the specified PrincipalName
     */
    AclEntry(PrincipalName principalName, List<LibraryPermission> permissions)
    {
        // Both values are stored as given. The list is not copied, so later changes made by the
        // caller show through getPermissions().
        m_principalName = principalName;
        m_permissions = permissions;
    }

    /**
     * Returns the {@link PrincipalName} which has been granted the permissions.
     * 
     * @return Returns the {@link PrincipalName} which has been granted the permissions.
     */
    public PrincipalName getPrincipalName()
    {
        return m_principalName;
    }

    /**
     * Returns a list of the {@link LibraryPermission Permissions} which has been granted to the
     * {@link PrincipalName}.
     * 
     * @return Returns a list of the {@link LibraryPermission Permissions} which has been granted to
     * the {@link PrincipalName}.
     */
    public List<LibraryPermission> getPermissions()
    {
        return m_permissions;
    }

    /**
     * With field access, JAXB reads and writes these fields directly and skips the constructor.
     * Nothing in this class rejects a null name or list.
     */
    @XmlElement(name = "principalName", required = true)
    private PrincipalName m_principalName;

    /**
     * Serialized as one permissions element that wraps one permission element per list entry.
     */
    @XmlElementWrapper(name = "permissions", required = true)
    @XmlElement(name = "permission")
    private List<LibraryPermission> m_permissions;
}
