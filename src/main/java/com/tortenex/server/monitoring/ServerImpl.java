/*
 * Serves the read-only Server management interface over JMX. The version comes from ServerVersion,
 * uptime and startup time from the lifecycle manager, host name and address from InetAddress, and
 * database details from the metadata of a connection taken from the data source. Each getter logs
 * the full exception and throws an IOException with only a short message, the one checked
 * exception the interface declares. restart always fails. The overrides at the end supply the
 * MBean, attribute and operation descriptions and mark restart as an action.
 */
package com.tortenex.server.monitoring;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ILifecycleManager;
import com.tortenex.server.ServerVersion;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;

import org.apache.logging.log4j.Logger;

/**
 * With no name key, the naming strategy builds the object name from the domain and type alone.
 */
@MBean(shouldAddNameKey = false)
public class ServerImpl extends AbstractMBean implements ServerMXBean {

	private static final String RESTART_OP_NAME = "restart";

	private static Logger s_log = LogManager.getLogger(ServerImpl.class.getName());

	private final ILifecycleManager m_lifecycleManager;
	private final PoolingDataSource m_dataSource;

	public ServerImpl(ILifecycleManager lifecycleManager, DataSourceManager dataSourceManager) {
		super(ServerMXBean.class);
		m_lifecycleManager = lifecycleManager;
		// The data source is fetched once here; a null manager fails with NullPointerException.
		m_dataSource = dataSourceManager.getDataSource();
	}

	@Override
	public String getVersion() throws IOException {
		try {
			return ServerVersion.getProductVersion();
		}
		catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			// The cause is not attached, so a remote client sees only this message while the log
			// keeps the stack trace.
			throw new IOException("Internal server error");
		}
	}

	@Override
	public String getUptimeString() throws IOException {
		try {
			return m_lifecycleManager.uptimeString();
		}
		catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw new IOException("Internal server error");
		}
	}

	@Override
	public long getUptimeMs() throws IOException {
		try {
			return m_lifecycleManager.uptimeInMs();
		}
		catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw new IOException("Internal server error");
		}
	}

	@Override
	public Date getStartupTime() throws IOException {
		try {
			// The lifecycle manager's startup time is read as milliseconds since the epoch, which
			// is what the Date constructor expects.
			return new Date(m_lifecycleManager.getStartupTime());
		}
		catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw new IOException("Internal server error");
		}
	}

	@Override
	public String getHostName() throws IOException {
		try {
			// The canonical name may need a reverse lookup, so the result can differ from the
			// plain host name.
			return InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch (UnknownHostException e) {
			s_log.error("Unable to determine the host name", e);
			throw new IOException("Unable to determine the host name");
		}
		catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw new IOException("Internal server error");
		}
	}

	@Override
	public String getAddress() throws IOException {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e) {
			s_log.error("Unable to determine the host name", e);
			throw new IOException("Unable to determine the host address");
		}
		catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw new IOException("Internal server error");
		}
	}

	@Override
	public DatabaseInfo getDatabase() throws IOException {
		// Declared outside the try so the finally block can reach it; it is still null there if
		// getConnection throws.
		Connection con = null;
		try {
			con = m_dataSource.getConnection();
			DatabaseMetaData metadata = con.getMetaData();
			String dbName = metadata.getDatabaseProductName();
			String dbVersion = metadata.getDatabaseProductVersion();
			String driverName = metadata.getDriverName();
			String driverVersion = metadata.getDriverVersion();

			// All four values are read before the finally block closes the connection.
			return new DatabaseInfo(dbName, dbVersion, driverName, driverVersion);
		}
		catch (SQLException e) {
			s_log.error("Unable to determine the database information", e);
			throw new IOException("Unable to determine database information");
		}
		catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw new IOException("Internal server error");
		}
		finally {
			ConnectionUtil.close(con);
		}
	}

	@Override
	public void restart() throws IOException {
		s_log.debug("Call made to the no longer supported restart() method");
		// Always throws, so no restart ever happens through JMX.
		throw new IOException("This method is no longer supported, please restart the Tortenex Server process instead");
	}

	@Override
	protected String getDescription(MBeanInfo info) {
		return "The main management interface of the TIBCO Tortenex Server.";
	}

	@Override
	protected int getImpact(MBeanOperationInfo info) {
		// Only restart is reported as an ACTION operation; every other operation keeps the impact
		// the base class picks.
		if (RESTART_OP_NAME.equals(info.getName())) {
			return MBeanOperationInfo.ACTION;
		}
		return super.getImpact(info);
	}

	@Override
	protected Map<String, String> getAttributeDescriptions() {
		HashMap<String, String> descriptions = new HashMap<String, String>();
		// Keys are the attribute names JMX derives from the getters, so getVersion gives Version;
		// a key with no matching getter describes nothing.
		descriptions.put("Version", "The version of this TIBCO Tortenex Server, as four digits separated with dots, e.g. '7.5.0.40'.");
		descriptions.put("UptimeString", "The uptime of this TIBCO Tortenex Server, as a formatted string, e.g. '42 day(s), 12 hour(s), 6 minute(s), 3 second(s)'.");
		descriptions.put("UptimeMs", "The uptime of this TIBCO Tortenex Server, in milliseconds.");
		descriptions.put("StartupTime", "The date and time when this TIBCO Tortenex Server was last started.");
		descriptions.put("HostName", "The host name of this TIBCO Tortenex Server.");
		descriptions.put("Address", "The IP address of this TIBCO Tortenex Server.");
		descriptions.put("Database", "The database server this TIBCO Tortenex Server uses.");
		return descriptions;
	}

	@Override
	protected Map<String, String> getOperationDescriptions() {
		HashMap<String, String> descriptions = new HashMap<String, String>();
		// This key matches the operation name that getImpact checks through RESTART_OP_NAME.
		descriptions.put("restart", "Deprecated method. Please restart the Tortenex Server process instead.");
		return descriptions;
	}

}
