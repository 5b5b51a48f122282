/*
 * Keeps a server node's membership in a shared database-backed cluster up to date: the constructor
 * checks the database before anything else is built, and the scheduled tasks then keep announcing
 * the node. The constructor verifies the JCE policy, database type, schema version, encryption
 * canary, consistency and node record, and fails startup with ServerInitializationException on any
 * mismatch. init() runs a WatchdogTask once in the calling thread to decide primus and site-primus
 * status, records a STARTUP event, and then lets the task reschedule itself every ping interval.
 * Each pass upserts this node's PING row in LIFECYCLE_EVENTS. Status changes go to registered
 * listeners. While this node is primus, an OnlineServersMonitor refreshes NODES.IS_ONLINE for
 * every primus-capable node, and destroy() stops the executor and records SHUTDOWN.
 */
package com.tortenex.server;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.CloningConfigurationPropertiesImpl;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.DatabaseConfigurationProvider;
import com.tortenex.server.config.UnionConfigurationProvider;
import com.tortenex.server.dbverifier.DatabaseConsistencyVerifier;
import com.tortenex.server.dbverifier.DatabaseConsistencyVerifierException;
import com.tortenex.server.lifecycle.PrimusStatusChangedEvent;
import com.tortenex.server.lifecycle.PrimusStatusChangedEventListener;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.JarUtil;
import com.tortenex.server.util.Pair;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.server.util.transform.CredentialTransform;
import com.tortenex.server.util.transform.CredentialTransformFactory;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import org.apache.logging.log4j.Logger;

/**
 * Also registers itself as a listener in init(), so its own primus changes start and stop the
 * online-servers monitor.
 */
public class LifecycleManager implements ILifecycleManager, PrimusStatusChangedEventListener {
	public static final String SHUTDOWN = "SHUTDOWN";
	public static final String STARTUP = "STARTUP";
	/**
	 * Configuration key for how often, in seconds, the watchdog writes its PING row; the same
	 * value is used as the online-servers monitor delay.
	 */
	public static final String LIFECYCLE_PING_INTERVAL = "lifecycle.ping-interval"; //$NON-NLS-1$
	/**
	 * Configuration key for the grace period added to the ping interval when deciding whether
	 * another node is still online; with defaults a ping newer than 15 + 5 = 20 seconds counts as
	 * online.
	 */
	public static final String LIFECYCLE_SERVER_ONLINE_MARGIN = "lifecycle.server-online-margin"; //$NON-NLS-1$
	public static final int DEFAULT_PING_INTERVAL = 15; // in seconds
	public static final int DEFAULT_SERVER_ONLINE_MARGIN = 5; // in seconds
	public static final int DEFAULT_MAX_RESTART_ATTEMPTS = 1440;

	/**
	 * Millisecond sizes used by uptimeString() to split the uptime into days, hours, minutes and
	 * seconds.
	 */
	private static final long MS_IN_SECOND = TimeUnit.SECONDS.toMillis(1);
	private static final long MS_IN_MINUTE = TimeUnit.MINUTES.toMillis(1);
	private static final long MS_IN_HOUR = TimeUnit.HOURS.toMillis(1);
	private static final long MS_IN_DAY = TimeUnit.DAYS.toMillis(1);
	private static final String INIT_ERROR_PREFIX = "TIBCO Tortenex Server will not be started. "; //$NON-NLS-1$

	private static Logger s_log = LogManager.getLogger(LifecycleManager.class.getName());
	private static Logger s_startUpLog = LogManager.getLogger("com.tortenex.server.STARTUP"); //$NON-NLS-1$

	/**
	 * Wall-clock time in ms, taken only after all constructor checks pass, so uptime does not
	 * include verification time.
	 */
	private final long m_startup;
	private final PoolingDataSource m_dataSource;
	private final DatabaseConfigurationProvider m_provider;
	private final DatabaseType m_dbType;

	/**
	 * Written by setPrimusStatus() on the watchdog thread and read from any thread, hence atomic.
	 */
	private final AtomicBoolean m_isPrimus = new AtomicBoolean();
	private final AtomicBoolean m_isSitePrimus = new AtomicBoolean();
	/**
	 * Copy-on-write so the fire methods can iterate while listeners are added or removed
	 * concurrently; duplicate registrations collapse into one entry.
	 */
	private final CopyOnWriteArraySet<PrimusStatusChangedEventListener> m_listeners = new CopyOnWriteArraySet<>();
	private final int m_pingIntervalSeconds;
	private final int m_serverOnlineMargin;
	private final String m_serverAlias;
	private final Guid m_serverNodeID;
	private final Guid m_serverSiteID;
	/**
	 * Created in init(); init() must run before destroy(), which dereferences it, and before the
	 * monitor is started.
	 */
	private ScheduledThreadPoolExecutor m_executor;
	/**
	 * Handle of the periodic OnlineServersMonitor; set when this node becomes primus and cancelled
	 * and cleared when it stops being primus.
	 */
	private ScheduledFuture<?> m_onlineServersMonitor;

	/**
	 * Every check runs against one borrowed connection that the finally block closes; any failed
	 * check throws, so a constructed instance always has a supported database type, matching
	 * schema and a primus-capable node with a known site.
	 */
	public LifecycleManager(DataSourceManager dataSourceManager, ConfigurationProperties config, String serverAlias, Guid serverId)
			throws ServerInitializationException {
		m_dataSource = dataSourceManager.getDataSource();
		m_provider = new DatabaseConfigurationProvider(m_dataSource);
		m_pingIntervalSeconds = config.getInteger(LIFECYCLE_PING_INTERVAL, DEFAULT_PING_INTERVAL);
		m_serverOnlineMargin = config.getInteger(LIFECYCLE_SERVER_ONLINE_MARGIN, DEFAULT_SERVER_ONLINE_MARGIN);
		boolean disableDbVerification = config.getBoolean("lifecycle.disable-database-verification", Boolean.FALSE.booleanValue()); //$NON-NLS-1$
		m_serverAlias = serverAlias;
		m_serverNodeID = serverId;
		s_log.debug("Server name (alias): " + m_serverAlias + ", server (node) ID: " + m_serverNodeID); //$NON-NLS-1$ //$NON-NLS-2$

		Connection con = null;
		try {
			con = m_dataSource.getConnection();

			// The JCE check only logs a warning or a debug line, so suppressing it never changes
			// whether startup succeeds.
			if (!config.getBoolean("security.suppress-jce-policy-warning", false)) {
				verifyJCEPolicy();
			}

			// The database type is derived once from the pool's driver class and later selects the
			// Oracle or MSSQL SQL dialect in every query; any other type stops startup here.
			String driverClass = m_dataSource.getDriverClass();
			m_dbType = DatabaseType.createFromDriverClass(driverClass);
			// Mostly sanity check, will be available for all practical purposes
			if (!DatabaseType.ORACLE.isCompatibleWith(m_dbType) && !DatabaseType.MSSQL.isCompatibleWith(m_dbType)) {
				throw new ServerInitializationException("Unsupported database type: " + m_dbType); //$NON-NLS-1$
			}

			// Schema version is checked before consistency, so an outdated schema is reported as a
			// version mismatch rather than as a list of consistency errors.
			verifyDatabaseSchemaVersion(con);
			s_log.debug("Database verification disabled: " + disableDbVerification); //$NON-NLS-1$
			if (!disableDbVerification) {
				verifyDatabaseConsistency(con, driverClass);
			}
			// Assigns the final site ID used to decide site-primus status and to filter
			// listOnlineServers(false).
			m_serverSiteID = verifyServerNode(con, m_serverNodeID);
			displayBuildProperties();
		} catch (SQLException e) {
			String msg = "Unable to retrieve a database connection."; //$NON-NLS-1$
			s_log.fatal(msg, e);
			throw new ServerInitializationException(msg, e);
		} finally {
			ConnectionUtil.close(con, null, null);
		}

		// Uptime starts here, after verification, not when the object was first requested.
		m_startup = new Date().getTime();
	}

	/**
	 * The first watchdog pass runs synchronously, so the primus flags are already known when the
	 * STARTUP event is written and when the monitor decision is made below.
	 */
	@Override
	public synchronized void init() throws ServerInitializationException {
		m_executor = new ScheduledThreadPoolExecutor(2);
		m_executor.setRemoveOnCancelPolicy(true);

		WatchdogTask pingTask = new WatchdogTask();
		if (s_log.isDebugEnabled()) s_log.debug("Running the initial Watchdog task"); //$NON-NLS-1$
		// With true the task skips rescheduling itself and also runs the alias and ID uniqueness
		// checks. If that pass fails, it only bumps the retry counter and returns, with no retry
		// at this point.
		pingTask.run(true);
		if (s_log.isDebugEnabled()) s_log.debug("Finished running the initial Watchdog task"); //$NON-NLS-1$

		// Writes the STARTUP row with the flags just computed and marks this node online in NODES,
		// in one transaction.
		insertEvent(STARTUP);
		s_log.debug("Ping interval: {} s", m_pingIntervalSeconds); //$NON-NLS-1$
		// One-shot schedule; every later pass reschedules itself from its finally block, so the
		// ping chain continues without a fixed-rate timer.
		m_executor.schedule(pingTask, m_pingIntervalSeconds, TimeUnit.SECONDS);
		// Registered after the initial pass, so a primus change in that pass did not reach this
		// listener; the explicit check below starts the monitor in that case.
		addListener(this);

		if (isPrimusServer()) {
			startOnlineServersMonitor();
		}
	}

	/**
	 * Stops both the watchdog chain and the monitor before writing SHUTDOWN. The SHUTDOWN row
	 * carries the last known primus flags and marks the node offline in NODES. A database failure
	 * is only logged.
	 */
	@Override
	public synchronized void destroy() {
		try {
			s_log.info("Shutting down TIBCO Tortenex Server. Uptime: " + uptimeString()); //$NON-NLS-1$

			// shutdownNow also interrupts a running pass and discards the pending self-rescheduled
			// watchdog run.
			m_executor.shutdownNow();
			insertEvent(LifecycleManager.SHUTDOWN);
		} catch (ServerInitializationException e) {
			s_log.error("Error while writing a SHUTDOWN event to the database", e); //$NON-NLS-1$
		}
	}

	@Override
	public long getStartupTime() {
		return m_startup;
	}

	@Override
	public long uptimeInMs() {
		return new Date().getTime() - m_startup;
	}

	/**
	 * Example: 90,061,000 ms of uptime formats as 1 day(s), 1 hour(s), 1 minute(s), 1 second(s);
	 * leftover milliseconds are dropped.
	 */
	@Override
	public String uptimeString() {
		long ms = uptimeInMs();

		// Each step divides out the largest remaining unit and subtracts it, so the later units
		// never exceed 23 hours, 59 minutes or 59 seconds.
		long days = ms / MS_IN_DAY;
		ms -= days * MS_IN_DAY;
		long hours = ms / MS_IN_HOUR;
		ms -= hours * MS_IN_HOUR;
		long minutes = ms / MS_IN_MINUTE;
		ms -= minutes * MS_IN_MINUTE;
		long seconds = ms / MS_IN_SECOND;

		return String.format("%s day(s), %s hour(s), %s minute(s), %s second(s)", days, hours, minutes, seconds); //$NON-NLS-1$
	}

	@Override
	public boolean isPrimusServer() {
		return m_isPrimus.get();
	}

	@Override
	public boolean isSitePrimusServer() {
		return m_isSitePrimus.get();
	}

	/**
	 * Builds a fresh configuration view from the database provider on every call, so callers see
	 * values changed since startup rather than the constructor's config.
	 */
	@Override
	public ConfigurationProperties getLatestConfiguration() throws ConfigurationException {
		return new CloningConfigurationPropertiesImpl(new UnionConfigurationProvider(m_provider, null, m_serverAlias));
	}

	@Override
	public void addListener(PrimusStatusChangedEventListener listener) {
		m_listeners.add(listener);
	}

	@Override
	public void removeListener(PrimusStatusChangedEventListener listener) {
		m_listeners.remove(listener);
	}

	/**
	 * Reads only the first SN_VERSION row. Rejects an empty table, a product version below 21 or
	 * one that does not parse, a schema version that differs from ServerVersion's, and a canary
	 * that does not decrypt to the expected text.
	 */
	private void verifyDatabaseSchemaVersion(Connection con) throws ServerInitializationException {
		Statement stmt = null;
		ResultSet rs = null;

		try {
			s_log.trace("Verifying the database schema version."); //$NON-NLS-1$
			stmt = con.createStatement();
			rs = stmt.executeQuery("select * from SN_VERSION"); //$NON-NLS-1$
			if (!rs.next()) {
				String msg = INIT_ERROR_PREFIX + "No product version present in the database."; //$NON-NLS-1$
				s_log.fatal(msg);
				throw new ServerInitializationException(msg);
			}

			String tortenexVersion = rs.getString("TORTENEX_VERSION"); //$NON-NLS-1$
			try {
				// TORTENEX_VERSION must parse as a number of at least 21.0. Text that does not
				// parse is reported as a startup error. Only the first SN_VERSION row is read.
				if (Float.parseFloat(tortenexVersion) < 21.0f) {
					String msg = INIT_ERROR_PREFIX + "Trying to connect to an old database."; //$NON-NLS-1$
					s_log.fatal(msg);
					throw new ServerInitializationException(msg);
				}
			} catch (NumberFormatException e) {
				String msg = String.format(INIT_ERROR_PREFIX + "Unable to parse value '%s' when verifying product version.", tortenexVersion); //$NON-NLS-1$
				s_log.fatal(msg);
				throw new ServerInitializationException(msg);
			}

			// Exact string comparison, so '21.1' and '21.10' are different schema versions.
			String actualVersion = rs.getString("SCHEMA_VERSION"); //$NON-NLS-1$
			String requiredVersion = ServerVersion.getDatabaseSchemaVersion();
			if (!requiredVersion.equals(actualVersion)) {
				String msg = String.format(INIT_ERROR_PREFIX + "The database schema version, '%s', does not match the required '%s'.", actualVersion, requiredVersion); //$NON-NLS-1$
				s_log.fatal(msg);
				throw new ServerInitializationException(msg);
			}

			s_log.debug(String.format("Successfully verified the database schema version (%s).", actualVersion)); //$NON-NLS-1$

			// A missing canary skips the encryption check entirely; a present one must decrypt,
			// with the configured credential transform, to the fixed literal, which shows the same
			// encryption password was used to write it.
			String encryptionCanary = rs.getString("ENCRYPTION_CANARY"); //$NON-NLS-1$
			if (encryptionCanary == null) {
				s_log.debug("No encryption canary found in the database."); //$NON-NLS-1$
			} else {
				CredentialTransform ct = CredentialTransformFactory.getInstance().getCredentialTransform();
				String decryptedEncryptionCanary = ct.decrypt(encryptionCanary);
				if (!"tortenex".equals(decryptedEncryptionCanary)) { //$NON-NLS-1$
					String msg = INIT_ERROR_PREFIX + "The encryption password from bootstrap.xml does not match the one currently in use, please update the bootstrap configuration or reconfigure encryption."; //$NON-NLS-1$
					s_log.fatal(INIT_ERROR_PREFIX + "The encryption password from bootstrap.xml does not match the one currently in use, please update the bootstrap configuration or reconfigure encryption."); //$NON-NLS-1$
					throw new ServerInitializationException(INIT_ERROR_PREFIX + "The encryption password from bootstrap.xml does not match the one currently in use, please update the bootstrap configuration or reconfigure encryption."); //$NON-NLS-1$
				}
				s_log.debug("Successfully verified the configured encryption password."); //$NON-NLS-1$
			}

		} catch (SQLException e) {
			String msg = "Could not establish contact with the database."; //$NON-NLS-1$
			s_log.fatal(msg, e);
			throw new ServerInitializationException(msg, e);
		} finally {
			ConnectionUtil.close(null, stmt, rs);
		}
	}

	/**
	 * Dispatches to the verifier for the database family and gathers every reported error into one
	 * fatal message, one error per line. A verifier exception is wrapped as a startup failure.
	 */
	private void verifyDatabaseConsistency(Connection con, String driverClass) throws ServerInitializationException {
		s_log.trace("Verifying the database consistency."); //$NON-NLS-1$

		// Recomputes the type from the driver class because the method receives it as a parameter
		// rather than reading m_dbType.
		DatabaseType dbType = DatabaseType.createFromDriverClass(driverClass);

		try {
			List<String> errors = null;
			if (DatabaseType.ORACLE.isCompatibleWith(dbType)) {
				errors = DatabaseConsistencyVerifier.verifyDatabaseConsistencyOracle(con, false);
			} else if (DatabaseType.MSSQL.isCompatibleWith(dbType)) {
				errors = DatabaseConsistencyVerifier.verifyDatabaseConsistencyMSSQL(con, false);
			} else {
				String msg = INIT_ERROR_PREFIX + "Unable to verify the database consistency. Unsupported database: " + dbType; //$NON-NLS-1$
				s_log.fatal(msg);
				throw new ServerInitializationException(msg);
			}

			// An empty list means the verifier found nothing; any entry, even one, stops startup.
			if (!errors.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				sb.append(INIT_ERROR_PREFIX);
				sb.append("Database consistency verification failed. Errors found:"); //$NON-NLS-1$
				sb.append("\n"); //$NON-NLS-1$
				for (String error : errors) {
					sb.append(error);
					sb.append("\n"); //$NON-NLS-1$
				}
				String msg = sb.toString();
				s_log.fatal(msg);
				throw new ServerInitializationException(msg);
			}

			s_log.debug("Successfully verified the database consistency."); //$NON-NLS-1$
		} catch (DatabaseConsistencyVerifierException e) {
			String msg = INIT_ERROR_PREFIX + "Unable to verify the database consistency."; //$NON-NLS-1$
			s_log.fatal(msg, e);
			throw new ServerInitializationException(msg, e);
		}
	}

	/**
	 * Looks up this node's row in NODES by the bootstrap ID. It fails startup when there is no row
	 * or when PRIMUS_CAPABLE is false. Otherwise it returns the node's SITE_ID.
	 */
	private static Guid verifyServerNode(Connection con, Guid serverNodeID) throws ServerInitializationException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			pst = con.prepareStatement(" select PRIMUS_CAPABLE, SITE_ID from NODES where ID = ? "); //$NON-NLS-1$
			pst.setString(1, serverNodeID.toString());
			rs = pst.executeQuery();
			if (!rs.next()) {
				String msg = INIT_ERROR_PREFIX + "No node matching the ID from bootstrap.xml ('" + serverNodeID + "') found, please re-bootstrap the server."; //$NON-NLS-1$ //$NON-NLS-2$
				s_log.fatal(msg);
				throw new ServerInitializationException(msg);
			}

			// A node whose PRIMUS_CAPABLE column is false is treated as remote and may not run
			// this server.
			if (!rs.getBoolean(1)) {
				String msg = INIT_ERROR_PREFIX + "The node matching the ID from bootstrap.xml ('" + serverNodeID + "') refers to a remote node, please re-bootstrap the server."; //$NON-NLS-1$ //$NON-NLS-2$
				s_log.fatal(msg);
				throw new ServerInitializationException(msg);
			}

			// Only the first matching row is read; the SITE_ID text is parsed into a Guid.
			Guid siteID = new Guid(rs.getString(2));
			s_log.debug("This server belongs to the site with ID: " + siteID); //$NON-NLS-1$
			return siteID;
		} catch (SQLException e) {
			String msg = INIT_ERROR_PREFIX + "Unable to verify the server node."; //$NON-NLS-1$
			s_log.fatal(INIT_ERROR_PREFIX + "Unable to verify the server node.", e); //$NON-NLS-1$
			throw new ServerInitializationException(INIT_ERROR_PREFIX + "Unable to verify the server node.", e); //$NON-NLS-1$
		} finally {
			ConnectionUtil.close(pst, rs);
		}
	}

	/**
	 * The policy counts as unlimited only when every registered cipher reports Integer.MAX_VALUE;
	 * with no registered ciphers the flag stays true and only the debug line is logged.
	 */
	private void verifyJCEPolicy() {
		// Java doesn't provide a way to verify the JCE policy directly, so we use this
		// indirect approach and check the maximum supported key length instead
		boolean unlimitedStrength = true;

		for (String algorithm : Security.getAlgorithms("Cipher")) { //$NON-NLS-1$
			try {
				int maximumKeyLength = Cipher.getMaxAllowedKeyLength(algorithm);
				if (s_log.isTraceEnabled()) {
					s_log.trace("Max allowed key length for cipher algorithm " + algorithm + ": " + maximumKeyLength + " bits"); //$NON-NLS-1$
				}
				// Once one algorithm reports a finite limit, for example 128 bits, the flag stays
				// false for the rest of the loop.
				unlimitedStrength = unlimitedStrength && (maximumKeyLength == Integer.MAX_VALUE);
			} catch (NoSuchAlgorithmException e) {
				// Shouldn't ever happen since the algorithm names come from Security.getAlgorithms
				s_log.debug("Unable to determine the maximum allowed key length for the " + algorithm + " cipher: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		if (!unlimitedStrength) {
			s_log.warn("The Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy does not seem to be installed. Please consider installing it for improved security."); //$NON-NLS-1$
		} else {
			s_log.debug("The JCE Unlimited Strength Jurisdiction Policy seem to be installed."); //$NON-NLS-1$
		}
	}

	/**
	 * Each listener is called in turn; a RuntimeException from one is logged and the rest still
	 * receive the event.
	 */
	private void firePrimusStatusChangedEvent(boolean isPrimus) {
		PrimusStatusChangedEvent event = new PrimusStatusChangedEvent(this, isPrimus);
		for (PrimusStatusChangedEventListener listener : m_listeners) {
			try {
				listener.primusServerStatusChanged(event);
			} catch (RuntimeException e) {
				s_log.warn("Error while firing Primus Status Changed event", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Same delivery as the primus event, but calls sitePrimusServerStatusChanged with the new
	 * site-primus flag.
	 */
	private void fireSitePrimusStatusChangedEvent(boolean isSitePrimus) {
		PrimusStatusChangedEvent event = new PrimusStatusChangedEvent(this, isSitePrimus);
		for (PrimusStatusChangedEventListener listener : m_listeners) {
			try {
				listener.sitePrimusServerStatusChanged(event);
			} catch (RuntimeException e) {
				s_log.warn("Error while firing Site Primus Status Changed event", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Both flags are stored before any event fires, so a listener that queries isPrimusServer() or
	 * isSitePrimusServer() sees the new values. Events fire only on an actual change, primus
	 * first, then site primus.
	 */
	private void setPrimusStatus(boolean isPrimus, boolean isSitePrimus) {
		// getAndSet returns the old value atomically, so the comparison below cannot miss or
		// double-report a change made between a separate read and write.
		boolean previousPrimusStatus = m_isPrimus.getAndSet(isPrimus);
		boolean previousSitePrimusStatus = m_isSitePrimus.getAndSet(isSitePrimus);
		if (previousPrimusStatus != isPrimus) {
			if (s_log.isDebugEnabled()) s_log.debug("Primus status changed. New status: " + isPrimus); //$NON-NLS-1$
			firePrimusStatusChangedEvent(isPrimus);
		}

		if (previousSitePrimusStatus != isSitePrimus) {
			if (s_log.isDebugEnabled()) s_log.debug("Site primus status changed. New status: " + isSitePrimus); //$NON-NLS-1$
			fireSitePrimusStatusChangedEvent(isSitePrimus);
		}
	}

	/**
	 * Opens its own connection and commits the event row and, for STARTUP or SHUTDOWN, the
	 * NODES.IS_ONLINE update together. Other event names only insert the row. SQL errors become
	 * ServerInitializationException even when called from destroy().
	 */
	private void insertEvent(String event) throws ServerInitializationException {
		Connection con = null;
		PreparedStatement pst = null;
		try {
			con = m_dataSource.getConnection();
			// Auto-commit is off so the event row and the NODES update are committed, or lost,
			// together.
			con.setAutoCommit(false);
			insertEvent(con, event, isPrimusServer(), isSitePrimusServer());
			if (STARTUP.equals(event)) {
				updateNodesTable(con, true);
			} else if (SHUTDOWN.equals(event)) {
				updateNodesTable(con, false);
			}
			con.commit();
		} catch (SQLException e) {
			throw new ServerInitializationException("Unable to insert a life cycle event", e); //$NON-NLS-1$
		} finally {
			ConnectionUtil.close(con, pst, (ResultSet) null);
		}
	}

	/**
	 * Inserts one LIFECYCLE_EVENTS row on the caller's connection and leaves committing to the
	 * caller. EVENT_DATE is the database's own UTC time, not the server clock, so all nodes
	 * compare pings on one clock.
	 */
	private void insertEvent(Connection con, String event, boolean isPrimus, boolean isSitePrimus) throws SQLException {
		PreparedStatement pst = null;
		try {
			// The MSSQL variant stores EVENT_DATE as a 19-character 'yyyy-mm-dd hh:mi:ss' string
			// via style 120, while the Oracle one stores a UTC timestamp.
			if (DatabaseType.ORACLE.isCompatibleWith(m_dbType)) {
				pst = con.prepareStatement( //
						"insert into LIFECYCLE_EVENTS (SERVER_NAME, SERVER_IP, SERVER_VERSION, EVENT_DATE, EVENT_NAME, IS_PRIMUS, IS_SITE_PRIMUS, NODE_ID)" + //$NON-NLS-1$
								" values (?, ?, ?, sys_extract_utc(systimestamp), ?, ?, ?, ?) "); //$NON-NLS-1$
			} else if (DatabaseType.MSSQL.isCompatibleWith(m_dbType)) {
				pst = con.prepareStatement( //
						"insert into LIFECYCLE_EVENTS (SERVER_NAME, SERVER_IP, SERVER_VERSION, EVENT_DATE, EVENT_NAME, IS_PRIMUS, IS_SITE_PRIMUS, NODE_ID)" + //$NON-NLS-1$
								" values (?, ?, ?, convert(varchar(19), getutcdate(), 120), ?, ?, ?, ?) "); //$NON-NLS-1$
			} else {
				throw new RuntimeException("Unsupported database: " + m_dbType); //$NON-NLS-1$
			}

			// Resolved per insert, so the row records the current local address or '<unknown>'.
			String ip = getCurrentIp();
			pst.setString(1, m_serverAlias);
			pst.setString(2, ip);
			pst.setString(3, ServerVersion.getProductVersion());
			pst.setString(4, event);
			pst.setBoolean(5, isPrimus);
			pst.setBoolean(6, isSitePrimus);
			pst.setString(7, m_serverNodeID.toString());
			if (s_log.isDebugEnabled()) s_log.debug("Inserting new life cycle event: " //$NON-NLS-1$
					+ "server-name=" + m_serverAlias //$NON-NLS-1$
					+ ", server-ip=" + ip //$NON-NLS-1$
					+ ", server-version=" + ServerVersion.getProductVersion() //$NON-NLS-1$
					+ ", event=" + event //$NON-NLS-1$
					+ ", node-id=" + m_serverNodeID.toString()); //$NON-NLS-1$

			pst.execute();
		} finally {
			ConnectionUtil.close(null, pst, (ResultSet) null);
		}
	}

	/**
	 * Returns the local host's address as text; if the host name cannot be resolved it logs a
	 * warning and returns '<unknown>' instead of failing.
	 */
	private static String getCurrentIp() {
		String ip = "<unknown>"; //$NON-NLS-1$
		try {
			InetAddress address = InetAddress.getLocalHost();
			ip = address.getHostAddress();
		} catch (UnknownHostException e) {
			s_log.warn("Unable to retrieve the IP for the current host", e); //$NON-NLS-1$
		}
		return ip;
	}

	/**
	 * Writes product version, build ID, build timestamp and the build properties of the listed
	 * JARs to the STARTUP logger. It then lists the JARs in the web app's WEB-INF/lib, in
	 * catalina.base/lib and in the jdk/jre/lib/ext folder beside catalina.base. It only logs.
	 */
	private static void displayBuildProperties() {
		ApplicationContext context = ApplicationContext.getCurrent();

		// Top-level build properties, plus
		// JAR-specific self-describing extensions
		s_startUpLog.info("Starting the Tortenex web application:"); //$NON-NLS-1$
		s_startUpLog.info("- TIBCO Tortenex Server " + ServerVersion.getProductVersion() + " (" + ServerVersion.getTechnicalVersion() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		s_startUpLog.info("- Build Id: " + ServerVersion.getBuildId()); //$NON-NLS-1$
		Date buildTimestamp = ServerVersion.getBuildTimestamp();
		if (buildTimestamp != null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z"); //$NON-NLS-1$
			s_startUpLog.info("- Build Timestamp: " + df.format(buildTimestamp)); //$NON-NLS-1$
		} else {
			s_startUpLog.info("- Build Timestamp: no build timestamp found"); //$NON-NLS-1$
		}
		s_startUpLog.info("JAR versions:"); //$NON-NLS-1$
		JarUtil.displayBuildProperties(s_startUpLog, "server"); //$NON-NLS-1$
		JarUtil.displayBuildProperties(s_startUpLog, "tortenex-native"); //$NON-NLS-1$
		JarUtil.displayBuildProperties(s_startUpLog, "iis"); //$NON-NLS-1$
		JarUtil.displayBuildProperties(s_startUpLog, "jsps"); //$NON-NLS-1$
		JarUtil.displayBuildProperties(s_startUpLog, "common"); //$NON-NLS-1$
		JarUtil.displayBuildProperties(s_startUpLog, "common-services"); //$NON-NLS-1$
		JarUtil.displayBuildProperties(s_startUpLog, "diagnostics"); //$NON-NLS-1$
		JarUtil.displayBuildProperties(s_startUpLog, "node-manager"); //$NON-NLS-1$
		JarUtil.displayBuildProperties(s_startUpLog, "node-manager-tss"); //$NON-NLS-1$
		JarUtil.displayBuildProperties(s_startUpLog, "node-manager-web"); //$NON-NLS-1$
		JarUtil.displayBuildProperties(s_startUpLog, "scheduler"); //$NON-NLS-1$
		JarUtil.displayBuildProperties(s_startUpLog, "tsc-proxy"); //$NON-NLS-1$
		JarUtil.displayBuildProperties(s_startUpLog, "webplayer"); //$NON-NLS-1$

		// Server libraries (WEB-INF/lib)
		File webInfLibDir = new File(context.getRealPath("/WEB-INF/lib")); //$NON-NLS-1$
		JarUtil.listComponents(s_startUpLog, webInfLibDir);

		// Tomcat libraries (catalina.base/lib)
		String catalinaBase = System.getProperty("catalina.base"); //$NON-NLS-1$
		File tomcatLibDir = new File(catalinaBase, "lib"); //$NON-NLS-1$
		JarUtil.listComponents(s_startUpLog, tomcatLibDir);

		// JRE extensions (catalina.base/../jdk/jre/lib/ext)
		File jreLibExtDir = new File(catalinaBase, "../jdk/jre/lib/ext"); //$NON-NLS-1$
		JarUtil.listComponents(s_startUpLog, jreLibExtDir);
	}

	/**
	 * A single instance is used for the initial pass and every later pass, so its retry counter
	 * carries over between runs. Each run decides primus status from other nodes' recent pings,
	 * refreshes this node's PING row, and then applies the new status.
	 */
	private class WatchdogTask implements Runnable {
		private final Random rnd = new Random();
		/**
		 * Number of consecutive failed passes; reset to 0 after any successful pass.
		 */
		private final AtomicInteger retryCounter = new AtomicInteger(0);
		private static final int MAX_RETRIES = 5;
		private static final int DELAY_MS = 100;

		WatchdogTask() {
		}

		@Override
		public void run() {
			run(false);
		}

		/**
		 * Does all database work in one transaction on one connection. After a failure it retries
		 * quickly up to MAX_RETRIES times and then gives up primus status. Unless it is the
		 * one-time run, it always schedules the next pass in the finally block.
		 */
		public void run(final boolean oneTimeExecution) {
			String oldThreadSpecificInfo = LogManager.getThreadSpecificInfo();
			Connection con = null;
			// Default delay to the next pass, e.g. 15 s becomes 15,000 ms; the retry path shortens
			// it.
			long delay = TimeUnit.SECONDS.toMillis(m_pingIntervalSeconds);
			try {
				LogManager.setThreadSpecificInfo("*Watchdog*"); //$NON-NLS-1$
				s_log.trace("Announcing server availability"); //$NON-NLS-1$

				con = m_dataSource.getConnection();
				con.setAutoCommit(false);

				Pair<Boolean, Boolean> p = shouldBePrimus(con);
				boolean shouldBePrimus = p.getFirst();
				boolean shouldBeSitePrimus = p.getSecond();
				s_log.trace("Should be primus: {}, should be site primus: {}", shouldBePrimus, shouldBeSitePrimus); //$NON-NLS-1$

				// Uniqueness checks run only on the startup pass and read the PING rows before
				// this node's own row is refreshed in the same transaction; they only log
				// warnings.
				if (oneTimeExecution) {
					verifyUniqueServerAlias(con);
					verifyUniqueServerId(con);
				}

				// Each node keeps a single PING row that is updated in place; the insert happens
				// only the first time, when no row for this node ID exists yet.
				boolean updated = updatePingEvent(con, shouldBePrimus, shouldBeSitePrimus);
				if (!updated) {
					insertEvent(con, "PING", shouldBePrimus, shouldBeSitePrimus); //$NON-NLS-1$
				}

				// The connection is closed and nulled right after commit, so the finally block
				// does not close it again. The status is applied only once the new flags are
				// committed.
				con.commit();
				ConnectionUtil.close(con, null, null);
				con = null;
				// Listeners are called here, on the executor thread, after the database already
				// records the new flags.
				setPrimusStatus(shouldBePrimus, shouldBeSitePrimus);
				retryCounter.set(0);
			} catch (SQLException | RuntimeException e) {
				// Example: the first failure has attempt 0, and the sixth consecutive failure has
				// attempt 5, which no longer satisfies attempt < 5 and takes the error branch.
				int attempt = retryCounter.getAndIncrement();
				if (attempt < MAX_RETRIES) {
					s_log.info("Rescheduling task for attempt {}, {}", attempt, e.getMessage()); //$NON-NLS-1$
					// Backoff grows by 100 ms per attempt plus up to 99 ms of jitter: attempt 0
					// waits 0 to 99 ms, and attempt 4 waits 400 to 499 ms.
					delay = DELAY_MS * attempt + rnd.nextInt(DELAY_MS);
					// The finally block will make sure we reschedule
					return;
				} else {
					// After the retries are used up, the node stops claiming primus and site
					// primus and waits a full ping interval. The counter is not reset, so later
					// failures take this branch at once until a pass succeeds.
					s_log.error("Unable to announce server availability", e); //$NON-NLS-1$
					setPrimusStatus(false, false);
				}
			} finally {
				try {
					// The nested finally ensures the connection is closed and the thread label
					// restored even if scheduling throws, for example after the executor was shut
					// down.
					if (!oneTimeExecution) {
						m_executor.schedule(this, delay, TimeUnit.MILLISECONDS);
					}
				} finally {
					ConnectionUtil.close(con, null, null);

					// Never leave the thread without restoring the original value
					LogManager.setThreadSpecificInfo(oldThreadSpecificInfo);
				}
			}
		}

		/**
		 * Looks for a PING within the online window from another IP that uses the same server
		 * alias, and logs a warning naming that IP if one exists. It never fails startup.
		 */
		private void verifyUniqueServerAlias(Connection con) throws SQLException {
			PreparedStatement pst = null;
			ResultSet rs = null;

			try {
				if (s_log.isTraceEnabled()) s_log.trace("Verifying that the server alias is unique among the servers that are currently online in the collective"); //$NON-NLS-1$

				int t;
				if (DatabaseType.ORACLE.isCompatibleWith(m_dbType)) {
					pst = con.prepareStatement(
							"select SERVER_IP from LIFECYCLE_EVENTS " //$NON-NLS-1$
									+ "where EVENT_NAME = 'PING' and SERVER_NAME = ? and SERVER_IP != ? " //$NON-NLS-1$
									+ "and EVENT_DATE > sys_extract_utc(systimestamp)-numtodsinterval(?, 'SECOND')"); //$NON-NLS-1$
					// Oracle subtracts a positive interval from the current UTC time, while
					// MSSQL's dateadd needs the negative count; both give a window of ping
					// interval plus margin, 20 seconds with defaults.
					t = m_pingIntervalSeconds + m_serverOnlineMargin;
				} else if (DatabaseType.MSSQL.isCompatibleWith(m_dbType)) {
					pst = con.prepareStatement(
							"select SERVER_IP from LIFECYCLE_EVENTS " //$NON-NLS-1$
									+ "where EVENT_NAME = 'PING' and SERVER_NAME = ? and SERVER_IP != ? " //$NON-NLS-1$
									+ "and EVENT_DATE > dateadd(s, ?, getutcdate())"); //$NON-NLS-1$
					t = -(m_pingIntervalSeconds + m_serverOnlineMargin);
				} else {
					throw new RuntimeException("Unsupported database: " + m_dbType); //$NON-NLS-1$
				}

				String ip = getCurrentIp();
				pst.setString(1, m_serverAlias);
				pst.setString(2, ip);
				pst.setInt(3, t);
				rs = pst.executeQuery();

				// Only the first matching row is reported, even if several other servers share the
				// alias.
				if (rs.next()) {
					s_log.warn("The configured server alias, " + m_serverAlias //$NON-NLS-1$
							+ ", appears to be shared with another server with IP address " + rs.getString(1) //$NON-NLS-1$
							+ " that is currently online. All online servers in a collective MUST have unique aliases."); //$NON-NLS-1$
				} else if (s_log.isTraceEnabled()) {
					s_log.trace("The configured server alias appears to be unique within the collective."); //$NON-NLS-1$
				}
			} finally {
				ConnectionUtil.close(null, pst, rs);
			}
		}

		/**
		 * Same check as the alias one, but keyed on NODE_ID, which catches two installations
		 * bootstrapped with the same ID; it also only warns.
		 */
		private void verifyUniqueServerId(Connection con) throws SQLException {
			PreparedStatement pst = null;
			ResultSet rs = null;

			try {
				if (s_log.isTraceEnabled()) s_log.trace("Verifying that the server ID is unique among the servers that are currently online in the collective"); //$NON-NLS-1$

				int t;
				if (DatabaseType.ORACLE.isCompatibleWith(m_dbType)) {
					pst = con.prepareStatement(
							"select SERVER_IP from LIFECYCLE_EVENTS " //$NON-NLS-1$
									+ "where EVENT_NAME = 'PING' and NODE_ID = ? and SERVER_IP != ? " //$NON-NLS-1$
									+ "and EVENT_DATE > sys_extract_utc(systimestamp)-numtodsinterval(?, 'SECOND')"); //$NON-NLS-1$
					t = m_pingIntervalSeconds + m_serverOnlineMargin;
				} else if (DatabaseType.MSSQL.isCompatibleWith(m_dbType)) {
					pst = con.prepareStatement(
							"select SERVER_IP from LIFECYCLE_EVENTS " //$NON-NLS-1$
									+ "where EVENT_NAME = 'PING' and NODE_ID = ? and SERVER_IP != ? " //$NON-NLS-1$
									+ "and EVENT_DATE > dateadd(s, ?, getutcdate())"); //$NON-NLS-1$
					t = -(m_pingIntervalSeconds + m_serverOnlineMargin);
				} else {
					throw new RuntimeException("Unsupported database: " + m_dbType); //$NON-NLS-1$
				}

				String ip = getCurrentIp();
				pst.setString(1, m_serverNodeID.toString());
				pst.setString(2, ip);
				pst.setInt(3, t);
				rs = pst.executeQuery();

				if (rs.next()) {
					s_log.warn("The server ID, " + m_serverNodeID //$NON-NLS-1$
							+ ", appears to be shared with another server with IP address " + rs.getString(1) //$NON-NLS-1$
							+ " that is currently online. All online servers in a collective MUST have unique IDs " //$NON-NLS-1$
							+ "- please re-bootstrap the server."); //$NON-NLS-1$
				} else if (s_log.isTraceEnabled()) {
					s_log.trace("The server ID appears to be unique within the collective."); //$NON-NLS-1$
				}
			} finally {
				ConnectionUtil.close(null, pst, rs);
			}
		}

		/**
		 * Starts by assuming both roles. Any other node with a recent ping that claims primus
		 * clears the primus flag. Only a node claiming site primus in this node's own site clears
		 * the site flag. With no such rows both stay true.
		 */
		private Pair<Boolean, Boolean> shouldBePrimus(Connection con) throws SQLException {
			PreparedStatement pst = null;
			ResultSet rs = null;

			try {
				s_log.trace("Determining if the server should be primus or not"); //$NON-NLS-1$

				if (DatabaseType.ORACLE.isCompatibleWith(m_dbType)) {
					pst = con.prepareStatement(
							"select NODE_ID, IS_PRIMUS, IS_SITE_PRIMUS, SITE_ID " //$NON-NLS-1$
									+ "from LIFECYCLE_EVENTS inner join NODES on NODE_ID = ID " //$NON-NLS-1$
									+ "where EVENT_NAME = 'PING' and EVENT_DATE > sys_extract_utc(systimestamp)-numtodsinterval(?, 'SECOND') " //$NON-NLS-1$
									+ "and NODE_ID != ? and (IS_PRIMUS = '1' or IS_SITE_PRIMUS = '1')"); //$NON-NLS-1$
					// Oracle form: the window is subtracted from the current UTC timestamp, so
					// pings newer than 20 seconds match with defaults.
					pst.setInt(1, m_pingIntervalSeconds + m_serverOnlineMargin);
				} else if (DatabaseType.MSSQL.isCompatibleWith(m_dbType)) {
					pst = con.prepareStatement(
							"select NODE_ID, IS_PRIMUS, IS_SITE_PRIMUS, SITE_ID " //$NON-NLS-1$
									+ "from LIFECYCLE_EVENTS inner join NODES on NODE_ID = ID " //$NON-NLS-1$
									+ "where EVENT_NAME = 'PING' and EVENT_DATE > dateadd(s, ?, getutcdate()) " //$NON-NLS-1$
									+ "and NODE_ID != ? and (IS_PRIMUS = 1 or IS_SITE_PRIMUS = 1)"); //$NON-NLS-1$
					pst.setInt(1, -(m_pingIntervalSeconds + m_serverOnlineMargin));
				} else {
					throw new RuntimeException("Unsupported database: " + m_dbType); //$NON-NLS-1$
				}
				// Excludes this node's own PING row, so its previous claim never blocks it from
				// keeping the role.
				pst.setString(2, m_serverNodeID.toString());
				rs = pst.executeQuery();

				// Both default to true, so when no other node has a recent claiming ping this node
				// takes both roles.
				boolean shouldBePrimus = true;
				boolean shouldBeSitePrimus = true;
				while (rs.next()) {
					Guid nodeId = new Guid(rs.getString(1));
					boolean nodeIsPrimus = rs.getBoolean(2);
					boolean nodeIsSitePrimus = rs.getBoolean(3);
					Guid nodeSiteId = new Guid(rs.getString(4));

					if (nodeIsPrimus) {
						shouldBePrimus = false;
						s_log.trace("Current primus: {}", nodeId); //$NON-NLS-1$
					}
					// Example: a site-primus node in another site leaves shouldBeSitePrimus true,
					// because each site has its own site primus.
					if (nodeIsSitePrimus && LifecycleManager.this.m_serverSiteID.equals(nodeSiteId)) {
						shouldBeSitePrimus = false;
						s_log.trace("Current site primus: {}", nodeId); //$NON-NLS-1$
					}
				}
				return new Pair<>(shouldBePrimus, shouldBeSitePrimus);
			} finally {
				ConnectionUtil.close(null, pst, rs);
			}
		}

		/**
		 * Refreshes this node's PING row with the current IP, product version, database UTC time
		 * and flags. It returns false when no row exists for the node ID, so the caller inserts
		 * one.
		 */
		private boolean updatePingEvent(Connection con, boolean isPrimus, boolean isSitePrimus) throws SQLException {
			if (s_log.isTraceEnabled()) {
				s_log.trace("Updating the PING event, isPrimus: " + isPrimus + ", isSitePrimus: " + isSitePrimus); //$NON-NLS-1$ //$NON-NLS-2$
			}
			PreparedStatement pst = null;

			try {
				if (DatabaseType.ORACLE.isCompatibleWith(m_dbType)) {
					pst = con.prepareStatement(
							"update LIFECYCLE_EVENTS set SERVER_IP = ?, SERVER_VERSION = ?, EVENT_DATE = sys_extract_utc(systimestamp), IS_PRIMUS = ?, IS_SITE_PRIMUS = ? " + //$NON-NLS-1$
									"where EVENT_NAME = 'PING' and NODE_ID = ?"); //$NON-NLS-1$
				} else if (DatabaseType.MSSQL.isCompatibleWith(m_dbType)) {
					pst = con.prepareStatement(
							"update LIFECYCLE_EVENTS set SERVER_IP = ?, SERVER_VERSION = ?, EVENT_DATE = convert(varchar(19), getutcdate(), 120), IS_PRIMUS = ?, IS_SITE_PRIMUS = ? " + //$NON-NLS-1$
									"where EVENT_NAME = 'PING' and NODE_ID = ?"); //$NON-NLS-1$
				} else {
					throw new RuntimeException("Unsupported database: " + m_dbType); //$NON-NLS-1$
				}

				pst.setString(1, getCurrentIp());
				pst.setString(2, ServerVersion.getProductVersion());
				pst.setBoolean(3, isPrimus);
				pst.setBoolean(4, isSitePrimus);
				pst.setString(5, m_serverNodeID.toString());
				// More than zero updated rows counts as success; duplicate PING rows for the node
				// would all be refreshed.
				return pst.executeUpdate() > 0;
			} finally {
				ConnectionUtil.close(null, pst, null);
			}
		}
	}

	/**
	 * Runs only while this node is primus and sets IS_ONLINE for every primus-capable node in
	 * NODES from that node's PING row: 1 if the ping is inside the window, 0 if older or missing.
	 */
	private class OnlineServersMonitor implements Runnable {
		OnlineServersMonitor() {
		}

		@Override
		public void run() {
			String oldThreadSpecificInfo = LogManager.getThreadSpecificInfo();
			Connection con = null;
			PreparedStatement pst = null;
			try {
				LogManager.setThreadSpecificInfo("*OnlineServersMonitor*"); //$NON-NLS-1$
				s_log.trace("Updating server online status"); //$NON-NLS-1$

				con = m_dataSource.getConnection();
				con.setAutoCommit(false);

				int t;
				// coalesce turns a node with no PING row into 0; the Oracle and MSSQL statements
				// differ only in update-with-join syntax and date arithmetic.
				if (DatabaseType.ORACLE.isCompatibleWith(m_dbType)) {
					pst = con.prepareStatement(
							"update NODES n set n.IS_ONLINE = coalesce((select CASE " + //$NON-NLS-1$
									"    WHEN le.EVENT_DATE > sys_extract_utc(systimestamp)-numtodsinterval(?, 'SECOND') THEN 1 " + //$NON-NLS-1$
									"    ELSE 0 END AS IS_ONLINE " + //$NON-NLS-1$
									"  from LIFECYCLE_EVENTS le where le.EVENT_NAME = 'PING' and le.NODE_ID = n.ID), 0) " + //$NON-NLS-1$
									"  where n.PRIMUS_CAPABLE = 1"); //$NON-NLS-1$
					t = m_pingIntervalSeconds + m_serverOnlineMargin;
				} else if (DatabaseType.MSSQL.isCompatibleWith(m_dbType)) {
					pst = con.prepareStatement(
							"update n set n.IS_ONLINE = coalesce((select CASE " + //$NON-NLS-1$
									"    WHEN EVENT_DATE > dateadd(s, ?, getutcdate()) THEN 1 ELSE 0 END AS IS_ONLINE " + //$NON-NLS-1$
									"  from LIFECYCLE_EVENTS le where le.EVENT_NAME = 'PING' and le.NODE_ID = n.ID), 0) " + //$NON-NLS-1$
									"  from NODES n where n.PRIMUS_CAPABLE = 1"); //$NON-NLS-1$
					t = -(m_pingIntervalSeconds + m_serverOnlineMargin);
				} else {
					throw new RuntimeException("Unsupported database: " + m_dbType); //$NON-NLS-1$
				}
				// The same window as the watchdog uses, with the sign flipped for MSSQL's dateadd.
				pst.setInt(1, t);
				int updated = pst.executeUpdate();
				s_log.debug("Updated the online status of {} server nodes", updated); //$NON-NLS-1$
				con.commit();
			} catch (SQLException | RuntimeException e) {
				s_log.error("Failed to update the online status of servers", e); //$NON-NLS-1$
			} finally {
				ConnectionUtil.close(con, pst, (ResultSet) null);
				// Never leave the thread without restoring the original value
				LogManager.setThreadSpecificInfo(oldThreadSpecificInfo);
			}
		}
	}

	/**
	 * Sets IS_ONLINE to 1 or 0 for this node only, on the caller's connection; committing is left
	 * to the caller.
	 */
	private void updateNodesTable(Connection con, boolean online) throws SQLException {
		if (s_log.isTraceEnabled()) s_log.trace("Updating NODES.IS_ONLINE"); //$NON-NLS-1$
		PreparedStatement pst = null;
		try {
			pst = con.prepareStatement("update NODES set IS_ONLINE = ? where ID = ?"); //$NON-NLS-1$
			if (online) {
				pst.setInt(1, 1);
			} else {
				pst.setInt(1, 0);
			}
			pst.setString(2, m_serverNodeID.toString());
			pst.executeUpdate();
		} finally {
			ConnectionUtil.close(pst);
		}
	}

	/**
	 * Passing false limits the result to this node's site by its site ID, and true passes null for
	 * all sites. On an SQL failure it logs and returns an empty, immutable list.
	 */
	@Override
	public List<LifecycleUtil.Server> listOnlineServers(boolean allSites) {
		List<LifecycleUtil.Server> servers = Collections.emptyList();
		try {
			servers = LifecycleUtil.listOnlineServers(m_dataSource, m_pingIntervalSeconds, m_serverOnlineMargin, allSites ? null : m_serverSiteID);
		} catch (SQLException e) {
			s_log.error("failed to fetch online servers", e);
		}
		return servers;
	}

	public final int getPingIntervalSeconds() {
		return m_pingIntervalSeconds;
	}

	public final int getServerOnlineMargin() {
		return m_serverOnlineMargin;
	}

	/**
	 * Receives this manager's own primus events on the watchdog thread: gaining primus starts the
	 * monitor, and losing it cancels the monitor.
	 */
	@Override
	public void primusServerStatusChanged(PrimusStatusChangedEvent event) {
		if (event.getNewStatus()) {
			startOnlineServersMonitor();
		} else {
			stopOnlineServersMonitor();
		}
	}

	/**
	 * Starts at once and then repeats one ping interval after each pass ends, so passes never
	 * overlap.
	 */
	private synchronized void startOnlineServersMonitor() {
		s_log.debug("Starting the OnlineServersMonitor"); //$NON-NLS-1$
		m_onlineServersMonitor = m_executor.scheduleWithFixedDelay(new OnlineServersMonitor(), 0, m_pingIntervalSeconds, TimeUnit.SECONDS);
	}

	private synchronized void stopOnlineServersMonitor() {
		s_log.debug("Stopping the OnlineServersMonitor"); //$NON-NLS-1$
		// false lets a pass that is already running finish; with the executor's remove-on-cancel
		// policy the cancelled task also leaves the queue.
		m_onlineServersMonitor.cancel(false);
		m_onlineServersMonitor = null;
	}
}
