/*
 * Callback given one item; unlike MoveListener, it receives no user.
 */
package com.tortenex.ws.library;

public interface SaveListener {
	public void onSaveItem(StorageItem item);
}
