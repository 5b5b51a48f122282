/*
 * Finds which node servers are online by reading recent PING rows from LIFECYCLE_EVENTS, and keeps
 * a process-wide lifecycle status. listOnlineServers picks Oracle or SQL Server SQL from the
 * pool's driver class. It binds a time window and an optional site filter, then folds the joined
 * rows into one Server per node ID, each collecting addresses from NODE_SERVER_INFO. The status
 * field is a plain static value, separate from the query.
 */
package com.tortenex.server;

import com.tortenex.server.util.Guid;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * Utility methods for reading node server lifecycle data.
 */
public final class LifecycleUtil {

	private LifecycleUtil() {}
	
	/**
	 * A server counts as online when it has a PING event newer than UTC now minus
	 * (pingIntervalSeconds + serverOnlineMarginSeconds); a null siteID drops both the NODES join
	 * and the site condition, so all sites are included.
	 */
	public static List<Server> listOnlineServers(PoolingDataSource dataSource, int pingIntervalSeconds, int serverOnlineMarginSeconds, Guid siteID) throws SQLException {
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			con = dataSource.getConnection();
			String driverClass = dataSource.getDriverClass();
			DatabaseType databaseType = DatabaseType.createFromDriverClass(driverClass);

			final int nFinalArg;

			if (DatabaseType.ORACLE.isCompatibleWith(databaseType)) {

				pst = con.prepareStatement(""
					+ "select distinct LE.NODE_ID, LE.SERVER_NAME, LE.SERVER_IP, LE.SERVER_VERSION, LE.IS_PRIMUS, LE.IS_SITE_PRIMUS, NSI.SERVERNAME AS SERVER_ADDRESS, NSI.PRIORITY from LIFECYCLE_EVENTS LE "
					+ "LEFT JOIN NODE_SERVER_INFO NSI ON LE.NODE_ID = NSI.NODE_ID "
					+ (siteID == null ? "" : "LEFT JOIN NODES n ON LE.NODE_ID = n.ID ")
					+ "where LE.EVENT_NAME = 'PING' "
					+ "and EVENT_DATE > sys_extract_utc(systimestamp)-numtodsinterval(?, 'SECOND') "
						+ (siteID == null ? "" : "and n.SITE_ID = ? ")
					+ "order by NODE_ID, PRIORITY");

				// Oracle subtracts the interval, so the bound value is positive: a 30-second
				// interval with a 15-second margin binds 45, keeping events newer than now minus
				// 45 seconds.
				nFinalArg = pingIntervalSeconds + serverOnlineMarginSeconds;

			} else if (DatabaseType.MSSQL.isCompatibleWith(databaseType)) {

				pst = con.prepareStatement(""
					+ "select distinct LE.NODE_ID, LE.SERVER_NAME, LE.SERVER_IP, LE.SERVER_VERSION, LE.IS_PRIMUS, LE.IS_SITE_PRIMUS, NSI.SERVERNAME AS SERVER_ADDRESS, NSI.PRIORITY from LIFECYCLE_EVENTS LE "
					+ "LEFT JOIN NODE_SERVER_INFO NSI ON LE.NODE_ID = NSI.NODE_ID "
					+ (siteID == null ? "" : "LEFT JOIN NODES n ON LE.NODE_ID = n.ID ")
					+ "where LE.EVENT_NAME = 'PING' and EVENT_DATE > dateadd(s, ?, getutcdate()) "
						+ (siteID == null ? "" : "and n.SITE_ID = ? ")
					+ "order by NODE_ID, PRIORITY");

				// dateadd adds its argument, so the window is negated: 30 plus 15 binds -45,
				// giving the same cutoff as the Oracle branch.
				nFinalArg = -(pingIntervalSeconds + serverOnlineMarginSeconds);

			} else {
				// Any other database fails here before a statement exists; the finally block still
				// runs.
				throw new RuntimeException("Unsupported database: " + databaseType);
			}

			pst.setInt(1, nFinalArg);
			// The site ID is bound only when the SQL got the matching placeholder, so both siteID
			// checks must stay in step.
			if(siteID != null) {
				pst.setString(2, siteID.toString());
			}

			rs = pst.executeQuery();

			// A node yields one row per NODE_SERVER_INFO entry, so rows are merged by node ID; the
			// first row seen supplies name, IP, version and flags.
			Map<Guid, Server> servers = new HashMap<Guid, LifecycleUtil.Server>();
			while (rs.next()) {
				String id = rs.getString(1);
				Guid serverId = Guid.parseGuid(id);
				// Because of the LEFT JOIN this is null for a node with no NODE_SERVER_INFO row,
				// and that null is still added as its one address.
				String serverAddress = rs.getString(7);
				
				Server server;
				if (servers.containsKey(serverId)) {
					server = servers.get(serverId);
				} else {
					server = new Server(serverId, 
							rs.getString(2), rs.getString(3), rs.getString(4), 
							rs.getBoolean(5), rs.getBoolean(6));
					servers.put(serverId, server);
				}
				// Rows arrive ordered by node and PRIORITY, so each address list ends up in
				// ascending priority order.
				server.getAddresses().add(serverAddress);
			}

			// Assert.state throws IllegalStateException naming the server if any address list is
			// empty.
			servers.values().stream()
				.forEach(s -> Assert.state(!CollectionUtils.isEmpty(s.getAddresses()), "Server " + s.getServerAlias() + " has no addresses"));
			
			// The list follows HashMap iteration order, not the SQL ordering by node ID.
			return new LinkedList<>(servers.values());

		} finally {
			ConnectionUtil.close(con, pst, rs);
		}
	}
	
	/**
	 * Row data for one online node; equals and hashCode use only the node ID, so instances with
	 * the same ID but different addresses are equal.
	 */
	public static class Server {
		private final Guid m_id;
		private final boolean m_isPrimus;
		private final boolean m_isSitePrimus;
		private final String m_serverAlias;
		private final String m_ipAddress;
		private final String m_version;
		private final List<String> m_addresses;

		public Server(Guid serverId, String serverAlias, String ipAddress, String version, boolean isPrimus, boolean isSitePrimus) {
			m_serverAlias = serverAlias;
			m_ipAddress = ipAddress;
			m_version = version;
			m_isPrimus = isPrimus;
			m_isSitePrimus = isSitePrimus;
			m_id = serverId;
			m_addresses = new LinkedList<>();
		}

		public Guid getServerId() {
			return m_id;
		}

		public String getServerAlias() {
			return m_serverAlias;
		}

		/**
		 * @deprecated use {@link #getAddresses()}
		 */
		@Deprecated
		public String getIpAddress() {
			return m_ipAddress;
		}

		public String getVersion() {
			return m_version;
		}

		public boolean isPrimus() {
			return m_isPrimus;
		}

		public boolean isSitePrimus() {
			return m_isSitePrimus;
		}

		/**
		 * Returns the internal list itself; listOnlineServers appends to it, and callers that
		 * modify it change this Server.
		 */
		public List<String> getAddresses() {
			return m_addresses;
		}
		
		@Override
		public String toString() {
			return MessageFormat.format("[{0}, Version={1}, isPrimus={2}, ServerId={3}, Addresses={4}]", 
					getServerAlias(), getVersion(), isPrimus(), 
					getServerId() != null ? getServerId().toString() : "n/a",
					getAddresses().toString());
		}

		/**
		 * Uses only m_id, matching equals; a null ID hashes to 31.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((m_id == null) ? 0 : m_id.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final Server other = (Server) obj;
			if (m_id == null) {
				if (other.m_id != null)
					return false;
			} else if (!m_id.equals(other.m_id))
				return false;
			return true;
		}
	}

	public enum LifecycleStatus {
		RUNNING, STARTING, STOPPING
	}
	
	/**
	 * Shared by all callers in the class loader; starts as RUNNING until setLifecycleStatus
	 * changes it.
	 */
	private static LifecycleStatus s_lifecycleStatus = LifecycleStatus.RUNNING;
	
	public static void setLifecycleStatus(LifecycleStatus status) {
		s_lifecycleStatus = status; 
	}
	
	public static LifecycleStatus getLifecycleStatus() {
		return s_lifecycleStatus;
	}

}
