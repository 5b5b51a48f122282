/*
 * Immutable holder of the database product and JDBC driver names and versions, filled once by the
 * constructor and read through the getters.
 */
package com.tortenex.server.monitoring;

import java.beans.ConstructorProperties;

/**
 * Describes the database server and JDBC driver the server uses.
 */
public class DatabaseInfo {

	private final String m_databaseName;
	private final String m_databaseVersion;
	private final String m_driverName;
	private final String m_driverVersion;

	/**
	 * ConstructorProperties lets MXBean mapping rebuild an instance from CompositeData by matching
	 * these item names to the parameters in this order.
	 */
	@ConstructorProperties({"databaseName", "databaseVersion", "driverName", "driverVersion"})
	public DatabaseInfo(String databaseName, String databaseVersion, String driverName, String driverVersion) {
		m_databaseName = databaseName;
		m_databaseVersion = databaseVersion;
		m_driverName = driverName;
		m_driverVersion = driverVersion;
	}

	public String getDatabaseName() {
		return m_databaseName;
	}

	public String getDatabaseVersion() {
		return m_databaseVersion;
	}

	public String getDriverName() {
		return m_driverName;
	}

	public String getDriverVersion() {
		return m_driverVersion;
	}
}
