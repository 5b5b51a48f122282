package com.tortenex.ws.pub;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Representation of the access control entries for a library item.
 */
@XmlType(name = "AclEntryCollection", namespace = "http://tortenex.tibco.com/ws/pub/2013/03/library.xsd")
@XmlAccessorType(XmlAccessType.FIELD)
public class AclEntryCollection
{

    /**
     * Creates a new, empty instance.
     */
    public AclEntryCollection()
    {
    }

    /**
     * Creates a new instance.
     * 
     * @param entries A collection of all the {@link AclEntry AccessControl Entries} for a particular
     * {@link LibraryItem}.
     * @param inherited Whether the ACL settings have been inherited from its parents or not.
     */
    AclEntryCollection(List<AclEntry> entries, boolean inherited)
    {
        // The list is kept by reference, not copied, so the caller and this object share it.
        m_entries = entries;
        m_inherited = inherited;
    }

    /**
     * Returns a collection of all the {@link AclEntry AccessControl Entries} for a particular
     * {@link LibraryItem}.
     * 
     * @return Returns a collection of all the {@link AclEntry AccessControl Entries} for a particular
     * {@link LibraryItem}.
     */
    public List<AclEntry> getEntries()
    {
        return m_entries;
    }

    /**
     * Returns {@code true} if the {@link #getEntries() AccessControl Entries} are inherited; {@code
     * false} otherwise.
     * 
     * @return Returns {@code true} if the {@link #getEntries() AccessControl Entries} are inherited;
     * {@code false} otherwise.
     */
    public boolean isInherited()
    {
        return m_inherited;
    }

    /**
     * Serialized as one entries element that wraps one entry element per AclEntry.
     */
    @XmlElementWrapper(name = "entries", required = true)
    @XmlElement(name = "entry")
    private List<AclEntry> m_entries;

    /**
     * This is a primitive boolean, so an absent inherited element unmarshals as false.
     */
    @XmlElement(name = "inherited", required = false)
    private boolean m_inherited;
}
