/*
 * Wraps a JDBC CallableStatement so that each call made through it is reported to LogManager and
 * then forwarded to the driver statement it wraps. Each override first passes LogManager.entering
 * the logger, this class's name, a signature label and the arguments, then calls the same method
 * on the delegate. Most value-returning methods also pass the result to LogManager.exiting before
 * returning it, while void setters and registerOutParameter report only entry. The exiting call
 * comes after the delegate call, so a thrown SQLException propagates with no exit record.
 * isWrapperFor and unwrap answer for the wrapper itself before asking the delegate.
 */
package com.tortenex.server.util.sql;

import com.tortenex.logging.LogManager;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Adds the callable-statement part of the JDBC interface on top of the prepared-statement wrapper
 * it extends: reading OUT parameters by index or name, registering them, and setting parameters by
 * name. A few methods that PreparedStatement or Statement also declare are overridden here as
 * well: getConnection, setClob by index, setPoolable, setQueryTimeout, isWrapperFor and unwrap.
 * For objects of this class those calls therefore go straight to the callable delegate and replace
 * the inherited versions.
 */
public class LoggingWrappedCallableStatement extends LoggingWrappedPreparedStatement implements CallableStatement
{
	/**
	 * Fully qualified name of this class, passed as the source-class argument of every LogManager
	 * call so records name this wrapper rather than its parent.
	 */
	private static final String CLASS = LoggingWrappedCallableStatement.class.getName();
	
	/**
	 * The same object that is handed to the superclass constructor, kept with its
	 * CallableStatement type so the callable-only methods below can call it without a cast; it is
	 * final, so the wrapper is bound to one driver statement for its whole life.
	 */
	private final CallableStatement callableStatement;
	/**
	 * The logger used by every LogManager call in this class; the constructor passes the same
	 * instance to the superclass.
	 */
	private final Logger logger;
	
	/**
	 * Package-private, so only code in this package can create the wrapper, typically right after
	 * obtaining a CallableStatement from the driver. Handing the statement to super as well means
	 * inherited methods and the overrides here act on one underlying statement, so parameters set
	 * through either path land in the same call.
	 */
	LoggingWrappedCallableStatement(CallableStatement statement, Logger logger)
	{
		super(statement, logger);
		this.callableStatement = statement;
		this.logger = logger;
	}

	/**
	 * Index getters use the JDBC 1-based parameter position, so the first placeholder in {call
	 * p(?, ?)} is index 1. The parameter normally has to be registered with registerOutParameter
	 * and the statement executed before it can be read. The signature label is literal text, so
	 * renaming or adding a parameter means editing both label strings too.
	 */
	@Override
	public Array getArray(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getArray(int)", parameterIndex);
		Array result = callableStatement.getArray(parameterIndex);
		LogManager.exiting(logger, CLASS, "getArray(int)", result);
		return result;
	}

	/**
	 * Name-based counterpart of the index getter above. The name itself is the entry argument, and
	 * resolving it to a parameter is left to the driver.
	 */
	@Override
	public Array getArray(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getArray(String)", parameterName);
		Array result = callableStatement.getArray(parameterName);
		LogManager.exiting(logger, CLASS, "getArray(String)", result);
		return result;
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getBigDecimal(int, int)", parameterIndex, scale);
		@SuppressWarnings("deprecation")
		BigDecimal result = callableStatement.getBigDecimal(parameterIndex, scale);
		LogManager.exiting(logger, CLASS, "getBigDecimal(int, int)", result);
		return result;
	}

	/**
	 * Unlike the deprecated overload, the scale comes from the value the driver returns, so only
	 * the index is recorded on entry.
	 */
	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getBigDecimal(int)", parameterIndex);
		BigDecimal result = callableStatement.getBigDecimal(parameterIndex);
		LogManager.exiting(logger, CLASS, "getBigDecimal(int)", result);
		return result;
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getBigDecimal(String)", parameterName);
		BigDecimal result = callableStatement.getBigDecimal(parameterName);
		LogManager.exiting(logger, CLASS, "getBigDecimal(String)", result);
		return result;
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getBlob(int)", parameterIndex);
		Blob result = callableStatement.getBlob(parameterIndex);
		LogManager.exiting(logger, CLASS, "getBlob(int)", result);
		return result;
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getBlob(String)", parameterName);
		Blob result = callableStatement.getBlob(parameterName);
		LogManager.exiting(logger, CLASS, "getBlob(String)", result);
		return result;
	}

	/**
	 * Primitive getters such as this one return false or 0 when the OUT value is SQL NULL. Callers
	 * that must tell NULL apart have to call wasNull immediately afterwards, and that call goes to
	 * the same delegate, so it sees this read.
	 */
	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getBoolean(int)", parameterIndex);
		boolean result = callableStatement.getBoolean(parameterIndex);
		LogManager.exiting(logger, CLASS, "getBoolean(int)", result);
		return result;
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getBoolean(String)", parameterName);
		boolean result = callableStatement.getBoolean(parameterName);
		LogManager.exiting(logger, CLASS, "getBoolean(String)", result);
		return result;
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getByte(int)", parameterIndex);
		byte result = callableStatement.getByte(parameterIndex);
		LogManager.exiting(logger, CLASS, "getByte(int)", result);
		return result;
	}

	@Override
	public byte getByte(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getByte(String)", parameterName);
		byte result = callableStatement.getByte(parameterName);
		LogManager.exiting(logger, CLASS, "getByte(String)", result);
		return result;
	}

	/**
	 * The array reference passed to LogManager.exiting is the same one returned to the caller, so
	 * anything either side does to its contents is visible to the other.
	 */
	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getBytes(int)", parameterIndex);
		byte[] result = callableStatement.getBytes(parameterIndex);
		LogManager.exiting(logger, CLASS, "getBytes(int)", result);
		return result;
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getBytes(String)", parameterName);
		byte[] result = callableStatement.getBytes(parameterName);
		LogManager.exiting(logger, CLASS, "getBytes(String)", result);
		return result;
	}

	/**
	 * The Reader is returned unread. Only the Reader object reaches LogManager.exiting, not the
	 * characters it will produce.
	 */
	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getCharacterStream(int)", parameterIndex);
		Reader result = callableStatement.getCharacterStream(parameterIndex);
		LogManager.exiting(logger, CLASS, "getCharacterStream(int)", result);
		return result;
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getCharacterStream(String)", parameterName);
		Reader result = callableStatement.getCharacterStream(parameterName);
		LogManager.exiting(logger, CLASS, "getCharacterStream(String)", result);
		return result;
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getClob(int)", parameterIndex);
		Clob result = callableStatement.getClob(parameterIndex);
		LogManager.exiting(logger, CLASS, "getClob(int)", result);
		return result;
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getClob(String)", parameterName);
		Clob result = callableStatement.getClob(parameterName);
		LogManager.exiting(logger, CLASS, "getClob(String)", result);
		return result;
	}

	/**
	 * Replaces the inherited getConnection, so the answer comes from the callable delegate.
	 * Whatever the delegate returns is handed back as is, with no wrapping in this class.
	 */
	@Override
	public Connection getConnection() throws SQLException
	{
		LogManager.entering(logger, CLASS, "getConnection()");
		Connection result = callableStatement.getConnection();
		LogManager.exiting(logger, CLASS, "getConnection()", result);
		return result;
	}

	/**
	 * The Calendar lets the driver build the Date for a time zone other than the JVM default. Both
	 * the index and the Calendar object are recorded on entry, and the four getDate overloads
	 * differ only in which of these arguments they forward.
	 */
	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getDate(int, Calendar)", parameterIndex, cal);
		Date result = callableStatement.getDate(parameterIndex, cal);
		LogManager.exiting(logger, CLASS, "getDate(int, Calendar)", result);
		return result;
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getDate(int)", parameterIndex);
		Date result = callableStatement.getDate(parameterIndex);
		LogManager.exiting(logger, CLASS, "getDate(int)", result);
		return result;
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getDate(String, Calendar)", parameterName, cal);
		Date result = callableStatement.getDate(parameterName, cal);
		LogManager.exiting(logger, CLASS, "getDate(String, Calendar)", result);
		return result;
	}

	@Override
	public Date getDate(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getDate(String)", parameterName);
		Date result = callableStatement.getDate(parameterName);
		LogManager.exiting(logger, CLASS, "getDate(String)", result);
		return result;
	}

	/**
	 * A SQL NULL read through this getter comes back as 0.0, the same as a stored zero. wasNull is
	 * the only way to tell the two apart.
	 */
	@Override
	public double getDouble(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getDouble(int)", parameterIndex);
		double result = callableStatement.getDouble(parameterIndex);
		LogManager.exiting(logger, CLASS, "getDouble(int)", result);
		return result;
	}

	@Override
	public double getDouble(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getDouble(String)", parameterName);
		double result = callableStatement.getDouble(parameterName);
		LogManager.exiting(logger, CLASS, "getDouble(String)", result);
		return result;
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getFloat(int)", parameterIndex);
		float result = callableStatement.getFloat(parameterIndex);
		LogManager.exiting(logger, CLASS, "getFloat(int)", result);
		return result;
	}

	@Override
	public float getFloat(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getFloat(String)", parameterName);
		float result = callableStatement.getFloat(parameterName);
		LogManager.exiting(logger, CLASS, "getFloat(String)", result);
		return result;
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getInt(int)", parameterIndex);
		int result = callableStatement.getInt(parameterIndex);
		LogManager.exiting(logger, CLASS, "getInt(int)", result);
		return result;
	}

	@Override
	public int getInt(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getInt(String)", parameterName);
		int result = callableStatement.getInt(parameterName);
		LogManager.exiting(logger, CLASS, "getInt(String)", result);
		return result;
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getLong(int)", parameterIndex);
		long result = callableStatement.getLong(parameterIndex);
		LogManager.exiting(logger, CLASS, "getLong(int)", result);
		return result;
	}

	@Override
	public long getLong(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getLong(String)", parameterName);
		long result = callableStatement.getLong(parameterName);
		LogManager.exiting(logger, CLASS, "getLong(String)", result);
		return result;
	}

	/**
	 * The N-prefixed getters read national character data. They follow the same entry, delegate
	 * and exit sequence as their non-N counterparts above.
	 */
	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getNCharacterStream(int)", parameterIndex);
		Reader result = callableStatement.getNCharacterStream(parameterIndex);
		LogManager.exiting(logger, CLASS, "getNCharacterStream(int)", result);
		return result;
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getNCharacterStream(String)", parameterName);
		Reader result = callableStatement.getNCharacterStream(parameterName);
		LogManager.exiting(logger, CLASS, "getNCharacterStream(String)", result);
		return result;
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getNClob(int)", parameterIndex);
		NClob result = callableStatement.getNClob(parameterIndex);
		LogManager.exiting(logger, CLASS, "getNClob(int)", result);
		return result;
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getNClob(String)", parameterName);
		NClob result = callableStatement.getNClob(parameterName);
		LogManager.exiting(logger, CLASS, "getNClob(String)", result);
		return result;
	}

	@Override
	public String getNString(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getNString(int)", parameterIndex);
		String result = callableStatement.getNString(parameterIndex);
		LogManager.exiting(logger, CLASS, "getNString(int)", result);
		return result;
	}

	@Override
	public String getNString(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getNString(String)", parameterName);
		String result = callableStatement.getNString(parameterName);
		LogManager.exiting(logger, CLASS, "getNString(String)", result);
		return result;
	}

	/**
	 * The map links SQL user-defined type names to Java classes the driver may use to build the
	 * returned object. It is recorded on entry next to the index, and passed through unchanged.
	 */
	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getObject(int, Map<String, Class<?>>)", parameterIndex, map);
		Object result = callableStatement.getObject(parameterIndex, map);
		LogManager.exiting(logger, CLASS, "getObject(int, Map<String, Class<?>>)", result);
		return result;
	}

	/**
	 * Without a type map, the driver chooses the Java type from the registered SQL type. The
	 * returned object is recorded on exit before it is handed back.
	 */
	@Override
	public Object getObject(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getObject(int)", parameterIndex);
		Object result = callableStatement.getObject(parameterIndex);
		LogManager.exiting(logger, CLASS, "getObject(int)", result);
		return result;
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getObject(String, Map<String, Class<?>>)", parameterName, map);
		Object result = callableStatement.getObject(parameterName, map);
		LogManager.exiting(logger, CLASS, "getObject(String, Map<String, Class<?>>)", result);
		return result;
	}

	@Override
	public Object getObject(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getObject(String)", parameterName);
		Object result = callableStatement.getObject(parameterName);
		LogManager.exiting(logger, CLASS, "getObject(String)", result);
		return result;
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getRef(int)", parameterIndex);
		Ref result = callableStatement.getRef(parameterIndex);
		LogManager.exiting(logger, CLASS, "getRef(int)", result);
		return result;
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getRef(String)", parameterName);
		Ref result = callableStatement.getRef(parameterName);
		LogManager.exiting(logger, CLASS, "getRef(String)", result);
		return result;
	}

	/**
	 * RowId values are driver-specific objects. The wrapper records and returns them without
	 * inspecting them.
	 */
	@Override
	public RowId getRowId(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getRowId(int)", parameterIndex);
		RowId result = callableStatement.getRowId(parameterIndex);
		LogManager.exiting(logger, CLASS, "getRowId(int)", result);
		return result;
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getRowId(String)", parameterName);
		RowId result = callableStatement.getRowId(parameterName);
		LogManager.exiting(logger, CLASS, "getRowId(String)", result);
		return result;
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getShort(int)", parameterIndex);
		short result = callableStatement.getShort(parameterIndex);
		LogManager.exiting(logger, CLASS, "getShort(int)", result);
		return result;
	}

	@Override
	public short getShort(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getShort(String)", parameterName);
		short result = callableStatement.getShort(parameterName);
		LogManager.exiting(logger, CLASS, "getShort(String)", result);
		return result;
	}

	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getSQLXML(int)", parameterIndex);
		SQLXML result = callableStatement.getSQLXML(parameterIndex);
		LogManager.exiting(logger, CLASS, "getSQLXML(int)", result);
		return result;
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getSQLXML(String)", parameterName);
		SQLXML result = callableStatement.getSQLXML(parameterName);
		LogManager.exiting(logger, CLASS, "getSQLXML(String)", result);
		return result;
	}

	/**
	 * A SQL NULL comes back here as a null String, which LogManager.exiting also receives.
	 */
	@Override
	public String getString(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getString(int)", parameterIndex);
		String result = callableStatement.getString(parameterIndex);
		LogManager.exiting(logger, CLASS, "getString(int)", result);
		return result;
	}

	@Override
	public String getString(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getString(String)", parameterName);
		String result = callableStatement.getString(parameterName);
		LogManager.exiting(logger, CLASS, "getString(String)", result);
		return result;
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getTime(int, Calendar)", parameterIndex, cal);
		Time result = callableStatement.getTime(parameterIndex, cal);
		LogManager.exiting(logger, CLASS, "getTime(int, Calendar)", result);
		return result;
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getTime(int)", parameterIndex);
		Time result = callableStatement.getTime(parameterIndex);
		LogManager.exiting(logger, CLASS, "getTime(int)", result);
		return result;
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getTime(String, Calendar)", parameterName, cal);
		Time result = callableStatement.getTime(parameterName, cal);
		LogManager.exiting(logger, CLASS, "getTime(String, Calendar)", result);
		return result;
	}

	@Override
	public Time getTime(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getTime(String)", parameterName);
		Time result = callableStatement.getTime(parameterName);
		LogManager.exiting(logger, CLASS, "getTime(String)", result);
		return result;
	}

	/**
	 * Same Calendar handling as getDate, applied to timestamps. The index and Calendar are
	 * recorded on entry and the resulting Timestamp on exit.
	 */
	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getTimestamp(int, Calendar)", parameterIndex, cal);
		Timestamp result = callableStatement.getTimestamp(parameterIndex, cal);
		LogManager.exiting(logger, CLASS, "getTimestamp(int, Calendar)", result);
		return result;
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getTimestamp(int)", parameterIndex);
		Timestamp result = callableStatement.getTimestamp(parameterIndex);
		LogManager.exiting(logger, CLASS, "getTimestamp(int)", result);
		return result;
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getTimestamp(String, Calendar)", parameterName, cal);
		Timestamp result = callableStatement.getTimestamp(parameterName, cal);
		LogManager.exiting(logger, CLASS, "getTimestamp(String, Calendar)", result);
		return result;
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getTimestamp(String)", parameterName);
		Timestamp result = callableStatement.getTimestamp(parameterName);
		LogManager.exiting(logger, CLASS, "getTimestamp(String)", result);
		return result;
	}

	/**
	 * Any failure by the driver to turn the value into a URL surfaces as SQLException from the
	 * delegate call. In that case the exit record is skipped.
	 */
	@Override
	public URL getURL(int parameterIndex) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getURL(int)", parameterIndex);
		URL result = callableStatement.getURL(parameterIndex);
		LogManager.exiting(logger, CLASS, "getURL(int)", result);
		return result;
	}

	@Override
	public URL getURL(String parameterName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getURL(String)", parameterName);
		URL result = callableStatement.getURL(parameterName);
		LogManager.exiting(logger, CLASS, "getURL(String)", result);
		return result;
	}

	/**
	 * Returns true without consulting the driver when the wrapper itself implements the interface.
	 * For example, asking for CallableStatement or PreparedStatement is answered here. Only
	 * interfaces the wrapper lacks, such as a driver-specific one, fall through to the delegate's
	 * own isWrapperFor.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		LogManager.entering(logger, CLASS, "isWrapperFor(Class<?>)", iface);
		boolean result = iface.isInstance(this) ? true : callableStatement.isWrapperFor(iface);
		LogManager.exiting(logger, CLASS, "isWrapperFor(Class<?>)", result);
		return result;
	}

	/**
	 * The sqlType is a java.sql.Types code and the scale gives the digits after the decimal point
	 * for DECIMAL or NUMERIC results. Registration has to happen before the statement runs for the
	 * matching getter to work. Being void, this records entry only, so a successful registration
	 * leaves no exit record.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
	{
		LogManager.entering(logger, CLASS, "registerOutParameter(int, int, int)", parameterIndex, sqlType, scale);
		callableStatement.registerOutParameter(parameterIndex, sqlType, scale);
	}

	/**
	 * The typeName names a user-defined or REF type, for OUT parameters whose SQL type alone does
	 * not identify the structure.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "registerOutParameter(int, int, String)", parameterIndex, sqlType, typeName);
		callableStatement.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
	{
		LogManager.entering(logger, CLASS, "registerOutParameter(int, int)", parameterIndex, sqlType);
		callableStatement.registerOutParameter(parameterIndex, sqlType);
	}

	/**
	 * Name-based registrations mirror the index ones above. All six forward their arguments
	 * unchanged, with no check here that the name or code is valid.
	 */
	@Override
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
	{
		LogManager.entering(logger, CLASS, "registerOutParameter(String, int, int)", parameterName, sqlType, scale);
		callableStatement.registerOutParameter(parameterName, sqlType, scale);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "registerOutParameter(String, int, String)", parameterName, sqlType, typeName);
		callableStatement.registerOutParameter(parameterName, sqlType, typeName);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException
	{
		LogManager.entering(logger, CLASS, "registerOutParameter(String, int)", parameterName, sqlType);
		callableStatement.registerOutParameter(parameterName, sqlType);
	}

	/**
	 * Only the stream object and the declared length are recorded, not its bytes; the driver reads
	 * from the stream as needed. The int and long overloads both forward the length unchanged, so
	 * a value such as 1024 reaches the driver exactly as given.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setAsciiStream(String, InputStream, int)", parameterName, x, length);
		callableStatement.setAsciiStream(parameterName, x, length);
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setAsciiStream(String, InputStream, long)", parameterName, x, length);
		callableStatement.setAsciiStream(parameterName, x, length);
	}

	/**
	 * With no length, the driver reads the stream until its end. The caller must keep it open
	 * until the statement has consumed it.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setAsciiStream(String, InputStream)", parameterName, x);
		callableStatement.setAsciiStream(parameterName, x);
	}

	/**
	 * Named setters bind by parameter name rather than position. Each records the name and value
	 * on entry, then returns once the delegate accepts the value.
	 */
	@Override
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBigDecimal(String, BigDecimal)", parameterName, x);
		callableStatement.setBigDecimal(parameterName, x);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBinaryStream(String, InputStream, int)", parameterName, x, length);
		callableStatement.setBinaryStream(parameterName, x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBinaryStream(String, InputStream, long)", parameterName, x, length);
		callableStatement.setBinaryStream(parameterName, x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBinaryStream(String, InputStream)", parameterName, x);
		callableStatement.setBinaryStream(parameterName, x);
	}

	/**
	 * The Blob object is bound as is. Its content is not read or recorded by the wrapper.
	 */
	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBlob(String, Blob)", parameterName, x);
		callableStatement.setBlob(parameterName, x);
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBlob(String, InputStream, long)", parameterName, inputStream, length);
		callableStatement.setBlob(parameterName, inputStream, length);
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBlob(String, InputStream)", parameterName, inputStream);
		callableStatement.setBlob(parameterName, inputStream);
	}

	/**
	 * Setters give no exit record, so in the log a successful bind and a bind still in progress
	 * look the same. A failure shows up only as the SQLException thrown to the caller.
	 */
	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBoolean(String, boolean)", parameterName, x);
		callableStatement.setBoolean(parameterName, x);
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setByte(String, byte)", parameterName, x);
		callableStatement.setByte(parameterName, x);
	}

	/**
	 * The array reference, not a copy, is what this code passes both to LogManager.entering and to
	 * the delegate.
	 */
	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setBytes(String, byte[])", parameterName, x);
		callableStatement.setBytes(parameterName, x);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setCharacterStream(String, Reader, int)", parameterName, reader, length);
		callableStatement.setCharacterStream(parameterName, reader, length);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setCharacterStream(String, Reader, long)", parameterName, reader, length);
		callableStatement.setCharacterStream(parameterName, reader, length);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setCharacterStream(String, Reader)", parameterName, reader);
		callableStatement.setCharacterStream(parameterName, reader);
	}

	/**
	 * Index-based setClob comes from PreparedStatement. Overriding it here means that, for this
	 * class, it goes directly to the callable delegate in place of the inherited method.
	 */
	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setClob(int, Clob)", parameterIndex, x);
		callableStatement.setClob(parameterIndex, x);
	}

	/**
	 * The length tells the driver how many characters to take from the reader. The reader itself
	 * is recorded on entry, not its text.
	 */
	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setClob(int, Reader, long)", parameterIndex, reader, length);
		callableStatement.setClob(parameterIndex, reader, length);
	}

	@Override
	public void setClob(String parameterName, Clob x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setClob(String, Clob)", parameterName, x);
		callableStatement.setClob(parameterName, x);
	}

	@Override
	public void setClob(String parameterName, Reader reader, long length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setClob(String, Reader, long)", parameterName, reader, length);
		callableStatement.setClob(parameterName, reader, length);
	}

	/**
	 * Without a length, the reader is consumed until its end.
	 */
	@Override
	public void setClob(String parameterName, Reader reader) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setClob(String, Reader)", parameterName, reader);
		callableStatement.setClob(parameterName, reader);
	}

	/**
	 * The Calendar supplies the time zone the driver uses to store the Date. The two-argument
	 * overload below leaves that choice to the driver.
	 */
	@Override
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setDate(String, Date, Calendar)", parameterName, x, cal);
		callableStatement.setDate(parameterName, x, cal);
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setDate(String, Date)", parameterName, x);
		callableStatement.setDate(parameterName, x);
	}

	/**
	 * The double value is passed through unchanged. Any rounding into the target SQL type is done
	 * by the driver.
	 */
	@Override
	public void setDouble(String parameterName, double x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setDouble(String, double)", parameterName, x);
		callableStatement.setDouble(parameterName, x);
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setFloat(String, float)", parameterName, x);
		callableStatement.setFloat(parameterName, x);
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setInt(String, int)", parameterName, x);
		callableStatement.setInt(parameterName, x);
	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setLong(String, long)", parameterName, x);
		callableStatement.setLong(parameterName, x);
	}

	/**
	 * The length is a character count for the national-character stream, forwarded unchanged like
	 * the other stream lengths in this class.
	 */
	@Override
	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setNCharacterStream(String, Reader, long)", parameterName, value, length);
		callableStatement.setNCharacterStream(parameterName, value, length);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setNCharacterStream(String, Reader)", parameterName, value);
		callableStatement.setNCharacterStream(parameterName, value);
	}

	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setNClob(String, NClob)", parameterName, value);
		callableStatement.setNClob(parameterName, value);
	}

	@Override
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setNClob(String, Reader, long)", parameterName, reader, length);
		callableStatement.setNClob(parameterName, reader, length);
	}

	@Override
	public void setNClob(String parameterName, Reader reader) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setNClob(String, Reader)", parameterName, reader);
		callableStatement.setNClob(parameterName, reader);
	}

	/**
	 * Binds national character text. The String is recorded on entry as given.
	 */
	@Override
	public void setNString(String parameterName, String value) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setNString(String, String)", parameterName, value);
		callableStatement.setNString(parameterName, value);
	}

	/**
	 * The typeName is needed for user-defined and REF parameters, where sqlType alone does not say
	 * which type the NULL belongs to.
	 */
	@Override
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setNull(String, int, String)", parameterName, sqlType, typeName);
		callableStatement.setNull(parameterName, sqlType, typeName);
	}

	/**
	 * The sqlType is the java.sql.Types code of the NULL being bound.
	 */
	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setNull(String, int)", parameterName, sqlType);
		callableStatement.setNull(parameterName, sqlType);
	}

	/**
	 * The scale applies to DECIMAL and NUMERIC targets. The value, target type code and scale are
	 * all recorded on entry before the delegate converts the value.
	 */
	@Override
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setObject(String, Object, int, int)", parameterName, x, targetSqlType, scale);
		callableStatement.setObject(parameterName, x, targetSqlType, scale);
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setObject(String, Object, int)", parameterName, x, targetSqlType);
		callableStatement.setObject(parameterName, x, targetSqlType);
	}

	/**
	 * With no target type, the driver maps the Java object to a SQL type on its own.
	 */
	@Override
	public void setObject(String parameterName, Object x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setObject(String, Object)", parameterName, x);
		callableStatement.setObject(parameterName, x);
	}

	/**
	 * A Statement-level setting; this override replaces the inherited one and sends the flag
	 * straight to the callable delegate.
	 */
	@Override
	public void setPoolable(boolean poolable) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setPoolable(boolean)", poolable);
		callableStatement.setPoolable(poolable);
	}

	/**
	 * The timeout is in seconds and, per JDBC, zero means no limit. The value is recorded, then
	 * forwarded unchanged.
	 */
	@Override
	public void setQueryTimeout(int seconds) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setQueryTimeout(int)", seconds);
		callableStatement.setQueryTimeout(seconds);
	}

	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setRowId(String, RowId)", parameterName, x);
		callableStatement.setRowId(parameterName, x);
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setShort(String, short)", parameterName, x);
		callableStatement.setShort(parameterName, x);
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setSQLXML(String, SQLXML)", parameterName, xmlObject);
		callableStatement.setSQLXML(parameterName, xmlObject);
	}

	/**
	 * A null String is forwarded as is; how it is bound is up to the driver.
	 */
	@Override
	public void setString(String parameterName, String x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setString(String, String)", parameterName, x);
		callableStatement.setString(parameterName, x);
	}

	/**
	 * Same Calendar handling as setDate: the calendar picks the time zone used to store the Time
	 * value.
	 */
	@Override
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setTime(String, Time, Calendar)", parameterName, x, cal);
		callableStatement.setTime(parameterName, x, cal);
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setTime(String, Time)", parameterName, x);
		callableStatement.setTime(parameterName, x);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setTimestamp(String, Timestamp, Calendar)", parameterName, x, cal);
		callableStatement.setTimestamp(parameterName, x, cal);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setTimestamp(String, Timestamp)", parameterName, x);
		callableStatement.setTimestamp(parameterName, x);
	}

	/**
	 * The URL object is recorded and bound without any validation in this class.
	 */
	@Override
	public void setURL(String parameterName, URL val) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setURL(String, URL)", parameterName, val);
		callableStatement.setURL(parameterName, val);
	}

	/**
	 * The entry label reads Class<?> while the parameter is Class<T>. Both branches record the
	 * chosen result on exit, so the log shows whether the wrapper or a driver object was returned.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		LogManager.entering(logger, CLASS, "unwrap(Class<?>)", iface);
		T result;
		// Checking the wrapper first means unwrap(CallableStatement.class) returns this logging
		// wrapper rather than the raw driver statement, so calls made on the result are still
		// recorded.
		if (iface.isInstance(this))
		{
			try
			{
				result = iface.cast(this);
			}
			catch (ClassCastException e)
			{
				// Turns a ClassCastException into the SQLException the interface declares, keeping
				// the original as the cause.
				throw new SQLException("Error unwrapping", e);
			}
		}
		else
		{
			// For any interface the wrapper lacks, the delegate's unwrap decides, and the driver's
			// object is returned unwrapped. Calls made on that object bypass this class's logging.
			result = callableStatement.unwrap(iface);
		}
		LogManager.exiting(logger, CLASS, "unwrap(Class<?>)", result);
		return result;
	}

	/**
	 * Reports whether the most recent OUT parameter read on the delegate was SQL NULL. It is
	 * meaningful only right after a getter call. For example, after getInt returns 0, true here
	 * means the value was NULL rather than a stored zero.
	 */
	@Override
	public boolean wasNull() throws SQLException
	{
		LogManager.entering(logger, CLASS, "wasNull()");
		boolean result = callableStatement.wasNull();
		LogManager.exiting(logger, CLASS, "wasNull()", result);
		return result;
	}

	/**
	 * Only entry is recorded. The delegate's result is returned directly with no
	 * LogManager.exiting call, so the log never shows the value. The label spells out parameter
	 * names, unlike the other labels.
	 */
	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getObject(int parameterIndex, Class<T> type)", parameterIndex, type);
		return callableStatement.getObject(parameterIndex, type);
	}

	/**
	 * Name-based counterpart of the typed getObject above, with the same entry-only record. The
	 * requested Class is recorded next to the name before the driver converts the value.
	 */
	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getObject(String parameterName, Class<T> type)", parameterName, type);
		return callableStatement.getObject(parameterName, type);
	}
}
