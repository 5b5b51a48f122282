/*
 * Exposes four server counters read-only over JMX. The attachment count comes from the
 * AttachmentManager, and three metrics are taken from the ServerMetricsManager singleton by fixed
 * string keys at construction. The manager hands out one shared instance per key, so these getters
 * read whatever other code records under the same keys. Each getter logs a runtime exception and
 * rethrows it unchanged.
 */
package com.tortenex.server.monitoring;

import com.tortenex.logging.LogManager;
import com.tortenex.ws.attachment.AttachmentManager;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanInfo;

import org.apache.logging.log4j.Logger;

@MBean(shouldAddNameKey = false)
public class ServerMetricsImpl extends AbstractMBean implements ServerMetricsMXBean {

	private static Logger s_log = LogManager.getLogger(ServerMetricsImpl.class.getName());

	private final AttachmentManager m_attachmentManager;
	private final ConcurrentEventMetric m_informationServicesJobs;
	private final EventMetric m_rejectedInformationServicesJobs;
	private final ConcurrentEventMetric m_authenticatedSessions;

	protected ServerMetricsImpl(AttachmentManager attachmentManager) {
		super(ServerMetricsMXBean.class);
		m_attachmentManager = attachmentManager;
		// These key strings must match the ones used where jobs and sessions are recorded, or this
		// reads a different metric instance.
		MetricKey key = ServerMetricsManager.getKey("information-services-jobs");
		m_informationServicesJobs = ServerMetricsManager.getInstance().getConcurrentEventMetric(key);
		key = ServerMetricsManager.getKey("information-services-rejected-jobs");
		// Rejections are a plain event metric read as a running count, while jobs and sessions are
		// concurrent metrics read as their current level.
		m_rejectedInformationServicesJobs = ServerMetricsManager.getInstance().getEventMetric(key);
		key = ServerMetricsManager.getKey("authenticated-sessions");
		m_authenticatedSessions = ServerMetricsManager.getInstance().getConcurrentEventMetric(key);

	}

	@Override
	public long getAttachments() {
		try {
			return m_attachmentManager.getAttachmentCount();
		}
		catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			// Unlike the server MBean, there is no IOException wrapping, since these methods
			// declare no checked exceptions.
			throw e;
		}
	}

	@Override
	public long getInformationServicesJobs() {
		try {
			return m_informationServicesJobs.getCurrent();
		}
		catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw e;
		}
	}

	@Override
	public long getInformationServicesRejectedJobs() {
		try {
			return m_rejectedInformationServicesJobs.getCount();
		}
		catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw e;
		}
	}

	@Override
	public long getAuthenticatedSessions() {
		try {
			return m_authenticatedSessions.getCurrent();
		}
		catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw e;
		}
	}

	@Override
	protected String getDescription(MBeanInfo given) {
		return "TIBCO Tortenex Server metrics.";
	}

	@Override
	protected Map<String, String> getAttributeDescriptions() {
		HashMap<String, String> descriptions = new HashMap<String, String>();
		descriptions.put("Attachments", "The current number of attachments waiting either to be downloaded or to be handled by the server");
		descriptions.put("InformationServicesJobs", "The number of currently executing Information Services jobs");
		descriptions.put("InformationServicesRejectedJobs", "The total number of rejected Information Services jobs");
		descriptions.put("AuthenticatedSessions", "The current number of authenticated HTTP sessions");
		return descriptions;
	}
}
