package com.tortenex.server.util;

import java.util.Collection;

/**
 * Policy for evicting items from an item cache. They can be evicted based on LRU, FIFO, etc.
 * 
 * @param <K> Type of the key used for identifying items.
 * @param <S> Type of the item's state.
 * @param <I> Type of the item.
 */
public interface ItemCacheEvictionPolicy<K,S,I> {

	/**
	 * Adds a wrapped item to the item cache, evicting other items if needed.
	 * 
	 * @param cache The item cache to add the item to.
	 * @param items The current items in the cache.
	 * @param wi The item wrapper to add to the cache.
	 * @return {@code true} if the wrapped item could be added, {@code false} otherwise.
	 */
	public boolean evictAndAdd(ItemCache<K,S,I> cache, Collection<CachedItem<K,S,I>> items, CachedItem<K,S,I> wi);
	
	/**
	 * Removes the wrapped item from the policy tracker.
	 * 
	 * @param wi The item wrapper to remove.
	 */
	public void remove(CachedItem<K,S,I> wi);

	/**
	 * Resets the eviction policy by removing all items.
	 */
	public void reset();

}
