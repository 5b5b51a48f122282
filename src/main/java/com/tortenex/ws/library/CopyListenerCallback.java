package com.tortenex.ws.library;

import com.tortenex.server.util.Guid;
import com.tortenex.ws.attachment.Attachment;

/**
 * A callback provided to {@link CopyListener} users to allow modification of item content.
 *
 */
@SuppressWarnings("javadoc")
public interface CopyListenerCallback
{
    /**
     * Loads the content of an item.
     * 
     * @param itemId the ID of the item to get the content for
     * @return the content or {@code null} if no content exists for the identified item
     * @throws StorageException if the item does not exist and on DB errors
     */
    Attachment loadContent(Guid itemId) throws StorageException;

    /**
     * Updates the content for an item.
     * 
     * @param itemId the ID of the item to update content for
     * @param content the content of the item
     * @throws StorageException if the item does not exist, the content that was passed in does not exist
     *         and on DB errors
     */
    void updateContent(Guid itemId, Attachment content) throws StorageException;
}
