package com.tortenex.server.util;

/**
 * A data object that represents an item that is stored in a cache configured using the 
 * {@link ItemCache} class. New instances of this class are created (typically
 * invisibly via the {@link ItemCache#put(Object, Object)} method when items are added to the cache.
 * <p>
 * The resulting items are returned when appropriate via the 
 * {@link ItemCache#get(Object)} method instead of
 * directly returning the cached item itself.
 * </p><p>
 * The intent is that this <code>CachedItem</code> object provides a means for the 
 * cache mechanism to provide other metadata about the stored items alongside the item itself.  
 * This would provide polices with easy programmatic access to the creation time,
 * last access time, etc. so they could make more informed decisions about 
 * when eviction should occur.
 * </p><p>
 * Please note that the key(s) for this <code>CachedItem</code> are stored here
 * as well.  That is so that caching policies can be implemented effectively. With this
 * information policies can group all the items by the assigned object type in addition to 
 * evaluating other attributes and then pulling the items at the end of an eviction run.  
 * The constructor is package protected, so that way 
 * cached item instances cannot be created from outside the cache implementation.
 * </p>
 *
 * @param <K> the type of the primary cache keys for this item
 * @param <S> the type of the secondary cache keys for this item, or <code>Void</code> if there are none.
 * @param <I> the type of objects stored in this item.
 *  
 */
public class CachedItem<K,S,I> {
	private static final String CLASS = CachedItem.class.getName();
	
	private final K m_primaryKey;
	private final S m_secondaryKey;
	private final I m_item;
	private final long m_timestamp;
	private final int m_priority;

	/**
	 * This is the only mutable field. Every read and write goes through a synchronized method on
	 * this instance.
	 */
	private long m_idleTimestamp;

	/**
	 * Creates a new <code>CachedItem<K, S, I></code> instance, given the provided key, 
	 * item and priority. 
	 * @param primaryKey the primary key for this item in the cache, which is required.
	 * @param secondaryKey the an optional secondary key for this item in the cache.
	 * @param item the item that will be cached, which must not be <code>null</code>.
	 * @param priority the priority of the item. 
	 */
	CachedItem(K primaryKey, S secondaryKey, I item, int priority) {
		// The primary key and the item are required because hashCode and equals dereference them
		// without null checks. The secondary key may be null.
		if(primaryKey == null) {
			throw new IllegalArgumentException("The primary key cannot be null");
		}
		
		if(item == null) {
			// The cached object should not be null (nor should the key).
			throw new IllegalArgumentException("The cached item cannot be null");
		}

		m_primaryKey = primaryKey;
		m_secondaryKey = secondaryKey; 
		
		m_item = item;
		
		// Initialize the two timestamps (creation and access) to be the same initial time stamp.  
		// After the initial assignment, the creation time should never be changed, but the access time will be.
		m_timestamp = System.currentTimeMillis();
		// Creation and last access start out equal. Afterwards only the idle timestamp changes;
		// m_timestamp is final.
		setIdleTimestamp(m_timestamp);
		

		m_priority = priority;
	}

	/**
	 * Gets the primary cache key associated with the stored item whose data is 
	 * being represented by this <code>CachedItem<K, S, I></code> instance.
	 * @return the primary key that was used to first store the item into the cache.
	 */
	public K getKey() {		
		return m_primaryKey;
	}
	
	/**
	 * Gets the optional secondary cache key associated with the stored item whose data is 
	 * being represented by this <code>CachedItem<K, S, I></code> instance.
	 * @return the secondary cache key that was used to first store the item into the
	 * cache or <code>null</code> if no secondary key was provided or the cache does
	 * not support secondary cache keys (this is preferred over the <code>Void</code>
	 * class since that's difficult to generate).
	 */
	public S getSecondaryKey() {
		return m_secondaryKey;
	}

	/**
	 * Gets the actual cached item.
	 * @return the cached item.
	 */
	public I getItem() {
		return m_item;
	}
		
	/**
	 * Updates the stored value for the last time that the cached item was accessed
	 * to <i>now</i>.  This operation should be called whenever the item is {@link ItemCache#get(Object) getted} 
	 * from the cache.
	 */
	synchronized void updateTimestamp() {
		setIdleTimestamp(System.currentTimeMillis());
	}
	
	/**
	 * Synchronized because Java does not guarantee atomic writes of a plain long. Without the
	 * lock, a reader on another thread could see half of an update.
	 */
	private synchronized void setIdleTimestamp(long idleTimestamp) {
		m_idleTimestamp = idleTimestamp;
	}

	/**
	 * Retrieves the priority of the item, which controls in what order it will be removed
	 * should the cache need to release resources.  
	 * @return the priority of the item
	 */
	public int getPriority() {
		return m_priority;
	}

	/**
	 * Retrieves the stored value for the last time that the cached item was accessed.
	 * @return the last used timestamp in milliseconds.
	 */
	public synchronized long getLastAccessedimestamp() {
		return m_idleTimestamp;
	}

	/**
	 * @return the original timestamp for when the cached item was created
	 */
	public long getCreationTimestamp() {
		// Not synchronized, since the field is final and never changes after construction.
		return m_timestamp;
	}

    /**
     * The "age" shown is the time since the last access, not since creation.
     */
    @SuppressWarnings("nls")
    @Override
    public String toString() {
    	// This should be enhanced so that we output configuration info
    	// about the "eviction" policies in effect
    	return CLASS + "[key=" + m_primaryKey + ",secondaryKey=" + m_secondaryKey + ",age=" + (System.currentTimeMillis() - this.getLastAccessedimestamp()) + ",item=" + m_item + "]";
    }

	/**
	 * Only the item and the two keys count. Timestamps and priority are left out, matching equals.
	 */
	@Override
    public int hashCode() {
    	final int prime = 31;
    	int result = 1;
    	result = prime * result + m_item.hashCode();
    	result = prime * result + m_primaryKey.hashCode();
    	result = prime * result + ((m_secondaryKey == null) ? 0 : m_secondaryKey.hashCode());
    	return result;
    }

	@Override
    public boolean equals(Object obj) {
    	if (this == obj) {return true;}
    	if (obj == null) {return false;}
    	// The exact runtime class is compared, so an instance of a subclass never equals a plain
    	// CachedItem.
    	if (getClass() != obj.getClass()) {return false;}
    	CachedItem<?,?,?> other = (CachedItem<?,?,?>) obj;
    	if (!m_item.equals(other.m_item)) {return false;}
    	if (!m_primaryKey.equals(other.m_primaryKey)) {return false;}
    	// Two null secondary keys count as equal.
    	if (m_secondaryKey == null) {
    		if (other.m_secondaryKey != null) {return false;}
    	} else if (!m_secondaryKey.equals(other.m_secondaryKey)) {return false;}
    	return true;
    }
}
