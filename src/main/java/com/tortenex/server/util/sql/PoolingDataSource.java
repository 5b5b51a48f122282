/*
 * Wraps a JDBC driver as a data source that either pools connections or, when the maximum
 * connection count is not positive, opens a fresh driver connection for each request. init loads
 * the driver, builds the InternalConnectionPool, optionally starts background verification
 * executors, pre-creates the minimum idle connections and registers an MXBean; destroy undoes this
 * and cannot be followed by another init. getConnection takes an idle connection, creates one, or
 * waits, then wraps it in a PooledConnection tracked in m_wrappedConnections until
 * returnConnection hands it back. A fair read/write lock separates the lifecycle calls init and
 * destroy (write lock) from all other operations (read lock), while the m_wrappedConnections
 * monitor guards the wrapper set, the high-water mark and the count of connections still being
 * created.
 */
package com.tortenex.server.util.sql;

import com.tortenex.logging.LogManager;
import com.tortenex.logging.TroubleshootingBundleGenerator;
import com.tortenex.server.jaas.util.AutoCallbackHandler;
import com.tortenex.server.monitoring.DataSourceMXBeanImpl;
import com.tortenex.server.monitoring.TortenexObjectNamingStrategy;
import com.tortenex.server.util.StringUtil;

import java.lang.management.ManagementFactory;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import net.sf.log4jdbc.log.slf4j.Slf4jSpyLogDelegator;
import net.sf.log4jdbc.sql.jdbcapi.ConnectionSpy;

import oracle.jdbc.driver.OracleConnection;

import org.apache.logging.log4j.Logger;

/**
 * Wrapper for a JDBC connection pool. This class is not the same as
 * {@link java.sql.Driver}. It is a wrapper for the JDBC connection pool.
 */

public class PoolingDataSource extends AbstractDataSource implements ConnectionPool {

	private static Logger s_log = LogManager.getLogger(PoolingDataSource.class.getName());

	public static final long DEFAULT_CONNECTION_TIMEOUT_SECONDS = 600;

	public static final PoolingScheme DEFAULT_POOLING_SCHEME = PoolingScheme.WAIT;

	/**
	 * Settings for the pool itself that share m_properties with the driver properties;
	 * getPropertiesClone strips them so they never reach the driver.
	 */
	private static final String FAIRNESS_POLICY_PROPERTY_KEY = "tortenex.pooling.data.source.fairness.policy";

	/**
	 * Parsed by getImplicitStatementCacheSize and applied only when the configured driver class is
	 * the Oracle driver class.
	 */
	private static final String POOLING_DATA_SOURCE_IMPLICIT_STATEMENT_CACHE_SIZE = "tortenex.pooling.data.source.implicit.statement.cache.size";

	/**
	 * Read once in the constructor into m_dbLoggingEnabled, so changing it later has no effect on
	 * this instance.
	 */
	private static final String DB_LOGGING = "tortenex.db.logging";

	private final String m_name;
	private final String m_driverClass;
	private final String m_url;
	private final String m_username;
	private final String m_password;
	/**
	 * When non-null, connections are opened inside a JAAS login as a Kerberos Subject instead of
	 * passing user and password as driver properties.
	 */
	private final String m_kerberosLoginContextName;
	/**
	 * When true, getSubjectWithTGT performs a fresh JAAS login for every new connection instead of
	 * reusing the cached LoginContext.
	 */
	private final boolean m_refreshTGT;

	private final PoolingScheme m_poolingScheme;
	/**
	 * A positive value makes init build m_pool; zero or less leaves m_pool null and every
	 * connection is opened per request and closed on return.
	 */
	private final int m_maxConnections;
	/**
	 * Number of idle connections init pre-creates and reinit tops the pool back up to.
	 */
	private final int m_minConnections;
	private final long m_connectionTimeoutSeconds;

	private final boolean m_readOnly;
	private final boolean m_autoCommit;
	/**
	 * Executed as a statement by isConnectionAlive; an empty value skips this check.
	 */
	private final String m_pingCommand;
	/**
	 * Executed as a query by isConnectionAlive without reading the rows; an empty value skips this
	 * check.
	 */
	private final String m_pingQuery;
	private final List<String> m_initQueries;

	/**
	 * Used only by isConnectionAliveBackground, which reads every row of the result.
	 */
	private final String m_backgroundPingQuery;
	private final boolean m_verifyConnectionOnReturn;
	private final boolean m_verifyConnectionsPeriodically;
	private final int m_connectionVerificationIntervalSeconds;

	private final Properties m_properties;

	private final boolean m_mBeanEnabled;

	private final boolean m_dbLoggingEnabled;

	/**
	 * Counts getConnection calls that gave up waiting for a returned connection.
	 */
	private final AtomicInteger m_loginTimeouts = new AtomicInteger();
	/**
	 * Counts failures inside createAndInitConnection, including ones during init and reinit.
	 */
	private final AtomicInteger m_errors = new AtomicInteger();

	// Lock used during the data source lifecycle, i.e. to protect against
	// destroy() and reinit() being called at the same time.
	private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock(true);
	private final ReentrantReadWriteLock.ReadLock m_readLock = m_lock.readLock();
	private final ReentrantReadWriteLock.WriteLock m_writeLock = m_lock.writeLock();

	/**
	 * Created only when verify-on-return is enabled, so returning callers do not wait for the
	 * background ping.
	 */
	private ExecutorService m_executorService;

	/**
	 * Single-thread scheduler that runs ConnectionVerifier; it exists only when periodic
	 * verification is enabled.
	 */
	private ScheduledExecutorService m_scheduledExecutorService;

	// The following state fields should be protected using the write lock
	private boolean m_initialized = false;
	private boolean m_destroyed = false;
	/**
	 * Connections reserved but not yet added to m_pool; adding it to the pool size keeps
	 * concurrent callers from overshooting a limit. Example: max 10, pool size 9, one creation
	 * pending gives 10, so a second caller under WAIT waits instead of creating.
	 */
	private int m_connectionsDueToBeCreated = 0; // guarded by the m_wrappedConnections monitor
	private DriverWrapper m_driver;
	/**
	 * Null means pooling is disabled; most methods branch on this.
	 */
	private InternalConnectionPool m_pool;

	/**
	 * Set by registerMBean; unregisterMBean does nothing while it is null.
	 */
	private ObjectName m_objectName;

	// Pooled connections asks the pool to maintain this set
	private final Set<PooledConnection> m_wrappedConnections = Collections.synchronizedSet(new HashSet<>());

	/**
	 * High-water mark of m_wrappedConnections size, read and written only under that set's
	 * monitor.
	 */
	private int m_mostActiveCount = 0;

	/**
	 * Serialises JAAS logins and access to m_kerberosLoginContext across threads creating
	 * connections.
	 */
	private final Object m_kerberosLoginContextSyncLock = new Object();

	private LoginContext m_kerberosLoginContext;

	/**
	 * Only stores configuration; no driver is loaded and no connection is opened until init.
	 * initQueries and properties are copied, so later changes to the caller's objects are not
	 * seen, and a login timeout rejected by setLoginTimeout becomes an IllegalArgumentException.
	 */
	protected PoolingDataSource(final String name, final String driverClass, final String url, final String username, final String password,
			final PoolingScheme poolingScheme, final long connectionTimeOut, final int loginTimeout, final int minConnections,
			final int maxConnections, final boolean readOnly, final boolean autoCommit, final String pingCommand, final String pingQuery,
			final List<String> initQueries, final Properties properties, final String kerberosLoginContextName, final boolean refreshTGT,
			final boolean mBeanEnabled, final String backgroundPingQuery, final boolean verifyConnectionOnReturn,
			final boolean verifyConnectionsPeriodically, final int connectionVerificationIntervalSeconds) {

		m_username = username;
		m_password = password;

		m_name = name;
		m_driverClass = driverClass;
		m_url = url;
		m_poolingScheme = poolingScheme;
		m_connectionTimeoutSeconds = connectionTimeOut;
		try {
			setLoginTimeout(loginTimeout);
		} catch (final SQLException e) {
			throw new IllegalArgumentException("Illegal argument, loginTimeout cannot be " + loginTimeout, e);
		}
		m_minConnections = minConnections;
		m_maxConnections = maxConnections;
		m_readOnly = readOnly;
		m_autoCommit = autoCommit;
		m_pingCommand = pingCommand;
		m_pingQuery = pingQuery;

		m_initQueries = new ArrayList<String>();
		if (initQueries != null) {
			m_initQueries.addAll(initQueries);
		}

		m_properties = new Properties();
		if (properties != null) {
			m_properties.putAll(properties);
		}

		m_kerberosLoginContextName = kerberosLoginContextName;
		m_refreshTGT = refreshTGT;

		m_mBeanEnabled = mBeanEnabled;

		// Must come after m_properties is filled, since getDbLogging reads from it.
		m_dbLoggingEnabled = getDbLogging();

		m_backgroundPingQuery = backgroundPingQuery;
		m_verifyConnectionOnReturn = verifyConnectionOnReturn;
		m_verifyConnectionsPeriodically = verifyConnectionsPeriodically;
		m_connectionVerificationIntervalSeconds = connectionVerificationIntervalSeconds;
	}

	@Override
	public String getName() {
		return m_name;
	}

	public String getDriverClass() {
		return m_driverClass;
	}

	public String getUrl() {
		return m_url;
	}

	public String getUsername() {
		return m_username;
	}

	public String getPassword() {
		return m_password;
	}

	public String getKerberosLoginContextName() {
		return m_kerberosLoginContextName;
	}

	public boolean getRefreshTGT() {
		return m_refreshTGT;
	}

	/**
	 * Returns a fresh copy on each call, so createStandardConnection can add user and password
	 * entries without altering m_properties.
	 */
	private Properties getPropertiesClone() {
		final Properties props = (Properties) m_properties.clone();

		// Remove some known keys that are not JDBC connection properties
		props.remove(FAIRNESS_POLICY_PROPERTY_KEY);
		props.remove(POOLING_DATA_SOURCE_IMPLICIT_STATEMENT_CACHE_SIZE);
		props.remove(DB_LOGGING);

		return props;
	}

	/**
	 * Only the text true in any case, ignoring surrounding whitespace, enables logging; an absent
	 * key or any other value yields false.
	 */
	private boolean getDbLogging() {
		String dbLogging = m_properties.getProperty(DB_LOGGING);
		if (dbLogging != null) {
			dbLogging = dbLogging.trim();
		}
		return "true".equalsIgnoreCase(dbLogging);
	}

	/**
	 * Same parsing as getDbLogging; the result is passed to InternalConnectionPool as its fairness
	 * flag.
	 */
	private boolean getFairnessPolicy() {
		String fairnessPropertyValue = m_properties.getProperty(FAIRNESS_POLICY_PROPERTY_KEY);
		if (fairnessPropertyValue != null) {
			fairnessPropertyValue = fairnessPropertyValue.trim();
		}
		return "true".equalsIgnoreCase(fairnessPropertyValue);
	}

	/**
	 * Yields -1 when the property is absent, empty or not an integer; createAndInitConnection
	 * applies only values above zero, so 0 and negatives also leave implicit caching off. Example:
	 * 50 gives a statement cache of 50 per connection.
	 */
	private int getImplicitStatementCacheSize() {
		final String implicitStatementCacheSizeText = m_properties.getProperty(POOLING_DATA_SOURCE_IMPLICIT_STATEMENT_CACHE_SIZE);
		if (!StringUtil.isEmpty(implicitStatementCacheSizeText)) {
			try {
				return Integer.parseInt(implicitStatementCacheSizeText);
			} catch (final NumberFormatException e) {
				return -1;
			}
		} else {
			return -1; // use default
		}
	}

	public PoolingScheme getPoolingScheme() {
		return m_poolingScheme;
	}

	public long getConnectionTimeout() {
		return m_connectionTimeoutSeconds;
	}

	public int getMinConnections() {
		return m_minConnections;
	}

	public int getMaxConnections() {
		return m_maxConnections;
	}

	public boolean getAutoCommit() {
		return m_autoCommit;
	}
	
	public boolean getReadOnly() {
		return m_readOnly;
	}

	public String getPingCommand() {
		return m_pingCommand;
	}

	public String getPingQuery() {
		return m_pingQuery;
	}

	/**
	 * Returns a new array each time, so callers cannot alter the queries run on new connections.
	 */
	public String[] getInitQueries() {
		return m_initQueries.toArray(new String[m_initQueries.size()]);
	}

	/**
	 * Determine whether the data source is active, that is, it is initialized
	 * but not destroyed.
	 * 
	 * @return true if the data source is active (initialized but not destroyed)
	 */
	public boolean isActive() {
		m_readLock.lock();
		try {
			return m_initialized && ! m_destroyed;
		} finally {
			m_readLock.unlock();
		}
	}

	public boolean isInitialized() {
		m_readLock.lock();
		try {
			return m_initialized;
		} finally {
			m_readLock.unlock();
		}
	}

	public boolean isDestroyed() {
		m_readLock.lock();
		try {
			return m_destroyed;
		} finally {
			m_readLock.unlock();
		}
	}

	public void init() throws SQLException {
		init(true);
	}

	/**
	 * Runs under the write lock so no getConnection or reinit can see a half-built state. Each
	 * instance can be initialized once; if driver creation throws, m_initialized stays false and
	 * init may be called again.
	 */
	public void init(final boolean createIdleConnections) throws SQLException {
		m_writeLock.lock();
		try {
			if (m_initialized) {
				throw new IllegalStateException("The data source is already initialized");
			}
			if (m_destroyed) {
				throw new IllegalStateException("The data source is destroyed");
			}

			if (s_log.isDebugEnabled()) {
				s_log.debug("Initializing data source " + toString());
			}

			// initialize the driver
			m_driver = DriverWrapper.createDriver(m_driverClass);

			// set up connection pooling
			if (m_maxConnections > 0) {
				// Only built when pooling is enabled, so the verification executors below exist
				// only alongside a pool.
				m_pool = new InternalConnectionPool(m_name, m_minConnections, m_maxConnections, m_connectionTimeoutSeconds,
						getFairnessPolicy());
				if (m_verifyConnectionOnReturn) {
					s_log.debug("Connections will be verified when returned to the pool");
					// A cached pool adds threads as needed, so many simultaneous returns are
					// verified in parallel.
					m_executorService = Executors.newCachedThreadPool();
				}
				if (m_verifyConnectionsPeriodically) {
					s_log.debug("Connections will be verified periodically, with an interval of " + m_connectionVerificationIntervalSeconds + " seconds");
					m_scheduledExecutorService = Executors.newScheduledThreadPool(1);
					// The first run starts one interval after init, and each later run starts one
					// interval after the previous one ends.
					m_scheduledExecutorService.scheduleWithFixedDelay(new ConnectionVerifier(), m_connectionVerificationIntervalSeconds,
							m_connectionVerificationIntervalSeconds, TimeUnit.SECONDS);
				}
			}

			// If pooling is enabled, initialize the minimum number of idle connections
			if (m_minConnections > 0 && createIdleConnections) {
				s_log.trace("Creating " + m_minConnections + " idle database connections for data source '" + m_name + "'");
				int i = 0;
				try {
					while (i < m_minConnections) {
						final Connection connection = createAndInitConnection();
						m_pool.addIdle(connection);
						i++;
					}
				} catch (final SQLException e) {
					final String msg = "Could not create " + (m_pool.size() == 0 ? "any" : "all") + " idle database connections: " + m_minConnections
							+ " configured, " + m_pool.size() + " created";
					s_log.warn(msg, e);
				}
			}

			// Registration errors are only logged inside registerMBean, so they never make init
			// fail.
			if (m_mBeanEnabled) {
				registerMBean();
			}

			m_initialized = true;

			if (s_log.isDebugEnabled()) {
				s_log.debug("Initialized data source " + getName());
			}
		} finally {
			m_writeLock.unlock();
		}
	}

	/**
	 * Destroys the data source. This should only be called at server shutdown or
	 * upon updating the configuration in which case any ordinary active
	 * connections have to be discarded anyway
	 */
	public void destroy() {
		// Runs under the write lock, so it waits for callers still inside getConnection, including
		// those waiting for a connection. Afterwards returnConnection and the counters throw
		// IllegalStateException, and init cannot revive the instance.
		m_writeLock.lock();
		try {
			if (!m_initialized) {
				throw new IllegalStateException("Cannot destroy an uninitialized data source");
			}

			if (m_destroyed) {
				throw new IllegalStateException("The data source is already destroyed");
			}

			if (s_log.isDebugEnabled()) {
				s_log.debug("Destroying data source " + getName());
			}

			if (m_mBeanEnabled) {
				unregisterMBean();
			}

			if (m_scheduledExecutorService != null) {
				// shutdownNow cancels the periodic verifier and interrupts verification tasks that
				// are running.
				m_scheduledExecutorService.shutdownNow();
			}
			
			if (m_executorService != null) {
				m_executorService.shutdownNow();
			}

			// Set before the wrappers are closed and the pool destroyed, so isActive reports false
			// from here on.
			m_destroyed = true;

			s_log.trace("Closing connection wrappers for data source");

			// Wrapped connections tend to otherwise hold on to LOB's which
			// will break library redeployment, session renewal etc. Making
			// the closing explicit allows for accommodating this properly.
			for (final PooledConnection pooledConnection : m_wrappedConnections) {
				pooledConnection.closeInternal();
			}

			if (m_pool != null) {
				m_pool.destroy();
			}

			if (s_log.isTraceEnabled()) {
				s_log.trace("Destroyed data source " + getName());
			}
		} finally {
			m_writeLock.unlock();
		}
	}

	/**
	 * Builds the object name from the naming strategy and the data source name; a clash or any
	 * registration exception is logged and init continues without an MBean.
	 */
	private void registerMBean() {
		try {
			final DataSourceMXBeanImpl mbean = new DataSourceMXBeanImpl(this);

			final TortenexObjectNamingStrategy namingStrategy = new TortenexObjectNamingStrategy();
			m_objectName = namingStrategy.getObjectName(mbean, m_name);

			final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

			// Prevent MBean from being registered twice under the same object name
			if (server.isRegistered(m_objectName)) {
				s_log.warn("Failed to create a unique MBean object name for data source '" + m_name + "'. No MBean will be registered for the data source.");
			} else {
				server.registerMBean(mbean, m_objectName);
			}
		} catch (InstanceAlreadyExistsException | NotCompliantMBeanException | MBeanRegistrationException | MalformedObjectNameException e) {
			s_log.error("Error registering an MBean for data source '" + m_name + "'. No MBean will be registered for the data source.", e);
		}
	}

	private void unregisterMBean() {
		try {
			final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			if (m_objectName != null && server.isRegistered(m_objectName)) {
				server.unregisterMBean(m_objectName);
			}
		} catch (final InstanceNotFoundException e) {
			s_log.error("Error unregistering an MBean", e);
		} catch (final MBeanRegistrationException e) {
			s_log.error("Error unregistering an MBean", e);
		}
	}

	/**
	 * @return the total number of connections in the pool (active and idle).
	 */
	public int size() {
		m_readLock.lock();
		try {
			verifyActive();
			return m_pool == null ? m_wrappedConnections.size() : m_pool.size();
		} finally {
			m_readLock.unlock();
		}
	}

	/**
	 * In both modes this is the number of wrappers handed out and not yet returned.
	 */
	public int getActiveCount() {
		m_readLock.lock();
		try {
			verifyActive();
			return m_wrappedConnections.size();
		} finally {
			m_readLock.unlock();
		}
	}

	public int getIdleCount() {
		m_readLock.lock();
		try {
			verifyActive();
			if (m_pool == null) {
				return 0;
			} else {
				return m_pool.getIdleCount();
			}
		} finally {
			m_readLock.unlock();
		}
	}

	/**
	 * Read under the set's monitor because wrapConnection updates the value under that same
	 * monitor.
	 */
	public int getMostActiveCount() {
		m_readLock.lock();
		try {
			verifyActive();
			synchronized (m_wrappedConnections) {
				return m_mostActiveCount;
			}
		} finally {
			m_readLock.unlock();
		}
	}

	/**
	 * Atomic counter read without the lifecycle lock, so it works before init and after destroy.
	 */
	public int getNumberOfLoginTimeouts() {
		return m_loginTimeouts.get();
	}

	public int getNumberOfErrors() {
		return m_errors.get();
	}

	@Override
	public Connection getConnection() throws SQLException {
		m_readLock.lock();
		try {
			verifyActive();
			if (m_pool == null) {
				if (s_log.isTraceEnabled()) {
					s_log.trace("Creating new database connection for non-pooled data source " + toString());
				}
				final Connection connection = createAndInitConnection();
				final PooledConnection pooledConnection = wrapConnection(connection);
				return pooledConnection;
			} else {
				// Non-blocking; null means no idle connection is available right now.
				Connection connection = m_pool.tryAcquire();

				if (connection != null) {
					if (s_log.isTraceEnabled()) {
						s_log.trace("Acquired idle connection from data source " + toString());
					}
					// A stale idle connection is closed and replaced with a new one; if the
					// replacement cannot be created its SQLException reaches the caller.
					connection = verifyConnection(connection, c -> isConnectionAlive(c));
					return wrapConnection(connection);
				}

				// determine whether to create a new connection or to wait
				boolean connectionCreationPending = false;

				try {
					// when in doubt, wait
					synchronized (m_wrappedConnections) {
						// DYNAMIC always creates, so it can grow past the maximum; WAIT creates
						// only while existing plus pending connections stay below the maximum.
						final int currentPoolSize = m_pool.size() + m_connectionsDueToBeCreated;

						connectionCreationPending = m_poolingScheme == PoolingScheme.DYNAMIC
								|| (m_poolingScheme == PoolingScheme.WAIT && currentPoolSize < m_maxConnections);

						if (connectionCreationPending) {
							// Reserves a slot before leaving the monitor so other threads count
							// this creation.
							m_connectionsDueToBeCreated++;
						}
					}

					if (connectionCreationPending) {
						// Create a new connection and add it
						if (s_log.isTraceEnabled()) {
							s_log.trace("Creating new database connection for data source " + toString());
						}

						// Done outside the monitor so a slow connect does not block other callers.
						connection = createAndInitConnection();

						synchronized (m_wrappedConnections) {
							// Adding to the pool and releasing the reservation in one monitor
							// block keeps pool size plus pending count from ever counting this
							// connection twice or not at all.
							m_pool.addActive(connection);
							m_connectionsDueToBeCreated--;
							// Cleared so the finally block does not release the reservation a
							// second time.
							connectionCreationPending = false;
						}

						final PooledConnection pooledConnection = wrapConnection(connection);
						if (s_log.isTraceEnabled()) {
							s_log.trace("Created new database connection for data source " + toString());
						}
						return pooledConnection;
					}
				} finally {
					// Still true only when createAndInitConnection threw, so the reservation taken
					// above is given back.
					if (connectionCreationPending) {
						synchronized (m_wrappedConnections) {
							m_connectionsDueToBeCreated--;
						}
					}
				}

				// Wait for a connection to be returned
				// Acquire it and return it

				if (s_log.isTraceEnabled()) {
					s_log.trace("...waiting for connection from data source " + toString());
				}

				// Returns null once the login timeout passes without a connection being released.
				final long startTime = System.currentTimeMillis();
				connection = m_pool.acquire(getLoginTimeout());
				final long timeWaitedMillis = System.currentTimeMillis() - startTime;
				// Integer division truncates, so a 1500 ms wait is reported as 1 second.
				final long timeWaitedSeconds = timeWaitedMillis / 1000;

				if (connection == null) {
					if (s_log.isTraceEnabled()) {
						s_log.trace("No connection could be acquired from data source " + toString());
					}
					m_loginTimeouts.incrementAndGet();
					if (s_log.isDebugEnabled()) {
						s_log.debug("Timeout while waiting for database connection. Data source: " + m_name + ", min connections: " + m_minConnections + ", max connections: " + m_maxConnections);
						if ("server.default".equals(m_name)) {
							TroubleshootingBundleGenerator.writeThreadDump("timeout while waiting for database connection");
						}
					}
					// The unit is plural only above one, so 30 gives 30 seconds and 0 or 1 give
					// second.
					throw new SQLException("Timeout while waiting for database connection after " + timeWaitedSeconds
							+ (timeWaitedSeconds > 1 ? " seconds" : " second"), "HYT00");
				}

				if (s_log.isTraceEnabled()) {
					s_log.trace(
							"Acquired returned connection after waiting for " + timeWaitedSeconds + " second" + (timeWaitedSeconds > 1 ? "s" : ""));
				}

				connection = verifyConnection(connection, c -> isConnectionAlive(c));
				return wrapConnection(connection);
			}
		} finally {
			m_readLock.unlock();
		}
	}

	/**
	 * Callers must already hold the read or write lock so the flags cannot change during the
	 * check.
	 */
	private void verifyActive() {
		if (!m_initialized) {
			throw new IllegalStateException("The data source is not initialized");
		}
		if (m_destroyed) {
			throw new IllegalStateException("The data source is destroyed");
		}
	}

	/**
	 * Closes the old connection, opens a new one and swaps it into the pool slot. When creation
	 * throws, the finally block removes the old connection from the pool and the exception
	 * propagates, so the pool shrinks by one.
	 */
	private Connection replaceStaleConnection(final Connection connection) throws SQLException {
		s_log.trace("Replacing stale connection with a new connection");
		Connection newConnection = null;
		try {
			// close the old connection, silently
			ConnectionUtil.close(connection, null, null);

			// create a new connection, silently
			newConnection = createAndInitConnection();

			// try to swap it for the old connection in the pool
			m_pool.replace(connection, newConnection);
		} finally {
			if (newConnection == null) {
				// probably failed to create a new connection
				// remove the old stale connection from the pool
				m_pool.remove(connection);
			}
		}
		return newConnection;
	}

	/**
	 * Each connection is opened, tuned for Oracle when that driver is configured, optionally
	 * wrapped for logging and then runs the init queries. On failure the partly built connection
	 * is closed, the error is counted and the original exception rethrown.
	 */
	private Connection createAndInitConnection() throws SQLException {
		Object o = null;
		try {
			o = createConnection();
			if (DatabaseType.ORACLE.getDriverClass().equals(m_driverClass)) {
				final int implicitStatementCacheSize = getImplicitStatementCacheSize();
				if (implicitStatementCacheSize > 0) {
					s_log.debug("Enabling implicit statement caching with cache size " + implicitStatementCacheSize);
					((OracleConnection) o).setImplicitCachingEnabled(true);
					((OracleConnection) o).setStatementCacheSize(implicitStatementCacheSize);
				}
			}
			if (m_dbLoggingEnabled) {
				s_log.trace("Adding database logging");
				// Wrapping comes after the Oracle casts, which need the raw driver connection;
				// init queries then run through the wrapper and are logged too.
				o = new ConnectionSpy((Connection) o, new Slf4jSpyLogDelegator());
			}
			runInitQueries((Connection) o);
			return (Connection) o;
		} catch (SQLException | RuntimeException e) {
			s_log.debug("Failed to create and initialize database connection: " + e.getMessage());
			ConnectionUtil.close((Connection) o);
			m_errors.incrementAndGet();
			throw e; // re-throw so we can know what actually failed for log/statistics.
		}
	}

	@Override
	public Connection getConnection(final String username, final String password) throws SQLException {

		Connection connection;

		m_readLock.lock();
		try {
			verifyActive();

			// use user credentials

			Connection connection1 = null;

			try {
				connection1 = createStandardConnection(username, password);
				runInitQueries(connection1);
				connection = connection1;
			} catch (final SQLException e) {
				ConnectionUtil.close(connection1, null, null);
				throw e;
			}
		} finally {
			m_readLock.unlock();
		}

		return connection;
	}

	/**
	 * Every connection handed out goes through here, which keeps the active count and the
	 * high-water mark current. Example: with 3 wrappers out and a high mark of 3, a fourth raises
	 * it to 4.
	 */
	private PooledConnection wrapConnection(final Connection connection) {
		final PooledConnection pooledConnection = new PooledConnection(this, connection);

		synchronized (m_wrappedConnections) {
			m_wrappedConnections.add(pooledConnection);
			final int currentSize = m_wrappedConnections.size();
			if (currentSize > m_mostActiveCount) {
				m_mostActiveCount = currentSize;
			}
		}

		return pooledConnection;
	}

	@Override
	public void returnConnection(final PooledConnection pooledConnection) {
		m_readLock.lock();
		try {
			verifyActive();

			if (m_pool == null) {
				// we have no pool, discard the connection
				discardConnection(pooledConnection);
			} else {
				returnConnectionToPool(pooledConnection);
			}
		} finally {
			m_readLock.unlock();
		}
	}

	/**
	 * Expires all idle connections, then creates idle ones until the pool holds at least the
	 * minimum. It takes only the read lock, so it can run alongside getConnection and shares the
	 * same reservation counter. A creation failure is logged and ends the refill without throwing.
	 */
	public void reinit() {
		m_readLock.lock();
		try {
			if (!m_initialized) {
				throw new IllegalStateException("Cannot reinitialize an uninitialized data source");
			}

			if (m_destroyed) {
				throw new IllegalStateException("Cannot reinitialize a destroyed data source");
			}

			if (m_pool == null) {
				s_log.debug("Data source reinit - connection pooling is disabled, returning");
				return;
			}

			s_log.debug("Data source reinit - expiring all idle connections");
			m_pool.expireAllIdleConnections();

			if (m_minConnections <= 0) {
				s_log.debug("Data source reinit - no min-connections configured, returning");
				return;
			}

			boolean connectionCreationPending = false;
			do {
				try {
					synchronized (m_wrappedConnections) {
						final int currentPoolSize = m_pool.size() + m_connectionsDueToBeCreated;

						// Active connections count toward the minimum because pool size includes
						// them. Example: min 5 with 3 connections handed out and none idle creates
						// 2 idle connections.
						connectionCreationPending = currentPoolSize < m_minConnections;
						if (connectionCreationPending) {
							m_connectionsDueToBeCreated++;
						}
					}

					if (!connectionCreationPending) {
						break;
					}

					if (connectionCreationPending) {
						final Connection connection = createAndInitConnection();
						synchronized (m_wrappedConnections) {
							m_pool.addIdle(connection);
							m_connectionsDueToBeCreated--;
							connectionCreationPending = false;
						}
					}
				} catch (final SQLException e) {
					s_log.warn("Could not recreate " + m_minConnections + " idle database connections", e);
					// The finally block still runs on this return and releases the reservation,
					// since the pending flag is still set.
					return;
				} finally {
					if (connectionCreationPending) {
						synchronized (m_wrappedConnections) {
							m_connectionsDueToBeCreated--;
						}
					}
				}
			} while (true);

			s_log.debug("Successfully reinitialized data source " + m_name);
		} finally {
			m_readLock.unlock();
		}
	}

	/**
	 * A wrapper is accepted only if it is still in m_wrappedConnections; a second return of the
	 * same wrapper, or one from another data source, is logged and ignored.
	 */
	private void returnConnectionToPool(final PooledConnection pooledConnection) {
		s_log.trace("Restoring properties and returning connection to connection pool after {} milliseconds", pooledConnection.getAgeMillis());

		// Remove this wrapped connection
		if (m_wrappedConnections.remove(pooledConnection)) {
			// Properties are restored before detaching so the next borrower gets the connection in
			// its configured state.
			pooledConnection.restoreProperties();
			// Detach and return the sub connection
			final Connection connection = pooledConnection.detachConnection();

			if (m_verifyConnectionOnReturn) {
				// With verify-on-return the connection is released only after the background
				// check, so until then it is neither idle nor counted as active.
				m_executorService.submit(() -> {
					verifyAndReturnConnectionToPool(() -> connection, true);
				});
			} else {
				m_pool.release(connection);
			}
		} else {
			s_log.error("Foreign connection returned to connection pool: " + pooledConnection);
		}
	}

	/**
	 * Used only without a pool; the wrapper is dropped from tracking and the driver connection
	 * closed, with close errors suppressed.
	 */
	private void discardConnection(final PooledConnection pooledConnection) {
		if (s_log.isTraceEnabled()) {
			s_log.trace("Discarding connection returned to non-pooling data source " + getName() + " after " + pooledConnection.getAgeMillis()
					+ " milliseconds");
		}
		m_wrappedConnections.remove(pooledConnection);

		// Detach and close the sub connection, silently
		final Connection connection = pooledConnection.detachConnection();
		ConnectionUtil.close(connection, null, null);
	}

	/**
	 * The Kerberos path ignores the user and password properties; acquireTGT uses those
	 * credentials for the JAAS login instead.
	 */
	private Connection createConnection() throws SQLException {
		return m_kerberosLoginContextName == null ? createStandardConnection() : createKerberosConnection();
	}

	private Connection createStandardConnection() throws SQLException {
		return createStandardConnection(m_username, m_password);
	}

	/**
	 * A null username or password leaves that property unset. Auto-commit and read-only are
	 * applied after connecting, and failures there are only logged.
	 */
	private Connection createStandardConnection(final String username, final String password) throws SQLException {
		final Properties props = getPropertiesClone();

		if (username != null) {
			props.setProperty("user", username);
		}

		if (password != null) {
			props.setProperty("password", password);
		}

		final Connection connection = m_driver.connect(m_url, props);

		setAutoCommit(connection, m_autoCommit);
		setReadOnlyIfSupported(connection);

		return connection;
	}

	private Connection createKerberosConnection() throws SQLException {
		final Properties props = getPropertiesClone();

		final Connection connection = doCreateKerberosConnection(props);

		setAutoCommit(connection, m_autoCommit);
		setReadOnlyIfSupported(connection);

		return connection;
	}

	/**
	 * Drivers that reject the read-only flag still yield a usable connection; the failure is only
	 * logged at debug level.
	 */
	private void setReadOnlyIfSupported(Connection connection) {
		try {
			connection.setReadOnly(m_readOnly);
		} catch (final SQLException e) {
			if (s_log.isDebugEnabled()) {
				s_log.debug("Could not set readonly property for connection: " + m_url + " : " + e.getMessage());
			}
		}
	}

	/**
	 * Runs the driver connect as the logged-in Subject so the driver can use its Kerberos
	 * credentials. A wrapped SQLException is rethrown as is; any other cause is wrapped in a new
	 * SQLException.
	 */
	private Connection doCreateKerberosConnection(final Properties props) throws SQLException {
		final Subject subject = getSubjectWithTGT();

		try {
			return Subject.doAs(subject, new PrivilegedExceptionAction<Connection>() {
				@Override
				public Connection run() throws SQLException {
					return m_driver.connect(m_url, props);
				}
			});
		} catch (final PrivilegedActionException e) {
			final Throwable cause = e.getCause();
			if (cause instanceof SQLException) {
				throw (SQLException) cause;
			} else {
				throw new SQLException("Error creating Kerberos connection to database", cause);
			}
		}
	}

	/**
	 * Logs in once and caches the LoginContext, or logs in on every call when m_refreshTGT is set.
	 * If a login fails, the previous context, possibly null, stays cached and the failure becomes
	 * an SQLException.
	 */
	private Subject getSubjectWithTGT() throws SQLException {
		synchronized (m_kerberosLoginContextSyncLock) {

			if (m_kerberosLoginContext == null || m_refreshTGT) {
				try {
					m_kerberosLoginContext = acquireTGT();
				} catch (final LoginException e) {
					s_log.error("Failure acquiring a Kerberos TGT using JAAS application configuration " + m_kerberosLoginContextName, e);
					throw new SQLException("Error acquiring the Kerberos TGT", e);
				}
			}

			final Subject subject = m_kerberosLoginContext.getSubject();
			return subject;
		}
	}

	/**
	 * With both username and password empty, the login relies on the JAAS configuration alone;
	 * otherwise AutoCallbackHandler is built from the stored username and password.
	 */
	private LoginContext acquireTGT() throws LoginException {
		final LoginContext loginContext;
		if (StringUtil.isEmpty(m_username) && StringUtil.isEmpty(m_password)) {
			loginContext = new LoginContext(m_kerberosLoginContextName);
		} else {
			final AutoCallbackHandler callbackHandler = new AutoCallbackHandler(m_username, m_password);
			loginContext = new LoginContext(m_kerberosLoginContextName, callbackHandler);
		}
		loginContext.login();
		s_log.trace("Successfully acquired a Kerberos TGT");
		return loginContext;
	}

	/**
	 * Detect stale connections by checking whether the connection is closed and
	 * if configured, by executing a ping command or a ping query.
	 *
	 * @return true for live connections and false otherwise
	 */
	private boolean isConnectionAlive(final Connection connection) {
		try {
			if (connection.isClosed()) {
				s_log.debug("Stale connection: the connection is closed");
				return false;
			}
		} catch (final Exception e) {
			// isClosed normally doesn't throw exceptions
			s_log.debug("Stale connection: failure checking the connection", e);
			return false;
		}

		// See if we will be running a ping command
		if (!StringUtil.isEmpty(m_pingCommand)) {
			Statement stmt = null;
			try {
				stmt = connection.createStatement();
				stmt.execute(m_pingCommand);
			} catch (final Exception e) {
				s_log.debug("Stale connection: failure executing the ping command", e);
				if (e instanceof SQLException) {
					final SQLException nextException = ((SQLException) e).getNextException();

					if (nextException != null) {
						s_log.debug("Stale connection: failure executing the ping command, next exception", nextException);
					}
				}
				return false;
			} finally {
				// Be quiet about problems here, or we might get
				// log entries about closing, unrelated to the exception
				// logged above
				ConnectionUtil.close(null, stmt, null);
			}
		}

		// See if we will be running a ping query
		if (!StringUtil.isEmpty(m_pingQuery)) {
			ResultSet rs = null;
			Statement stmt = null;

			try {
				stmt = connection.createStatement();
				rs = stmt.executeQuery(m_pingQuery);
			} catch (final Exception e) {
				s_log.debug("Stale connection: failure executing the ping query", e);
				if (e instanceof SQLException) {
					final SQLException nextException = ((SQLException) e).getNextException();

					if (nextException != null) {
						s_log.debug("Stale connection: failure executing the ping query, next exception", nextException);
					}
				}
				return false;
			} finally {
				// Be quiet about problems here, or we might get
				// log entries about closing, unrelated to the exception
				// logged above
				ConnectionUtil.close(null, stmt, rs);
			}

			// We got here because no exception was thrown.
			// An empty result set is beyond our control, there's nothing
			// we can do.
			return true;
		}

		return true;
	}

	/**
	 * Used by the background verifiers; unlike isConnectionAlive it always runs the background
	 * ping query and reads every row.
	 */
	private boolean isConnectionAliveBackground(final Connection connection) {
		try {
			if (connection.isClosed()) {
				s_log.debug("Stale connection: the connection is closed");
				return false;
			}
		} catch (final Exception e) {
			// isClosed normally doesn't throw exceptions
			s_log.debug("Stale connection: failure checking the connection", e);
			return false;
		}

		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(m_backgroundPingQuery);
			// Reads every row so the whole result set is fetched from the server before the
			// connection is judged live.
			while (rs.next()) {
			}
			return true;
		} catch (final Exception e) {
			s_log.debug("Stale connection: failure executing the ping query", e);
			if (e instanceof SQLException) {
				final SQLException nextException = ((SQLException) e).getNextException();

				if (nextException != null) {
					s_log.debug("Stale connection: failure executing the background ping query, next exception", nextException);
				}
			}
			return false;
		} finally {
			// Be quiet against problems here, or we might get
			// log entries about closing, unrelated to the exception
			// logged above
			ConnectionUtil.close(null, stmt, rs);
		}
	}

	/**
	 * Forces auto-commit on so each init statement commits by itself, then restores the
	 * connection's previous setting. A failing statement propagates its SQLException to the
	 * caller, which closes the connection.
	 */
	private void runInitQueries(final Connection connection) throws SQLException {
		if (m_initQueries.size() == 0) {
			return;
		}

		final boolean autoCommitSaved = connection.getAutoCommit();
		try {
			setAutoCommit(connection, true);

			for (final String command : m_initQueries) {
				if (s_log.isTraceEnabled()) {
					s_log.trace("Running init command: '" + command + "' for connection from data source " + m_name);
				}
				final Statement st = connection.createStatement();
				st.execute(command);
				st.close();
			}
		} finally {
			setAutoCommit(connection, autoCommitSaved);
		}
	}

	/**
	 * Failures are only logged, so a driver without auto-commit support still yields connections.
	 */
	private void setAutoCommit(final Connection connection, final boolean autoCommit) {
		try {
			connection.setAutoCommit(autoCommit);
		} catch (final SQLException e) {
			s_log.debug("JDBC driver " + m_driverClass + " does not support setting the auto commit flag", e);
		}
	}

	/**
	 * init calls this while holding the write lock; that works because a thread holding the write
	 * lock may also take the read lock. The layout depends on whether the data source is
	 * uninitialized, pooled or non-pooled.
	 */
	@Override
	public String toString() {
		m_readLock.lock();
		try {
			final StringBuilder sb = new StringBuilder();

			sb.append(m_name);
			sb.append("[");

			if (!m_initialized) {
				buildStringUninitialized(sb);
			} else if (m_pool != null) {
				buildStringPoolingEnabled(sb);
			} else {
				buildStringPoolingDisabled(sb);
			}

			sb.append("]");

			return sb.toString();
		} finally {
			m_readLock.unlock();
		}
	}

	private void buildStringUninitialized(final StringBuilder sb) {
		sb.append("driverClass=");
		sb.append(m_driverClass);
		sb.append(", url='");
		sb.append(m_url);

		if (m_username != null) {
			sb.append("', username='");
			sb.append(m_username);
			sb.append("'");
		} else {
			sb.append("', username=null");
		}

		// Only the presence of a password is shown, never its value.
		if (m_password != null) {
			sb.append(", password=[NOT SHOWN]");
		} else {
			sb.append(", password=null");
		}

		sb.append(", kerberosLoginContextName=");
		sb.append(m_kerberosLoginContextName);
		sb.append(", refreshTGT=");
		sb.append(m_refreshTGT);

		sb.append(", initialized=false");
		sb.append(", destroyed=false");
		sb.append(", active=false");

		sb.append(", minConnections=");
		sb.append(m_minConnections);
		sb.append(", maxConnections=");
		sb.append(m_maxConnections);
		sb.append(", connectionTimeout=");
		sb.append(m_connectionTimeoutSeconds);
		sb.append(", poolingScheme=");
		sb.append(m_poolingScheme.toString());

		sb.append(", loginTimeout=");
		try {
			sb.append(getLoginTimeout());
		} catch (final SQLException e) {
			s_log.error("Unexpected exception", e);
		}

		sb.append(", autoCommit=");
		sb.append(m_autoCommit);
		sb.append(", readOnly=");
		sb.append(m_readOnly);

		sb.append(", mBeanEnabled=");
		sb.append(m_mBeanEnabled);

		sb.append(", properties=");
		// A clone is masked so the real properties are untouched; any key equal to password
		// ignoring case is replaced.
		final Properties maskedProperties = (Properties) m_properties.clone();
		for (final String key : m_properties.stringPropertyNames()) {
			if ("password".equalsIgnoreCase(key)) {
				maskedProperties.setProperty(key, "[NOT SHOWN]");
			}
		}

		sb.append(maskedProperties.toString());
	}

	private void buildStringPoolingEnabled(final StringBuilder sb) {
		sb.append("driverClass=");
		sb.append(m_driverClass);
		sb.append(", url='");
		sb.append(m_url);

		if (m_username != null) {
			sb.append("', username='");
			sb.append(m_username);
			sb.append("'");
		} else {
			sb.append("', username=null");
		}

		if (m_password != null) {
			sb.append(", password=[NOT SHOWN]");
		} else {
			sb.append(", password=null");
		}

		sb.append(", kerberosLoginContextName=");
		sb.append(m_kerberosLoginContextName);
		sb.append(", refreshTGT=");
		sb.append(m_refreshTGT);

		sb.append(", initialized=");
		sb.append(m_initialized);
		sb.append(", destroyed=");
		sb.append(m_destroyed);
		sb.append(", active=");
		sb.append(m_initialized && !m_destroyed);

		// Pool sizes are skipped after destroy because the pool has been torn down.
		if (!m_destroyed) {
			sb.append(", size=");
			sb.append(m_pool.size());
			sb.append(", idleCount=");
			sb.append(m_pool.getIdleCount());
			sb.append(", activeCount=");
			sb.append(m_wrappedConnections.size());
		}

		sb.append(", mostActiveCount=");
		synchronized (m_wrappedConnections) {
			sb.append(m_mostActiveCount);
		}

		sb.append(", errorCount=");
		sb.append(m_errors.get());
		sb.append(", timeoutCount=");
		sb.append(m_loginTimeouts.get());

		sb.append(", minConnections=");
		sb.append(m_minConnections);
		sb.append(", maxConnections=");
		sb.append(m_maxConnections);
		sb.append(", connectionTimeout=");
		sb.append(m_connectionTimeoutSeconds);
		sb.append(", poolingScheme=");
		sb.append(m_poolingScheme.toString());

		sb.append(", loginTimeout=");
		try {
			sb.append(getLoginTimeout());
		} catch (final SQLException e) {
			s_log.error("Unexpected exception", e);
		}

		sb.append(", autoCommit=");
		sb.append(m_autoCommit);
		sb.append(", readOnly=");
		sb.append(m_readOnly);

		sb.append(", mBeanEnabled=");
		sb.append(m_mBeanEnabled);

		sb.append(", properties=");
		final Properties maskedProperties = (Properties) m_properties.clone();
		for (final String key : m_properties.stringPropertyNames()) {
			if ("password".equalsIgnoreCase(key)) {
				maskedProperties.setProperty(key, "[NOT SHOWN]");
			}
		}

		sb.append(maskedProperties.toString());
	}

	private void buildStringPoolingDisabled(final StringBuilder sb) {
		sb.append("driverClass=");
		sb.append(m_driverClass);
		sb.append(", url='");
		sb.append(m_url);

		if (m_username != null) {
			sb.append("', username='");
			sb.append(m_username);
			sb.append("'");
		} else {
			sb.append("', username=null");
		}

		if (m_password != null) {
			sb.append(", password=[NOT SHOWN]");
		} else {
			sb.append(", password=null");
		}

		sb.append(", kerberosLoginContextName=");
		sb.append(m_kerberosLoginContextName);
		sb.append(", refreshTGT=");
		sb.append(m_refreshTGT);

		sb.append(", initialized=");
		sb.append(m_initialized);
		sb.append(", destroyed=");
		sb.append(m_destroyed);
		sb.append(", active=");
		sb.append(m_initialized && !m_destroyed);

		sb.append(", poolingEnabled=false");

		if (!m_destroyed) {
			sb.append(", activeCount=");
			sb.append(m_wrappedConnections.size());
		}

		sb.append(", mostActiveCount=");
		synchronized (m_wrappedConnections) {
			sb.append(m_mostActiveCount);
		}

		sb.append(", autoCommit=");
		sb.append(m_autoCommit);
		sb.append(", readOnly=");
		sb.append(m_readOnly);

		sb.append(", mBeanEnabled=");
		sb.append(m_mBeanEnabled);

		sb.append(", properties=");
		final Properties maskedProperties = (Properties) m_properties.clone();
		for (final String key : m_properties.stringPropertyNames()) {
			if ("password".equalsIgnoreCase(key)) {
				maskedProperties.setProperty(key, "[NOT SHOWN]");
			}
		}

		sb.append(maskedProperties.toString());
	}

	/**
	 * The predicate chooses between the foreground check used by getConnection and the background
	 * check used by the verifiers.
	 */
	private Connection verifyConnection(Connection connection, Predicate<Connection> connectionAlive) throws SQLException {
		if (!connectionAlive.test(connection)) {
			s_log.debug("Replacing stale connection");
			connection = replaceStaleConnection(connection);
		}
		return connection;
	}

	/**
	 * Each run checks about as many connections as were idle when it started, borrowing each,
	 * verifying it and releasing it or its replacement.
	 */
	private class ConnectionVerifier implements Runnable {

		ConnectionVerifier() {
		}

		@Override
		public void run() {
			final String oldThreadSpecificInfo = LogManager.getThreadSpecificInfo();

			m_readLock.lock();
			try {
				LogManager.setThreadSpecificInfo("*ConnectionVerifier*");
				s_log.trace("Checking for stale connections");
				// Counted once at start; if other threads take idle connections meanwhile,
				// tryAcquire returns null and that iteration does nothing.
				final int numberOfChecksToPerform = m_pool.getIdleCount();

				for (int i = 0; i < numberOfChecksToPerform; i++) {
					verifyAndReturnConnectionToPool(() -> m_pool.tryAcquire(), true);
				}
				
				s_log.trace("Done checking for stale connections");
			} catch (final RuntimeException e) {
				s_log.error("Error while checking for stale connections", e);
			} finally {
				m_readLock.unlock();
				// Restores the thread's previous logging info since scheduler threads are reused.
				LogManager.setThreadSpecificInfo(oldThreadSpecificInfo);
			}

		}

	}

	/**
	 * The supplier gives either a connection just returned by a caller or one taken from the idle
	 * pool. A live connection is released as is, a stale one is released as its replacement, and
	 * nothing is released when the replacement cannot be created.
	 */
	private void verifyAndReturnConnectionToPool(final Supplier<Connection> s, final boolean performExtensiveChecking) {
		Connection connection = null;
		try {
			connection = s.get();
			if (connection == null) {
				s_log.trace("No connection returned from the supplier");
				return;
			}

			try {
				connection = verifyConnection(connection, c -> isConnectionAliveBackground(c));
			} catch (final SQLException e) {
				s_log.debug("Failed to replace stale connection", e);
				// In case we weren't able to replace the connection
				connection = null;
			}
		} catch (RuntimeException e) {
			s_log.error("An error occurred while verifying connection", e);
		} finally {
			if (connection != null) {
				m_pool.release(connection);	
			}
		}
	}

	/**
	 * DYNAMIC creates a connection whenever none is idle; WAIT creates up to the maximum
	 * connection count and then waits for a returned one.
	 */
	public enum PoolingScheme {

		DYNAMIC,

		WAIT;

		@Override
		public String toString() {
			return name();
		}

		/**
		 * Upper-cases with the English locale and cuts off a _ADAPTIVE or _CONSERVATIVE suffix and
		 * everything after it, so wait_adaptive parses as WAIT. Unknown names make valueOf throw
		 * IllegalArgumentException, and a null argument throws NullPointerException.
		 */
		public static PoolingScheme parse(final String s) {
			String value = s.toUpperCase(Locale.ENGLISH);
			int i;
			i = value.indexOf("_ADAPTIVE"); // Legacy
			if (i >= 0) {
				value = value.substring(0, i);
			}
			i = value.indexOf("_CONSERVATIVE"); // Legacy
			if (i >= 0) {
				value = value.substring(0, i);
			}
			return valueOf(value);
		}
	}
}
