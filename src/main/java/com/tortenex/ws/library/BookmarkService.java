/*
 * SOAP document/literal wrapped service for analysis bookmarks. Each operation resolves the
 * caller, delegates to BookmarkManager and converts StorageException and RuntimeException through
 * the base class helpers. update may also take an uploaded attachment: it fetches and locks it
 * before the call and always unlocks and destroys it afterwards, whether or not the update
 * succeeded.
 */
package com.tortenex.ws.library;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.apache.logging.log4j.Logger;

/**
 * Web service for clearing, updating, checking and loading the bookmarks of an analysis
 * on behalf of the authenticated caller.
 *
 */
@WebService(targetNamespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public class BookmarkService extends AbstractLibraryService
{
    /**
     * Returned from getLogger, so the base class logs conversions under this class name.
     */
    private static final Logger LOGGER = LogManager.getLogger(BookmarkService.class.getName());

    /** The bookmark manager. */
    private final BookmarkManager m_bookmarkManager;

    /** The attachment manager. */
    private final AttachmentManager m_attachmentManager;

    /** Utility class containing transformation methods. */
    private final LibraryServiceUtil m_util;

    /** Creates an instance of the service bean. */
    public BookmarkService(BookmarkManager bookmarkManager, AttachmentManager attachmentManager, UserDirectoryImpl userDirectory)
    {
        m_bookmarkManager = bookmarkManager;
        m_attachmentManager = attachmentManager;

        // Built from the user directory and used to turn incoming LibraryItem lists into storage
        // items.
        m_util = new LibraryServiceUtil(userDirectory);
    }

    /** {@inheritDoc} */
    @Override
    protected Logger getLogger()
    {
        return LOGGER;
    }

    @WebMethod
    public void clearBookmarks(@WebParam(name = "analysisId") Guid analysisId) throws LibraryException
    {
        try
        {
            m_bookmarkManager.clearBookmarks(analysisId, getCaller());
        }
        catch (StorageException ex)
        {
            throw toLibraryException(ex, "clearBookmarks");
        }
        catch (RuntimeException ex)
        {
            throw toLibraryException(ex, "clearBookmarks");
        }
    }

    @WebMethod
    public void update(@WebParam(name = "analysisId") Guid analysisId, @WebParam(name = "newItems") List<LibraryItem> newItems, @WebParam(name = "updatedItems") List<LibraryItem> updatedItems,
            @WebParam(name = "removedItems") List<Guid> removedItems, @WebParam(name = "attachmentId") Guid attachmentId) throws LibraryException
    {
        // Declared outside the try so the finally block can release it.
        Attachment content = null;
        try
        {
            if (attachmentId != null)
            {
                content = m_attachmentManager.getAttachment(attachmentId);
                // An unknown ID raises ILLEGAL_ARGUMENT; content is still null, so the finally
                // block has nothing to release.
                if (content == null)
                {
                    LOGGER.warn("No attachment with ID " + attachmentId + " found");
                    throw new LibraryException(LibraryException.Keys.ILLEGAL_ARGUMENT, "The attachment does not exist");
                }
                // Locked before the manager reads it; the lock is released in finally.
                m_attachmentManager.lock(content);
            }

            // Arguments run left to right, so both item conversions happen before getCaller. A
            // null removed list becomes an empty list.
            m_bookmarkManager.update(analysisId, m_util.toStorageItems(m_attachmentManager, newItems), m_util.toStorageItems(m_attachmentManager, updatedItems), (removedItems == null) ? new ArrayList<Guid>() : removedItems,
                    content, // Null when no attachment ID was given.
                    getCaller(), false);
        }
        catch (StorageException ex)
        {
            throw toLibraryException(ex, "update");
        }
        catch (RuntimeException ex)
        {
            throw toLibraryException(ex, "update");
        }
        finally
        {
            // The attachment is single-use: after any outcome it is unlocked and then destroyed,
            // so a retry needs a fresh upload and a new ID.
            if (content != null)
            {
                m_attachmentManager.unlock(content);
                m_attachmentManager.destroyAttachment(content);
            }
        }
    }

    @WebMethod
    public BookmarkUpdateCheckResult checkForUpdates(@WebParam(name = "analysisId") Guid analysisId, @WebParam(name = "lastCheck") Date lastCheck, @WebParam(name = "includeAll") boolean includeAll)
            throws LibraryException
    {
        try
        {
            // lastCheck and includeAll pass through unchanged; the manager builds the result.
            return m_bookmarkManager.checkForUpdates(analysisId, lastCheck, includeAll, getCaller());
        }
        catch (StorageException ex)
        {
            throw toLibraryException(ex, "checkForUpdates");
        }
        catch (RuntimeException ex)
        {
            throw toLibraryException(ex, "checkForUpdates");
        }
    }

    @WebMethod
    public BookmarkLoadItemsResult loadItems(@WebParam(name = "analysisId") Guid analysisId, @WebParam(name = "ids") List<Guid> ids, @WebParam(name = "includeRequiredItems") boolean includeRequiredItems)
            throws LibraryException
    {
        try
        {
            // The manager builds the load result, including any attachment reference.
            return m_bookmarkManager.loadItems(analysisId, ids, includeRequiredItems, getCaller());
        }
        catch (StorageException ex)
        {
            throw toLibraryException(ex, "loadItems");
        }
        catch (RuntimeException ex)
        {
            throw toLibraryException(ex, "loadItems");
        }
    }
}
