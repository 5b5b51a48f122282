package com.tortenex.ws.library;

import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;

import java.util.List;
import java.util.Map;

/**
 * A listener will be notified of newly-created items possibly having dependencies being part of the operation.
 *
 */
public interface CopyListener
{
    /**
     * Notification when a number of items have been created (but it can also be just one).
     * Note that the method will be called when <b>new</b> items have been created, not
     * if existing ones have been overwritten.
     * 
     * @param items the items created as a result of the current copy operation
     * @param mapping a mapping from source IDs to destination IDs
     * @param caller the user performing the operation
     * @param callback callback for accessing content and update the items
     */
    void handleItems(List<StorageItem> items, Map<Guid, Guid> mapping, UserPrincipalImpl caller, CopyListenerCallback callback);
}
