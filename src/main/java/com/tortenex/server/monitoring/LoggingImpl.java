/*
 * Exposes logging control and log-event counts over JMX. Configuration calls go to LogManager
 * templates, and the three counters are EventMetric objects fetched from the ServerMetricsManager
 * singleton when the bean is built. Each attribute method logs a failure and rethrows it as an
 * IOException with a generic message and no cause, so remote clients see no server exception
 * types.
 */
package com.tortenex.server.monitoring;

import com.tortenex.logging.LogManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanInfo;

import org.apache.logging.log4j.Logger;

@MBean(shouldAddNameKey = false)
public final class LoggingImpl extends AbstractMBean implements LoggingMXBean {

	private static Logger s_log = LogManager.getLogger(LoggingImpl.class.getName());

	/**
	 * Looked up once at construction; each read below wraps the same metric object in a new
	 * EventMetricResult.
	 */
	private final EventMetric m_fatalLogEvents = ServerMetricsManager.getInstance().getEventMetric(ServerMetricsManager.getKey(MetricKeys.FATAL_LOG));
	private final EventMetric m_errorLogEvents = ServerMetricsManager.getInstance().getEventMetric(ServerMetricsManager.getKey(MetricKeys.ERROR_LOG));
	private final EventMetric m_warnLogEvents = ServerMetricsManager.getInstance().getEventMetric(ServerMetricsManager.getKey(MetricKeys.WARN_LOG));

	public LoggingImpl() {
		super(LoggingMXBean.class);
	}

	@Override
	public void setConfigurationFile(final String filename) throws IOException {
		try {
			LogManager.loadLoggerFromTemplate(filename);
		} catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw new IOException("Internal server error");
		} catch (Exception e) {
			s_log.error("An exception occurred for the template {}", filename, e);
			throw new IOException("Internal server error");
		}
	}

	@Override
	public String getConfigurationFile() throws IOException {
		try {
			return LogManager.getActiveConfigTemplate();
		} catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw new IOException("Internal server error");
		}
	}

	@Override
	public String[] getAvailableConfigurationFiles() throws IOException {
		try {
			final Set<String> availableTemplates = new HashSet<String>();
			availableTemplates.addAll(LogManager.getAvailableTemplates());
			// The set merges default with the discovered templates, so a template also named
			// default appears only once, and the array follows HashSet order rather than a sorted
			// order. For example, templates debug and default give a two-element array.
			availableTemplates.add("default");
			return availableTemplates.toArray(new String[availableTemplates.size()]);
		} catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw new IOException("Internal server error");
		}
	}

	@Override
	public EventMetricResult getFatalLogEvents() throws IOException {
		try {
			return new EventMetricResult(m_fatalLogEvents);
		} catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw new IOException("Internal server error");
		}
	}

	@Override
	public EventMetricResult getErrorLogEvents() throws IOException {
		try {
			return new EventMetricResult(m_errorLogEvents);
		} catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw new IOException("Internal server error");
		}
	}

	@Override
	public EventMetricResult getWarnLogEvents() throws IOException {
		try {
			return new EventMetricResult(m_warnLogEvents);
		} catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw new IOException("Internal server error");
		}
	}

	@Override
	protected String getDescription(final MBeanInfo info) {
		return "The management interface for the logging functionality of the TIBCO Tortenex Server.";
	}

	@Override
	protected Map<String, String> getAttributeDescriptions() {
		// Keys are the attribute names JMX derives from the LoggingMXBean getters, for example
		// FatalLogEvents from getFatalLogEvents.
		final HashMap<String, String> descriptions = new HashMap<String, String>();

		descriptions.put("ConfigurationFile", "The name of the current log configuration file");
		descriptions.put("AvailableConfigurationFiles", "All available log configuration files");

		descriptions.put("FatalLogEvents", "The total number of log events with FATAL priority");
		descriptions.put("ErrorLogEvents", "The total number of log events with ERROR priority");
		descriptions.put("WarnLogEvents", "The total number of log events with WARN priority");

		return descriptions;
	}

}
