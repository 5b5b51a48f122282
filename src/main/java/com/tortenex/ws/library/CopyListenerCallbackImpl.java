package com.tortenex.ws.library;

import com.tortenex.server.util.Guid;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.ws.attachment.Attachment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A callback implementation provided to {@link CopyListener} users. This implementation
 * delegates to the persister that it is built on top of, while passing in the specified connection.
 *
 */
class CopyListenerCallbackImpl implements CopyListenerCallback
{
    /** The persister to delegate to. */
    private final Persister m_persister;

    /** The connection to run with. */
    private final Connection m_connection;

    /**
     * Creates a new instance.
     * 
     * @param persister the persister to delegate to
     * @param connection the connection to run with
     * @exception StorageException if the specified persister or connection is {@code null}
     */
    CopyListenerCallbackImpl(Persister persister, Connection connection) throws StorageException
    {
        // Argument errors are reported as StorageException with ILLEGAL_ARGUMENT, so callers
        // handle a single exception type.
        if (persister == null)
        {
            throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "The persister cannot be null.");
        }
        if (connection == null)
        {
            throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "The connection cannot be null.");
        }

        m_persister = persister;
        m_connection = connection;
    }

    /** {@inheritDoc} */
    @Override
    public Attachment loadContent(Guid item) throws StorageException
    {
        if (item == null)
        {
            throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "The item cannot be null.");
        }
        // Runs on the connection given at construction, not on a new one.
        return m_persister.loadContent(m_connection, item, false);
    }

    /** {@inheritDoc} */
    @Override
    public void updateContent(Guid item, Attachment content) throws StorageException
    {
        if (item == null)
        {
            throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "The item cannot be null.");
        }
        if (content == null)
        {
            throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "The content cannot be null.");
        }
        // The length is captured before the content goes to the persister, and this value is what
        // is recorded as the size below.
        long contentLength = content.getContentLength();
        m_persister.updateContent(m_connection, item, content);
        PreparedStatement pst = null;
        try
        {
            // Keeps CONTENT_SIZE in step with the stored content. If no row has this ID, zero rows
            // are updated without an error.
            pst = m_connection.prepareStatement(" update LIB_ITEMS set CONTENT_SIZE = ? where ITEM_ID = ? ");
            pst.setLong(1, contentLength);
            pst.setString(2, item.toString());
            pst.executeUpdate();
        }
        catch (SQLException ex)
        {
            throw new StorageException(StorageException.Fault.DATABASE_ERROR, ex);
        }
        finally
        {
            // Only the statement is closed; the connection belongs to the caller and stays open.
            ConnectionUtil.close(null, pst, null);
        }
    }
}
