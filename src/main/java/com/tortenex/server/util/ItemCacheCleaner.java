package com.tortenex.server.util;

import com.tortenex.logging.LogManager;
import com.tortenex.server.AbstractInitializable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Class to clean item caches from expired items. Each item cache
 * specifies its idle expiration time in seconds. The class sleeps
 * for a while, and after wakeup, the item caches are asked to remove
 * expired items.
 */
public class ItemCacheCleaner
extends AbstractInitializable {
	private static final String CLASS = ItemCacheCleaner.class.getName();
	private static Logger s_log = LogManager.getLogger(CLASS);

	/**
	 * The default of 60000 ms gives one expiry pass per minute. Expiry runs only at wakeups, so an
	 * item can outlive its idle time by up to one sleep period.
	 */
	private static final long DEFAULT_SLEEP_TIME_MILLIS = 60000;
	
	/**
	 * This value is read only in initImpl, where the thread copies it. Changing it later does not
	 * affect a thread that is already running.
	 */
	private long m_sleepTimeMillis = DEFAULT_SLEEP_TIME_MILLIS;
	private ItemCacheCleanerThread m_thread;
	
	/**
	 * Guarded by this object's monitor, since every method that touches it is synchronized. The
	 * list allows duplicates: a cache added twice is expired twice per pass, and deleteItemCache
	 * removes one occurrence.
	 */
	private final List<ItemCache<?,?,?>> m_callBackTable = new ArrayList<ItemCache<?,?,?>>();


	/**
	 * Sets the sleep time between when the checks for expired items are performed.
	 * This value must be set before calling {@link #init()} to have any effect.
	 * 
	 * @param sleepTimeMillis The sleep time in milliseconds.
	 */
	public synchronized void setSleepTimeMillis(long sleepTimeMillis) {
		m_sleepTimeMillis = sleepTimeMillis;
	}

	@Override
	protected synchronized void initImpl() {
		m_thread = new ItemCacheCleanerThread(m_sleepTimeMillis);
		m_thread.start();
	}

	@Override
	protected void destroyImpl() {
		ItemCacheCleanerThread thread;
		synchronized (this) {
			// Remove all remaining item caches
			Iterator<ItemCache<?,?,?>> iter = m_callBackTable.iterator();
			// Caches still registered are evicted here but stay in the list.
			while (iter.hasNext()) {
				ItemCache<?,?,?> cache = iter.next();
				// Since the cache is not properly unregistered, we issue a debug message
				s_log.debug("Unexpected item cache " + cache.toString() +
						" found when destroying the ItemCacheCleaner");
				cache.evictAllItems();
			}

			// The interrupt ends the thread either way. It breaks out of sleep, or it leaves the flag
			// set so the loop condition or the next sleep stops it.
			m_thread.interrupt();
			thread = m_thread;
			m_thread = null;
		}

		try {
			// Waiting for thread to finish
			thread.join();
		} catch (InterruptedException e) {
			// We don't have anything to do
		}
	}
	
	
	/**
	 * Adds a new item cache to the cache cleaner. The cleaner
	 * will start to clean up the item cache from expired items.
	 * 
	 * @param ic The item cache to be added.
	 */
	synchronized void addItemCache(ItemCache<?,?,?> ic) {
		m_callBackTable.add(ic);
	}
	
	
	/**
	 * Deletes an item cache from the cache cleaner. After removing
	 * the item cache, it will no longer be cleaned from expired
	 * items.
	 * 
	 * @param ic The item cache to be removed.
	 */
	synchronized void deleteItemCache(ItemCache<?,?,?> ic) {
		m_callBackTable.remove(ic);
	}
	
	
	/**
	 * Goes thru the table of ItemCache elements and calls
	 * expireItems on each object. This method is called from the
	 * ItemCacheCleanerThread.
	 */
	private synchronized void expireItems() {
		// Goes thru the table an calls expireItems on each ItemCache
		Iterator<ItemCache<?,?,?>> iter = m_callBackTable.iterator();
		while (iter.hasNext()) {
			ItemCache<?,?,?> itemCache = iter.next();
			itemCache.expireItems();
		}
	}



	//
	// Inner classes
	//


	/**
	 * The thread that sleeps between cache cleanouts.
	 */
	private class ItemCacheCleanerThread
	extends Thread {
		private final Logger s_threadLog = LogManager.getLogger(ItemCacheCleanerThread.class.getName());
		/**
		 * This is below Thread.NORM_PRIORITY (5), so cleaning yields to request threads where the
		 * platform honours priorities.
		 */
		private static final int CLEANER_THREAD_PRIORITY = 3;

		private final String m_threadName;
		private final long m_sleepTimeMillis;

		public ItemCacheCleanerThread(long sleepTimeMillis) {
			super();

			m_sleepTimeMillis = sleepTimeMillis;

			// Setting priority...
			this.setPriority(CLEANER_THREAD_PRIORITY);

			// Setting up cleaner thread name
			m_threadName = this.getName() + ":ItemCacheCleaner";
			this.setName(m_threadName);
			s_log.debug("Creating ItemCacheCleaner thread '" + m_threadName +
					"' with sleep time " + (m_sleepTimeMillis / 1000) +
					" seconds");
		}
	
		/**
		 * Main loop.
		 */
		@Override
		public void run() {
			// We need to set ThreadSpecificInfo since by default the thread will inherit
			// it from the creator.
			String tsi = LogManager.getThreadSpecificInfo();
			// The previous value is restored in the finally block.
			LogManager.setThreadSpecificInfo("*ItemCacheCleanerThread*");
			s_threadLog.debug("ItemCacheCleaner thread '" + m_threadName + "' started");
			
			try {
				// Repeat until we are interrupted...
				while (!isInterrupted()) {
					try {
						sleep(m_sleepTimeMillis);
						// This runs under the cleaner's monitor, so addItemCache and
						// deleteItemCache block while a pass is in progress.
						expireItems();
					} catch (InterruptedException e) {
						// We got an order to die. We do so.
						s_threadLog.debug("ItemCacheCleaner thread '" +
								m_threadName + "' interrupted");
						break;
					}
				}
			} catch (RuntimeException e) {
				// A RuntimeException from any cache ends the thread. No further expiry happens
				// until the cleaner is initialised again.
				s_threadLog.error("Unexpected error, exiting thread", e);
			} finally {
				s_threadLog.debug("ItemCacheCleaner thread '" + m_threadName + "' exiting");
				LogManager.setThreadSpecificInfo(tsi);
			}
		}
	}
}
