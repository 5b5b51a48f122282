package com.tortenex.ws.attachment;

import com.tortenex.server.config.ConfigurationProperties;

import java.util.concurrent.atomic.LongAdder;

/**
 * Dynamically decides if content of an attachment should be paged out to disk or not.
 */
class AttachmentPagingPolicy {
    /** Minimum allowed in-memory cache in bytes. */
    public static final long MIN_MEMORY_LIMIT = 1000;
    
    /**
     * At least one attachment must be expected, so the fair-share split always has a slot to
     * divide into.
     */
    public static final int MIN_SIZE_HINT = 1;
    
    /** Default maximum size of attachment cache in-memory in bytes. */
    public static final long DEFAULT_MEMORY_LIMIT = 100 * 1024 * 1024;
    
    /** Default expected number of attachments. */
    public static final int DEFAULT_SIZE_HINT = 1000;

    /** Maximum size of attachment cache in-memory in bytes. */
    private long m_memoryLimit;
    
    /** Expected number of attachments, used to split the available memory. */
    private int m_sizeHint;
    
    /** Number of payload bytes currently cached in-memory */
    private final LongAdder m_memoryUsage = new LongAdder();
    
    /** The attachment manager instance */
    private AttachmentManagerImpl m_attachmentManager;

    public void init(ConfigurationProperties config) {
        m_memoryLimit = config.getLong("attachment.memory-limit", DEFAULT_MEMORY_LIMIT);
        if(m_memoryLimit < MIN_MEMORY_LIMIT)
            throw new IllegalArgumentException("Memory limit cannot be less than " + MIN_MEMORY_LIMIT);
        m_sizeHint = config.getInteger("attachment.size-hint", DEFAULT_SIZE_HINT);
        if(m_sizeHint < MIN_SIZE_HINT)
            throw new IllegalArgumentException("Size hint cannot be less than " + MIN_SIZE_HINT);
    }

    /**
     * Compute the current memory quota, based on memory usage and total memory available
     * in allocation buffers (in-memory attachment).
     * 
     * The quota computation takes into account 2 limits:
     * 1) a hard memory limit for the complete Attachment Manager
     * 2) a fair share of the remaining memory per attachment.
     * 
     * The remaining memory is split over the remaining allocation units, i.e. the size hint
     * minus the current number of attachments. A single attachment may use at most twice its
     * fair share, and never more than the remaining memory.
     * For this reason the quota is expressed as <code> min(fairAlloc*2, remainingMemory) </code>
     * If the number of attachments has reached the size hint, the whole remaining memory is the quota.
     *  
     * @return For a running attachment, at the time of the call, the equivalent quota "limit"
     */
    public long memoryQuota() {
        // This can go negative when usage exceeds the limit. The quota is then 0, so any
        // attachment holding memory pages out.
        long avail = getMemoryLimit() - getMemoryUsage();
        final long quota;
        if (avail > 0) {
            int count = getAttachmentManager().getAttachmentCount();
            if (count < m_sizeHint) {
                // The divisor is positive because count < m_sizeHint. Example: limit 104857600, no
                // usage, hint 1000, count 0 gives average 104857 and quota 209714. At count 999
                // the quota is all of avail.
                long average = avail / (m_sizeHint - count);
                quota = Math.min(avail, average * 2);
            } else
                quota = avail;
        } else 
            quota = 0;
        return quota;
    }

    /**
     * @return true if the memory usage of the attachment is above the current quota
     */
    public boolean shouldPageOut(InnerAttachment attachment){
        // Strictly greater: usage equal to the quota stays in memory.
        return attachment.getMemoryUsage() > memoryQuota();
    }
    
    /*
     * Getters, setters.
     */

    private AttachmentManagerImpl getAttachmentManager() { return m_attachmentManager; }
    
    /**
     * Must be set before memoryQuota runs while memory is available.
     */
    public void setAttachmentManager(AttachmentManagerImpl attachmentManager) {
        m_attachmentManager = attachmentManager;
    }
    
    public long getMemoryLimit() {
        return m_memoryLimit;
    }
    
    public long getMemoryUsage() {
        return m_memoryUsage.longValue();
    }
    
    public void incrementMemoryUsageBy(long bytes) {
        m_memoryUsage.add(bytes);
    }

    public void decrementMemoryUsageBy(long bytes) {
        // Each increment must be undone by an equal decrement, or the available memory shrinks for
        // good.
        m_memoryUsage.add(-bytes);
    }
    
    public int getSizeHint() {
        return m_sizeHint;
    }
}
