package com.tortenex.server.util.sql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Wraps an instance of a JDBC driver that is created from its class name, so the data sources can
 * connect through it directly, without the DriverManager.
 */
public final class DriverWrapper implements Driver {

	private final Driver m_driver;

	private DriverWrapper(Driver driver) {
		m_driver = driver;
	}

	/**
	 * Loads the driver class and creates an instance of it.
	 * @throws SQLException if the class cannot be loaded or is no JDBC driver
	 */
	public static DriverWrapper createDriver(String driverClass) throws SQLException {
		try {
			final Class<?> cls = Class.forName(driverClass, true, DriverWrapper.class.getClassLoader());
			return new DriverWrapper((Driver) cls.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
			throw new SQLException("Unable to load the JDBC driver " + driverClass, e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		return m_driver.connect(url, info);
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		return m_driver.acceptsURL(url);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return m_driver.getPropertyInfo(url, info);
	}

	@Override
	public int getMajorVersion() {
		return m_driver.getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return m_driver.getMinorVersion();
	}

	@Override
	public boolean jdbcCompliant() {
		return m_driver.jdbcCompliant();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return m_driver.getParentLogger();
	}
}
