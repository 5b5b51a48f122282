package com.tortenex.server.util;

/**
 * Staleness policy based on a maximum time since a cached item was created.
 *
 * @param <K> the type of the primary cache keys
 * @param <S> the type of the secondary cache keys, or <code>Void</code> if there are none
 * @param <I> the type of objects in the cache
 */
class AbsoluteTimeoutStalenessPolicy<K, S, I> implements ItemCacheStalenessPolicy<K, S, I> {
	// These do NOT need to be synchronized since they 
	// are final basic objects that are read-only.
	
	private final long m_absoluteExpirationTime;

	
	/**
	 * Constructor for a staleness policy that will expire items from
	 * the cache after a given amount of time has passed.
	 * @param absoluteExpirationTime the amount of time, in <strong>seconds</strong>, 
	 * after which an item should be considered stale and eligible to be discarded
	 * if it is in the cache.
	 */
	AbsoluteTimeoutStalenessPolicy(long absoluteExpirationTime) {
		// The value is converted from seconds to milliseconds, so 300 becomes 300000. A negative
		// value turns expiry off.
		m_absoluteExpirationTime = absoluteExpirationTime * 1000;
	}

	@Override
	public boolean isStale(CachedItem<K, S, I> item) {
		// This time is only used for the current evaluation of staleness.
		long now = System.currentTimeMillis();
		
		// The comparison is strict, so an item exactly at the limit is still fresh. With a limit
		// of 0, an item becomes stale after one millisecond.
		if((m_absoluteExpirationTime >= 0) && (now - item.getCreationTimestamp() > m_absoluteExpirationTime)) {
			// The item has timed out because it has exceeded its time-to-live
			// and there is an absolute expiration time (timeout) is configured.
			return true;
		}
		
		// Either the item's time-to-live has not yet been exceeded
		// or no absolute expiration time has been established.
		return false;
	}
}
