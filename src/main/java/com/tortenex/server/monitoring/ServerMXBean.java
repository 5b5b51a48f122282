package com.tortenex.server.monitoring;

import java.io.IOException;
import java.util.Date;

/**
 * ServerMXBean is designed to be implemented by the Server MBean. ServerMXBean is a management interface for a TIBCO Tortenex Server. It allows management
 * clients to obtain information about server's version and status.
 */
public interface ServerMXBean {

	/**
	 * Returns the version of this TIBCO Tortenex Server.
	 * 
	 * @return the version as four digits separated with dots, e.g. '7.5.0.40'
	 * @throws IOException
	 */
	public abstract String getVersion() throws IOException;

	/**
	 * Returns the uptime of this TIBCO Tortenex Server. The string is formatted, e.g. '42 day(s), 12 hour(s), 6 minute(s), 3 second(s)'.
	 * 
	 * @return uptime string.
	 * @throws IOException
	 */
	public abstract String getUptimeString() throws IOException;

	/**
	 * Returns the uptime of this TIBCO Tortenex Server, in milliseconds.
	 * 
	 * @return the uptime in milliseconds
	 * @throws IOException
	 */
	public abstract long getUptimeMs() throws IOException;

	/**
	 * Returns the date and time when this TIBCO Tortenex Server was last started.
	 * 
	 * @return the startup time
	 * @throws IOException
	 */
	public abstract Date getStartupTime() throws IOException;

	/**
	 * Returns the host name of this TIBCO Tortenex Server.
	 * 
	 * @return the host name
	 * @throws IOException
	 */
	public abstract String getHostName() throws IOException;

	/**
	 * Returns the IP address of this TIBCO Tortenex Server.
	 * 
	 * @return the IP address
	 * @throws IOException
	 */
	public abstract String getAddress() throws IOException;

	/**
	 * Returns the database server this TIBCO Tortenex Server uses.
	 * 
	 * @return the database information
	 * @throws IOException
	 */
	public abstract DatabaseInfo getDatabase() throws IOException;

	/**
	 * Deprecated - this method is no longer supported.
	 * 
	 * @throws IOException
	 */
	@Deprecated
	public abstract void restart() throws IOException;

}
