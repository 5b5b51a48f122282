package com.tortenex.server.util;

import java.util.EventListener;

/**
 * A listener that wants to be notified of removed items in an item cache.
 * 
 * @param <K> Type of the key used for identifying items.
 * @param <S> Type of the item's state.
 * @param <I> Type of the item.
 */
public interface ItemCacheEvictionEventListener<K,S,I>
extends EventListener {

	/**
	 * Receives the cache the item was removed from and the item itself, through the event.
	 */
	public void itemEvicted(ItemCacheEvictionEvent<K,S,I> evicationEvent);
	
}
