/*
 * Puts a pooled connection's wrapper around a driver PreparedStatement. Two decisions are made on
 * each call, from the owning PooledConnection: setNString asks supportsNString, and the
 * long-length setBinaryStream reads the driver's JDBC major version from the connection metadata.
 * executeQuery passes the driver's result set through the inherited wrap. Every other method
 * forwards its arguments to the same driver statement and returns the driver's result unchanged.
 * All setters act on one statement, so clearParameters and addBatch see values set through any of
 * them.
 */
package com.tortenex.server.util.sql;

import com.tortenex.logging.LogManager;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.logging.log4j.Logger;

/**
 * Wraps a PreparedStatement that belongs to a PooledConnection. Calls are forwarded to the
 * wrapped statement unchanged, except setNString, which falls back to setString when the
 * connection lacks national-string support, and setBinaryStream with a long length, which depends
 * on the driver's JDBC version.
 */
public class WrappedPreparedStatement extends WrappedStatement implements PreparedStatement {

	/**
	 * Used only by the large-stream fallback of setBinaryStream.
	 */
	private static final Logger s_log = LogManager.getLogger(WrappedPreparedStatement.class.getName());

	/**
	 * Kept so that setNString and setBinaryStream can query it on each call.
	 */
	private final PooledConnection m_connection;

	/**
	 * The statement also given to the superclass, held here as a PreparedStatement so the
	 * parameter methods need no cast.
	 */
	private final PreparedStatement m_preparedStatement;

	/**
	 * Package-private, so only code in this package creates these wrappers.
	 */
	WrappedPreparedStatement(PooledConnection connection, PreparedStatement statement) {
		super(connection, statement);
		m_connection = connection;
		m_preparedStatement = statement;
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		// Unlike execute and executeUpdate, this result goes through the inherited wrap before it
		// reaches the caller.
		return wrap(m_preparedStatement.executeQuery());
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		// Asked on every call, so the choice follows the connection's current answer for each
		// parameter.
		if (m_connection.supportsNString()) {
			m_preparedStatement.setNString(parameterIndex, value);
		}
		else {
			// The value is bound as an ordinary string with the same index.
			m_preparedStatement.setString(parameterIndex, value);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		// The metadata is fetched on each call. A driver at version 4 or above gets the long
		// length unchanged.
		if (m_connection.getMetaData().getJDBCMajorVersion() >= 4) {
			m_preparedStatement.setBinaryStream(parameterIndex, x, length);
		}
		else if (length > Integer.MAX_VALUE) {
			s_log.debug("Uploading a large stream using an old database driver. Falling back to setBinaryStream(int parameterIndex, InputStream x).");
			m_preparedStatement.setBinaryStream(parameterIndex, x);
		}
		else {
			// This branch is reached only with length at most Integer.MAX_VALUE, so the cast keeps
			// the value; 1024 stays 1024.
			m_preparedStatement.setBinaryStream(parameterIndex, x, (int) length);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// The int and no-length overloads forward directly, with no version check.
		m_preparedStatement.setBinaryStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		m_preparedStatement.setBinaryStream(parameterIndex, x);
	}

	@Override
	public int executeUpdate() throws SQLException {
		// The driver's update count is returned as is.
		return m_preparedStatement.executeUpdate();
	}

	/**
	 * The setters below pass the index and value through unchecked, so the driver's own index
	 * range and exceptions apply.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		m_preparedStatement.setNull(parameterIndex, sqlType);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		m_preparedStatement.setBoolean(parameterIndex, x);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		m_preparedStatement.setByte(parameterIndex, x);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		m_preparedStatement.setShort(parameterIndex, x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		m_preparedStatement.setInt(parameterIndex, x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		m_preparedStatement.setLong(parameterIndex, x);
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		m_preparedStatement.setFloat(parameterIndex, x);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		m_preparedStatement.setDouble(parameterIndex, x);
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		m_preparedStatement.setBigDecimal(parameterIndex, x);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		m_preparedStatement.setString(parameterIndex, x);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		m_preparedStatement.setBytes(parameterIndex, x);
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		m_preparedStatement.setDate(parameterIndex, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		m_preparedStatement.setTime(parameterIndex, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		m_preparedStatement.setTimestamp(parameterIndex, x);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		m_preparedStatement.setAsciiStream(parameterIndex, x, length);
	}

	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		m_preparedStatement.setUnicodeStream(parameterIndex, x, length);
	}

	/**
	 * Clears values set through any setter, since they all went to this one driver statement.
	 */
	@Override
	public void clearParameters() throws SQLException {
		m_preparedStatement.clearParameters();
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		m_preparedStatement.setObject(parameterIndex, x, targetSqlType);
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		m_preparedStatement.setObject(parameterIndex, x);
	}

	/**
	 * Forwarded as is. The boolean comes from the driver, and no result set is wrapped here.
	 */
	@Override
	public boolean execute() throws SQLException {
		return m_preparedStatement.execute();
	}

	@Override
	public void addBatch() throws SQLException {
		// Adds the driver statement's current parameter values as one batch entry.
		m_preparedStatement.addBatch();
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
		m_preparedStatement.setCharacterStream(parameterIndex, x, length);
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		m_preparedStatement.setRef(parameterIndex, x);
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		m_preparedStatement.setBlob(parameterIndex, x);
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		m_preparedStatement.setClob(parameterIndex, x);
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		m_preparedStatement.setArray(parameterIndex, x);
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// Returned from the driver without any wrapping.
		return m_preparedStatement.getMetaData();
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		m_preparedStatement.setDate(parameterIndex, x, cal);
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		m_preparedStatement.setTime(parameterIndex, x, cal);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		m_preparedStatement.setTimestamp(parameterIndex, x, cal);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		m_preparedStatement.setNull(parameterIndex, sqlType, typeName);
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		m_preparedStatement.setURL(parameterIndex, x);
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return m_preparedStatement.getParameterMetaData();
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		m_preparedStatement.setRowId(parameterIndex, x);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		// Forwarded without the supportsNString check; only setNString falls back.
		m_preparedStatement.setNCharacterStream(parameterIndex, x, length);
	}

	@Override
	public void setNClob(int parameterIndex, NClob x) throws SQLException {
		// National LOB values are also forwarded without the supportsNString check.
		m_preparedStatement.setNClob(parameterIndex, x);
	}

	@Override
	public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
		m_preparedStatement.setClob(parameterIndex, x, length);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
		m_preparedStatement.setBlob(parameterIndex, x, length);
	}

	@Override
	public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
		m_preparedStatement.setNClob(parameterIndex, x, length);
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
		m_preparedStatement.setSQLXML(parameterIndex, x);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		m_preparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		// The long length is forwarded directly, with none of the version handling that
		// setBinaryStream with a long length applies.
		m_preparedStatement.setAsciiStream(parameterIndex, x, length);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		m_preparedStatement.setCharacterStream(parameterIndex, x, length);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		m_preparedStatement.setAsciiStream(parameterIndex, x);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
		m_preparedStatement.setCharacterStream(parameterIndex, x);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
		m_preparedStatement.setNCharacterStream(parameterIndex, x);
	}

	@Override
	public void setClob(int parameterIndex, Reader x) throws SQLException {
		m_preparedStatement.setClob(parameterIndex, x);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream x) throws SQLException {
		m_preparedStatement.setBlob(parameterIndex, x);
	}

	@Override
	public void setNClob(int parameterIndex, Reader x) throws SQLException {
		m_preparedStatement.setNClob(parameterIndex, x);
	}
}
