package com.tortenex.ws.library;

import com.tortenex.server.util.Guid;
import com.tortenex.util.Robustness;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Defines the result for the bookmark load operation.
 * 
 */
@XmlType(name = "BookmarkLoadItemsResult", namespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd")
@XmlAccessorType(XmlAccessType.FIELD)
public class BookmarkLoadItemsResult
{
    /** The items to load. */
    @XmlElement(name = "items", required = false)
    private List<LibraryItem> m_items;

    /** The reference to the saved items. */
    @XmlElement(name = "attachmentId", required = false)
    private Guid m_attachmentId;

    /** Default constructor. */
    public BookmarkLoadItemsResult()
    {
    }

    /**
     * Creates new load items result.
     * 
     * @param items the items to load
     * @param attachmentId the attachment id of the saved items
     * @exception IllegalArgumentException if items or attachmentId is null
     */
    public BookmarkLoadItemsResult(List<LibraryItem> items, Guid attachmentId)
    {
        // Both values are required here. The no-arg constructor leaves both null, so getters may
        // return null on default or unmarshalled instances.
        Robustness.validateArgumentNotNull("items", items);
        Robustness.validateArgumentNotNull("attachmentId", attachmentId);

        // The list is stored as given, not copied, so later changes by the caller show through
        // getItems.
        m_items = items;
        m_attachmentId = attachmentId;
    }

    /**
     * Returns the attachment id of the saved items.
     * 
     * @return the attachment id of the saved items
     */
    public Guid getAttachmentId()
    {
        return m_attachmentId;
    }

    /**
     * Returns the items to load.
     * 
     * @return the items to load
     */
    public List<LibraryItem> getItems()
    {
        return m_items;
    }
}
