/*
 * Buffers action log events in a bounded queue and writes them in batches to the ACTIONLOG table
 * through a JDBC connection pool. Callers enqueue through logAll. One chunk thread drains the
 * queue into batches bounded by size and commit time, then hands each batch to the database pool,
 * and a semaphore caps how many batches are pending or running at once. On MSSQL and Oracle,
 * scheduled jobs run only on the primus server: one deletes old rows, and the other replaces old
 * monitoring measurements with averages. stop enqueues a shutdown marker that ends the chunk loop,
 * then drains the executors and destroys the pool. LongAdder counters feed the MXBean getters.
 */
package com.tortenex.server.actionlog.db;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ILifecycleManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.actionlog.AbstractActionLogger;
import com.tortenex.server.actionlog.ActionLogConfigFactory;
import com.tortenex.server.actionlog.ActionLogEvent;
import com.tortenex.server.actionlog.ActionLogException;
import com.tortenex.server.monitoring.TortenexObjectNamingStrategy;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceConfiguration;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.server.util.sql.PoolingDataSourceBuilder;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.logging.log4j.Logger;

public class ActionDBLogger extends AbstractActionLogger implements ActionDBLoggerMXBeanInfo {
	private static Logger s_log = LogManager.getLogger(ActionDBLogger.class.getName());

	/**
	 * Batch size, commit time and queue wait times are read again on every loop pass rather than
	 * cached.
	 */
	private final ActionDBLoggerConf m_config;
	/**
	 * Bounded by the configured queue size and shared by the logAll producers, stop, the pruning
	 * worker (its pruned marker) and the single chunk thread, which is its only consumer.
	 */
	private final BlockingQueue<ActionLogEvent> m_queue;
	// if flagged, reserve 50% of the queue for prioritized items
	private int m_prioritizedQueueSlots = 0;

	// single thread pool for chunking off actions to the DB level
	private final ExecutorService m_chunkExecutor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "action-log-db-chunk-worker");
		t.setPriority(7);
		return t;
	});

	// limiting number of workers
	private final ExecutorService m_dbExecutor;
	/**
	 * Holds one permit per configured worker. The chunk thread takes a permit before each submit,
	 * and the worker gives it back in finally, so at most that many batches are queued or running
	 * in m_dbExecutor, whatever its thread count. When no permit is free, the chunk thread blocks,
	 * the queue fills, and logAll's full-queue handling takes over.
	 */
	private final Semaphore m_workersSem;
	/**
	 * Low-water mark of free permits. It starts at the full permit count, only ever decreases, and
	 * only the chunk thread writes it.
	 */
	private int m_minimumSpareWorkers;

	private final ScheduledExecutorService m_pruningService = Executors.newScheduledThreadPool(1,
			r -> new Thread(r, "action-log-db-pruner"));

	private final ScheduledExecutorService m_monitoringPruningService = Executors.newScheduledThreadPool(1,
			r -> new Thread(r, "action-log-monitoring-pruner"));

	/**
	 * A JDBC connection pool for access to the action log database.
	 */
	protected PoolingDataSource m_dataSource;
	/**
	 * Picks the insert dialect and the pruning queries. Pruning is scheduled only for MSSQL- and
	 * Oracle-compatible types.
	 */
	protected DatabaseType m_databaseType;

	private static final int MAX_CONNECTION_ATTEMPTS = 3;

	/**
	 * Built once in the constructor. In the MSSQL and Oracle variants the database fills
	 * LOGGED_TIME itself as the first listed column. All three variants therefore have the same 16
	 * placeholders in the same order, and batchInsert binds indices 1 to 16 without checking the
	 * dialect.
	 */
	private String m_insertStatement;

	protected final ILifecycleManager m_lifecycleManager;
	/**
	 * Starts true and is cleared by stop after the grace sleep. After that, logAll drops events
	 * silently and the chunk loop exits once its current window ends.
	 */
	private final AtomicBoolean m_running = new AtomicBoolean(true);

	/**
	 * Marks events this class creates for itself. The chunk thread treats dblogging plus shutdown
	 * as its stop marker. logAll only logs an error when outside code uses this category, and
	 * still enqueues the event.
	 */
	public static final String DB_LOGGING_CATEGORY = "dblogging";
	public static final String STARTUP_ACTION = "startup";
	public static final String SHUTDOWN_ACTION = "shutdown";
	public static final String PRUNED_ACTION = "pruned";

	// one Calendar per thread, since Calendar is not thread-safe
	private final ThreadLocal<Calendar> m_cal;

	// monitoring
	private ObjectName m_objectName;
	/**
	 * Used only to name database worker threads. It is incremented after the name is taken, so the
	 * first thread ends in -0.
	 */
	private final LongAdder m_workerIndex = new LongAdder();
	private final LongAdder m_numberOfSQLExceptions = new LongAdder();
	private final LongAdder m_numberOfLogged = new LongAdder();
	private final LongAdder m_numberOfFailedLogs = new LongAdder();
	private final LongAdder m_numberOfPrunedElements = new LongAdder();

	/**
	 * The steps run in this order: pool creation and connection wait, insert SQL, calendar zone,
	 * pruner scheduling, queue, semaphore, executors, chunk worker, startup event. A connection
	 * failure aborts construction before the queue or workers exist. The pruning worker's first
	 * run comes one minute after scheduling, long after the queue is assigned.
	 */
	public ActionDBLogger(ActionLogConfigFactory actionLogConfigFactory, ILifecycleManager lifecycleManager)
			throws ServerInitializationException {
		m_config = actionLogConfigFactory.getActionDBLoggerConf();
		m_databaseType = DatabaseType.createFromDriverClass(m_config.getDataSourceConfiguration().getDriverClass());

		try {
			// The connection wait allows MAX_CONNECTION_ATTEMPTS tries. Any ActionLogException
			// becomes a ServerInitializationException, and at that point only the pool has been
			// created.
			createAndInitConnectionPool(m_config.getDataSourceConfiguration());
			ConnectionUtil.awaitConnection(m_dataSource, "action log database", MAX_CONNECTION_ATTEMPTS);
		} catch (ActionLogException e) {
			e.printStackTrace();
			throw new ServerInitializationException("Cannot start the action logging database", e);
		}

		if (DatabaseType.MSSQL.isCompatibleWith(m_databaseType)) {
			m_insertStatement = " INSERT INTO ACTIONLOG "
					+ "(LOGGED_TIME, MACHINE, USER_NAME, ORIGINAL_TIME,  ORIGINAL_IP, LOG_CATEGORY, LOG_ACTION, SUCCESS, SESSION_ID, ID1, ID2, ARG1, ARG2,  ARG3, ARG4, ARG5, ARG6) ";
			if (m_config.isLogUTCEnabled()) {
				m_insertStatement += " VALUES(GETUTCDATE(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
			} else {
				m_insertStatement += " VALUES(GETDATE(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
			}
		} else if (DatabaseType.ORACLE.isCompatibleWith(m_databaseType)) {
			m_insertStatement = " INSERT INTO ACTIONLOG "
					+ "(LOGGED_TIME, MACHINE, USER_NAME, ORIGINAL_TIME,  ORIGINAL_IP, LOG_CATEGORY, LOG_ACTION, SUCCESS, SESSION_ID, ID1, ID2, ARG1, ARG2,  ARG3, ARG4, ARG5, ARG6) ";
			if (m_config.isLogUTCEnabled()) {
				m_insertStatement += " VALUES(sys_extract_utc(systimestamp), ?, ?, ? ,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
			} else {
				m_insertStatement += " VALUES(systimestamp, ?, ?, ? ,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
			}
		} else {
			// Other database types leave LOGGED_TIME out of the column list, so this statement
			// never sets it.
			m_insertStatement = " INSERT INTO ACTIONLOG "
					+ "(MACHINE, USER_NAME, ORIGINAL_TIME,  ORIGINAL_IP, LOG_CATEGORY, LOG_ACTION, SUCCESS, SESSION_ID, ID1, ID2, ARG1, ARG2,  ARG3, ARG4, ARG5, ARG6) "
					+ "VALUES(?, ?, ? ,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
		}

		// This zone is used to bind and read ORIGINAL_TIME. With UTC logging it matches the
		// UTC-based LOGGED_TIME and the UTC comparisons in the pruning queries. It is set
		// before the pruners are scheduled, since the monitoring pruner starts at once.
		TimeZone timeZone = (m_config.isLogUTCEnabled() ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
		s_log.info("Logging in timezone {}", timeZone.getDisplayName());
		m_cal = ThreadLocal.withInitial(() -> Calendar.getInstance(timeZone));

		m_lifecycleManager = lifecycleManager;
		// Pruners are scheduled only when a lifecycle manager exists, because both call
		// isPrimusServer on it. A pruning period of 0 disables both.
		if (m_lifecycleManager != null) {
			if (m_config.getPruningPeriod() != 0) {
				if (DatabaseType.MSSQL.isCompatibleWith(m_databaseType)
						|| DatabaseType.ORACLE.isCompatibleWith(m_databaseType)) {
					// The first run is one minute after scheduling, and each later run starts 60
					// minutes after the previous one finishes. Fixed-delay scheduling means runs
					// never overlap.
					m_pruningService.scheduleWithFixedDelay(new PruningWorkerThread(), 1, 60, TimeUnit.MINUTES);
					// Both values are used as hours by the queries. With a pruning period of 720
					// and a retention of 48, measurements older than 48 hours are averaged well
					// before rows reach the 720-hour delete. A retention of 0, or one not below
					// the pruning period, schedules no monitoring pruner.
					if (m_config.getMonitoringRetentionPeriod() > 0
							&& m_config.getMonitoringRetentionPeriod() < m_config.getPruningPeriod()) {
						m_monitoringPruningService.scheduleWithFixedDelay(new MonitoringPruner(), 0, 60,
								TimeUnit.MINUTES);
					}
				} else {
					s_log.info("Unknown database type set up for action logging, no pruning will take place");
				}
			}
		}

		m_queue = new LinkedBlockingQueue<>(m_config.getQueueSize());
		// Boolean.TRUE.equals treats a null setting as disabled here.
		if (Boolean.TRUE.equals(m_config.isPrioritizedQueueSlotsEnabled())) {
			m_prioritizedQueueSlots = m_config.getQueueSize() / 2;
		}

		m_workersSem = new Semaphore(m_config.getNumberOfWorkers());
		// Starts equal to the permit count, e.g. 4 workers give 4, and the chunk thread lowers it
		// from there.
		m_minimumSpareWorkers = m_workersSem.availablePermits();

		// The thread count is independent of the worker count. The semaphore, not the pool size,
		// limits pending batches.
		m_dbExecutor = Executors.newFixedThreadPool(m_config.getThreadPoolSize(),
				r -> {
					Thread t = new Thread(r, "action-log-db-worker-" + m_workerIndex.longValue());
					m_workerIndex.increment();
					return t;
				});
		// The startup event goes through the normal queue, so the first batch writes it like any
		// other row.
		m_chunkExecutor.execute(new ChunkWorkerThread());
		m_queue.add(new DBLogEvent(STARTUP_ACTION));
	}

	/**
	 * Shuts down in a fixed order. It enqueues the shutdown marker, stops the pruners, waits a
	 * grace period, clears m_running, stops the chunk thread before the database workers, counts
	 * leftover queue items as failed, and finally destroys the pool.
	 */
	@Override
	public void stop() {
		s_log.info("Shutting down ActionDBLog, queue sieze: {}", m_queue.size());
		unregisterMBean();
		ActionLogEvent ale = new DBLogEvent(SHUTDOWN_ACTION);
		// When the queue is full, the oldest event is dropped and counted as failed to make room
		// for the marker. A concurrent producer can still take the freed slot, in which case the
		// marker itself is counted as failed. Without the marker, the chunk loop ends only through
		// m_running.
		if (!m_queue.offer(ale)) {
			ActionLogEvent victim = m_queue.poll();
			if (victim != null) {
				s_log.trace("Cannot log event: {}", victim);
				m_numberOfFailedLogs.increment();
			}
			if (!m_queue.offer(ale)) {
				s_log.trace("Cannot log event: {}", ale);
				m_numberOfFailedLogs.increment();
			}
		}
		// shutdownNow interrupts a pruner that is currently running.
		m_pruningService.shutdownNow();
		m_monitoringPruningService.shutdownNow();
		try {
			// The grace period is scaled by 100 for the sleep and by 200 for each await. A grace
			// period of 10 sleeps 1000 ms, and each awaitTermination then waits up to 2000 ms.
			Thread.sleep(m_config.getGracePeriodOnStop() * 100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// The inner batching loop does not check this flag, so the chunk thread can run until its
		// current commit window expires.
		m_running.set(false);
		try {
			// The chunk executor is stopped first so that no new batch is submitted to
			// m_dbExecutor after it is shut down. A submit after shutdown would be rejected.
			m_chunkExecutor.shutdown();
			if (!m_chunkExecutor.awaitTermination(m_config.getGracePeriodOnStop() * 200, TimeUnit.MILLISECONDS)) {
				m_chunkExecutor.shutdownNow();
				if (!m_chunkExecutor.awaitTermination(m_config.getGracePeriodOnStop() * 200, TimeUnit.MILLISECONDS)) {
					s_log.info("chunk executor did not end timely, number of items which remained: {}",
							m_queue.size());
				}
			}
		} catch (InterruptedException ie) {
			m_chunkExecutor.shutdownNow();
			Thread.currentThread().interrupt();
		}
		try {
			// A plain shutdown lets batches already submitted finish their inserts before the
			// wait.
			m_dbExecutor.shutdown();
			if (!m_dbExecutor.awaitTermination(m_config.getGracePeriodOnStop() * 200, TimeUnit.MILLISECONDS)) {
				m_dbExecutor.shutdownNow();
				if (!m_dbExecutor.awaitTermination(m_config.getGracePeriodOnStop() * 200, TimeUnit.MILLISECONDS)) {
					s_log.info("chunk executor did not end timely, number of items which remained: {}",
							m_queue.size());
				}
			}
		} catch (InterruptedException ie) {
			m_dbExecutor.shutdownNow();
			Thread.currentThread().interrupt();
		}
		// Events still queued at this point will never be written, so all of them are added to the
		// failed count.
		m_numberOfFailedLogs.add(m_queue.size());
		// The pool is destroyed last, after the workers that borrow connections from it have
		// stopped or been abandoned.
		if (m_dataSource != null) {
			m_dataSource.destroy();
		}
		s_log.info("ActionDBLog shut down, queue sieze: {}", m_queue.size());
	}

	/**
	 * Enqueues from the caller's thread. Whether it blocks, waits with a timeout or drops the
	 * event depends on the configuration and on how full the queue is.
	 */
	@Override
	public void logAll(ActionLogEvent actionLogEvent) {
		if (!m_running.get()) {
			return;
		}
		if (DB_LOGGING_CATEGORY.equals(actionLogEvent.getCategory())) {
			s_log.error("Category {} should only be done from within the db logging classes, (got: {})",
					DB_LOGGING_CATEGORY, actionLogEvent);
		}
		// if the queue is nearly full, we allow only Priority categories to slip in ...
		if (!m_config.isPrioritizedQueueSlotsEnabled() || m_queue.remainingCapacity() > m_prioritizedQueueSlots
				|| m_config.getPrioritizedCategories().contains(actionLogEvent.getCategory())) {

			// Reaching this point means one of three things: priority slots are off, more slots
			// are free than are reserved, or the category is prioritized. With 1000 slots and 500
			// reserved, a remaining capacity of 500 lets only prioritized categories through.
			try {
				// Blocking wait until it is possible to insert event in queue
				// If this is the case (no room in the queue...) and blocking is not enabled and time out is not
				// enabled, the event ends up in the bin...
				if (m_config.isBlockOnFullQueueEnabled()) {
					// put can block the caller indefinitely while the chunk thread is waiting on
					// the semaphore.
					m_queue.put(actionLogEvent);
				} else {
					// A wait time of 0 makes this an immediate attempt. A timeout drops the event
					// and counts it as failed.
					if (!m_queue.offer(actionLogEvent, m_config.getWaitOnFullQueueTime(), TimeUnit.MILLISECONDS)) {
						s_log.warn("Failed to log the action log to db, missed: {}", actionLogEvent);
						m_numberOfFailedLogs.increment();
					}
				}
			} catch (InterruptedException e) {
				// An interrupted caller's event is dropped and logged, but the failed counter is
				// not incremented.
				s_log.warn("Failed to log the action log to db, interrupted, missed: {}", actionLogEvent);
			}
		} else {
			// Non-priority events that arrive when only reserved slots remain are counted as
			// failed, without a log line.
			m_numberOfFailedLogs.increment();
		}
	}

	/**
	 * Builds the pool, then initializes it. A builder IllegalStateException and an init
	 * SQLException both surface as ActionLogException, and only the init failure increments the
	 * SQL exception counter.
	 */
	protected void createAndInitConnectionPool(DataSourceConfiguration dataSourceConfig) throws ActionLogException {
		try {
			PoolingDataSourceBuilder builder = PoolingDataSourceBuilder.createNew("ActionDB");
			builder.setDataSourceConfiguration(dataSourceConfig);
			m_dataSource = builder.build();
		} catch (IllegalStateException e) {
			throw new ActionLogException("Failed to create the database connection: " + e.getMessage(), e);
		}

		try {
			m_dataSource.init();
		} catch (SQLException e) {
			m_numberOfSQLExceptions.increment();
			throw new ActionLogException(
					"Unable to instantiate the JDBC driver: " + dataSourceConfig.getDriverClass(), e);
		}
	}

	/**
	 * Uses one connection and one statement per batch. Rows the driver reports as EXECUTE_FAILED
	 * count as failed. A SQLException drops the whole batch, and only the SQL exception counter
	 * moves. Returns true only when every event was inserted.
	 */
	private boolean batchInsert(List<? extends ActionLogEvent> events) {
		PreparedStatement stmt = null;
		Connection conn = null;

		try {
			conn = m_dataSource.getConnection();
			stmt = conn.prepareStatement(m_insertStatement);
			for (ActionLogEvent e : events) {
				// Machine, user and the six args are bound with setNString, the other text columns
				// with setString. Each value is cut to its limit first, e.g. a 500-character user
				// name keeps its first 402 characters.
				stmt.setNString(1, truncateString(e.getMachine(), 100));
				stmt.setNString(2, truncateString(e.getUser(), 402));
				if (e.getOriginalTime() != null) {
					// Binding with the shared calendar writes the instant in the configured zone,
					// which the pruning reads and deletes rely on.
					stmt.setTimestamp(3, new Timestamp(e.getOriginalTime().getTime()), m_cal.get());
				} else {
					stmt.setTimestamp(3, null);
				}
				stmt.setString(4, e.getOriginatingIP());
				stmt.setString(5, e.getCategory());
				stmt.setString(6, e.getAction());
				stmt.setBoolean(7, e.isSuccess());
				stmt.setString(8, truncateString(e.getTransactionIDString(), 36));
				stmt.setString(9, truncateString(e.getId1(), 400));
				stmt.setString(10, truncateString(e.getId2(), 400));
				stmt.setNString(11, truncateString(e.getArg1(), 400));
				stmt.setNString(12, truncateString(e.getArg2(), 400));
				stmt.setNString(13, truncateString(e.getArg3(), 400));
				stmt.setNString(14, truncateString(e.getArg4(), 400));
				stmt.setNString(15, truncateString(e.getArg5(), 400));
				stmt.setNString(16, truncateString(e.getArg6(), 400));
				stmt.addBatch();
			}
			int inserted = 0;
			int[] updateCounts = stmt.executeBatch();
			// Update counts are matched to events by index, which holds because rows were added to
			// the batch in list order.
			for (int i = 0; i < updateCounts.length; i++) {
				if (updateCounts[i] == Statement.EXECUTE_FAILED) {
					s_log.error("Error inserting action log event: {} (ignored)", events.get(i));
					m_numberOfFailedLogs.increment();
				} else {
					inserted++;
				}
			}
			m_numberOfLogged.add(inserted);
			s_log.trace("Inserted action log events: {}", inserted);
			// A single failed row returns false. MonitoringPruner depends on this to keep the
			// original measurements.
			return inserted == events.size();
		} catch (SQLException e) {
			m_numberOfSQLExceptions.increment();
			s_log.error("Error in batch insertion of events", e);
		} finally {
			// Runs on both the success and the SQLException path, so the connection goes back to
			// the pool either way.
			ConnectionUtil.close(conn, stmt, null);
		}
		return false;
	}

	/**
	 * Returns null for null. A string shorter than len comes back unchanged, otherwise the first
	 * len characters are kept. For len 36 and a 40-character id, that leaves 36 characters.
	 */
	private String truncateString(String s, int len) {
		if (s == null) {
			return null;
		}
		if (s.length() < len) {
			return s;
		}
		return s.substring(0, len);
	}

	/**
	 * Collects events until the batch is full, the commit window expires or the shutdown marker
	 * arrives. It then takes a worker permit and submits the batch, repeating while running.
	 */
	class ChunkWorkerThread implements Runnable {

		@Override
		public void run() {
			try {
				boolean poisionPillReceived = false;
				while (m_running.get() && !poisionPillReceived) {
					// With commitAfterSeconds 5, a window closes 5000 ms after it opens even if
					// fewer than batchSize events arrived. An empty window submits nothing and a
					// new one opens.
					long timeout = new Date().getTime() + m_config.getCommitAfterSeconds() * 1000;
					ArrayList<ActionLogEvent> list = new ArrayList<>(m_config.getBatchSize());
					while (list.size() < m_config.getBatchSize() && new Date().getTime() < timeout) {
						// anticipate queue state ... if we are allowed to wait a while, might reduce the number
						// of committed chunks. If timeout is not set or 0 it will behave as a busy loop
						// when the queue is currently empty.
						ActionLogEvent e = m_queue.poll(m_config.getWaitOnEmptyQueueTime(), TimeUnit.MILLISECONDS);
						// poll returns null on timeout. The loop then re-checks the deadline
						// rather than closing the batch early.
						if (e == null) {
							continue;
						}
						list.add(e);
						// The marker stays in the batch, so the shutdown row is written before the
						// loop ends.
						if (DB_LOGGING_CATEGORY.equals(e.getCategory()) && SHUTDOWN_ACTION.equals(e.getAction())) {
							poisionPillReceived = true;
							break;
						}
					}
					if (list.size() > 0) {
						// track the lowest number of spare workers seen
						m_workersSem.acquire();
						int spare = m_workersSem.availablePermits();
						m_minimumSpareWorkers = m_minimumSpareWorkers > spare ? spare : m_minimumSpareWorkers;
						s_log.trace("Executing new ActionLogDBWorkThread, currently active ~ {}",
								m_config.getNumberOfWorkers() - m_workersSem.availablePermits());
						// Each window builds a new list, so the worker owns the list it receives.
						m_dbExecutor.execute(new ActionLogDBWorkerThread(list));
					}
				}
			} catch (java.lang.InterruptedException ie) {
				s_log.info("chunk worker interrupted");
			} catch (Throwable t) {
				s_log.error("Action log db logger, experienced a problem", t);
			} finally {
				s_log.info("Action log db logging, turned off");
			}
		}
	}

	/**
	 * Inserts one batch and ignores batchInsert's result, since failures are already counted
	 * there. Releasing the permit in finally keeps permits from leaking. A leak would eventually
	 * block the chunk thread in acquire for good.
	 */
	class ActionLogDBWorkerThread implements Runnable {
		private ArrayList<ActionLogEvent> m_events;

		ActionLogDBWorkerThread(ArrayList<ActionLogEvent> events) {
			m_events = events;
		}

		@Override
		public void run() {
			try {
				batchInsert(m_events);
			} catch (Throwable t) {
				s_log.error("Action log db problem in worker", t);
			} finally {
				m_workersSem.release();
			}
		}
	}

	/**
	 * Deletes rows whose LOGGED_TIME is more than the pruning period in hours behind the current
	 * UTC time, on the primus server only. A period of 720 keeps about 30 days.
	 */
	class PruningWorkerThread implements Runnable {
		@Override
		public void run() {
			s_log.debug("Cleaning out old action log events, starting...");
			if (!m_lifecycleManager.isPrimusServer()) {
				s_log.debug("We are not the primus server, leaving the cleaning to another server");
				return;
			}
			Connection con = null;
			PreparedStatement pst = null;
			try {
				con = m_dataSource.getConnection();
				if (DatabaseType.ORACLE.isCompatibleWith(m_databaseType)) {
					pst = con.prepareStatement("delete from ACTIONLOG where  "
							+ "(sys_extract_utc(systimestamp) - LOGGED_TIME) > numtodsinterval(?, 'HOUR') ");
				} else if (DatabaseType.MSSQL.isCompatibleWith(m_databaseType)) {
					// DATEDIFF with hh counts hour boundaries crossed, not elapsed time, so the
					// cutoff can shift by up to an hour.
					pst = con.prepareStatement("delete from ACTIONLOG where "
							+ "datediff(hh, LOGGED_TIME, getutcdate()) > ? ");
				} else {
					throw new RuntimeException("Unsupported database: " + m_databaseType);
				}
				pst.setInt(1, m_config.getPruningPeriod());
				int deleted = pst.executeUpdate();
				s_log.debug("Have removed {} items", deleted);
				m_numberOfPrunedElements.add(deleted);
				// The pruned marker is offered without blocking, and only when rows were removed.
				// It then travels through the normal queue.
				if (deleted > 0) {
					ActionLogEvent ale = new DBLogEvent(PRUNED_ACTION);
					if (!m_queue.offer(ale)) {
						s_log.trace("Cannot log event: {}", ale);
						m_numberOfFailedLogs.increment();
					}
				}
			} catch (SQLException e) {
				m_numberOfSQLExceptions.increment();
				s_log.error("Got exception while cleaning up old action log events", e);
			} finally {
				ConnectionUtil.close(con, pst, null);
			}
			s_log.debug("Cleaning out old action log events, done.");
		}
	}

	/**
	 * Replaces measurement rows older than the retention period with averages, separately for the
	 * server and web player categories. The averages are inserted before the originals are
	 * deleted, and the originals stay when the averages cannot be inserted.
	 */
	class MonitoringPruner implements Runnable {

		/**
		 * The server and web player categories are handled independently, so a failure in one
		 * leaves the other to run.
		 */
		@Override
		public void run() {
			s_log.debug("Pruning old monitoring measurements, starting...");
			if (!m_lifecycleManager.isPrimusServer()) {
				s_log.debug("We are not the primus server, leaving the pruning to another server");
				return;
			}
			LinkedList<MonitoringLogEvent> extractedServerEvents = this.getOldLogEvents("monitoring", "measurement",
					m_config.getMonitoringRetentionPeriod());
			if (!CollectionUtil.isEmpty(extractedServerEvents)) {
				LinkedList<AverageMonitoringLogEvent> serverAverages = this.average(extractedServerEvents);
				// Originals are deleted only after every average was inserted. Otherwise they
				// remain and are picked up again on a later run.
				if (!CollectionUtil.isEmpty(serverAverages) && batchInsert(serverAverages)) {
					int deleted = this.deleteOldMeasureEvents("monitoring", "measurement", serverAverages);
					s_log.debug("Turned {} old server monitoring measures into {} averages", deleted,
							serverAverages.size());
					m_numberOfPrunedElements.add(deleted);
				}
			}
			LinkedList<MonitoringLogEvent> extractedWebPlayerEvents = this.getOldLogEvents("monitoring_wp", "counter",
					m_config.getMonitoringRetentionPeriod());
			if (!CollectionUtil.isEmpty(extractedWebPlayerEvents)) {
				LinkedList<AverageMonitoringLogEvent> webPlayerAverages = this.average(extractedWebPlayerEvents);
				if (!CollectionUtil.isEmpty(webPlayerAverages) && batchInsert(webPlayerAverages)) {
					int deleted = this.deleteOldMeasureEvents("monitoring_wp", "counter", webPlayerAverages);
					s_log.debug("Turned {} old web player monitoring measures into {} averages", deleted,
							webPlayerAverages.size());
					m_numberOfPrunedElements.add(deleted);
				}
			}
			s_log.debug("Pruning old monitoring measurements, done.");
		}

		/**
		 * Groups events by machine, then by measure, and splits each group into windows of the
		 * configured average period. Windows are anchored at the first event in each window, which
		 * relies on the query's ascending time order. For example, with 300 s and times 0, 100,
		 * 299, 300, 650: [0,100,299] is averaged, then [300] is averaged when 650 arrives. The
		 * window still open after the loop, here [650], yields no average, so its rows also escape
		 * the delete.
		 */
		private LinkedList<AverageMonitoringLogEvent> average(LinkedList<MonitoringLogEvent> events) {
			if (CollectionUtil.isEmpty(events)) {
				return new LinkedList<>();
			}
			HashMap<String, HashMap<String, LinkedList<MonitoringLogEvent>>> measures = new HashMap<>();
			for (MonitoringLogEvent event : events) {
				HashMap<String, LinkedList<MonitoringLogEvent>> machineSpecificMeasures = measures
						.get(event.getMachine());
				if (machineSpecificMeasures == null) {
					measures.put(event.getMachine(), new HashMap<String, LinkedList<MonitoringLogEvent>>());
					machineSpecificMeasures = measures.get(event.getMachine());
				}
				LinkedList<MonitoringLogEvent> measuresList = machineSpecificMeasures.get(event.getMeasure());
				if (measuresList == null) {
					machineSpecificMeasures.put(event.getMeasure(), new LinkedList<MonitoringLogEvent>());
					measuresList = machineSpecificMeasures.get(event.getMeasure());
				}
				measuresList.add(event);
			}
			LinkedList<AverageMonitoringLogEvent> averagedEvents = new LinkedList<>();
			for (Map.Entry<String, HashMap<String, LinkedList<MonitoringLogEvent>>> machineMeasuresEntry : measures
					.entrySet()) {
				for (Map.Entry<String, LinkedList<MonitoringLogEvent>> machineMeasureEntry : machineMeasuresEntry
						.getValue().entrySet()) {
					LinkedList<MonitoringLogEvent> detailedMeasures = machineMeasureEntry.getValue();
					long anchorTime = detailedMeasures.getFirst().getOriginalTime().getTime();
					// The period is in seconds. Multiplying by 1000L turns it into milliseconds
					// and keeps the arithmetic in long.
					long averagePeriodTime = m_config.getMonitoringAveragePeriod().intValue() * 1000L;
					LinkedList<MonitoringLogEvent> measuresToCrunch = new LinkedList<>();
					for (MonitoringLogEvent measure : detailedMeasures) {
						long measureTime = measure.getOriginalTime().getTime();
						if (measureTime - anchorTime < averagePeriodTime) {
							measuresToCrunch.add(measure);
						} else {
							if (!CollectionUtil.isEmpty(measuresToCrunch)) {
								averagedEvents.add(new AverageMonitoringLogEvent(measuresToCrunch));
								measuresToCrunch.clear();
							}
							anchorTime = measureTime;
							// the measure opening a new period belongs to that period
							measuresToCrunch.add(measure);
						}
					}
				}
			}
			return averagedEvents;
		}

		/**
		 * Reads rows of the given category and action whose ORIGINAL_TIME is older than the
		 * retention hours relative to UTC now. Columns 2 to 17 go to the event in order, and
		 * column 1 is not read. A null session id gets a new Guid. On a SQLException, the rows
		 * read so far are returned.
		 */
		private LinkedList<MonitoringLogEvent> getOldLogEvents(String category, String action,
				int retentionSpanHours) {
			LinkedList<MonitoringLogEvent> oldMeasureEvents = new LinkedList<>();
			Connection con = null;
			PreparedStatement pst = null;
			ResultSet rs = null;

			try {
				con = m_dataSource.getConnection();
				if (DatabaseType.ORACLE.isCompatibleWith(m_databaseType)) {
					pst = con
							.prepareStatement("SELECT *  FROM ACTIONLOG  WHERE LOG_CATEGORY = ?    AND LOG_ACTION = ?    "
									+ "AND (sys_extract_utc(systimestamp) - ORIGINAL_TIME) > numtodsinterval(?, 'HOUR')  "
									+ "ORDER BY ORIGINAL_TIME ASC"); //$NON-NLS-1$
				} else if (DatabaseType.MSSQL.isCompatibleWith(m_databaseType)) {
					pst = con
							.prepareStatement("SELECT *  FROM ACTIONLOG   WHERE LOG_CATEGORY = ?    AND LOG_ACTION = ?    "
									+ "AND datediff(hh, ORIGINAL_TIME, getutcdate()) > ?  ORDER BY ORIGINAL_TIME ASC"); //$NON-NLS-1$
				} else {
					throw new RuntimeException("Unsupported database: " + m_databaseType);
				}
				pst.setString(1, category);
				pst.setString(2, action);
				pst.setInt(3, retentionSpanHours);

				rs = pst.executeQuery();

				while (rs.next()) {
					MonitoringLogEvent measurementEvent = new MonitoringLogEvent(
							rs.getString(2), rs.getString(3),
							rs.getTimestamp(4, m_cal.get()), rs.getString(5),
							rs.getString(6), rs.getString(7),
							rs.getBoolean(8), (rs.getString(9) != null) ? new Guid(rs.getString(9)) : new Guid(),
							rs.getString(10), rs.getString(11),
							rs.getString(12), rs.getString(13),
							rs.getString(14), rs.getString(15),
							rs.getString(16), rs.getString(17));
					oldMeasureEvents.add(measurementEvent);
				}

			} catch (SQLException e) {
				m_numberOfSQLExceptions.increment();
				s_log.error("Got exception while querying for old monitoring events", e);
			} finally {
				ConnectionUtil.close(con, pst, rs);
			}
			return oldMeasureEvents;
		}

		/**
		 * Deletes, for the machine and measure of each average, the rows at or before its last
		 * date, inclusive. Returns 0 on failure.
		 */
		private int deleteOldMeasureEvents(String category, String action,
				LinkedList<AverageMonitoringLogEvent> averages) {
			int deleted = 0;
			Connection con = null;
			PreparedStatement pst = null;
			try {
				con = m_dataSource.getConnection();
				// ID1 holds the measure name, which is matched against each average's measure
				// name.
				pst = con.prepareStatement("DELETE  FROM ACTIONLOG  WHERE LOG_CATEGORY = ?    AND LOG_ACTION = ?    "
						+ "AND ORIGINAL_TIME <= ? AND MACHINE = ? AND ID1 = ?"); //$NON-NLS-1$
				for (AverageMonitoringLogEvent average : averages) {
					pst.setString(1, category);
					pst.setString(2, action);
					// The shared calendar makes this comparison use the same zone that was used to
					// read ORIGINAL_TIME.
					pst.setTimestamp(3, new Timestamp(average.getLastDate().getTime()), m_cal.get());
					pst.setString(4, average.getMachine());
					pst.setString(5, average.getMeasureName());
					pst.addBatch();
				}
				for (int count : pst.executeBatch()) {
					deleted += count;
				}
			} catch (SQLException e) {
				m_numberOfSQLExceptions.increment();
				s_log.error("Got exception while cleaning up old action log events", e);
			} finally {
				ConnectionUtil.close(con, pst, null);
			}
			return deleted;
		}
	}

	/**
	 * This is not called from the constructor and must be invoked separately, and stop unregisters
	 * the bean. If the name is already taken, it only warns, but m_objectName is still set.
	 */
	public void registerMBean() {
		try {
			ActionDBLoggerMXBeanImpl bean = new ActionDBLoggerMXBeanImpl(this);
			TortenexObjectNamingStrategy namingStrategy = new TortenexObjectNamingStrategy();
			m_objectName = namingStrategy.getObjectName(bean, "action-log-db-worker");
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			if (server.isRegistered(m_objectName)) {
				s_log.warn("Failed to create a for ActionDBLogger");
			} else {
				server.registerMBean(bean, m_objectName);
			}
		} catch (InstanceAlreadyExistsException | NotCompliantMBeanException | MBeanRegistrationException
				| MalformedObjectNameException e) {
			s_log.error("Error registering an MBean for the ActionDBLogger", e);
		}
	}

	/**
	 * Does nothing when registerMBean never ran, because m_objectName is then null.
	 */
	private void unregisterMBean() {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			if (m_objectName != null && server.isRegistered(m_objectName)) {
				server.unregisterMBean(m_objectName);
			}
		} catch (InstanceNotFoundException | MBeanRegistrationException e) {
			s_log.error("Error unregistering an MBean for the ActionDBLogger", e);
		}
	}

	@Override
	public int getRemainingQueueCapacity() {
		return m_queue.remainingCapacity();
	}

	@Override
	public int getCurrentQueueSize() {
		return m_queue.size();
	}

	@Override
	public long getNumberOfLogged() {
		return m_numberOfLogged.longValue();
	}

	@Override
	public long getNumberOfFailedLogs() {
		return m_numberOfFailedLogs.longValue();
	}

	@Override
	public int getCurrentNumberOfSpareWorkers() {
		return m_workersSem.availablePermits();
	}

	/**
	 * Reports the lowest count of free worker permits seen right after any acquire since startup.
	 */
	@Override
	public int getMinimumFreeWorkers() {
		return m_minimumSpareWorkers;
	}

	@Override
	public int getNumberOfSQLExceptions() {
		return m_numberOfSQLExceptions.intValue();
	}

	@Override
	public long getNumberOfPrunedEntries() {
		return m_numberOfPrunedElements.longValue();
	}

	/**
	 * The logger's own marker events. Each carries the server name, the current date, the
	 * dblogging category and the given action.
	 */
	class DBLogEvent extends ActionLogEvent {
		DBLogEvent(String action) {
			super(ActionDBLogger.this.getServerName(), null, new Date(), null, DB_LOGGING_CATEGORY, action, true,
					null, null, null);
		}
	}
}
