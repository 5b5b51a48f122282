/*
 * Runs two independent periodic monitoring jobs on single-thread schedulers. The first starts in
 * the constructor when the action log has the monitoring category and a database or file logger
 * enabled, and writes CPU, heap and session measurements through ActionLog. The second is created
 * in the constructor but is scheduled only by init(). It gathers JMX attributes, web service
 * counters, HTTP client pool statistics and metrics from MetricProducer beans, then writes each
 * numeric value as a semicolon-separated line to a dedicated performance logger. The Spring
 * context must be handed over through setApplicationContext before that job runs, and stop() shuts
 * down both schedulers.
 */
package com.tortenex.server.actionlog.monitoring;

import com.tortenex.logging.LogManager;
import com.tortenex.server.actionlog.ActionLog;
import com.tortenex.server.actionlog.ActionLogConfigFactory;
import com.tortenex.server.actionlog.ActionLoggerConf;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.monitoring.MetricKey;
import com.tortenex.server.monitoring.ServerMetricsManager;
import com.tortenex.server.util.Guid;
import com.tortenex.ws.logging.RequestStatistics;
import com.tortenex.ws.logging.ServiceStatistics;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.TabularData;

import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * This class manages the execution of the monitoring tasks
 */
public class MonitoringManager implements ApplicationContextAware {
	/**
	 * General logger for this class; the nested performance task declares its own logger under the
	 * same name, so code inside it must qualify this one as MonitoringManager.s_log.
	 */
	private static Logger s_log = LogManager.getLogger(MonitoringManager.class.getName());

	/**
	 * Kept so that init() can read the performance commit period after construction.
	 */
	private final ConfigurationProperties m_configProps;
	private ActionLogConfigFactory m_actionLogConfigFactory;

	/* scheduling for action log monitoring events */
	private ScheduledExecutorService m_monitoringExecutor;

	/* scheduling for performance monitoring */
	private final ScheduledExecutorService m_performanceMonitoringExecutor;
	/**
	 * Null exactly when performance monitoring is disabled; init() and setApplicationContext use
	 * it as the enabled flag.
	 */
	private final PerformanceMonitoringTask m_performanceMonitoringTask;

	/**
	 * Action log monitoring is scheduled right here, but performance monitoring waits for init(),
	 * which gives the container time to inject the application context first.
	 */
	public MonitoringManager(ConfigurationProperties configProps, String serverAlias, Guid serverId) {
		s_log.debug("Starting the monitoring manager");

		m_configProps = configProps;
		m_actionLogConfigFactory = new ActionLogConfigFactory(configProps);

		if (m_actionLogConfigFactory.getActionLoggerConfig() != null) {
			ActionLoggerConf actionLoggerConfig = m_actionLogConfigFactory.getActionLoggerConfig();
			// Both conditions must hold: some logger output must be enabled, and either all
			// categories or the "monitoring" category specifically must be enabled.
			if ((actionLoggerConfig.isDatabaseLoggerEnabled() || actionLoggerConfig.isFileLoggerEnabled())
				&& (actionLoggerConfig.isAllCategoriesEnabled() || actionLoggerConfig.isCategoryEnabled("monitoring"))) {
				s_log.info("The log category monitoring was found, starting monitoring");

				// Left null when action log monitoring is off, which is why stop() checks for null
				// before shutting it down.
				m_monitoringExecutor = Executors.newScheduledThreadPool(1, r -> {
					Thread t = new Thread(r);
					t.setName("action-log-monitoring-worker");
					return t;
				});
				startMonitoringTask(actionLoggerConfig.getMonitoringCommitPeriod());
			}
		} else {
			s_log.info("No action log configuration found, monitoring will not take place");
		}

		/* Performance monitoring */
		if (configProps.getBoolean("performance-monitoring.enabled", Boolean.valueOf(true))) {
			m_performanceMonitoringExecutor = Executors.newScheduledThreadPool(1, r -> {
				Thread t = new Thread(r);
				t.setName("performance-monitoring");
				return t;
			});
			m_performanceMonitoringTask = new PerformanceMonitoringTask(serverId, serverAlias);
		} else {
			s_log.debug("No performance monitoring configuration found, monitoring will not take place");
			m_performanceMonitoringExecutor = null;
			m_performanceMonitoringTask = null;
		}
	}

	/**
	 * Initialize the monitoring task
	 *
	 * @param commitPeriod
	 *            the delay between measurements, in seconds
	 */
	private void startMonitoringTask(int commitPeriod) {
		// Creating the task triggers MonitoringTask's static probes on first use, so isMeasuring
		// already reflects which measurements worked.
		MonitoringTask monitoringTask = new MonitoringTask();

		// If no measurement works, the executor created by the constructor stays idle with nothing
		// scheduled.
		if (monitoringTask.isMeasuring()) {
			s_log.info("Reporting machine measures for monitoring with interval of " + commitPeriod + " seconds");
			// Fixed delay counts from the end of one run to the start of the next, so on the
			// single worker thread runs never overlap; the first run comes after one second.
			m_monitoringExecutor.scheduleWithFixedDelay(monitoringTask, 1, commitPeriod, TimeUnit.SECONDS);
		}
	}

	/**
	 * Schedules the performance monitoring task, if performance monitoring is enabled.
	 */
	public void init() {
		if (m_performanceMonitoringTask != null) {
			// Defaults to 60 seconds between the end of one collection and the start of the next.
			int commitPeriod = m_configProps.getInteger("performance-monitoring.monitoring-commit-period", 60);
			s_log.info("Logging performance monitoring measures with interval of " + commitPeriod + " seconds");
			m_performanceMonitoringExecutor.scheduleWithFixedDelay(m_performanceMonitoringTask, 1, commitPeriod, TimeUnit.SECONDS);
		}
	}

	/**
	 * Signals the monitoring threads to stop
	 */
	public void stop() {
		if (m_monitoringExecutor != null) {
			// shutdownNow interrupts a run in progress and drops any pending run; neither executor
			// can be restarted afterwards.
			m_monitoringExecutor.shutdownNow();
		}
		if (m_performanceMonitoringExecutor != null) {
			m_performanceMonitoringExecutor.shutdownNow();
		}
	}

	/**
	 * This class performs the actual monitoring tasks
	 */
	private static class MonitoringTask implements Runnable {

		/**
		 * The probes and measurements read platform MBeans through this shared server.
		 */
		private static MBeanServer s_mBeanServer = ManagementFactory.getPlatformMBeanServer();

		/**
		 * Stays null if the name cannot be built, and then the matching measurement is disabled in
		 * the static block.
		 */
		private static ObjectName s_osBeanObjectName = null;
		private static ObjectName s_memoryBeanObjectName = null;

		/**
		 * Decided once per class load by the static block and never changed, so every
		 * MonitoringTask instance reports the same measurements.
		 */
		private static Boolean s_reportingCpuLoad = false;
		private static Boolean s_reportingHeapSize = false;
		private static Boolean s_reportingSessionCount = false;

		static {

			try {
				s_osBeanObjectName = new ObjectName("java.lang:type=OperatingSystem");
			} catch (MalformedObjectNameException e) {
				s_log.error("Could not create the ObjectName for MBean java.lang:type=OperatingSystem", e);
			}

			try {
				s_memoryBeanObjectName = new ObjectName("java.lang:type=Memory");
			} catch (MalformedObjectNameException e) {
				s_log.error("Could not create the ObjectName for MBean java.lang:type=Memory", e);
			}

			s_reportingCpuLoad = false;
			// A single probe call decides the flag; a value of -1 means the load is unavailable,
			// so CPU reporting is disabled for good.
			if ((s_osBeanObjectName != null) && (getCpuLoadPercent() != -1)) {
				s_reportingCpuLoad = true;
			}

			s_reportingHeapSize = false;
			if ((s_memoryBeanObjectName != null) && (getUsedHeapMem() != -1)) {
				s_reportingHeapSize = true;
			}

			s_reportingSessionCount = false;
			// Unlike the MBean probes, this one has no ObjectName to check and depends only on the
			// server metrics registry returning a value.
			if (getAuthenticatedSessionsCount() != -1) {
				s_reportingSessionCount = true;
			}
		}

		MonitoringTask() {
		}

		/**
		 * Returns whether any of the measurements can be done or not
		 */
		public boolean isMeasuring() {
			// True when at least one of the three probes succeeded at class load time.
			return s_reportingCpuLoad || s_reportingHeapSize || s_reportingSessionCount;
		}

		/**
		 * Returns the system cpu load percentage, or -1 if it cannot be determined
		 */
		private static Double getCpuLoadPercent() {
			Double cpuLoad = null;
			try {
				// The SystemCpuLoad attribute is a fraction from 0.0 to 1.0, or negative when the
				// platform cannot supply it.
				cpuLoad = (Double)s_mBeanServer.getAttribute(s_osBeanObjectName, "SystemCpuLoad");
			} catch (AttributeNotFoundException | InstanceNotFoundException | MBeanException
				| ReflectionException e) {
				s_log.error("Could not determine the CPU load", e);
			}

			// -1 passes through unchanged as the "unknown" marker; otherwise the fraction becomes
			// a percentage, for example 0.25 becomes 25.0.
			if ((cpuLoad == null) || (cpuLoad == -1)) {
				return -1.0d;
			} else {
				return cpuLoad * 100;
			}
		}

		/**
		 * Returns the used heap memory in megabytes, or -1 if it cannot be determined
		 */
		private static Long getUsedHeapMem() {
			Long usedHeapMem = null;
			try {
				CompositeDataSupport compositeHeapMemoryData = (CompositeDataSupport)s_mBeanServer
					.getAttribute(s_memoryBeanObjectName, "HeapMemoryUsage");
				MemoryUsage heapMemoryUsage = MemoryUsage.from(compositeHeapMemoryData);
				// The first division turns bytes into kilobytes; the second, at the return, turns
				// kilobytes into megabytes.
				usedHeapMem = heapMemoryUsage.getUsed() / 1024;

			} catch (AttributeNotFoundException | InstanceNotFoundException | MBeanException
				| ReflectionException e) {
				s_log.error("Could not determine the heap memory size");
			}

			if ((usedHeapMem == null) || (usedHeapMem == -1)) {
				return -1L;
			} else {
				// Worked example: 536,870,912 bytes used gives 524,288 KB here and 512 MB after
				// this integer division.
				return usedHeapMem / 1024;
			}
		}

		/**
		 * Returns the number of authenticated sessions, or -1 if it cannot be determined
		 */
		private static Long getAuthenticatedSessionsCount() {
			Long authenticatedSessions = null;
			MetricKey key = ServerMetricsManager.getKey("authenticated-sessions");
			// Reads the current value of the concurrent "authenticated-sessions" event metric; -1
			// and null are both reported as unknown.
			authenticatedSessions = ServerMetricsManager.getInstance().getConcurrentEventMetric(key).getCurrent();
			if ((authenticatedSessions == null) || (authenticatedSessions == -1)) {
				return -1L;
			} else {
				return authenticatedSessions;
			}
		}

		/**
		 * Task that should be executed
		 */
		@Override
		public void run() {

			// Each measurement is taken again on every run, so a source that fails after the
			// startup probe is logged as -1.
			if (s_reportingCpuLoad) {
				Double cpuLoad = getCpuLoadPercent();
				ActionLog.logMonitoringMeasurement("cpu", cpuLoad);
			}

			if (s_reportingHeapSize) {
				Long usedHeapMem = getUsedHeapMem();
				// Both the heap and session values are converted to Double because
				// logMonitoringMeasurement is called with a Double value.
				ActionLog.logMonitoringMeasurement("mem", new Double(usedHeapMem));
			}

			if (s_reportingSessionCount) {
				Long authenticatedSessions = getAuthenticatedSessionsCount();
				ActionLog.logMonitoringMeasurement("sessions", new Double(authenticatedSessions));
			}
		}
	}

	/**
	 * PERFORMANCE MONITORING SUPPORT
	 */

	private static final class PerformanceMonitoringTask implements Runnable {
		/**
		 * Pattern for the timestamp column of each log line, rendered in the JVM's default time
		 * zone.
		 */
		private static final String SIMPLE_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss,SSSZ";
		private static final DateTimeFormatter s_dateTimeFormatter = DateTimeFormatter.ofPattern(SIMPLE_DATE_FORMAT_PATTERN).withZone(ZoneId.systemDefault());
		private static final MBeanServer s_mBeanServer = ManagementFactory.getPlatformMBeanServer();
		/**
		 * The performance data goes to this named logger, so its appenders and level can be
		 * configured apart from the general server logging.
		 */
		private static final String PERFORMANCE_MONITORING_LOG = "com.tortenex.server.monitoring.PERFORMANCE";
		private static final Logger s_log = org.apache.logging.log4j.LogManager.getLogger(PERFORMANCE_MONITORING_LOG);

		/**
		 * Explicit attribute lists keep collection to these names; a null list passed to
		 * addJmxMetrics means every attribute the MBean declares.
		 */
		private static final String[] TOMCAT_THREAD_POOL_ATTRIBUTES = new String[] { "maxThreads", "currentThreadCount", "currentThreadsBusy", "backlog" };
		private static final String[] TOMCAT_REQUEST_ATTRIBUTES = new String[] { "requestCount", "errorCount", "bytesSent", "bytesReceived", "processingTime", "maxTime" };

		private static final String[] TOMCAT_EXECUTOR_ATTRIBUTES = new String[] { "maxThreads", "completedTaskCount", "queueSize", "poolSize", "activeCount" };

		private static final String[] OS_ATTRIBUTES = new String[] { "SystemCpuLoad", "ProcessCpuLoad", "FreePhysicalMemorySize", "OpenFileDescriptorCount" };
		private static final String[] MEMORY_ATTRIBUTES = new String[] { "HeapMemoryUsage" };
		private static final String[] THREADING_ATTRIBUTES = new String[] { "DaemonThreadCount", "ThreadCount" };

		private final Guid m_serverId;
		private final String m_serverAlias;
		/**
		 * Set through setApplicationContext; the HTTP client and metric producer steps in run read
		 * it.
		 */
		private ApplicationContext m_applicationContext;

		private PerformanceMonitoringTask(Guid serverId, String serverAlias) {
			m_serverId = serverId;
			m_serverAlias = serverAlias;
		}

		@Override
		public void run() {
			// Collection is skipped entirely unless TRACE is enabled on the performance logger,
			// although the lines themselves are written at INFO.
			if (!s_log.isTraceEnabled()) {
				return;
			}

			// One timestamp is shared by every metric in a cycle, so all values from one run can
			// be grouped together.
			final long now = System.currentTimeMillis();
			final List<Metric> metrics = new ArrayList<>();

			try {
				// Steps run in order inside one try block; if one step throws, later steps are
				// skipped but metrics already gathered are still logged below.
				addJmxMetrics(now, s_mBeanServer, metrics, "WebServer", "Tortenex:type=GlobalRequestProcessor,*", TOMCAT_REQUEST_ATTRIBUTES);
				addJmxMetrics(now, s_mBeanServer, metrics, "WebServer", "Tortenex:type=ThreadPool,*", TOMCAT_THREAD_POOL_ATTRIBUTES);
				addJmxMetrics(now, s_mBeanServer, metrics, "WebServer", "Tortenex:type=Executor,*", TOMCAT_EXECUTOR_ATTRIBUTES);
				addJmxMetrics(now, s_mBeanServer, metrics, "TortenexServer", "com.tortenex.server:type=Server", new String[] { "UptimeMs" });
				addJmxMetrics(now, s_mBeanServer, metrics, "TortenexServer", "com.tortenex.server:type=NodeManager,*", null);
				addJmxMetrics(now, s_mBeanServer, metrics, "TortenexServer", "com.tortenex.server:type=DataSource,*", null);
				addJmxMetrics(now, s_mBeanServer, metrics, "TortenexServer", "com.tortenex.server:type=ActionDBLogger,*", null);
				addJmxMetrics(now, s_mBeanServer, metrics, "TortenexServer", "com.tortenex.server:type=HttpStatusCodes", null);
				addJmxMetrics(now, s_mBeanServer, metrics, "TortenexServer", "com.tortenex.server:type=Logging",
					new String[] { "FatalLogEvents", "ErrorLogEvents", "WarnLogEvents" });
				addJmxMetrics(now, s_mBeanServer, metrics, "TortenexServer", "com.tortenex.server:type=ServerMetrics", null);
				addJmxMetrics(now, s_mBeanServer, metrics, "TortenexServer", "com.tortenex.server:type=InformationLinkCache", null);
				addJmxMetrics(now, s_mBeanServer, metrics, "OS", "java.lang:type=OperatingSystem", OS_ATTRIBUTES);
				addJmxMetrics(now, s_mBeanServer, metrics, "MEMORY", "java.lang:type=Memory", MEMORY_ATTRIBUTES);

				for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
					// Each garbage collector MBean is queried by its own canonical name with all
					// attributes; its name key becomes the metric instance.
					addJmxMetrics(now, s_mBeanServer, metrics, "GC", bean.getObjectName().getCanonicalName(), null);
				}

				addJmxMetrics(now, s_mBeanServer, metrics, "Threading", "java.lang:type=Threading", THREADING_ATTRIBUTES);

				/**
				 * Fetch our own custom metrics
				 */
				addWebServiceMetrics(now, metrics);

				addHttpClientMetrics(now, metrics, m_applicationContext);

				addMetricProducers(now, metrics);

			} catch (JMException e) {
				// Errors go to the general server logger rather than the performance log, keeping
				// the performance output to data lines only.
				MonitoringManager.s_log.error("Failed to retrieve performance metrics", e);
			} catch (RuntimeException e) {
				MonitoringManager.s_log.error("Failed to retrieve performance metrics", e);
			}

			// Actually write the performance data
			logMetrics(metrics);
		}

		public void setApplicationContext(ApplicationContext applicationContext) {
			m_applicationContext = applicationContext;
		}

		private void addMetricProducers(final long now, final List<Metric> metrics) {
			// Every MetricProducer bean appends to the same list with the same timestamp, so
			// producers only have to add their own entries.
			Map<String, MetricProducer> metricProducers = m_applicationContext.getBeansOfType(MetricProducer.class);
			metricProducers.entrySet().stream().forEach(e -> e.getValue().produceMetrics(now, metrics));
		}

		private static void addWebServiceMetrics(long now, List<Metric> metrics) {
			// Two metrics per service, keyed by service name as the instance, followed by the same
			// pair aggregated under the instance "global".
			for (Map.Entry<String, ServiceStatistics> entry : RequestStatistics.getServiceStatistics()) {
				ServiceStatistics serviceStats = entry.getValue();
				metrics.add(new Metric("WebServices", "Requests.current", entry.getKey(), now, Integer.valueOf(serviceStats.getCurrent())));
				metrics.add(new Metric("WebServices", "Requests.total", entry.getKey(), now, Integer.valueOf(serviceStats.getTotal())));
			}

			// Aggregate
			ServiceStatistics globalStats = RequestStatistics.getGlobalStatistics();
			metrics.add(new Metric("WebServices", "Requests.current", "global", now, Integer.valueOf(globalStats.getCurrent())));
			metrics.add(new Metric("WebServices", "Requests.total", "global", now, Integer.valueOf(globalStats.getTotal())));
		}

		private static void addHttpClientMetrics(final long now, final List<Metric> metrics, final ApplicationContext applicationContext) {
			// The pool is looked up by bean name; if it is missing or of another type, the
			// resulting runtime exception ends this cycle's collection in run.
			PoolingHttpClientConnectionManager connectionManager = (PoolingHttpClientConnectionManager)applicationContext.getBean("poolingHttpClientConnectionManager");

			// Four metrics per route, using the route's string form as the instance, then the
			// pool-wide totals under "global".
			for (HttpRoute route : connectionManager.getRoutes()) {
				PoolStats poolStats = connectionManager.getStats(route);
				String routeDesc = route.toString();
				metrics.add(new Metric("HttpClient", "Connections.Available", routeDesc, now, Integer.valueOf(poolStats.getAvailable())));
				metrics.add(new Metric("HttpClient", "Connections.Leased", routeDesc, now, Integer.valueOf(poolStats.getLeased())));
				metrics.add(new Metric("HttpClient", "Connections.Max", routeDesc, now, Integer.valueOf(poolStats.getMax())));
				metrics.add(new Metric("HttpClient", "Connections.Pending", routeDesc, now, Integer.valueOf(poolStats.getPending())));
			}

			// Aggregate
			PoolStats globalPoolStats = connectionManager.getTotalStats();
			metrics.add(new Metric("HttpClient", "Connections.Available", "global", now, Integer.valueOf(globalPoolStats.getAvailable())));
			metrics.add(new Metric("HttpClient", "Connections.Leased", "global", now, Integer.valueOf(globalPoolStats.getLeased())));
			metrics.add(new Metric("HttpClient", "Connections.Max", "global", now, Integer.valueOf(globalPoolStats.getMax())));
			metrics.add(new Metric("HttpClient", "Connections.Pending", "global", now, Integer.valueOf(globalPoolStats.getPending())));
		}

		/**
		 * Add JMX metrics to the running collection of metrics.
		 *
		 * @param now
		 *            the current time, in milliseconds
		 * @param mBeanServer
		 *            the MBeanServer to use for querying
		 * @param metrics
		 *            the running collection
		 * @param category
		 *            the category for these metrics, see {@link Metric#getCategory()}
		 * @param objectName
		 *            a JMX ObjectName filter
		 * @param attributeNames
		 *            filter for MBean attributes to include, <code>null</code> will include all.
		 * @throws JMException
		 *             a JMException.
		 */
		private void addJmxMetrics(
			long now, MBeanServer mBeanServer, List<Metric> metrics, String category, String objectName, String[] attributeNames)
			throws JMException {
			// A malformed pattern throws MalformedObjectNameException, which is a JMException and
			// so propagates to run.
			ObjectName executorName = new ObjectName(objectName);
			// Patterns ending in ",*" match every MBean of that type; when nothing matches, the
			// set is empty and the loop does nothing.
			Set<ObjectName> names = mBeanServer.queryNames(executorName, null);
			if (names == null) {
				return;
			}

			for (ObjectName name : names) {
				final String[] toFetch;

				if (attributeNames == null) {
					// Fetch all attributes the MBean declares
					MBeanInfo info = mBeanServer.getMBeanInfo(name);
					MBeanAttributeInfo[] attrInfos = info.getAttributes();
					List<String> matchingNames = new ArrayList<>();
					for (MBeanAttributeInfo attrInfo : attrInfos) {
						String attrName = attrInfo.getName();
						matchingNames.add(attrName);
					}
					toFetch = matchingNames.toArray(new String[matchingNames.size()]);
				} else {
					toFetch = attributeNames;
				}

				// Attributes that cannot be read are simply absent from the returned list, so a
				// missing attribute does not stop the others.
				AttributeList attributes = mBeanServer.getAttributes(name, toFetch);

				for (Attribute attribute : attributes.asList()) {
					Object value = attribute.getValue();
					// Table-valued attributes have no single flat shape, so they produce no
					// metrics at all.
					if (value instanceof TabularData) {
						// TabularData values are skipped
						continue;
					} else if (value instanceof CompositeData) {
						// A composite value is flattened into one metric per leaf; for example the
						// Memory bean's HeapMemoryUsage yields names such as
						// "Memory.HeapMemoryUsage.used", with an empty instance because that bean
						// has no name key.
						Map<String, Object> compositeValues = new HashMap<>();
						handleCompositeData((CompositeData)value, null, compositeValues);
						for (Map.Entry<String, Object> e : compositeValues.entrySet()) {
							metrics.add(new Metric(
								category,
								name.getKeyProperty("type") + "." + attribute.getName() + "." + e.getKey(),
								name.getKeyProperty("name") != null ? name.getKeyProperty("name") : "",
								now,
								e.getValue()));
						}
					} else {
						// Plain values are named type.attribute and stored whatever their type;
						// logMetrics later drops the non-numeric ones.
						metrics.add(new Metric(category,
							name.getKeyProperty("type") + "." + attribute.getName(),
							name.getKeyProperty("name") != null ? name.getKeyProperty("name") : "",
							now,
							value));
					}
				}
			}
		}

		/**
		 * Recursively flattens nested composites into dot-joined keys, so key b inside key a
		 * becomes "a.b"; null leaves are dropped, and the HashMap does not keep key order.
		 */
		private void handleCompositeData(CompositeData compositeData, String currentPath, Map<String, Object> result) {
			final CompositeType compositeType = compositeData.getCompositeType();

			for (String compositeKey : compositeType.keySet()) {
				final String resultingKey = currentPath == null ? compositeKey : currentPath + "." + compositeKey;
				final Object compositeValue = compositeData.get(compositeKey);
				if (compositeValue instanceof CompositeData) {
					handleCompositeData((CompositeData)compositeValue, resultingKey, result);
				} else if (compositeValue != null) {
					result.put(resultingKey, compositeValue);
				}
			}
		}

		/**
		 * Each line has the form alias;serverId;timestamp;category;name;instance;value, and a null
		 * instance becomes an empty column.
		 */
		private void logMetrics(List<Metric> metrics) {
			if (metrics == null) {
				return;
			}

			for (Metric m : metrics) {
				// Only numeric values are written, so strings, booleans and other objects
				// collected from JMX never reach the log.
				if (!m.hasNumberValue()) {
					continue;
				}

				// A fresh builder per metric; one INFO event is written per metric line.
				StringBuilder msg = new StringBuilder(200);
				msg.append(m_serverAlias);
				msg.append(';');
				msg.append(m_serverId);
				msg.append(';');
				// DateTimeFormatter is immutable, so the shared static instance can be used from
				// the scheduler thread without locking.
				msg.append(s_dateTimeFormatter.format(Instant.ofEpochMilli(m.getTimestamp())));
				msg.append(';');
				msg.append(m.getCategory());
				msg.append(';');
				msg.append(m.getName());
				msg.append(';');
				msg.append(m.getInstance() != null ? m.getInstance() : "");
				msg.append(';');
				msg.append(m.getNumberValue());
				s_log.info(msg.toString());
			}
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// The context is forwarded only when performance monitoring is enabled, because the
		// disabled case has no task to receive it.
		if (m_performanceMonitoringTask != null) {
			m_performanceMonitoringTask.setApplicationContext(applicationContext);
		}
	}
}
