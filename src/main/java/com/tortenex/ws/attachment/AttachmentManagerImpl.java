/*
 * Stores attachment content as shared inner attachments and hands callers aliases (AttachmentImpl)
 * of them, with an optional cache that maps string keys to inner attachments. Content comes from
 * byte arrays or files, or through output streams bound to this manager. New content is paged out
 * to temp files when the paging policy asks for it, and the policy also keeps a running in-memory
 * byte count. A Cleaner thread drops aliases that have not been accessed within the lease time and
 * destroys inner attachments with no alias and no cache entry. A destroyer thread does the same
 * for inner attachments queued when an alias is destroyed or a cache entry is removed or evicted.
 * init must run before use; destroy stops both threads, and temp files may be encrypted with an
 * AES key that is replaced after twelve hours.
 */
package com.tortenex.ws.attachment;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.Base64;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.ItemCache;
import com.tortenex.server.util.ItemCacheEvictionEvent;
import com.tortenex.server.util.ItemCacheEvictionEventListener;
import com.tortenex.server.util.ItemCacheManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.Logger;

/**
 * Acts as a listener on its own cache, so each inner attachment the cache evicts is queued for the
 * destroyer thread.
 */
public class AttachmentManagerImpl implements AttachmentManager, ItemCacheEvictionEventListener<String, Guid, InnerAttachment> {
  private static final Logger s_log = LogManager.getLogger(AttachmentManagerImpl.class.getName());

  /**
   * Minimum timeout (not accessed) in seconds.
   */
  public static final int MIN_LEASE_TIME = 60;

  /**
   * Default timeout (not accessed) in seconds. This setting is reconfigurable.
   */
  public static final int DEFAULT_LEASE_TIME = 300;

  /**
   * Default cached attachment expiration time, in seconds.
   */
  public static final int DEFAULT_CACHE_EXPIRATION_TIME = 86400;

  /**
   * Default maximum size of the attachment cache, in MB.
   */
  public static final int DEFAULT_MAX_CACHE_SIZE = 10 * 1024;

  /**
   * Default attachment temp file encryption key size, in bits.
   */
  public static final int DEFAULT_ENCRYPTION_KEY_SIZE = 128;

  /**
   * Encryption algorithm name.
   */
  private static final String ENCRYPTION_ALGORITHM = "AES";

  /**
   * Encryption algorithm/mode/padding transformation.
   */
  public static final String ENCRYPTION_TRANSFORMATION = "AES/CBC/PKCS5Padding";

  /**
   * Saved MD5 header name.
   */
  public static final String CONTENT_MD5_HEADER_NAME = "Content-MD5";

  /**
   * Initial capacity for all internal maps.
   */
  private static final int INITIAL_CAPACITY = 2001;

  /**
   * Read and written only under this instance's monitor; set at the end of init and cleared by
   * destroy.
   */
  private boolean m_initialized;

  /**
   * Attachments' timeout (not accessed) in seconds.
   */
  private int m_leaseTime;

  /**
   * Map of aliases: alias id > alias.
   */
  private final ConcurrentHashMap<Guid, AttachmentImpl> m_attachments;

  /**
   * Optional attachment cache, if caching is enabled (both size and expiration time must be non-negative).
   */
  private volatile ItemCache<String, Guid, InnerAttachment> m_cache;

  /**
   * Queue with inner attachments that have lost the last reference.
   */
  private final LinkedBlockingQueue<InnerAttachment> m_potentiallyUnusedAttachmentsQueue = new LinkedBlockingQueue<InnerAttachment>();

  /**
   * Map of all in-memory or file-backed inner attachments.
   */
  private final ConcurrentHashMap<Guid, InnerAttachment> m_innerAttachments;

  /**
   * Evictor thread.
   */
  private volatile Cleaner m_evictor;

  /**
   * Destroyer thread.
   */
  private volatile AttachmentDestroyer m_destroyerThread;

  /**
   * Decides whether new content is paged out and tracks total in-memory bytes; init gives it a
   * back reference to this manager before initializing it.
   */
  private final AttachmentPagingPolicy m_pagingPolicy;
  /**
   * Creates temp files under the directory passed to init, and is asked in destroy to clean its
   * temp directory.
   */
  private final AttachmentFileAccessHelper m_fileAccessHelper;

  /**
   * 'true' if temp attachments should be encrypted
   */
  private volatile boolean m_useEncryption;

  /**
   * Encryption key size, in bits
   */
  private volatile int m_encryptionKeySize;

  /**
   * 'true' if MD5 hashes of attachment content should be calculated
   */
  private volatile boolean m_calculateHashes;

  /**
   * Key generator instance
   */
  private volatile KeyGenerator m_keyGen;

  /**
   * Cached attachment temp file encryption key
   */
  private volatile SecretKey m_key;

  /**
   * Attachment temp file encryption key creation timestamp
   */
  private volatile Date m_keyCreationTimestamp;

  /**
   * Constructs a new attachment manager. Before use, it
   * must be initialized by calling init().
   */
  public AttachmentManagerImpl() {
    // Aliases and inner attachments are kept apart: several alias ids can map to one inner
    // attachment, and each inner attachment records the ids of its aliases.
    m_attachments = new ConcurrentHashMap<Guid, AttachmentImpl>(INITIAL_CAPACITY);
    m_innerAttachments = new ConcurrentHashMap<Guid, InnerAttachment>(INITIAL_CAPACITY);
    m_pagingPolicy = new AttachmentPagingPolicy();
    m_fileAccessHelper = new AttachmentFileAccessHelper();
  }

  protected synchronized boolean isInitialized() {
    return m_initialized;
  }

  @Override
  public synchronized void init(final ConfigurationProperties configurationProperties, final File parentDir) throws ServerInitializationException {
    // A second init without an intervening destroy fails here with IllegalStateException.
    checkNotInitialized();
    m_pagingPolicy.setAttachmentManager(this);
    m_pagingPolicy.init(configurationProperties);
    m_fileAccessHelper.init(parentDir);
    m_leaseTime = configurationProperties.getInteger("attachment.lease-time", DEFAULT_LEASE_TIME);
    // A lease time below 60 seconds, for example 30, is rejected with IllegalArgumentException
    // rather than ServerInitializationException.
    if (m_leaseTime < MIN_LEASE_TIME) {
      throw new IllegalArgumentException("Lease time cannot be less than " + MIN_LEASE_TIME + " seconds");
    }

    m_useEncryption = configurationProperties.getBoolean("attachment.encrypt-temp-files", Boolean.TRUE);
    m_calculateHashes = configurationProperties.getBoolean("attachment.calculate-hashes", Boolean.TRUE);

    if (m_useEncryption) {
      s_log.debug("Attachment temp file encryption enabled");
      m_encryptionKeySize = configurationProperties.getInteger("attachment.encryption-key-size", DEFAULT_ENCRYPTION_KEY_SIZE);
      s_log.debug("Attachment temp file encryption key size: " + m_encryptionKeySize + " bits");

      // Key sizes below 128 fail here; sizes the AES KeyGenerator does not support, such as 512,
      // fail in init with InvalidParameterException and are rewrapped below.
      if (m_encryptionKeySize < 128) {
        throw new ServerInitializationException("The encryption key size cannot be less than 128 bits");
      }

      try {
        m_keyGen = KeyGenerator.getInstance(ENCRYPTION_ALGORITHM);
        m_keyGen.init(m_encryptionKeySize);
        // Creates the first key and its timestamp, which getKey needs in order to compute the
        // key's age.
        rotateEncryptionKey();
      } catch (final NoSuchAlgorithmException e) {
        throw new ServerInitializationException("Unable to generate an encryption key", e);
      } catch (final InvalidParameterException e) {
        throw new ServerInitializationException("Unable to generate an encryption key, invalid key size: " + m_encryptionKeySize, e);
      }
    } else {
      s_log.warn("Attachment temp file encryption disabled. Please consider enabling it for improved security.");
    }

    int cacheExpirationTime = configurationProperties.getInteger("attachment.cache-expiration-time", DEFAULT_CACHE_EXPIRATION_TIME);
    int maxCacheSize = configurationProperties.getInteger("attachment.max-cache-size", DEFAULT_MAX_CACHE_SIZE);

    // A negative expiration time or a negative size disables caching and leaves m_cache null; zero
    // is accepted for both.
    if (cacheExpirationTime < 0) {
      s_log.debug("Negative attachment cache expiration time - attachment caching will be disabled");
    } else if (maxCacheSize < 0) {
      s_log.debug("Negative attachment cache max size - attachment caching will be disabled");
    } else {
      try {
        FileStore store = Files.getFileStore(parentDir.toPath());
        // The size is in MB, and the long multiplier keeps the product from overflowing int: the
        // default 10240 MB gives 10,737,418,240 bytes, so the warning appears when usable space is
        // below 9,663,676,416 bytes (90 % of the cache size).
        if (store.getUsableSpace() < maxCacheSize * 1024L * 1024L * 0.9) {
          s_log.warn("The Attachment Manager cache is configured to use more than 90 % of the usable disk space.");
        }
      } catch (IOException e) {
        s_log.warn("Unable to determine the amount of usable disk space", e);
      }
      AttachmentCacheEvictionPolicy evictionPolicy = new AttachmentCacheEvictionPolicy(maxCacheSize);
      m_cache = ItemCacheManager.getInstance().<String, Guid, InnerAttachment>createItemCache("Attachment Cache", cacheExpirationTime, true, evictionPolicy);
      // Registering this manager means each cache eviction reaches itemEvicted and queues the item
      // for destruction.
      m_cache.addEvictionEventListener(this);
    }

    // start evictor
    m_evictor = new Cleaner();
    m_evictor.start();

    // start destroyer
    m_destroyerThread = new AttachmentDestroyer();
    m_destroyerThread.start();

    // Set only after both threads have started.
    m_initialized = true;
  }

  @Override
  public synchronized void destroy() {
    if (m_initialized) {
      // The cache is destroyed first, then the destroyer is stopped, then the Cleaner, whose
      // interrupt makes it run collectAll and destroy every inner attachment before join returns.
      if (m_cache != null) {
        ItemCacheManager.getInstance().destroyItemCache(m_cache);
      }

      // stop destroyer
      m_destroyerThread.interrupt();
      try {
        m_destroyerThread.join();
      } catch (final InterruptedException e) {
        // do nothing
      }
      m_destroyerThread = null;

      // stop evictor
      m_evictor.interrupt();
      try {
        m_evictor.join();
      } catch (final InterruptedException e) {
        // do nothing
      }
      m_evictor = null;

      // Clears whatever remains after the Cleaner's forced collectAll.
      m_innerAttachments.clear();

      // Drops the key; a later init generates a new one when encryption is enabled.
      m_key = null;

      m_initialized = false;

      // Runs last, after every inner attachment has been destroyed.
      m_fileAccessHelper.cleanTempDirectory();
    }
  }

  protected synchronized void checkNotInitialized() {
    if (m_initialized) {
      throw new IllegalStateException("already initialized");
    }
  }

  @Override
  public long getMemoryUsage() {
    return m_pagingPolicy.getMemoryUsage();
  }

  @Override
  public synchronized int getLeaseTime() {
    return m_leaseTime;
  }

  @Override
  public int getAttachmentCount() {
    return m_attachments.size();
  }

  @Override
  public Attachment createAttachment(final byte[] data, final String contentType, final String characterEncoding, final String contentEncoding,
      final Map<String, String> additionalHeaders) throws IOException {
    // Works on a copy so the caller's map is not changed; a null map gives an empty header set.
    HashMap<String, String> headers = new HashMap<String, String>();
    if (additionalHeaders != null) {
      headers.putAll(additionalHeaders);
    }

    if (m_calculateHashes) {
      try {
        // The MD5 of the whole array is Base64 encoded and put after the caller's headers, so it
        // replaces any Content-MD5 the caller supplied; a null data array fails with
        // NullPointerException.
        final MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(data, 0, data.length);
        final String md5 = Base64.encodeBytes(digest.digest());
        headers.put(CONTENT_MD5_HEADER_NAME, md5);
      } catch (final NoSuchAlgorithmException e) {
        throw new IOException("Unable to create a message digest", e);
      }
    }
    // In-memory content is stored with no key or IV, and its content length is the array length.
    return createAttachment(data, contentType, characterEncoding, contentEncoding, headers, data.length, null, null);
  }

  protected Attachment createAttachment(final byte[] data, final String contentType, final String characterEncoding, final String contentEncoding,
      final Map<String, String> additionalHeaders, final long actualContentLength, final SecretKey key, final IvParameterSpec ivSpec) throws IOException {
    // Takes the content length, key and IV explicitly instead of computing them from the array.
    final InnerAttachment a = new InnerAttachment(data, this, contentType, characterEncoding, contentEncoding, additionalHeaders, actualContentLength, key,
        ivSpec);
    // Note: hold the inner attachment's lock while it is added and aliased
    synchronized (a) {
      addAttachment(a);
      if (s_log.isTraceEnabled()) {
        s_log.trace("Created a new inner attachment with id " + a.getId() + " (content type: " + a.getContentType() + ", content length: , " + a.getContentLength()
            + ")");
      }
      return createAlias(a);
    }
  }

  protected Attachment createAttachment(final File file, final String contentType, final String characterEncoding, final String contentEncoding,
      final Map<String, String> additionalHeaders, final long actualContentLength, final SecretKey key, final IvParameterSpec ivSpec) throws IOException {
    // File-backed variant of the overload above; the file is handed to the inner attachment.
    final InnerAttachment a = new InnerAttachment(file, this, contentType, characterEncoding, contentEncoding, additionalHeaders, actualContentLength, key,
        ivSpec);
    // Note: hold the inner attachment's lock while it is added and aliased
    synchronized (a) {
      addAttachment(a);
      if (s_log.isTraceEnabled()) {
        s_log.trace("Created a new inner attachment with id " + a.getId() + " (content type: " + a.getContentType() + ", content length: , " + a.getContentLength()
            + ") using temp file " + file.getName());
      }
      return createAlias(a);
    }
  }

  @Override
  public AttachmentOutputStream createOutputStream() throws IOException {
    // Uses the paging policy's full memory quota; the key is null when encryption is disabled.
    return new AttachmentOutputStream(m_pagingPolicy.memoryQuota(), this, getKey(), m_calculateHashes);
  }

  @Override
  public AttachmentOutputStream createFileOutputStream() throws IOException {
    // Same as createOutputStream, but with a memory limit of zero instead of the quota.
    return new AttachmentOutputStream(0, this, getKey(), m_calculateHashes);
  }

  @Override
  public AttachmentOutputStream createOutputStream(final long estimatedSize) throws IOException {
    long memoryLimit = 0; // default memory limit
    // With a 1 MB quota, an estimate of 200 KB gives a 200 KB limit, while an estimate of 5 MB, or
    // exactly 1 MB, leaves the limit at zero.
    if (estimatedSize < m_pagingPolicy.memoryQuota()) {
      memoryLimit = estimatedSize;
    }
    return new AttachmentOutputStream(memoryLimit, this, getKey(), m_calculateHashes);
  }

  @Override
  public OutputStream appendOutputStream(final Attachment a) throws IOException {
    // Throws IllegalArgumentException when the alias is not registered.
    final InnerAttachment ia = lookUpVerifyExists(a).getWrappedAttachment();
    // Note: hold the inner attachment's lock while paging it out and opening the output stream
    synchronized (ia) {
      // Paging out and opening the stream happen under one lock, so no other synchronized
      // operation on the inner attachment can run between them.
      makeSurePagedOut(ia);
      return ia.getOutputStream();
    }
  }

  protected void makeSurePagedOut(final InnerAttachment a) throws IOException {
    // An in-use attachment cannot be paged out for appending, so the caller gets an IOException.
    if (a.isInUse()) {
      throw new IOException("attachment is locked");
    }
    // Memory usage is the amount of content still held in memory; for example, 4096 causes a
    // page-out and a 4096-byte decrement, and zero skips both.
    final int diff = a.getMemoryUsage();
    if (diff > 0) {
      a.pageOut(createTempFile());
      m_pagingPolicy.decrementMemoryUsageBy(diff);
    }
  }

  protected File createTempFile() throws IOException {
    return m_fileAccessHelper.createTempFile();
  }

  @Override
  public Attachment getAttachment(final Guid id) {
    // Reading an alias refreshes its timestamp, which extends its lease; null means it never
    // existed or was already collected.
    final AttachmentImpl a = m_attachments.get(id);
    if (a != null) {
      a.updateTimestamp();
    }
    return a;
  }

  @Override
  public void cacheAttachment(final Attachment attachment, final String key, final Date lastModificationDate, final int priority) {
    // With caching disabled this silently does nothing.
    if (m_cache == null) {
      return;
    }
    final AttachmentImpl a = m_attachments.get(attachment.getId());
    if (a == null) {
      s_log.debug("Unable to cache attachment, no such attachment found: " + attachment);
      return;
    }
    final InnerAttachment ia = a.getWrappedAttachment();

    if (s_log.isDebugEnabled()) {
      s_log.debug("Caching attachment " + ia.getId() + " with key " + key + ", last modification date " + lastModificationDate + " and priority " + priority);
    }
    // The date is stored on the shared inner attachment, so every alias of it sees it;
    // getCachedAttachment compares it against the caller's date.
    ia.setLastModificationDate(lastModificationDate);
    // The inner attachment id is the secondary key; while it is present, containsSecondary keeps
    // the collectors from destroying the inner attachment even after all its aliases are gone.
    final InnerAttachment oldItem = m_cache.put(key, ia.getId(), ia, priority);
    if (oldItem != null && s_log.isDebugEnabled()) {
      s_log.debug("Replaced previously cached attachment for key " + key);
    }
  }

  @Override
  public Attachment getCachedAttachment(final String key, final Date lastModificationDate) {
    if (m_cache == null) {
      return null;
    }
    final InnerAttachment a = m_cache.get(key);
    if (a == null) {
      if (s_log.isDebugEnabled()) {
        s_log.debug("Attachment cache miss (no such entry) for key " + key);
      }
      return null;
    }
    // Note: the inner attachment is checked and aliased while holding its lock
    synchronized (a) {
      if (lastModificationDate != null) {
        // Stale means cached strictly before the requested time: a cached 1000 ms against a
        // requested 2000 ms misses, while equal values fall through to the broken check.
        if (a.getLastModificationDate().getTime() < lastModificationDate.getTime()) {
          if (s_log.isDebugEnabled()) {
            s_log.debug("Attachment cache miss (stale entry) for key " + key);
          }
        } else if (a.isDestroyed() || a.isBroken()) {
          if (s_log.isDebugEnabled()) {
            s_log.debug("Attachment cache miss (broken entry) for key " + key);
          }
        } else {
          if (s_log.isDebugEnabled()) {
            s_log.debug("Attachment cache hit: " + key);
          }
          return createAlias(a);
        }
      } else if (a.isDestroyed() || a.isBroken()) {
        if (s_log.isDebugEnabled()) {
          s_log.debug("Attachment cache miss (broken entry) for key " + key);
        }
      } else {
        if (s_log.isDebugEnabled()) {
          s_log.debug("Attachment cache hit: " + key);
        }
        return createAlias(a);
      }
    }

    // at this stage the cached attachment is not valid - it is either stale or broken.
    // remove it from the cache in order to avoid multiple misses for it in the future.
    final InnerAttachment staleOrBrokenAttachment = m_cache.remove(key);
    if (staleOrBrokenAttachment != null) {
      m_potentiallyUnusedAttachmentsQueue.offer(staleOrBrokenAttachment);
    }
    return null;
  }

  @Override
  public boolean removeFromCache(final String key) {
    if (m_cache == null) {
      return false;
    }

    final InnerAttachment a = m_cache.remove(key);
    if (a != null) {
      if (s_log.isDebugEnabled()) {
        s_log.debug("Removed cached attachment: " + key);
      }
      // Queued rather than destroyed directly, because live aliases may still use the inner
      // attachment.
      m_potentiallyUnusedAttachmentsQueue.offer(a);
      return true;
    }
    return false;
  }

  @Override
  public boolean isCachingEnabled() {
    return m_cache != null;
  }

  private AttachmentImpl lookUpVerifyExists(final Attachment attachment) {
    final AttachmentImpl a = m_attachments.get(attachment.getId());
    // Used by the lock, unlock, destroy-after-read and append paths, which all reject unknown
    // aliases with IllegalArgumentException.
    if (a == null) {
      throw new IllegalArgumentException("Failed to find attachment " + attachment);
    }
    return a;
  }

  @Override
  public void lock(final Attachment attachment) {
    final AttachmentImpl a = lookUpVerifyExists(attachment);
    if (s_log.isTraceEnabled()) {
      s_log.trace("Locking attachment with id " + a.getId());
    }
    // A locked alias counts as in use, which blocks its removal by both collect and
    // destroyAttachment.
    a.lock();
  }

  @Override
  public void unlock(final Attachment attachment) {
    final AttachmentImpl a = lookUpVerifyExists(attachment);
    if (s_log.isTraceEnabled()) {
      s_log.trace("Unlocking attachment with id " + a.getId());
    }
    a.unlock();
  }

  @Override
  public void destroyAfterRead(final Attachment attachment) {
    final AttachmentImpl a = lookUpVerifyExists(attachment);
    if (s_log.isTraceEnabled()) {
      s_log.trace("Attachment with id " + a.getId() + " will be destroyed after read");
    }
    a.destroyAfterRead();
  }

  @Override
  public boolean destroyAttachment(final Attachment a) {
    final AttachmentImpl alias = m_attachments.get(a.getId());
    // Returns false for unknown or in-use aliases; a null result from remove means another thread
    // removed the alias first.
    if (alias == null || alias.isInUse()) {
      return false;
    }

    final AttachmentImpl removed = m_attachments.remove(a.getId());
    if (removed != null) {
      InnerAttachment innerAttachment = removed.getWrappedAttachment();
      // Drops the alias id from the inner attachment and queues the inner attachment, which the
      // destroyer frees only when no aliases remain.
      innerAttachment.removeAlias(a.getId());
      m_potentiallyUnusedAttachmentsQueue.offer(innerAttachment);
      return true;
    }

    return false;
  }

  @Override
  public void itemEvicted(final ItemCacheEvictionEvent<String, Guid, InnerAttachment> event) {
    // Called by the cache on eviction; the destroyer decides later whether the item is really
    // unused.
    m_potentiallyUnusedAttachmentsQueue.offer(event.getEvictedItem());
  }

  /**
   * Deletes the inner representation of the attachment. If forced, the in-use check is skipped.
   *
   * @return false if unsuccessful.
   */
  private boolean destroyInnerAttachment(final InnerAttachment a, final boolean force) {
    boolean destroyed = false;
    // Forced destruction from collectAll skips the in-use and alias checks; otherwise a positive
    // check returns false and leaves the attachment for a later pass.
    synchronized (a) {
      if (!force && (a.isInUse() || !a.getAliases().isEmpty())) {
        return false;
      }
      // The memory count is reduced only by the call that actually removes the entry, so a second
      // destroy of the same attachment does not decrement it twice.
      if (m_innerAttachments.remove(a.getId()) != null) {
        if (s_log.isTraceEnabled()) {
          s_log.trace("Destroying inner attachment with id " + a.getId());
        }
        m_pagingPolicy.decrementMemoryUsageBy(a.getMemoryUsage());
      }
      destroyed = a.destroy();
    }

    // Cache cleanup happens outside the lock and only when destroy reported success.
    if (destroyed && isCachingEnabled()) {
      m_cache.removeSecondary(a.getId());
    }
    return destroyed;
  }

  private void addAttachment(final InnerAttachment a) throws IOException {
    // Paging happens before registration, so the memory increment is whatever getMemoryUsage
    // reports after any page-out.
    if (m_pagingPolicy.shouldPageOut(a)) {
      a.pageOut(createTempFile());
    }
    m_innerAttachments.put(a.getId(), a);
    m_pagingPolicy.incrementMemoryUsageBy(a.getMemoryUsage());
  }

  /**
   * Blocks on the queue and handles each inner attachment that may have become unused, one at a
   * time.
   */
  private class AttachmentDestroyer extends Thread {
    AttachmentDestroyer() {
      super("AttachmentManager.AttachmentDestroyer");
    }

    @Override
    public void run() {
      final String oldThreadSpecificInfo = LogManager.getThreadSpecificInfo();
      try {
        LogManager.setThreadSpecificInfo("*AttachmentManager.AttachmentDestroyer*");
        s_log.trace("AttachmentDestroyer starting");
        while (!isInterrupted()) {
          try {
            final InnerAttachment a = m_potentiallyUnusedAttachmentsQueue.take();
            // Uses the same orphan test as collectInnerAttachments; an attachment can be queued
            // several times, and repeat destroys are harmless because of the registration check in
            // destroyInnerAttachment.
            if (a.getAliases().isEmpty() && (m_cache == null || !m_cache.containsSecondary(a.getId()))) {
              final boolean success = destroyInnerAttachment(a, false);
              if (s_log.isTraceEnabled()) {
                // it might not be successful yet to destroy the inner attachment - it might just be in use at this
                // moment but once the use is over it will be classified as garbage
                s_log.trace("AttachmentManager.AttachmentDestroyer trying to destroy old inner attachment with id=" + a.getId() + ", success=" + success);
              }
            }
          } catch (final InterruptedException ie) {
            s_log.trace("Sleep interrupted", ie);
            break;
          }
        }
      } catch (final RuntimeException e) {
        s_log.error("Unexpected error, exiting thread", e);
      } finally {
        s_log.trace("AttachmentDestroyer shutting down");
        LogManager.setThreadSpecificInfo(oldThreadSpecificInfo);
      }
    }
  }

  /**
   * Wakes once per lease time (the default 300 seconds gives 300,000 ms) to drop expired aliases
   * and then orphaned inner attachments.
   */
  private class Cleaner extends Thread {
    private final long m_interval;

    Cleaner() {
      super("AttachmentManager.Cleaner");
      m_interval = getLeaseTime() * 1000L;
    }

    @Override
    public void run() {
      final String oldThreadSpecificInfo = LogManager.getThreadSpecificInfo();
      try {
        LogManager.setThreadSpecificInfo("*AttachmentManager.Cleaner*");
        while (!isInterrupted()) {
          try {
            Thread.sleep(m_interval);
          } catch (final InterruptedException ie) {
            s_log.trace("Sleep interrupted", ie);
            break;
          }
          collect();
          collectInnerAttachments();
        }
        // Reached only when the thread is interrupted, so destroy gets a full forced cleanup; a
        // runtime failure skips it.
        collectAll();
      } catch (final RuntimeException e) {
        s_log.error("Unexpected error, exiting thread", e);
      } finally {
        LogManager.setThreadSpecificInfo(oldThreadSpecificInfo);
      }
    }
  }

  protected boolean isGarbage(final long leaseTime, final long timestamp, final long now) {
    // The comparison is strict: with a 300,000 ms lease and a timestamp of 1000, now = 301000 is
    // still live and 301001 is garbage.
    return now > timestamp + leaseTime;
  }

  protected void collect() {
    s_log.trace("Collecting dead attachments");
    final List<Guid> garbage = new ArrayList<Guid>();
    final long now = System.currentTimeMillis();
    final long leaseTime = getLeaseTime() * 1000L;

    for (final Map.Entry<Guid, AttachmentImpl> entry : m_attachments.entrySet()) {
      final AttachmentImpl a = entry.getValue();
      // In-use aliases survive past their lease and are reconsidered in the next cycle.
      if (isGarbage(leaseTime, a.getTimestamp(), now) && !a.isInUse()) {
        garbage.add(entry.getKey());
      }
    }

    for (final Guid id : garbage) {
      // A null result means destroyAttachment removed the alias in the meantime.
      final AttachmentImpl removed = m_attachments.remove(id);
      if (removed != null) {
        InnerAttachment innerAttachment = removed.getWrappedAttachment();
        // The inner attachment is not queued here; collectInnerAttachments, called right after in
        // the same cycle, finds it as an orphan.
        innerAttachment.removeAlias(id);
      }

      if (s_log.isTraceEnabled()) {
        s_log.trace("AttachmentManager.Cleaner trying to destroy old attachment with id '" + id + "', success=" + (removed != null));
      }
    }
  }

  /**
   * Collects all inner attachments that have no aliases and no active cached entries.
   */
  protected void collectInnerAttachments() {
    final List<Guid> garbage = new ArrayList<Guid>();

    for (final Map.Entry<Guid, InnerAttachment> entry : m_innerAttachments.entrySet()) {
      final InnerAttachment a = entry.getValue();
      // Orphans are inner attachments with no alias and no cache entry referring to their id.
      if (a.getAliases().isEmpty() && (m_cache == null || !m_cache.containsSecondary(a.getId()))) {
        garbage.add(entry.getKey());
      }
    }

    for (final Guid id : garbage) {
      // Lookup in m_innerAttachments map - might already be deleted (by the destroyer thread)
      InnerAttachment a = m_innerAttachments.get(id);

      if (a != null) {
        // destroyInnerAttachment repeats the checks under the lock, so an attachment aliased since
        // the scan, or in use, survives.
        final boolean success = destroyInnerAttachment(a, false);
        if (s_log.isTraceEnabled()) {
          s_log.trace("AttachmentManager.Cleaner trying to destroy old inner attachment with id=" + id + ", success=" + success);
        }
      }
    }
  }

  protected void collectAll() {
    s_log.trace("Collecting all attachments");

    // Aliases are dropped without updating the inner alias sets, which is possible because the
    // destroys below are forced.
    m_attachments.clear();
    if (m_cache != null) {
      // Eviction puts the items on the destroyer queue, but the forced loop below destroys them
      // anyway.
      m_cache.evictAllItems();
    }

    // dispose of all the inner attachments
    for (final Guid id : m_innerAttachments.keySet()) {
      InnerAttachment a = m_innerAttachments.get(id);

      if (a != null) {
        destroyInnerAttachment(a, true);
      }
    }
  }

  private SecretKey getKey() {
    if (!m_useEncryption) {
      return null;
    }
    // Rotation is lazy: the first stream created more than 43,200,000 ms (twelve hours) after the
    // last key was generated triggers a new key, while earlier streams keep the key they were
    // given.
    final long timeSinceLastKeyRotation = System.currentTimeMillis() - m_keyCreationTimestamp.getTime();
    if (timeSinceLastKeyRotation > 12 * 60 * 60 * 1000) {
      rotateEncryptionKey();
    }
    return m_key;
  }

  private void rotateEncryptionKey() {
    m_keyCreationTimestamp = new Date();
    m_key = m_keyGen.generateKey();
  }

  /**
   * Every call creates a new alias with its own id; callers hold the inner attachment's lock.
   */
  private AttachmentImpl createAlias(InnerAttachment attachment) {
    AttachmentImpl aliasedAttachment = new AttachmentImpl(attachment, this);
    Guid aliasId = aliasedAttachment.getId();
    // Update the timestamp before the alias is added to the map, so that the
    // Cleaner does not see a stale timestamp for it
    aliasedAttachment.updateTimestamp();
    // The alias id joins the inner attachment's set before the alias is published in the map, so
    // the orphan check never sees a reachable alias missing from that set.
    attachment.addAlias(aliasId);
    m_attachments.put(aliasId, aliasedAttachment);
    if (s_log.isTraceEnabled()) {
      s_log.trace("Created alias " + aliasId + " for inner attachment " + aliasedAttachment);
    }
    return aliasedAttachment;
  }
}
