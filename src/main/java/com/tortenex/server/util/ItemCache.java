package com.tortenex.server.util;

import com.tortenex.logging.LogManager;
import com.tortenex.util.Robustness;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Logger;

/**
 * Generic, thread-safe cache using two maps (indexed by primary and secondary keys, respectively) for fast retrieval of
 * cached items by either key.
 * 
 *
 * @param <K> the primary key type, typically an int or a string
 * @param <S> the secondary key/alias type, typically a string
 * @param <I> the item stored in the cache
 */
public class ItemCache<K, S, I> {
	
    private static final Logger s_log = LogManager.getLogger(ItemCache.class.getName());
    private final String m_cacheName;
    private final long m_idleExpirationTime;
    /**
     * This map also serves as the single lock for both maps and the eviction policy. Every access
     * to either map happens under synchronized(m_primaryTable).
     */
    private final HashMap<K, CachedItem<K, S, I>> m_primaryTable;
    /**
     * Holds the same CachedItem instances as the primary map, only for items stored with a
     * non-null secondary key.
     */
    private final HashMap<S, CachedItem<K, S, I>> m_secondaryTable;
    private final boolean m_updateTimestamp;
    private final ItemCacheEvictionPolicy<K, S, I> m_evictionPolicy;
    private final ItemCacheStalenessPolicy<K, S, I> m_stalenessPolicy;
    /**
     * Copy-on-write lets listeners be added or removed while fireEvictionEvent iterates, without
     * taking the cache lock.
     */
    private final CopyOnWriteArrayList<ItemCacheEvictionEventListener<K, S, I>> m_evictionEventListeners;
    
    /**
     * Constructs a new cache without a staleness policy.
     * 
     * @param cacheName the name of the cache (used for reporting)
     * @param idleExpirationTime expiration time (in seconds) between the time an item was last accessed
     * in the cache and the time when the item will be evicted
     * @param updateTimestamp set to <code>true</code> if the timestamp should be updated when the object is retrieved
     * @param evictionPolicy the eviction policy to use or <code>null</code> if no eviction policy should be used
     */
    protected ItemCache(
			String cacheName,
    		int idleExpirationTime,
    		boolean updateTimestamp,
			ItemCacheEvictionPolicy<K, S, I> evictionPolicy
    ) {
    	this(cacheName, idleExpirationTime, updateTimestamp, evictionPolicy, null);
    }
    
    /**
     * Constructs a new cache.
     * 
     * @param cacheName the name of the cache (used for reporting)
     * @param idleExpirationTime expiration time (in seconds) between the time an item was last accessed
     * in the cache and the time when the item will be evicted
     * @param updateTimestamp set to <code>true</code> if the timestamp should be updated when the object is retrieved
     * @param evictionPolicy the eviction policy to use or <code>null</code> if no eviction policy should be used
     * @param stalenessPolicy the staleness policy to use or <code>null</code> if items should never be considered stale
     */
    protected ItemCache(
			String cacheName,
    		int idleExpirationTime,
    		boolean updateTimestamp,
			ItemCacheEvictionPolicy<K, S, I> evictionPolicy,
			ItemCacheStalenessPolicy<K, S, I> stalenessPolicy
    ) {
    	m_primaryTable = new HashMap<K, CachedItem<K, S, I>>();
    	m_secondaryTable = new HashMap<S, CachedItem<K, S, I>>();
        // cacheName must be neither null nor empty; the maps are created before this check runs.
        Robustness.validateArgumentNotNullOrEmptyString("cacheName", cacheName);
		m_cacheName = cacheName;
        // 1000L forces long arithmetic. Example: 3,000,000 s becomes 3,000,000,000 ms, which would
        // overflow int.
        m_idleExpirationTime = idleExpirationTime * 1000L;
		m_stalenessPolicy = stalenessPolicy;
		m_updateTimestamp = updateTimestamp;
		m_evictionPolicy =  evictionPolicy;
		m_evictionEventListeners = new CopyOnWriteArrayList<ItemCacheEvictionEventListener<K, S, I>>();
    }
    
    /**
     * Returns the cache name.
     * 
     * @return the cache name
     */
    public String getCacheName() {
    	return m_cacheName;
    }
    
    /**
     * Adds a cache item to the cache with default priority (10).
     * 
     * @param primaryKey the primary key for the object
     * @param item the item to add to the cache
     * @return the old cached item for the primaryKey, null if nothing was stored for that primaryKey
     */
    public I put(K primaryKey, I item) {
    	return put(primaryKey, null, item, 10);
    }
    
    /**
     * Adds a cache item to the cache with the specified priority.
     * 
     * @param primaryKey the primary key for the object
     * @param item the item to add to the cache
     * @param priority the priority of the cache item (must be at least 1)
     * @return the old cached item for the primaryKey, null if nothing was stored for that primaryKey
     */
    public I put(K primaryKey, I item, int priority) {
    	return put(primaryKey, null, item, priority);
    }
    
    /**
     * Adds a cache item to the cache with an optional secondary key and default priority (10).
     * 
     * @param primaryKey the primary key for the object
     * @param secondaryKey the optional secondary key for the object or <code>null</code> if no secondary key is required
     * @param item the item to add to the cache
     * @return the old cached item for the passed primaryKey, null if nothing was stored for that primaryKey
     */
    public I put(K primaryKey, S secondaryKey, I item) {
    	return put(primaryKey, secondaryKey, item, 10);
    }
    
    /**
     * Adds a cache item to the cache with an optional secondary key and the specified priority.
     * 
     * @param primaryKey the primary key for the object
     * @param secondaryKey the optional secondary key for the object or <code>null</code> if no secondary key is required
     * @param item the item to add to the cache
     * @param priority the priority of the cache item (must be at least 1)
     * @return the old cached item for the passed primaryKey, null if nothing was stored for that primaryKey
     */
    public I put(K primaryKey, S secondaryKey, I item, int priority) {
    	if(s_log.isTraceEnabled()) {
        	s_log.trace("Adding item " + item + " to " + m_cacheName + " cache");
    	}
    	// Checked before any state changes, so a bad priority leaves the cache untouched.
    	if(priority < 1) {
    		throw new IllegalArgumentException("The priority must be >= 1");
    	}
    	final CachedItem<K, S, I> newItem = new CachedItem<K, S, I>(primaryKey, secondaryKey, item, priority);
    	CachedItem<K, S, I> oldItem;
    	synchronized(m_primaryTable) {
    		// The old entry, its secondary key and its eviction-policy record go first, so the
    		// policy does not count the replaced item. The old item stays removed even when the
    		// new one is rejected below.
    		oldItem = doRemovePrimary(primaryKey);
    		
    		// Without a policy every item is stored. Otherwise the policy gets the live values
    		// view while the lock is held and decides whether newItem goes in.
    		if(m_evictionPolicy == null || m_evictionPolicy.evictAndAdd(this, m_primaryTable.values(), newItem)) {
    			// Add to caches
    			m_primaryTable.put(primaryKey, newItem);
        		if(secondaryKey != null) {
        			// A secondary key already used by another item now points to newItem, while
        			// that other item stays under its primary key.
        			m_secondaryTable.put(secondaryKey, newItem);
        		}
    		}
    		else {
    			if(s_log.isTraceEnabled()) {
					s_log.trace("Item " + item + " doesn't fit in the item cache according to the current eviction policy - the item won't be cached");
    			}
    			return oldItem == null ? null : oldItem.getItem();
    		}
    	}
    	if(oldItem != null && s_log.isTraceEnabled()) {
    		s_log.trace("Replaced item " + oldItem + " with item " + item + " in " + m_cacheName + " cache");
    	}
		return oldItem == null ? null : oldItem.getItem();
    }
    
    /**
     * Retrieves an object from the cache specifying the primary key.
     * 
     * @param key the primary key
     * @return the cached item or <code>null</code> if not found
     */
	public I get(K key) {
		CachedItem<K, S, I> item;
		// The lock covers only the lookup; staleness checks and timestamp updates run outside it.
		synchronized(m_primaryTable) {
			item = m_primaryTable.get(key);
		}
		if(item != null) {
			if(isStale(item)) {
				if(s_log.isTraceEnabled() ) {
					s_log.trace("Found stale cached item " + item + " in " + m_cacheName + " cache");
				}
				synchronized(m_primaryTable) {
					if(m_primaryTable.get(key) == item) {
						doRemovePrimary(key);
					}
				}
				return null;
			}
			else if(m_updateTimestamp) {
				// Reads extend an item's idle lifetime only when m_updateTimestamp is set.
				item.updateTimestamp();
			}
		}
		if(s_log.isTraceEnabled()) {
    		if(item != null) {
    			s_log.trace("Found cached item " + item + " in " + m_cacheName + " cache");
    		}
    		else {
    			s_log.trace("Found no item with key " + key + " in " + m_cacheName + " cache");
    		}
		}
		return item == null ? null : item.getItem();
	}
	
	/**
	 * Retrieves an object from the cache specifying the optional secondary key.
	 * 
	 * @param key the secondary key
	 * @return the cached item or <code>null</code> if not found
	 */
	public I getSecondary(S key) {
		// A stale item has already been removed from both maps by doGetSecondary.
		CachedItem<K, S, I> item = doGetSecondary(key);
		if(item == null) {
			return null;
		} else	if(m_updateTimestamp) {
			item.updateTimestamp();
		}
		return item.getItem();
	}
	
	/**
	 * Tests for the presence of an item with the secondary key <code>key</code> in the cache. A stale item found
	 * for the key is removed from the cache and not reported as present.
	 * 
	 * @param key identifies the <code>CachedItem</code> to find.
	 * @return <code>true</code> if a <code>CachedItem</code> is present in the cache
	 */
	public boolean containsSecondary(S key) {
		CachedItem<K, S, I> item = doGetSecondary(key);
		return (item != null);
	}
	
	/**
	 * Retrieves the <code>CachedItem</code> from the cache specifying the secondary key.
	 * 
	 * @param key the secondary key
	 * @return the <code>CachedItem</code> in the cache, null if no such item exists
	 */
	private CachedItem<K, S, I> doGetSecondary(S key) {
		CachedItem<K, S, I> item = null;
		synchronized(m_primaryTable) {
			item = m_secondaryTable.get(key);
		}
		if(item != null && isStale(item)) {
			if(s_log.isTraceEnabled() ) {
				s_log.trace("Found stale cached item " + item + " in " + m_cacheName + " cache");
			}
			synchronized(m_primaryTable) {
				// doRemoveSecondary also drops the primary entry and informs the eviction policy.
				if(m_secondaryTable.get(key) == item) {
					doRemoveSecondary(key);
				}
			}
			return null;
		}
		if(s_log.isTraceEnabled()) {
    		if(item != null) {
    			s_log.trace("Found cached item " + item + " in " + m_cacheName + " cache");
    		}
    		else {
    			s_log.trace("Found no item with secondary key " + key + " in " + m_cacheName + " cache");
    		}
		}
    	return item;
    }
	
	/**
	 * Returns a list of all items in the cache.
	 * 
	 * @return a list of all items in the cache
	 */
	public List<I> getAll() {
		ArrayList<I> result = new ArrayList<>();
		ArrayList<CachedItem<K, S, I>> items;
		synchronized(m_primaryTable) {
			// The values are copied under the lock and unwrapped after releasing it.
			items = new ArrayList<>(m_primaryTable.values());
		}
		for(CachedItem<K, S, I> item : items) {
			result.add(item.getItem());
		}
		return result;
	}
	
	/**
	 * Removes a cached item (using its primary key) from the cache.
	 * 
	 * @param key the primary key to remove
	 * @return the cached item that was found, or <code>null</code> if the cached item
	 * 		   to remove could not be found
	 */
	public I remove(K key) {
		CachedItem<K, S, I> item;
		synchronized(m_primaryTable) {
    		item = doRemovePrimary(key);
		}
		if(item != null && s_log.isTraceEnabled()) {
    		s_log.trace("Removed cached item " + item + " from " + m_cacheName + " cache");
		}
		return item == null ? null : item.getItem();
    }

	/**
	 * Removes a cached item (using its secondary key) from the cache.
	 * 
	 * @param key the secondary key to remove
	 * @return the cached item that was found, or <code>null</code> if the cached item
	 * 		   to remove could not be found
	 */
	public I removeSecondary(S key) {
		CachedItem<K, S, I> item;
		synchronized(m_primaryTable) {
    		item = doRemoveSecondary(key);
		}
		if(item != null && s_log.isTraceEnabled()) {
    		s_log.trace("Removed cached item " + item + " from " + m_cacheName + " cache");
		}
		return item == null ? null : item.getItem();
	}
    
    /**
     * Returns the size of the cache, i.e. number of items in it.
     * 
     * @return the number of items in the cache
     */
	public int size() {
		synchronized(m_primaryTable) {
			return m_primaryTable.size();
		}
	}
    
	/**
	 * Force eviction of the specified items from the cache. Will fire
	 * an eviction event for non-null objects.
	 * 
	 * @param itemsToEvict items that are forced for eviction.
	 */
	public void evict(Collection<K> itemsToEvict) {
		synchronized(m_primaryTable) {
			for (K itemToEvict : itemsToEvict) {
				CachedItem<K, S, I> evictedItem = doRemovePrimary(itemToEvict);
				if(evictedItem != null) {
					// Listeners run while the cache lock is held, one event per removed item;
					// unknown keys fire nothing.
					fireEvictionEvent(evictedItem.getItem());
				}
			}
		}
	}
	
	/**
	 * Evicts all items in the cache.
	 * 
	 * @return the number of items evicted
	 */
	public int evictAllItems() {
		if(s_log.isTraceEnabled()) {
			s_log.trace("Evicting all items from the '" + m_cacheName + "' cache");
		}
		int evicted = 0;
		synchronized(m_primaryTable) {
			// Unlike evict and expireItems, this fires no eviction events. The policy is reset as
			// a whole instead of receiving remove calls for each item.
			evicted = m_primaryTable.size();
			m_primaryTable.clear();
			m_secondaryTable.clear();
			if(m_evictionPolicy != null) {
				m_evictionPolicy.reset();
			}
		}
		if(s_log.isTraceEnabled()) {
			s_log.trace("Evicted all " + evicted + " items from the '" + m_cacheName + "' cache");
		}
		return evicted;
	}
	
	/**
	 * Returns the eviction policy used by the cache or <code>null</code> if no eviction policy is used.
	 * 
	 * @return the eviction policy used by the cache or <code>null</code> if no eviction policy is used
	 */
	public ItemCacheEvictionPolicy<K, S, I> getEvictionPolicy() {
		return m_evictionPolicy;
	}

    @Override
    public String toString() {
    	return m_cacheName + " (" + size() + " cached items)";
    }
    
    /**
     * Registers a listener for eviction events.
     * 
     * @param listener the listener
     */
    public void addEvictionEventListener(ItemCacheEvictionEventListener<K, S, I> listener) {
    	m_evictionEventListeners.add(listener);
    }
    
    /**
     * Unregisters a listener for eviction events.
     * 
     * @param listener the listener
     */
    public void removeEvictionEventListener(ItemCacheEvictionEventListener<K, S, I> listener) {
    	m_evictionEventListeners.remove(listener);
    }
    
    private boolean isStale(CachedItem<K, S, I> item) {
    	// Without a staleness policy, items are never stale.
    	return m_stalenessPolicy != null && m_stalenessPolicy.isStale(item);
    }
    
    /**
     * Removes stale items and items that have been idle longer than the idle expiration time,
     * firing an eviction event for each removed item.
     */
    void expireItems() {
		ArrayList<CachedItem<K, S, I>> items;
		synchronized(m_primaryTable) {
			items = new ArrayList<CachedItem<K, S, I>>(m_primaryTable.values());
		}
		// We guess that about half of the items in the cache will expire and base the size of the ArrayLists
		// accordingly
		ArrayList<CachedItem<K, S, I>> staleItems = new ArrayList<CachedItem<K, S, I>>(items.size() / 2);
		ArrayList<CachedItem<K, S, I>> expiredItems = new ArrayList<CachedItem<K, S, I>>(items.size() / 2);
		long now = System.currentTimeMillis();
    	for(CachedItem<K, S, I> item : items) {
    		if(isStale(item)) {
    			staleItems.add(item);
    		}
    		else if(now - item.getLastAccessedimestamp() > m_idleExpirationTime) {
    			expiredItems.add(item);
    		}
    	}
    	
		int itemsExpired = 0;
		int size = expiredItems.size();
    	if(size > 0 || staleItems.size() > 0) {
    		synchronized(m_primaryTable) {
    			for(CachedItem<K, S, I> item : staleItems) {
    				if(m_primaryTable.get(item.getKey()) != item) {
    					// The item has already been removed or replaced under its key
    					continue;
    				}
    				doRemovePrimary(item.getKey());
					itemsExpired++;
    				fireEvictionEvent(item.getItem());
    			}
    			for(int i = 0; i < size; i++) {
    				CachedItem<K, S, I> item = expiredItems.get(i);
    				// Rechecked under the lock. An access after `now` was taken moves the
    				// timestamp to `now` or later, so that item is kept.
    				if(item.getLastAccessedimestamp() < now && m_primaryTable.get(item.getKey()) == item) {
    					doRemovePrimary(item.getKey());
    					itemsExpired++;
						fireEvictionEvent(item.getItem());
    				}
    				else {
    					// The item was recently accessed - remove it from the list
    					expiredItems.set(i, null);
    				}
    			}
    		}
    		
    		// Log list of expired items
        	if(itemsExpired > 0 && s_log.isTraceEnabled()) {
        		for(CachedItem<K, S, I> item : staleItems) {
            		s_log.trace("Expired item " + item + " in " + m_cacheName + " cache (stale item)");
        		}
        		for(int i = 0; i < size; i++) {
        			CachedItem<K, S, I> item = expiredItems.get(i);
        			if(item != null) {
	            		s_log.trace("Expired item " + item + " in " + m_cacheName + " cache (idle timeout)");
        			}
        		}
        	}
    	}
    	if(s_log.isTraceEnabled()) {
	    	if(itemsExpired > 0) {
	    		s_log.trace("Expired " + itemsExpired + " items in " + m_cacheName + " cache");
	    	}
			else {
	    		s_log.trace("Did not expire any items in " + m_cacheName + " cache");
			}
    	}
    }
    
	/**
	 * Removes a cached item (using the specified primary key) from the cache, together with the cached item
	 * registered under the items secondary key.
	 * 
	 * @param primaryKey the primary key to remove
	 * @return the cached item that was found (used for a more efficient removal), or <code>null</code> if the
	 * 		   cached item to remove could not be found
	 */
    private CachedItem<K, S, I> doRemovePrimary(K primaryKey) {
    	CachedItem<K, S, I> removedItem = m_primaryTable.remove(primaryKey);
    	if(removedItem != null) {
			S secondaryKey = removedItem.getSecondaryKey();
			if(secondaryKey != null && m_secondaryTable.get(secondaryKey) == removedItem) {
		    	// Keeps the secondary map from pointing at an item no longer in the primary map.
		    	m_secondaryTable.remove(secondaryKey);
			}
			if(m_evictionPolicy != null) {
				// Keeps the eviction policy's bookkeeping in step with the maps.
				m_evictionPolicy.remove(removedItem);
			}
    	}
    	return removedItem;
    }

	/**
	 * Removes a cached item (using the specified secondary key), together with the cached item
	 * registered under the items primary key.
	 * 
	 * @param secondaryKey the secondary key to remove
	 * @return the cached item that was found (used for a more efficient removal), or <code>null</code> if the
	 * 		   cached item to remove could not be found
	 */
    private CachedItem<K, S, I> doRemoveSecondary(S secondaryKey) {
    	CachedItem<K, S, I> removedItem = m_secondaryTable.remove(secondaryKey);
    	if(removedItem != null) {
    		K primaryKey = removedItem.getKey();
			if(primaryKey != null) {
				m_primaryTable.remove(primaryKey);
			}
			if(m_evictionPolicy != null) {
				m_evictionPolicy.remove(removedItem);
			}
    	}
    	return removedItem;
    }
    
    private void fireEvictionEvent(I item) {
    	for(ItemCacheEvictionEventListener<K, S, I> listener : m_evictionEventListeners) {
    		// A new event object is created for each listener.
    		ItemCacheEvictionEvent<K, S, I> event = new ItemCacheEvictionEvent<K, S, I>(this, item);
    		listener.itemEvicted(event);
    	}
    }
    
}
