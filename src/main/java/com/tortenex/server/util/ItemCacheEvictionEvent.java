package com.tortenex.server.util;

/**
 * An event that signals that an item has been evicted from an item cache.
 * 
 * @param <K> Type of the key used for identifying items.
 * @param <S> Type of the item's state.
 * @param <I> Type of the item.
 */
public final class ItemCacheEvictionEvent<K,S,I> {
	private final ItemCache<K,S,I> m_source;
	private final I m_item;
	
	/**
	 * Constructor, only to be used in {@link ItemCache}.
	 * 
	 * @param source The item cache from which the item was removed.
	 * @param item The evicted item.
	 */
	ItemCacheEvictionEvent(ItemCache<K,S,I> source, I item) {
		// Package-private, so only classes in this package, ItemCache among them, can create
		// events. Both fields are final.
		m_source = source;
		m_item = item;
	}
	
	
	/**
	 * Returns the source of the eviction event.
	 * 
	 * @return The cache that generated the event.
	 */
	public ItemCache<K,S,I> getSource() {
		return m_source;
	}
	

	/**
	 * Returns the evicted item.
	 * 
	 * @return The evicted item.
	 */
	public I getEvictedItem() {
		return m_item;
	}
	
}
