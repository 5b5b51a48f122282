/*
 * Wraps a JDBC PreparedStatement so that each call is traced through LogManager and then forwarded
 * unchanged to the wrapped statement. The same statement and logger are handed to the
 * LoggingWrappedStatement superclass, and this class keeps its own typed reference for the
 * prepared-statement calls. Parameter setters, addBatch and clearParameters record only an entry
 * trace. The execute methods and metadata getters record an entry trace, then an exit trace
 * carrying the result. isWrapperFor and unwrap check this wrapper before asking the wrapped
 * statement, and any SQLException from the wrapped statement propagates with no exit trace
 * written.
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
 * Special logging pass-through wrapper for a PreparedStatement instance.
 */
public class LoggingWrappedPreparedStatement extends LoggingWrappedStatement implements PreparedStatement
{
	/**
	 * Fully qualified name of this class, passed as the source-class argument of every trace so
	 * log lines point at this wrapper rather than at the caller.
	 */
	private static final String CLASS = LoggingWrappedPreparedStatement.class.getName();
	/**
	 * The wrapped statement, held with its PreparedStatement type so the prepared-statement calls
	 * can be forwarded without a cast; it is the same object given to the superclass constructor.
	 */
	private final PreparedStatement preparedStatement;
	/**
	 * Logger used for every entry and exit trace in this class; it is the same logger handed to
	 * the superclass, so both layers write to one place.
	 */
	private final Logger logger;

	/**
	 * Package-private, so only code in this package can build the wrapper; both fields are final
	 * and set once here, so the wrapped statement cannot be swapped later.
	 */
	LoggingWrappedPreparedStatement(PreparedStatement statement, Logger logger)
	{
		// Java requires the superclass constructor to run first, so the fields below are only
		// assigned after the superclass has stored its own copies.
		super(statement, logger);
		this.preparedStatement = statement;
		this.logger = logger;
	}

	/**
	 * Void operations log entry only: there is no result to report, so the entry line is the whole
	 * trace for a successful call.
	 */
	@Override
	public void addBatch() throws SQLException
	{
		LogManager.entering(logger, CLASS, "addBatch()");
		preparedStatement.addBatch();
	}

	@Override
	public void clearParameters() throws SQLException
	{
		LogManager.entering(logger, CLASS, "clearParameters()");
		preparedStatement.clearParameters();
	}

	/**
	 * The wrapped result is logged and returned as is; under JDBC, true means the first result is
	 * a ResultSet and false means an update count or no result.
	 */
	@Override
	public boolean execute() throws SQLException
	{
		LogManager.entering(logger, CLASS, "execute()");
		// If the driver throws here, the exiting call below is skipped, so an entry line with no
		// matching exit line in the log marks a failed execution.
		boolean result = preparedStatement.execute();
		LogManager.exiting(logger, CLASS, "execute()", result);
		return result;
	}

	/**
	 * The ResultSet comes back exactly as the driver produced it, so calls made on it are not
	 * traced by this class.
	 */
	@Override
	public ResultSet executeQuery() throws SQLException
	{
		LogManager.entering(logger, CLASS, "executeQuery()");
		ResultSet result = preparedStatement.executeQuery();
		LogManager.exiting(logger, CLASS, "executeQuery()", result);
		return result;
	}

	@Override
	public int executeUpdate() throws SQLException
	{
		// For an UPDATE that changes three rows, the driver returns 3 and the exit trace records
		// 3.
		LogManager.entering(logger, CLASS, "executeUpdate()");
		int result = preparedStatement.executeUpdate();
		LogManager.exiting(logger, CLASS, "executeUpdate()", result);
		return result;
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException
	{
		// The result may describe the query's columns before it runs; whatever the driver returns,
		// including null, is logged and passed back without change.
		LogManager.entering(logger, CLASS, "getMetaData()");
		ResultSetMetaData result = preparedStatement.getMetaData();
		LogManager.exiting(logger, CLASS, "getMetaData()", result);
		return result;
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException
	{
		LogManager.entering(logger, CLASS, "getParameterMetaData()");
		ParameterMetaData result = preparedStatement.getParameterMetaData();
		LogManager.exiting(logger, CLASS, "getParameterMetaData()", result);
		return result;
	}

	/**
	 * Answers for this wrapper first, then for the wrapped statement. For example,
	 * PreparedStatement.class matches this object through isInstance and returns true without
	 * asking the driver. A driver-specific interface fails that test and is delegated.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		LogManager.entering(logger, CLASS, "isWrapperFor(Class<?>)", iface);
		boolean result = iface.isInstance(this);
		// Delegation happens only when the local check fails, so an interface this wrapper
		// implements never reaches the driver.
		if (!result)
			result = preparedStatement.isWrapperFor(iface);
		LogManager.exiting(logger, CLASS, "isWrapperFor(Class<?>)", result);
		return result;
	}

	/**
	 * Every setter follows one pattern: record the method signature, parameter index and value,
	 * then forward the same arguments to the driver's matching method. Indexes are not checked
	 * here, so a bad index fails in the driver after the entry line is written.
	 */
	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setArray(int, Array)", parameterIndex, x);
		preparedStatement.setArray(parameterIndex, x);
	}

	/**
	 * The int and long length overloads each forward to the same overload on the driver rather
	 * than converting one into the other, so the driver's own handling of each form is kept.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setAsciiStream(int, InputStream, int)", parameterIndex,
			x, length);
		preparedStatement.setAsciiStream(parameterIndex, x, length);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setAsciiStream(int, InputStream, long)", parameterIndex,
			x, length);
		preparedStatement.setAsciiStream(parameterIndex, x, length);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
	{
		// The stream object is only passed to the trace and forwarded, never read here, so its
		// contents are consumed by the driver when it chooses to.
		LogManager.entering(logger, CLASS, "setAsciiStream(int, InputStream)", parameterIndex, x);
		preparedStatement.setAsciiStream(parameterIndex, x);
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBigDecimal(int, BigDecimal)", parameterIndex, x);
		preparedStatement.setBigDecimal(parameterIndex, x);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBinaryStream(int, InputStream, int)", parameterIndex, x,
			length);
		preparedStatement.setBinaryStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBinaryStream(int, InputStream, long)", parameterIndex, x,
			length);
		preparedStatement.setBinaryStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBinaryStream(int, InputStream)", parameterIndex, x);
		preparedStatement.setBinaryStream(parameterIndex, x);
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBlob(int, Blob)", parameterIndex, x);
		preparedStatement.setBlob(parameterIndex, x);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBlob(int, InputStream, long)", parameterIndex,
			inputStream, length);
		preparedStatement.setBlob(parameterIndex, inputStream, length);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBlob(int, InputStream)", parameterIndex, inputStream);
		preparedStatement.setBlob(parameterIndex, inputStream);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBoolean(int, boolean)", parameterIndex, x);
		preparedStatement.setBoolean(parameterIndex, x);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setByte(int, byte)", parameterIndex, x);
		preparedStatement.setByte(parameterIndex, x);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBytes(int, byte[])", parameterIndex, x);
		preparedStatement.setBytes(parameterIndex, x);
	}

	/**
	 * Reader-based overloads behave like the stream ones: the reader is handed to the driver
	 * unread, and only the reference and length go into the trace.
	 */
	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setCharacterStream(int, Reader, int)", parameterIndex,
			reader, length);
		preparedStatement.setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length)
			throws SQLException
	{
		LogManager.entering(logger, CLASS, "setCharacterStream(int, Reader, long)", parameterIndex,
			reader, length);
		preparedStatement.setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setCharacterStream(int, Reader)", parameterIndex, reader);
		preparedStatement.setCharacterStream(parameterIndex, reader);
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setClob(int, Clob)", parameterIndex, x);
		preparedStatement.setClob(parameterIndex, x);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setClob(int, Reader, long)", parameterIndex, reader,
			length);
		preparedStatement.setClob(parameterIndex, reader, length);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setClob(int, Reader)", parameterIndex, reader);
		preparedStatement.setClob(parameterIndex, reader);
	}

	/**
	 * Calendar overloads include the calendar in the trace, so the log shows which calendar the
	 * driver was given for interpreting the value.
	 */
	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setDate(int, Date, Calendar)", parameterIndex, x, cal);
		preparedStatement.setDate(parameterIndex, x, cal);
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setDate(int, Date)", parameterIndex, x);
		preparedStatement.setDate(parameterIndex, x);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setDouble(int, double)", parameterIndex, x);
		preparedStatement.setDouble(parameterIndex, x);
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setFloat(int, float)", parameterIndex, x);
		preparedStatement.setFloat(parameterIndex, x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setInt(int, int)", parameterIndex, x);
		preparedStatement.setInt(parameterIndex, x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setLong(int, long)", parameterIndex, x);
		preparedStatement.setLong(parameterIndex, x);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length)
			throws SQLException
	{
		LogManager.entering(logger, CLASS, "setNCharacterStream(int, Reader, long)", parameterIndex,
			value, length);
		preparedStatement.setNCharacterStream(parameterIndex, value, length);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setNCharacterStream(int, Reader)", parameterIndex, value);
		preparedStatement.setNCharacterStream(parameterIndex, value);
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setNClob(int, NClob)", parameterIndex, value);
		preparedStatement.setNClob(parameterIndex, value);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setNClob(int, Reader, long)", parameterIndex, reader,
			length);
		preparedStatement.setNClob(parameterIndex, reader, length);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setNClob(int, Reader)", parameterIndex, reader);
		preparedStatement.setNClob(parameterIndex, reader);
	}

	/**
	 * The N-prefixed setters forward national-character values to the driver's matching methods
	 * with the same logging as their plain counterparts.
	 */
	@Override
	public void setNString(int parameterIndex, String value) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setNString(int, String)", parameterIndex, value);
		preparedStatement.setNString(parameterIndex, value);
	}

	/**
	 * sqlType is a java.sql.Types code; typeName is passed through as given, and this wrapper adds
	 * no lookup or check.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setNull(int, int, String)", parameterIndex, sqlType,
			typeName);
		preparedStatement.setNull(parameterIndex, sqlType, typeName);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setNull(int, int)", parameterIndex, sqlType);
		preparedStatement.setNull(parameterIndex, sqlType);
	}

	/**
	 * Only the index, target SQL type and scale or length go into the trace here. The value x is
	 * forwarded to the driver without being logged.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength)
			throws SQLException
	{
		LogManager.entering(logger, CLASS, "setObject(int, Object, int, int)", parameterIndex,
			targetSqlType, scaleOrLength);
		preparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	/**
	 * As in the four-argument form, the trace records the index and target type, and x goes only
	 * to the driver.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setObject(int, Object, int)", parameterIndex, targetSqlType);
		preparedStatement.setObject(parameterIndex, x, targetSqlType);
	}

	/**
	 * Unlike the overloads above, this form records the value x itself in the trace.
	 */
	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setObject(int, Object)", parameterIndex, x);
		preparedStatement.setObject(parameterIndex, x);
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setRef(int, Ref)", parameterIndex, x);
		preparedStatement.setRef(parameterIndex, x);
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setRowId(int, RowId)", parameterIndex, x);
		preparedStatement.setRowId(parameterIndex, x);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setShort(int, short)", parameterIndex, x);
		preparedStatement.setShort(parameterIndex, x);
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setSQLXML(int, SQLXML)", parameterIndex, xmlObject);
		preparedStatement.setSQLXML(parameterIndex, xmlObject);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setString(int, String)", parameterIndex, x);
		preparedStatement.setString(parameterIndex, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setTime(int, Time, Calendar)", parameterIndex, x, cal);
		preparedStatement.setTime(parameterIndex, x, cal);
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setTime(int, Time)", parameterIndex, x);
		preparedStatement.setTime(parameterIndex, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setTimestamp(int, Timestamp, Calendar)", parameterIndex, x,
			cal);
		preparedStatement.setTimestamp(parameterIndex, x, cal);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setTimestamp(int, Timestamp)", parameterIndex, x);
		preparedStatement.setTimestamp(parameterIndex, x);
	}

	/**
	 * The Deprecated annotation carries the interface's deprecation onto this override, so callers
	 * still get the compiler warning while the call is traced and forwarded like any other.
	 */
	@Deprecated
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setUnicodeStream(int, InputStream, int)", parameterIndex,
			x, length);
		preparedStatement.setUnicodeStream(parameterIndex, x, length);
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setURL(int, URL)", parameterIndex, x);
		preparedStatement.setURL(parameterIndex, x);
	}

	/**
	 * Returns this wrapper when it already implements iface, otherwise the driver's unwrapped
	 * object. For example, unwrap(PreparedStatement.class) returns the wrapper, so later calls
	 * stay traced. Asking for a driver class returns the driver's object, and calls made on it
	 * bypass this logging.
	 */
	@Override
	public <T extends Object> T unwrap(Class<T> iface) throws SQLException
	{
		// The trace uses the wildcard form Class<?> as the signature text, matching the label used
		// in the exit trace below.
		LogManager.entering(logger, CLASS, "unwrap(Class<?>)", iface);
		T result;
		if (iface.isInstance(this))
		{
			try
			{
				result = iface.cast(this);
			}
			catch (ClassCastException e)
			{
				// Any ClassCastException is turned into an SQLException, so callers only see the
				// exception type that unwrap declares.
				throw new SQLException("Error unwrapping", e);
			}
		}
		else
		{
			// Whatever the wrapped statement does with an interface it does not support, such as
			// throwing an SQLException, reaches the caller unchanged, and the exit trace is
			// skipped.
			result = preparedStatement.unwrap(iface);
		}
		// The exit trace records the object actually handed back, so the log shows whether the
		// caller received the wrapper or the driver's own object.
		LogManager.exiting(logger, CLASS, "unwrap(Class<?>)", result);
		return result;
	}

}
