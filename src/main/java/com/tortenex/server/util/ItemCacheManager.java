package com.tortenex.server.util;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;

import org.apache.logging.log4j.Logger;

/**
 * Creates, removes and keeps track of item caches.
 */
public final class ItemCacheManager {
	
	private static final Logger s_log = LogManager.getLogger(ItemCacheManager.class.getName());
	
	/**
	 * Created when the class loads. The cleaner thread starts only when init() is called.
	 */
	private static final ItemCacheManager INSTANCE = new ItemCacheManager();
	
	/** Regularly scans the item caches for expired items. */
	private final ItemCacheCleaner m_itemCacheCleaner = new ItemCacheCleaner();
	
	private ItemCacheManager() {
		// Don't allow instances, it's a singleton
	}
	
	/**
	 * Initializes the manager.
	 * 
	 * @throws ServerInitializationException If there was a problem starting the manager.
	 */
	public void init()
	throws ServerInitializationException {
		// Caches created before this call are registered, but they are not expired until the
		// cleaner thread starts here.
		m_itemCacheCleaner.init();
	}
	
	/**
	 * Cleans up resources used by the manager.
	 */
	public void destroy() {
		m_itemCacheCleaner.destroy();
	}

	public static ItemCacheManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Creates a new item cache. No further parameters to the
	 * {@link ItemCache} constructor are allowed.
	 * 
	 * @param <K> Type of the key used for identifying items.
	 * @param <S> Type of the item's state.
	 * @param <I> Type of the item.
	 * 
	 * @param cacheName Name of the cache
	 * @param idleExpirationTime Idle expiration time in seconds. A value of {@code -1} will prevent the item to ever be removed from the cache.
	 * @param updateTimestamp Whether or not calls to certain read methods should update timestamps of affected items.
	 * @param evictionPolicy The policy for evicting items when the manager wants to add an item to a full cache.
	 * 
	 * @return The new item cache.
	 */
	public <K,S,I> ItemCache<K,S,I> createItemCache(String cacheName, int idleExpirationTime, boolean updateTimestamp,
			ItemCacheEvictionPolicy<K,S,I> evictionPolicy) {
		s_log.debug("Creating ItemCache " + cacheName +
	                " with idle expiration time " + idleExpirationTime + " seconds" +
				    " and update timestamp flag " + updateTimestamp);
		ItemCache<K,S,I> cache = new ItemCache<K,S,I>(cacheName, idleExpirationTime, updateTimestamp, evictionPolicy);
		// Once registered, the cache is expired on every cleaner pass. It stays referenced by the
		// cleaner until destroyItemCache is called.
		m_itemCacheCleaner.addItemCache(cache);
		return cache;
	}

	/**
	 * Creates a new item cache. No further parameters to the
	 * {@link ItemCache} constructor are allowed.  This method creates a staleness policy
	 * based on the given absolute expiration time.
	 * <p>
	 * Internally this method calls {@link #createItemCache(java.lang.String, int, boolean, com.tortenex.server.util.ItemCacheEvictionPolicy, com.tortenex.server.util.ItemCacheStalenessPolicy) }.
	 *
	 * @param <K> Type of the key used for identifying items.
	 * @param <S> Type of the item's state.
	 * @param <I> Type of the item.
	 * 
	 * @param cacheName Name of the cache
	 * @param absoluteExpirationTime Absolute expiration time in seconds. A value of {@code -1} will allow an item to be stale without evicting it.
	 * @param idleExpirationTime Idle expiration time in seconds. A value of {@code -1} will prevent an item from becoming stale or being removed from the cache.
	 * @param updateTimestamp Whether or not calls to certain read methods should update timestamps of affected items.
	 * @param evictionPolicy The policy for evicting items when the manager wants to add an item to a full cache.
	 * 
	 * @return The new item cache.
	 */
	public <K,S,I> ItemCache<K,S,I> createItemCache(String cacheName, int absoluteExpirationTime, int idleExpirationTime,
			boolean updateTimestamp,
			ItemCacheEvictionPolicy<K,S,I> evictionPolicy) {
		s_log.debug("Creating ItemCache " + cacheName +
	                " with absolute expiration time " + absoluteExpirationTime + " seconds" +
	                ", idle expiration time " + idleExpirationTime + " seconds" +
				    " and update timestamp flag " + updateTimestamp);

		// -1, or any negative value, disables this check. Examples: absolute 300 with idle 600 is
		// rejected. Absolute 600 with idle 300 is accepted. Absolute 0 with idle -1 is accepted,
		// because 0 < -1 is false.
		if (absoluteExpirationTime >= 0 &&
			absoluteExpirationTime < idleExpirationTime) {
			throw new IllegalArgumentException("The absolute expiration time (" + absoluteExpirationTime + ") cannot be shorter than the idle expiration time (" + idleExpirationTime + ")");
		}
		
		// The staleness policy is built even when the absolute time is -1. Registration with the
		// cleaner happens in the delegated overload.
		AbsoluteTimeoutStalenessPolicy<K,S,I> stalenessPolicy = new AbsoluteTimeoutStalenessPolicy<K,S,I>(absoluteExpirationTime);
		return createItemCache(cacheName, idleExpirationTime, updateTimestamp, evictionPolicy, stalenessPolicy);
	}

	/**
	 * Creates a new item cache. No further parameters to the
	 * {@link ItemCache} constructor are allowed.
	 * 
	 * @param <K> Type of the key used for identifying items.
	 * @param <S> Type of the item's state.
	 * @param <I> Type of the item.
	 * 
	 * @param cacheName Name of the cache
	 * @param idleExpirationTime Idle expiration time in seconds. A value of {@code -1} will prevent the item to ever be removed from the cache.
	 * @param updateTimestamp Whether or not calls to certain read methods should update timestamps of affected items.
	 * @param evictionPolicy The policy for evicting items when the manager wants to add an item to a full cache.
	 * @param stalenessPolicy The policy for deciding when an item in this cache should be considered stale.
	 * 
	 * @return The new item cache.
	 */
	public <K,S,I> ItemCache<K,S,I> createItemCache(String cacheName, int idleExpirationTime, boolean updateTimestamp,
			ItemCacheEvictionPolicy<K,S,I> evictionPolicy,
			ItemCacheStalenessPolicy<K,S,I> stalenessPolicy) {
		// Registration is shared by both the absolute-time overload and direct callers.
		ItemCache<K,S,I> cache = new ItemCache<K,S,I>(cacheName, idleExpirationTime, updateTimestamp, evictionPolicy, stalenessPolicy);
		m_itemCacheCleaner.addItemCache(cache);
		return cache;
	}

	/**
	 * Destroys an item cache. After destruction, the cache will no longer
	 * be cleaned from expired items.
	 * 
	 * @param itemCache The item cache to delete.
	 */
	public void destroyItemCache(ItemCache<?,?,?> itemCache) {
		s_log.debug("Destroying ItemCache " + itemCache.getCacheName());
		// Only unregisters the cache. Items are not evicted here. A cache that is not registered
		// is ignored. A null argument fails at getCacheName.
		m_itemCacheCleaner.deleteItemCache(itemCache);
	}
}
