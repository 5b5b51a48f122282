package com.tortenex.ws.library;

import com.tortenex.server.util.Guid;
import com.tortenex.util.Robustness;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Defines the result object for the bookmark update check operation.
 * 
 */
@XmlType(name = "BookmarkUpdateCheckResult", namespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd")
@XmlAccessorType(XmlAccessType.FIELD)
public class BookmarkUpdateCheckResult
{
    /** Indicates whether there were new items or not. */
    @XmlElement(name = "isUpdated", required = true)
    private boolean m_isUpdated;

    /** The most recent modification date. */
    @XmlElement(name = "lastModificationDate", required = false)
    private Date m_lastModificationDate;

    /** The items. */
    @XmlElement(name = "items", required = false)
    private List<LibraryItem> m_items;

    /** The reference to the saved items. */
    @XmlElement(name = "attachmentId", required = false)
    private Guid m_attachmentId;

    /** Default constructor. */
    public BookmarkUpdateCheckResult()
    {
    }

    /**
     * Creates a new check result for a view without new items.
     * 
     * @param lastModificationDate the most recent modification date
     * @exception IllegalArgumentException if lastModificationDate is null
     */
    public BookmarkUpdateCheckResult(Date lastModificationDate)
    {
        // The date is copied on the way in and on the way out, so no caller can change the stored
        // value.
        Robustness.validateArgumentNotNull("lastModificationDate", lastModificationDate);

        // A result with no new items never carries items or an attachment ID.
        m_isUpdated = false;
        m_lastModificationDate = new Date(lastModificationDate.getTime());
        m_items = null;
        m_attachmentId = null;
    }

    /**
     * Creates new check result for a view with new items.
     * 
     * @param lastModificationDate the most recent modification date
     * @param items the items
     * @param attachmentId the attachment id of the saved items
     * @exception IllegalArgumentException if lastModificationDate is null
     */
    public BookmarkUpdateCheckResult(Date lastModificationDate, List<LibraryItem> items, Guid attachmentId)
    {
        Robustness.validateArgumentNotNull("lastModificationDate", lastModificationDate);

        // Items and attachment ID are not checked here and may be null even though the result is
        // marked updated.
        m_isUpdated = true;
        m_lastModificationDate = new Date(lastModificationDate.getTime());
        // The list is stored as given, not copied.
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
     * Returns the items.
     * 
     * @return the items
     */
    public List<LibraryItem> getItems()
    {
        return m_items;
    }

    /**
     * Returns the most recent modification date.
     * 
     * @return the most recent modification date
     */
    public Date getLastModificationDate()
    {
        // Throws NullPointerException on an instance from the no-arg constructor, since no date is
        // set there.
        return new Date(m_lastModificationDate.getTime());
    }

    /**
     * Returns whether there were new items or not.
     * 
     * @return whether there were new items or not
     */
    public boolean isUpdated()
    {
        return m_isUpdated;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        // Prints the whole items list, so the output grows with the number of items.
        return "BookmarkUpdateCheckResult [m_isUpdated=" + m_isUpdated + ", m_lastModificationDate=" + m_lastModificationDate + ", m_items=" + m_items + ", m_attachmentId=" + m_attachmentId + "]";
    }
}
