package com.tortenex.server.util.sql;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.CronSchedule;
import com.tortenex.server.util.Scheduler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.Logger;

/**
 * Tracks a bounded set of database connections and hands out idle ones. A connection counts as
 * active whenever it is registered but not sitting in the idle queue.
 */
class InternalConnectionPool {
	private static Logger s_log = LogManager.getLogger(InternalConnectionPool.class.getName());

	/**
	 * Configuration properties
	 */
	private final String m_name;
	private final int m_minConnections;
	private final int m_maxConnections;
	/**
	 * Held in milliseconds. The constructor converts from seconds and getConnectionTimeout
	 * converts back.
	 */
	private final long m_connectionTimeoutMillis;

	/**
	 * Every registered connection is in this set, idle or acquired. Idle ones are also queued in
	 * m_idleQueue, so the set is always at least as large as the queue.
	 */
	private final HashSet<Connection> m_connections;
	/**
	 * Entries are kept oldest first, so the expirer can stop at the first entry that has not timed
	 * out.
	 */
	private final ArrayBlockingQueue<IdleConnection> m_idleQueue;

	/**
	 * The lock is fair, so queued writers are served in arrival order and a stream of readers
	 * cannot starve them.
	 */
	private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock(true);
	private final ReentrantReadWriteLock.ReadLock m_readLock = m_lock.readLock();
	private final ReentrantReadWriteLock.WriteLock m_writeLock = m_lock.writeLock();

	private final Scheduler m_scheduler;

	private boolean m_destroyed = false;

	public InternalConnectionPool(String name, int minConnections, int maxConnections, long connectionTimeoutSeconds,
			boolean fairnessPolicy) {
		m_name = name;
		m_minConnections = minConnections;
		m_maxConnections = maxConnections;
		// For example, 300 seconds is stored as 300000 ms.
		m_connectionTimeoutMillis = connectionTimeoutSeconds * 1000; // Convert seconds to ms
		m_connections = new HashSet<>();
		// The capacity is fixed at 1000. Any offer beyond it closes and unregisters the
		// connection. fairnessPolicy decides whether threads blocked in acquire are served in FIFO
		// order.
		m_idleQueue = new ArrayBlockingQueue<>(1000, fairnessPolicy);
		m_scheduler = new Scheduler();

		// Runs expireConnections about once a minute until destroy cancels the scheduler.
		m_scheduler.schedule(CronSchedule.MINUTELY, new Expirer());
	}

	public void destroy() {
		s_log.debug("Destroying internal connection pool " + toString());

		// Set before waiting for the lock, so that calls that check the flag fail from this point
		// on.
		m_destroyed = true;

		try {
			/*
			 * The write lock makes us wait for writers that are already inside a critical
			 * section. tryLock() bounds the wait so that destroying never deadlocks; if the lock
			 * cannot be obtained, the connections are expired anyway.
			 */
			m_writeLock.tryLock(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		// Cancelled before the connections are closed, so the Expirer does not start another pass
		// during teardown.
		m_scheduler.cancel();

		expireAllConnections();

		s_log.debug("Destroyed internal connection pool " + toString());

		// Touch and let go
		if (m_writeLock.isHeldByCurrentThread()) {
			// Unlock only when tryLock succeeded. Unlocking a lock this thread does not hold
			// throws IllegalMonitorStateException.
			m_writeLock.unlock();
		}
	}

	public String getName() {
		return m_name;
	}

	/**
	 * Returns the maximum number of seconds that an unused database connection is retained.
	 */
	public long getConnectionTimeout() {
		// Example: 300000 ms is reported as 300.
		return m_connectionTimeoutMillis / 1000;
	}

	public int getMinConnections() {
		return m_minConnections;
	}

	public int getMaxConnections() {
		return m_maxConnections;
	}

	public int size() {
		m_readLock.lock();
		try {
			if (m_destroyed) {
				throw new IllegalStateException("Data source is destroyed");
			}
			return m_connections.size();
		} finally {
			m_readLock.unlock();
		}
	}

	public int getActiveCount() {
		m_readLock.lock();
		try {
			if (m_destroyed) {
				throw new IllegalStateException("Data source is destroyed");
			}
			// Acquired connections stay in m_connections but leave the queue, so the difference
			// gives the active count.
			return m_connections.size() - m_idleQueue.size();
		} finally {
			m_readLock.unlock();
		}
	}

	public int getIdleCount() {
		m_readLock.lock();
		try {
			if (m_destroyed) {
				throw new IllegalStateException("Data source is destroyed");
			}
			return m_idleQueue.size();
		} finally {
			m_readLock.unlock();
		}
	}

	/**
	 * Registers a connection with the internal pool and marks it as idle.
	 * 
	 * @throws IllegalStateException Thrown if the internal connection pool is already destroyed.
	 * @throws IllegalArgumentException Thrown if the connection is null or already registered.
	 */
	public void addIdle(Connection connection) {
		m_writeLock.lock();
		try {
			if (m_destroyed) {
				throw new IllegalStateException("Data source is destroyed");
			}

			if (m_connections.contains(connection)) {
				throw new IllegalArgumentException("Internal pool already contains connection");
			}

			// Register the connection
			m_connections.add(connection);

			// Mark the connection as idle
			IdleConnection idleConnection = new IdleConnection(connection, new QueueData());
			// When the queue is full, the connection is closed and unregistered instead, and the
			// caller gets no exception.
			if (m_idleQueue.offer(idleConnection)) {
				s_log.trace("Idle connection added to the internal pool");
			} else {
				s_log
						.trace("Idle connection could not be added to the internal pool, because the idle queue is full");
				discardConnection(connection);
			}
		} finally {
			m_writeLock.unlock();
		}
	}

	/**
	 * Registers an active database connection with the internal pool.
	 * 
	 * <p>
	 * This method does not depend on the connection being in the idle queue.
	 * </p>
	 * 
	 * @throws IllegalStateException Thrown if the internal connection pool is already destroyed.
	 * @throws IllegalArgumentException Thrown if the connection is already registered with the
	 *             internal connection pool. If the connection has been removed from the pool, it may
	 *             be added again.
	 */
	public void addActive(Connection connection) {
		m_writeLock.lock();
		try {
			if (m_destroyed) {
				throw new IllegalStateException("Data source is destroyed");
			}

			if (m_connections.contains(connection)) {
				throw new IllegalArgumentException("Internal pool already contains connection");
			}

			s_log.trace("Adding active connection to internal pool");

			m_connections.add(connection);
		} finally {
			m_writeLock.unlock();
		}
	}

	/**
	 * Removes the connection from the managed connection pool. Removal is allowed only for
	 * registered connections that are currently acquired.
	 * 
	 * <p>
	 * Once a connection is removed from the pool, it will no longer be replaced. It is thus the
	 * responsibility of the user to replace the connection if needed.
	 * </p>
	 * 
	 * @throws IllegalStateException Thrown if the internal connection pool is already destroyed.
	 * @throws IllegalArgumentException Thrown if the connection is not already registered, or if it
	 *             is idle or available for acquiring.
	 */
	public void remove(Connection connection) {
		m_writeLock.lock();
		try {
			if (m_destroyed) {
				throw new IllegalStateException("Data source is destroyed");
			}

			// The probe compares by connection only, so it matches the queued entry whatever its
			// QueueData. A null connection fails here with IllegalArgumentException.
			if (m_idleQueue.contains(new IdleConnection(connection))) {
				throw new IllegalArgumentException(
						"Cannot remove non-acquired connection from internal pool");
			}

			if (!m_connections.remove(connection)) {
				throw new IllegalArgumentException(
						"Cannot remove foreign connection from internal pool");
			}
		} finally {
			m_writeLock.unlock();
		}
	}

	/**
	 * Replaces an acquired connection with a new active connection.
	 * 
	 * @throws IllegalStateException Thrown if the internal connection pool is already destroyed.
	 * @throws IllegalArgumentException Thrown if the old connection is idle or not registered, or
	 *             if the new connection is already registered.
	 */
	public void replace(Connection oldConnection, Connection newConnection) {
		m_writeLock.lock();
		try {
			if (m_destroyed) {
				throw new IllegalStateException("Data source is destroyed");
			}

			if (m_idleQueue.contains(new IdleConnection(oldConnection))) {
				throw new IllegalArgumentException(
						"Cannot remove non-acquired connection from internal pool");
			}

			if (!m_connections.remove(oldConnection)) {
				throw new IllegalArgumentException(
						"Cannot remove foreign connection from internal pool");
			}

			if (m_connections.contains(newConnection)) {
				m_connections.add(oldConnection);
				throw new IllegalArgumentException("Internal pool already contains connection");
			}

			s_log.trace("Adding active connection to internal pool");

			m_connections.add(newConnection);
		} finally {
			m_writeLock.unlock();
		}
	}

	/**
	 * Releases a database connection and returns it to the internal pool.
	 * 
	 * @throws IllegalStateException Thrown if the internal connection pool is already destroyed.
	 * @throws IllegalArgumentException Thrown if the connection is not already registered.
	 */
	public void release(Connection connection) {
		m_writeLock.lock();
		try {
			if (m_destroyed) {
				throw new IllegalStateException("Data source is destroyed");
			}

			if (!m_connections.contains(connection)) {
				throw new IllegalArgumentException(
						"Cannot release foreign connection to internal pool");
			}

			s_log.trace("Releasing idle connection to internal pool");

			// A fresh QueueData restarts the idle age, so expiry measures time since release, not
			// since the connection was opened.
			IdleConnection idleConnection = new IdleConnection(connection, new QueueData());
			if (m_idleQueue.offer(idleConnection)) {
				s_log.trace("Idle connection added to the internal pool");
			} else {
				s_log
						.debug("Idle connection could not be added to the internal pool, because the idle queue is full");
				discardConnection(connection);
			}
		} finally {
			m_writeLock.unlock();
		}
	}

	/**
	 * Acquires a database connection from the internal pool.
	 * 
	 * @throws IllegalStateException Thrown if the internal connection pool is already destroyed.
	 */
	public Connection acquire(long timeoutSeconds) {
		// No lock is held while waiting. If acquire held the read lock during a blocking poll,
		// release, which needs the write lock to queue a connection, could not proceed.
		if (m_destroyed) {
			throw new IllegalStateException("Data source is destroyed");
		}

		try {
			// Returns null when nothing becomes idle within the timeout. A zero or negative
			// timeout does not wait.
			IdleConnection idleConnection = m_idleQueue.poll(timeoutSeconds, TimeUnit.SECONDS);
			// The connection stays registered, which is what makes it count as active.
			return idleConnection != null ? idleConnection.getConnection() : null;
		} catch (InterruptedException e) {
			// An interrupt returns null like a timeout, with the interrupt status restored.
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * Tries to acquire a database connection from the internal pool. The method will not block, but
	 * instead return immediately.
	 * 
	 * @throws IllegalStateException Thrown if the internal connection pool is already destroyed.
	 */
	public Connection tryAcquire() {
		if (m_destroyed) {
			throw new IllegalStateException("Data source is destroyed");
		}

		IdleConnection idleConnection = m_idleQueue.poll();
		return idleConnection != null ? idleConnection.getConnection() : null;
	}

	/**
	 * Terminates access to the connection and removes it from the managed connection pool.
	 */
	private void discardConnection(Connection connection) {
		// Every caller holds the write lock, because m_connections is a plain HashSet.
		m_connections.remove(connection);
		ConnectionUtil.close(connection, null, null);
	}

	/**
	 * Expires all idle database connections.
	 */
	public void expireAllIdleConnections() {
		m_writeLock.lock();
		try {
			ArrayList<IdleConnection> idleConnections = new ArrayList<>();
			m_idleQueue.drainTo(idleConnections);

			for (IdleConnection idleConnection : idleConnections) {
				discardConnection(idleConnection.getConnection());
			}
		} finally {
			m_writeLock.unlock();
		}
	}

	private void expireAllConnections() {
		s_log.trace("Expiring all connections");

		// This closes acquired connections too, not only idle ones.
		for (Connection connection : m_connections) {
			ConnectionUtil.close(connection, null, null);
		}

		m_connections.clear();
		m_idleQueue.clear();

		s_log.trace("Expired all connections");
	}

	private void expireConnections() {
		if (s_log.isTraceEnabled()) {
			s_log.trace("Expiring timed-out connections for internal connection pool " + toString());
		}

		m_writeLock.lock();
		try {
			/* 
			 * Fetch all the idle connections from the queue and keep them in a local queue.
			 * This also removes all the idle connections from the queue. The ones that are kept
			 * will be reinserted once they've been examined.
			 */
			LinkedList<IdleConnection> acquiredConnections = new LinkedList<>();
			IdleConnection idleConnection;
			// Draining the queue under the write lock means release and addIdle cannot queue
			// entries during the pass. acquire can only find the queue empty.
			while ((idleConnection = m_idleQueue.poll()) != null) {
				acquiredConnections.addLast(idleConnection);
			}

			if (s_log.isTraceEnabled()) {
				s_log.trace("Acquired #" + acquiredConnections.size() + " connection"
						+ (acquiredConnections.size() > 1 ? "s" : "") + " to check for expiration");
			}

			// Expire those connections which must be removed
			int expiredConnections = 0;

			/*
			 * Connections are queued in FIFO order, so the oldest connections are examined and
			 * closed first.
			 */
			try {
				if (s_log.isTraceEnabled()) {
					s_log.trace("Keeping at least #" + m_minConnections + " connection"
							+ (m_minConnections > 1 ? "s" : ""));
				}

				// The count includes acquired connections. With min 2, five registered connections
				// and three idle ones all timed out, all three idle ones are closed and the loop
				// stops at size 2.
				while (m_connections.size() > m_minConnections) {
					// Throws NoSuchElementException once every drained entry has been examined.
					// That exception is the normal exit when fewer idle entries exist than
					// connections above the minimum.
					idleConnection = acquiredConnections.removeFirst();
					QueueData data = idleConnection.getQueueData();

					// A pool above m_maxConnections is shrunk regardless of age. Otherwise an
					// entry expires once its idle age reaches the timeout.
					if (m_connections.size() > m_maxConnections
							|| data.getAgeMillis() >= m_connectionTimeoutMillis) {
						Connection connection = idleConnection.getConnection();
						if (s_log.isTraceEnabled()) {
							s_log.trace("Expiring connection " + connection + " (age = "
									+ data.getAgeSeconds() + " s)");
						}
						discardConnection(connection);
						expiredConnections++;
					} else {
						/*
						 * The oldest connection is not expired, which means that there are no more
						 * expired connections.
						 */
						if (!m_idleQueue.offer(idleConnection)) {
							Connection connection = idleConnection.getConnection();
							if (s_log.isTraceEnabled()) {
								s_log.trace("Examined connection " + connection
										+ " could not be put back into the idle queue, "
										+ "because the idle queue is full");
							}
							discardConnection(connection);
							expiredConnections++;
						}
						// The younger entries are still in acquiredConnections and are offered
						// after this one, so the queue keeps its oldest-first order.
						break;
					}
				}
			} catch (NoSuchElementException e) {
			}

			/*
			 * Re-insert the remaining connections. Those that no longer fit into the idle queue
			 * are discarded.
			 */
			Iterator<IdleConnection> iterator = acquiredConnections.iterator();

			// Puts back the entries that were not examined. An entry that does not fit is closed
			// and counted as expired.
			while (iterator.hasNext()) {
				idleConnection = iterator.next();

				if (!m_idleQueue.offer(idleConnection)) {
					// The connection could not be reinserted
					Connection connection = idleConnection.getConnection();
					if (s_log.isTraceEnabled()) {
						s_log.trace("Examined connection " + connection
								+ " could not be put back into the idle queue, "
								+ "because the idle queue is full");
					}
					discardConnection(connection);
					expiredConnections++;
				}
			}

			if (s_log.isTraceEnabled()) {
				s_log.trace("Expired #" + expiredConnections + " connections from internal connection pool "
						+ toString());
			}
		} finally {
			m_writeLock.unlock();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append(m_name);
		sb.append("[");

		// After destroy, size() and the counters throw, so fixed values are printed instead.
		if (!m_destroyed) {
			// Holding the read lock across the reads keeps writers from changing the set between
			// them. Re-entering the read lock inside size() and the other getters is allowed.
			m_readLock.lock();
			try {
				sb.append("size=");
				sb.append(size());
				sb.append(", idleCount=");
				sb.append(getIdleCount());
				sb.append(", activeCount=");
				sb.append(getActiveCount());
				sb.append(", minConnections=");
				sb.append(m_minConnections);
				sb.append(", maxConnections=");
				sb.append(m_maxConnections);
				sb.append(", connectionTimeout=");
				sb.append(getConnectionTimeout());
				sb.append(", destroyed=false");
			} finally {
				m_readLock.unlock();
			}
		} else {
			sb.append("size=0, idleCount=0, activeCount=0");
			sb.append(", minConnections=");
			sb.append(m_minConnections);
			sb.append(", maxConnections=");
			sb.append(m_maxConnections);
			sb.append(", connectionTimeout=");
			sb.append(getConnectionTimeout());
			sb.append(", destroyed=true");

		}

		sb.append("]");

		return sb.toString();
	}

	/**
	 * Records when a connection entered the idle queue. Its age is measured from that moment.
	 */
	private static class QueueData {
		private static final String CLASS = QueueData.class.getName();

		private final long m_birthTime;

		public QueueData() {
			m_birthTime = System.currentTimeMillis();
		}

		public synchronized long getAgeMillis() {
			return System.currentTimeMillis() - m_birthTime;
		}

		public synchronized long getAgeSeconds() {
			// Integer division truncates, so 125900 ms gives 125 seconds.
			return (System.currentTimeMillis() - m_birthTime) / 1000;
		}

		@Override
		public String toString() {
			return CLASS + "[age=" + getAgeSeconds() + "]";
		}
	}

	/**
	 * Queue entry pairing a connection with its enqueue time. Equality and hash use only the
	 * connection.
	 */
	private static class IdleConnection {
		private final Connection m_connection;
		private final QueueData m_queueData;

		/**
		 * Creates a lookup probe with null queue data. It must never be queued, because
		 * expireConnections reads the queue data of every entry.
		 */
		public IdleConnection(Connection connection) {
			if (connection == null) {
				throw new IllegalArgumentException("The connection argument is null");
			}

			m_connection = connection;
			m_queueData = null;
		}

		public IdleConnection(Connection connection, QueueData queueData) {
			if (connection == null) {
				throw new IllegalArgumentException("The connection argument is null");
			}

			if (queueData == null) {
				throw new IllegalArgumentException("The queue data argument is null");
			}

			m_connection = connection;
			m_queueData = queueData;
		}

		public Connection getConnection() {
			return m_connection;
		}

		public QueueData getQueueData() {
			return m_queueData;
		}

		@Override
		public int hashCode() {
			return m_connection.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			return o != null && o instanceof IdleConnection
					&& m_connection.equals(((IdleConnection) o).m_connection);
		}
	}

	/**
	 * This scheduled task is responsible for expiring timed out connections.
	 */
	private class Expirer implements Runnable {
		public Expirer() {
		}

		@Override
		public void run() {
			// The pool thread's previous logging context is saved here and restored in finally.
			String tsi = LogManager.getThreadSpecificInfo();
			LogManager.setThreadSpecificInfo("*Expirer*");
			try {
				expireConnections();
			} catch (Exception e) {
				// Catching everything keeps one failed pass from affecting the schedule. The next
				// minute simply tries again.
				s_log.error("Unexpected error expiring connections", e);
			} finally {
				LogManager.setThreadSpecificInfo(tsi);
			}
		}
	}

}
