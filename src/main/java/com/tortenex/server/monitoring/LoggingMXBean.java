/*
 * Management interface for switching log configuration templates and reading fatal, error and
 * warning log-event counts; every operation may throw IOException.
 */
package com.tortenex.server.monitoring;

import java.io.IOException;

public interface LoggingMXBean {

	public void setConfigurationFile(final String filename) throws IOException;

	public String getConfigurationFile() throws IOException;

	public String[] getAvailableConfigurationFiles() throws IOException;

	public EventMetricResult getFatalLogEvents() throws IOException;

	public EventMetricResult getErrorLogEvents() throws IOException;

	public EventMetricResult getWarnLogEvents() throws IOException;

}
