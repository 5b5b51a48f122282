/*
 * String keys that name server metrics, such as the log-level counters that LoggingImpl reads.
 */
package com.tortenex.server.monitoring;

/**
 * Constants that are used as metrics keys.
 */
public final class MetricKeys {

	private MetricKeys() {
		// Prevent instantiation
	}

	public static final String INFORMATION_SERVICES_JOBS = "information-services-jobs";
	public static final String INFORMATION_SERVICES_REJECTED_JOBS = "information-services-rejected-jobs";
	public static final String AUTHENTICATED_SESSIONS = "authenticated-sessions";

	public static final String FATAL_LOG = "fatal-log";
	public static final String ERROR_LOG = "error-log";
	public static final String WARN_LOG = "warn-log";

	public static final String HTTP_STATUS_CODE_PREFIX = "status-code";

	/**
	 * Built from the prefix, giving status-code.500.ws and status-code.500.non-ws.
	 */
	public static final String SC_500_WS_KEY = HTTP_STATUS_CODE_PREFIX + ".500.ws";
	public static final String SC_500_NON_WS_KEY = HTTP_STATUS_CODE_PREFIX + ".500.non-ws";
}
