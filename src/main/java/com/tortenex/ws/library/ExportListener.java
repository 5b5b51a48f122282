package com.tortenex.ws.library;

import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.ws.attachment.Attachment;

/**
 * Listener interface for receiving items as they are exported.
 */
public interface ExportListener {
	/**
	 * Handle the next item to export.
	 * 
	 * @param storageItem the item to handle
	 * @param contents the contents to the item
	 * @param user the user handling the item
	 * @param userRightsContext the user login context
	 * @return item contents (may be different than the original contents)
	 * @throws StorageException if there is a problem handling the item
	 */
	public Attachment handleItem(StorageItem storageItem, Attachment contents, UserPrincipalImpl user, Guid userRightsContext) throws StorageException;
}
