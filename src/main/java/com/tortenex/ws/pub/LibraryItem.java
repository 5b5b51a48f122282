package com.tortenex.ws.pub;

import java.util.Collection;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A Library Item is a file or folder in the Library.
 */
@XmlType(name = "LibraryItem", namespace = "http://tortenex.tibco.com/ws/pub/2013/03/library.xsd")
@XmlAccessorType(XmlAccessType.FIELD)
public final class LibraryItem
{
    /**
     * Creates a new, empty instance.
     */
    public LibraryItem()
    {
    }

    /**
     * Creates a new instance with the specified values.
     *
     * @param id The id of the item.
     * @param title The title of the item.
     * @param description The description of the item.
     * @param type The Library item type.
     * @param createdBy The user principal for the item creator.
     * @param created The timestamp for creation.
     * @param modifiedBy The user principal for the last item modifier.
     * @param modified The timestamp for last modification.
     * @param accessed The timestamp for last access.
     * @param parentId The id of the parent for the item.
     * @param size The size of the item contents.
     * @param properties The collection with custom properties for the item.
     */
    LibraryItem(Guid id, String title, String description, String type, UserPrincipal createdBy, Date created,
                UserPrincipal modifiedBy, Date modified, Date accessed,
                Guid parentId, long size,
                Collection<LibraryProperty> properties)
    {
        // All checks run before any field is set. title must be non-null, because trim() is called
        // on it.
        if (id == null)
        {
            throw new IllegalArgumentException("The id cannot be null");
        }
        if (title.trim().isEmpty())
        {
            throw new IllegalArgumentException("The title cannot be empty");
        }
        if (type == null)
        {
            throw new IllegalArgumentException("The type cannot be null");
        }
        // Only an item titled "root", in any letter case, may lack a parent. For example "ROOT"
        // passes but "Root folder" throws.
        if (parentId == null)
        {
            if (!"root".equalsIgnoreCase(title))
            {
                throw new IllegalArgumentException("The parentId cannot be null");
            }
        }
        // Zero is allowed.
        if (size < 0)
        {
            throw new IllegalArgumentException("The size cannot be negative");
        }
        m_id = id;
        // Trimming is used only for the check, so the title keeps its surrounding spaces.
        m_title = title;
        // A blank description such as "  " is stored as null, and the optional description element
        // is then left out.
        m_description = description != null && !description.trim().isEmpty()? description: null;
        m_itemType = type;
        m_createdBy = createdBy;
        // Dates are copied here and in the getters, so changing a caller's Date later does not
        // alter this item.
        m_created = created == null ? null : new Date(created.getTime());
        m_modifiedBy = modifiedBy;
        m_modified = modified == null ? null : new Date(modified.getTime());
        m_accessed = accessed == null ? null : new Date(accessed.getTime());
        m_parentId = parentId;
        m_size = size;
        // Properties are kept by reference, unlike the dates.
        m_properties = properties;
    }

    /**
     * Returns the id of the item.
     *
     * @return Returns the id of the item.
     */
    public Guid getId()
    {
        return m_id;
    }

    /**
     * Returns the title of the item.
     *
     * @return Returns the title of the item.
     */
    public String getTitle()
    {
        return m_title;
    }

    /**
     * Returns the description of the item.
     *
     * @return Returns the description of the item.
     */
    public String getDescription()
    {
        return m_description;
    }

    /**
     * Returns the id of the parent for the item.
     *
     * @return Returns the id of the parent for the item.
     */
    public Guid getParentId()
    {
        return m_parentId;
    }

    /**
     * Returns the Library item type.
     *
     * @return Returns the Library item type.
     */
    public String getItemType()
    {
        return m_itemType;
    }

    /**
     * Returns the timestamp for creation.
     *
     * @return Returns the timestamp for creation.
     */
    public Date getCreated()
    {
        return m_created == null ? null : new Date(m_created.getTime());
    }

    /**
     * Returns the user principal for the item creator.
     *
     * @return Returns the user principal for the item creator.
     */
    public UserPrincipal getCreatedBy()
    {
        return m_createdBy;
    }

    /**
     * Returns the timestamp for modification.
     *
     * @return Returns the timestamp for modification.
     */
    public Date getModified()
    {
        return m_modified == null ? null : new Date(m_modified.getTime());
    }

    /**
     * Returns the user principal for the last item modifier.
     *
     * @return Returns the user principal for the last item modifier.
     */
    public UserPrincipal getModifiedBy()
    {
        return m_modifiedBy;
    }

    /**
     * Returns the timestamp for access.
     *
     * @return Returns the timestamp for access.
     */
    public Date getAccessed()
    {
        return m_accessed == null ? null : new Date(m_accessed.getTime());
    }

    /**
     * Returns the size of the item.
     *
     * @return Returns the size of the item.
     */
    public long getSize()
    {
        return m_size;
    }

    /**
     * Returns the custom properties associated with the item.
     *
     * @return Returns the custom properties associated with the item.
     */
    public Collection<LibraryProperty> getProperties()
    {
        return m_properties;
    }

    /**
     * JAXB sets these fields directly when unmarshalling, skipping the constructor checks. An
     * unmarshalled item can therefore have a null id or a negative size.
     */
    @XmlElement(name = "id", required = true)
    private Guid m_id;

    @XmlElement(name = "title", required = true)
    private String m_title;

    @XmlElement(name = "description", required = false)
    private String m_description;

    @XmlElement(name = "type", required = true)
    private String m_itemType;

    /**
     * Optional because a root item has no parent.
     */
    @XmlElement(name = "parentId", required = false)
    private Guid m_parentId;

    @XmlElement(name = "createdBy", required = false)
    private UserPrincipal m_createdBy;

    @XmlElement(name = "modifiedBy", required = false)
    private UserPrincipal m_modifiedBy;

    @XmlElement(name = "created", required = false)
    private Date m_created;

    @XmlElement(name = "modified", required = false)
    private Date m_modified;

    @XmlElement(name = "accessed", required = false)
    private Date m_accessed;

    /**
     * A primitive long, so an absent size reads as 0.
     */
    @XmlElement(name = "size", required = false)
    private long m_size;

    @XmlElement(name = "properties", required = false)
    private Collection<LibraryProperty> m_properties;
}
