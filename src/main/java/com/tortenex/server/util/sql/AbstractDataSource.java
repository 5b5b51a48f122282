package com.tortenex.server.util.sql;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Base class of the server's data sources: holds the login timeout and the log writer, and
 * unwraps to the data source itself.
 */
public abstract class AbstractDataSource implements DataSource {

	private volatile int m_loginTimeout = 0;

	private volatile PrintWriter m_logWriter = null;

	@Override
	public int getLoginTimeout() throws SQLException {
		return m_loginTimeout;
	}

	/**
	 * Sets the login timeout in seconds; zero means no timeout.
	 * @throws SQLException if the timeout is negative
	 */
	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		if (seconds < 0) {
			throw new SQLException("The login timeout may not be negative: " + seconds);
		}
		m_loginTimeout = seconds;
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return m_logWriter;
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		m_logWriter = out;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (!iface.isInstance(this)) {
			throw new SQLException("Not a wrapper for " + iface.getName());
		}
		return iface.cast(this);
	}
}
