package com.tortenex.ws.library;

import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;

import java.util.List;
import java.util.Map;

/**
 * Listener interface for receiving items as they are imported.
 */
public interface ImportListener {
	/**
	 * Handle items being imported.
	 * 
	 * @param storageItem the item to handle
	 * @param idMap the map of new ids
	 * @param user the user importing the items
	 * @param userRightsContext the user rights context at login
	 */
	public void handleItems(List<StorageItem> storageItem, Map<Guid, Guid> idMap, UserPrincipalImpl user, Guid userRightsContext);
}
