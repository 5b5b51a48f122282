/*
 * Callback that receives the moved items together with the acting user.
 */
package com.tortenex.ws.library;

import com.tortenex.server.userdir.UserPrincipalImpl;

import java.util.List;

public interface MoveListener {
	public void onMovedItems(List<StorageItem> items, UserPrincipalImpl currentUser);
}
