package com.tortenex.server.library;

import com.tortenex.server.preferences.Lock;

import java.util.HashMap;

/**
 * A class for managing locks associated with keyed items.
 *
 * @param <K> The key type
 */
public class ItemLocks<K> {
	/**
	 * Only touched inside the synchronized check-out and check-in methods, which guard it with
	 * this object's monitor.
	 */
	private HashMap<K, Lock> m_locks;

	/**
	 * Constructs an empty {@code ItemLocks} object with no locks.
	 */
	public ItemLocks() {
		m_locks = new HashMap<K, Lock>();
	}

	/**
	 * Acquires the lock associated with an item.
	 *
	 * @param item               an item specification
	 * @throws InterruptedException thrown if interrupted while acquiring the lock
	 */
	public void acquireItemLock(K item) throws InterruptedException {
		Lock lock = checkOutLock(item);
		// Waiting happens outside the monitor so other items stay usable; the held reference keeps
		// this Lock in the map meanwhile, so releasers find the same instance.
		lock.acquire();
		// The reference is dropped after acquiring, but the entry survives because the lock is now
		// held.
		checkInLock(item, lock);
	}

	/**
	 * Releases the lock associated with an item.
	 *
	 * @param item               an item specification
	 */
	public void releaseItemLock(K item) {
		Lock lock = checkOutLock(item);
		lock.release();
		checkInLock(item, lock);
	}

	/**
	 * Checks out the lock associated with the item, and increases the reference
	 * counter of the lock.
	 * 
	 * @param item an item specification
	 * @return a reference to the item's lock
	 */
	private synchronized Lock checkOutLock(K item) {
		Lock lock = m_locks.get(item);
		if (lock == null) {
			lock = new Lock();
			m_locks.put(item, lock);
		}
		lock.incrementReferenceCounter();
		return lock;
	}

	/**
	 * Checks in the lock associated with the item, and decreases the reference
	 * counter of the lock.
	 * Removes the lock from the lock-collection if it is neither referenced nor locked.
	 * 
	 * @param item an item specification
	 * @param lock the item's lock reference
	 */
	private synchronized void checkInLock(K item, Lock lock) {
		lock.decrementReferenceCounter();
		// Removed only when no thread holds it or is checked out on it, so a later check-out
		// creates a fresh Lock.
		if (!lock.isReferenced() && !lock.isLocked()) {
			m_locks.remove(item);
		}
	}
}
