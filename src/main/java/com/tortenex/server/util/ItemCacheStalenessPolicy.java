package com.tortenex.server.util;

/**
 * Policy that determines by when an item in an item cache should be considered stale.
 * <p>
 * A stale item is one that will be skipped if {@link ItemCache#getVerifiedItem} is called
 * instead of {@link ItemCache#getItem} unless a cleanup is triggered.
 * <p>
 * Cleanup can be triggered either by adding a new item and running out of space and
 * having a stale item to remove or by explicitly calling {@link ItemCache#cleanupCache()}.
 * 
 * @param <K> Type of the key used for identifying items.
 * @param <S> Type of the item's state.
 * @param <I> Type of the item.
 */
public interface ItemCacheStalenessPolicy<K,S,I> {

	/**
	 * Determines if an item should be considered stale. 
	 * 
	 * @param wrappedItem Item to check.
	 * @return {@code true} if the item is considered stale, {@code false} otherwise.
	 */
	public boolean isStale(CachedItem<K,S,I> wrappedItem);

}
