/*
 * Tracks the total disk size of cached attachments against a byte limit and picks which entries to
 * drop when a new one would not fit. Each addition goes through evictAndAdd and each removal
 * through remove, so the running total stays in step with the cache; reset zeroes it. Eviction
 * order comes from the nested comparator, which places items with the highest priority value first
 * and breaks ties by oldest access.
 */
package com.tortenex.ws.attachment;

import com.tortenex.server.util.CachedItem;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.ItemCache;
import com.tortenex.server.util.ItemCacheEvictionPolicy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class AttachmentCacheEvictionPolicy implements ItemCacheEvictionPolicy<String, Guid, InnerAttachment>
{
    private final PrioritizedLRUComparator m_comparator;
    
    private final long m_maxCacheSize;

    private long m_currentCacheSize;

    
    public AttachmentCacheEvictionPolicy(long maxCacheSize)
    {
        m_comparator = new PrioritizedLRUComparator();
        m_currentCacheSize = 0;
        if(maxCacheSize < 0) // A size of 0 is allowed, nothing is cached then
        {
            throw new IllegalArgumentException("The cache size cannot be negative");
        }

        // Converts megabytes to bytes, e.g. 5 becomes 5 * 1024 * 1024 = 5,242,880.
        m_maxCacheSize = maxCacheSize * 1024 * 1024; // Given in MB
    }

    public boolean evictAndAdd(ItemCache<String, Guid, InnerAttachment> cache, Collection<CachedItem<String, Guid, InnerAttachment>> items, CachedItem<String, Guid, InnerAttachment> newItem)
    {
        long newItemSize = newItem.getItem().getDiskSize();
        // An item bigger than the whole limit is refused without evicting anything; with a limit
        // of 0, every item of positive size is refused.
        if(newItemSize > m_maxCacheSize)
            return false;

        if(m_currentCacheSize + newItemSize > m_maxCacheSize)
        {
            // It's time to evict some items from the cache.
            LinkedList<CachedItem<String, Guid, InnerAttachment>> allItems = new LinkedList<CachedItem<String,Guid,InnerAttachment>>(items);
            Collections.sort(allItems, m_comparator);

            ArrayList<String> itemsToEvict = new ArrayList<String>();
            long sizeOfItemsToBeEvicted = 0;
            // Takes items from the front of the sorted list until the remainder fits, e.g. limit
            // 10 MB, current 9 MB, new 3 MB: items are evicted until at least 2 MB is freed.
            while(m_currentCacheSize + newItemSize - sizeOfItemsToBeEvicted > m_maxCacheSize)
            {
                CachedItem<String, Guid, InnerAttachment> toBeEvicted = allItems.removeFirst();
                sizeOfItemsToBeEvicted += toBeEvicted.getItem().getDiskSize();
                itemsToEvict.add(toBeEvicted.getKey());
            }

            // The running total is not lowered here; it only drops through remove.
            cache.evict(itemsToEvict);
        }

        m_currentCacheSize += newItemSize;
        return true;
    }

    public void remove(CachedItem<String, Guid, InnerAttachment> e)
    {
        m_currentCacheSize -= e.getItem().getDiskSize();
    }

    public void reset()
    {
        m_currentCacheSize = 0;
    }

    private static class PrioritizedLRUComparator implements 
    	Comparator<CachedItem<?, ?, ?>>,
    	Serializable
    {
		private static final long serialVersionUID = 6865237964971213569L;

		PrioritizedLRUComparator()
        {
        }

        public int compare(CachedItem<?, ?, ?> o1, CachedItem<?, ?, ?> o2)
        {
            int firstPriority = o1.getPriority(); // Highest first, then least recently accessed
            int secondPriority = o2.getPriority();

            // A negative result sorts o1 earlier, so higher priority values are evicted before
            // lower ones.
            if (firstPriority > secondPriority)
                return -1;
            else if (firstPriority == secondPriority)
            {
                long first = o1.getLastAccessedimestamp();
                long second = o2.getLastAccessedimestamp();
                if (first < second)
                    return -1;
                else if (first == second)
                    return 0;
                else
                    return 1;
            }
            else
                return 1;
        }
    }
}
