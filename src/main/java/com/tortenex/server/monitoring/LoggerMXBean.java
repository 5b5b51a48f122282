/*
 * Management interface that exposes the name of a log appender.
 */
package com.tortenex.server.monitoring;

import java.io.IOException;

public interface LoggerMXBean {

	public String getLogAppenderName() throws IOException;
}
