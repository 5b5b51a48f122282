package com.tortenex.server.util.sql;

import com.tortenex.logging.LogManager;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.Logger;

/**
 * A class to cache an SQL connection per userName.
 */
public final class KerberosConnectionCache {

  private static final String CLASS = KerberosConnectionCache.class.getName();
  private static Logger s_log = LogManager.getLogger(CLASS);

  private final String m_cacheName;
  /**
   * Each user's list is ordered oldest first, because push appends at the tail with the current
   * time.
   */
  private final HashMap<String, LinkedList<CachedConnection>> m_cachedConnections;
  private final long m_expirationTimeMillis;
  /**
   * Stays null when expiry is disabled. destroy relies on this to pick how the cache is emptied.
   */
  private KerberosConnectionCacheCleanerThread m_cleaner;
  /**
   * Makes the "nothing expired" trace message appear once per idle stretch instead of every
   * minute.
   */
  private boolean m_logNextNoOperationMessage;

  /**
   * Creates a Kerberos connection cache. Takes an cacheName parameter and a integer parameter <em>expirationTime</em>,
   * which
   * controls how long a kerberos connection is allowed to remain unused in the cache before being
   * expired. A thread is started to remove old connections. If the expirationTime period is set to
   * 0 or negative meaning no expiration, no thread is started.
   * 
   * @param cacheName the name of the cache for logging purposes.
   * @param expirationTime the maximum number of seconds to keep an unused connection in the cache.
   */
  public KerberosConnectionCache(String cacheName, int expirationTime) {

    s_log.debug("Creating " + getClass().getSimpleName() + " " + cacheName
        + " with expiration time " + expirationTime + " seconds");
    m_cacheName = cacheName;
    m_cachedConnections = new HashMap<String, LinkedList<CachedConnection>>();

    // The long literal avoids int overflow. Any expirationTime above 2147483 seconds would wrap if
    // multiplied as an int.
    m_expirationTimeMillis = expirationTime * 1000L; // Converts seconds to ms
    if (expirationTime > 0) {
      // Create and start the kerberos connection cache cleaner thread
      m_cleaner = new KerberosConnectionCacheCleanerThread();
      m_cleaner.start();

    } else {
      s_log.debug(getClass().getSimpleName() + " thread not started, connections will not time out");
    }
  }

  public void destroy() {

    if (m_cleaner != null) { // If there is a cleaner thread in the cache, make it die and join it
      // The cleaner empties the whole cache on its way out. Joining therefore guarantees the cache
      // is empty when destroy returns.
      m_cleaner.interrupt();
      try {
        m_cleaner.join();
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        expireAllConnections();
      }
      m_cleaner = null;
    } else { // There's no cleaner thread in the cache, make the cache empty instead
      // Without a cleaner thread nothing else would close the cached connections.
      expireAllConnections();
    }
  }

  public String getCacheName() {
    return m_cacheName;
  }

  public void push(Connection connection, String userName, String password) {
    synchronized (m_cachedConnections) {
      if (s_log.isTraceEnabled()) {
        s_log.trace("Adding connection " + connection + " to " + m_cacheName + " cache");
      }

      // Each push wraps the connection anew, so its timestamp restarts at push time.
      LinkedList<CachedConnection> list = m_cachedConnections.get(userName);
      if (list == null) {
        list = new LinkedList<CachedConnection>();
        m_cachedConnections.put(userName, list);
      }

      CachedConnection cachedConnection = new CachedConnection(connection, password);
      list.addLast(cachedConnection);
    }
  }

  public Connection pop(String userName, String password) {
    synchronized (m_cachedConnections) {
      LinkedList<CachedConnection> list = m_cachedConnections.get(userName);
      if (list == null || list.size() == 0) {
        if (s_log.isTraceEnabled()) {
          s_log.trace("No cached Kerberos connection for user " + userName + " in " + m_cacheName);
        }
        return null;
      }

      // Taken from the tail, so the most recently returned connection is reused first and the
      // oldest ones are left to expire. Only a connection opened with the same password is reused.
      CachedConnection cachedConnection = null;
      for (Iterator<CachedConnection> iter = list.descendingIterator(); iter.hasNext();) {
        CachedConnection candidate = iter.next();
        if (Objects.equals(candidate.getPassword(), password)) {
          iter.remove();
          cachedConnection = candidate;
          break;
        }
      }
      if (cachedConnection == null) {
        if (s_log.isTraceEnabled()) {
          s_log.trace("No cached Kerberos connection for user " + userName + " in " + m_cacheName);
        }
        return null;
      }
      if (s_log.isTraceEnabled()) {
        s_log.trace("Removing connection " + cachedConnection.getConnection() + " from " + m_cacheName
            + " cache");
      }

      // Age is not checked here. A connection past its expiration time can still be returned until
      // the cleaner's next pass.
      return cachedConnection.getConnection();
    }
  }

  public void clear() {
    expireAllConnections();
  }

  private void expireAllConnections() {
    synchronized (m_cachedConnections) {
      if (s_log.isTraceEnabled()) {
        s_log.trace("Expiring all connections in the " + m_cacheName + " cache");
      }

      // The lists are emptied but their map entries are kept.
      for (LinkedList<CachedConnection> list : m_cachedConnections.values()) {
        while (list.size() > 0) {
          CachedConnection cachedConnection = list.removeFirst();
          closeConnection(cachedConnection);
        }
      }

      m_logNextNoOperationMessage = true; // Since we have cleared the cache, we can allow logging again
    }

    if (s_log.isTraceEnabled()) {
      s_log.trace("...finished expiring all connections in " + m_cacheName + " cache");
    }
  }

  private void expireConnections() {
    int connectionsExpired = 0;
    synchronized (m_cachedConnections) {
      // Read once, so every entry in this pass is judged against the same instant.
      long now = System.currentTimeMillis();
      Iterator<Map.Entry<String, LinkedList<CachedConnection>>> iter = m_cachedConnections
          .entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, LinkedList<CachedConnection>> entry = iter.next();
        LinkedList<CachedConnection> list = entry.getValue();
        while (list.size() > 0) {
          CachedConnection cachedConnection = list.getFirst();
          // A connection exactly m_expirationTimeMillis old is kept. Later entries in the list are
          // newer, so the scan stops at the first one kept.
          if (now - cachedConnection.getTimestamp() > m_expirationTimeMillis) {
            list.removeFirst();
            closeConnection(cachedConnection);
            ++connectionsExpired;
          } else {
            if (s_log.isDebugEnabled()) {
              s_log.debug("Oldest remaining connection: " + cachedConnection);
            }
            break;
          }
        }

        // Do not keep the entry for the userName in the hash map when the cached connections are gone.
        if (list.size() == 0) {
          // Removal goes through the iterator, because removing from the map directly while
          // iterating would throw ConcurrentModificationException.
          iter.remove();
        }
      }
    }

    if (connectionsExpired > 0) {
      if (s_log.isTraceEnabled()) {
        s_log.trace("Expired " + connectionsExpired + " connection" + (connectionsExpired > 1 ? "s" : "")
            + " in " + m_cacheName + " cache");
      }

      m_logNextNoOperationMessage = true; // We have expired some, we're allowed to log again
    } else if (m_logNextNoOperationMessage) {
      if (s_log.isTraceEnabled()) {
        s_log.trace("Did not expire any connections in " + m_cacheName + " cache");
      }
      m_logNextNoOperationMessage = false; // until expirations happens again, don't keep logging this message
    }
  }

  private void closeConnection(CachedConnection cachedConnection) {
    if (s_log.isTraceEnabled()) {
      s_log.trace("Expired cached connection " + cachedConnection + " in " + m_cacheName + " cache");
    }
    closeConnection(cachedConnection.getConnection());
  }

  private void closeConnection(Connection connection) {
    try {
      // Close failures are ignored, so one bad connection cannot stop expiry of the rest.
      connection.close();
    } catch (Exception e) {
    }
  }

  /**
   * Equality and hash follow the wrapped connection, with null treated as unequal to everything
   * except the same instance.
   */
  private static class CachedConnection {
    private final Connection m_connection;
    private final String m_password;
    private long m_timestamp;

    public CachedConnection(Connection connection, String password) {
      m_connection = connection;
      m_password = password;
      updateTimestamp();
    }

    public Connection getConnection() {
      return m_connection;
    }

    public String getPassword() {
      return m_password;
    }

    public synchronized void updateTimestamp() {
      m_timestamp = System.currentTimeMillis();
    }

    public synchronized long getTimestamp() {
      return m_timestamp;
    }

    public synchronized long getAge() {
      return System.currentTimeMillis() - m_timestamp;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof CachedConnection)) {
        return false;
      }
      return m_connection != null && m_connection.equals(((CachedConnection) obj).m_connection);
    }

    @Override
    public int hashCode() {
      return m_connection == null ? 0 : m_connection.hashCode();
    }

    @Override
    public String toString() {
      return CachedConnection.class.getName() + "[age=" + getAge() + ", connection="
          + m_connection + "]";
    }
  }

  /**
   * KerberosConnectionCacheCleanerThread is a simple background thread which expires old
   * kerberos connections
   */
  private class KerberosConnectionCacheCleanerThread extends Thread {

    private static final long SLEEP_TIME_MILLIS = 60 * 1000; // Once per minute
    /**
     * This equals priority 3.
     */
    private static final int CLEANER_THREAD_PRIORITY = Thread.MIN_PRIORITY + 2;
    private final String m_threadName;

    public KerberosConnectionCacheCleanerThread() {

      this.setPriority(CLEANER_THREAD_PRIORITY);
      // Example: "Thread-7:KerberosConnectionCacheCleaner:mycache".
      m_threadName = getName() + ":KerberosConnectionCacheCleaner" + ":" + m_cacheName;
      this.setName(m_threadName);
      s_log.trace("Creating KerberosConnectionCacheCleaner thread '" + m_threadName
          + "' with sleep time " + (SLEEP_TIME_MILLIS / 1000) + " seconds");
    }

    @Override
    public void run() {
      String tsi = LogManager.getThreadSpecificInfo();
      LogManager.setThreadSpecificInfo("*KerberosConnectionCacheCleaner:" + m_cacheName + "*");
      s_log.trace("KerberosConnectionCacheCleaner thread '" + m_threadName + "' started");
      try {
        boolean exitFlag = false;
        // Both checks are needed. An interrupt during sleep raises the exception, while one
        // arriving during expireConnections only sets the flag tested here.
        while (!exitFlag && !isInterrupted()) {
          try {
            sleep(SLEEP_TIME_MILLIS);
            expireConnections();
          } catch (InterruptedException ex) {
            s_log.debug("KerberosConnectionCacheCleaner thread '" + m_threadName + "' interrupted");
            exitFlag = true;
          }
        }

        // Runs only on a normal exit from the loop, which is what destroy waits for.
        expireAllConnections();
      } catch (RuntimeException ex) {
        // A RuntimeException ends the thread without emptying the cache, and no further expiry
        // passes run.
        s_log.error("Unexpected error, exiting thread", ex);
      } finally {
        s_log.trace("KerberosConnectionCacheCleaner thread '" + m_threadName + "' exiting");
        LogManager.setThreadSpecificInfo(tsi);
      }
    }
  }
}
