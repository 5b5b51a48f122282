package com.tortenex.server.monitoring;

/**
 * Read-only management interface implemented by ServerMetricsImpl. Every attribute is a long that
 * is read fresh on each call.
 */
public interface ServerMetricsMXBean {

	/**
	 * Returns the current number of attachments waiting either to be downloaded or to be handled by the server.
	 * 
	 * @return the current number of attachments
	 */
	public abstract long getAttachments();

	/**
	 * Returns the number of currently executing Information Services jobs.
	 * 
	 * @return the number of currently executing Information Services jobs
	 */
	public abstract long getInformationServicesJobs();

	/**
	 * Returns the total number of rejected Information Services jobs.
	 * 
	 * @return the total number of rejected Information Services jobs
	 */
	public abstract long getInformationServicesRejectedJobs();

	/**
	 * Returns the current number of authenticated HTTP sessions.
	 * 
	 * @return the current number of authenticated HTTP sessions
	 */
	public abstract long getAuthenticatedSessions();

}
