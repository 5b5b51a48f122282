/*
 * Decorates a JDBC Connection so that each call is first reported through LogManager.entering,
 * with a method label and its arguments, and then forwarded to the wrapped connection. Methods
 * that create statements wrap the driver's statement in a LoggingWrappedStatement,
 * LoggingWrappedPreparedStatement or LoggingWrappedCallableStatement and pass along the same
 * logger, so later calls on those statements reach the same log. The prepare methods also write
 * the full SQL text at info level, while the entry record itself carries only a "<sql>"
 * placeholder. All other results, such as blobs, metadata and savepoints, come back exactly as the
 * delegate returns them. The delegate and the logger are fixed at construction, and they are the
 * only per-instance state.
 */
package com.tortenex.server.util.sql;

import com.tortenex.logging.LogManager;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.logging.log4j.Logger;

/**
 * A wrapping connection that logs all calls to the database.
 * 
 */
public final class LoggingWrappedConnection implements Connection
{
	/**
	 * Fully qualified class name, passed as the source class to every LogManager.entering call and
	 * to the single LogManager.exiting call in unwrap.
	 */
	private static final String CLASS = LoggingWrappedConnection.class.getName();
	/**
	 * The delegate that receives every call. The constructor rejects null and the field is final,
	 * so one wrapper always forwards to the same connection for its whole life.
	 */
	private final Connection connection;
	/**
	 * Used for this class's own records and handed unchanged to every statement wrapper created
	 * here, so one connection's activity shares a single logger.
	 */
	private final Logger logger;

	/**
	 * Creates a new {@link LoggingWrappedConnection} instance. 
	 * @param connection the connection to wrap
	 * @param logger the logger used for logging calls
	 */
	public LoggingWrappedConnection(Connection connection, Logger logger)
	{
		// Failing fast here means the forwarding methods need no null checks of their own. Without
		// it, a null delegate would only fail with a NullPointerException on the first call, after
		// that call's entry had already been logged.
		if (connection == null)
		{
			throw new IllegalArgumentException("The connection cannot be null");
		}
		if (logger == null)
		{
			throw new IllegalArgumentException("The logger cannot be null");
		}
		this.connection = connection;
		this.logger = logger;
	}

	public void clearWarnings() throws SQLException
	{
		LogManager.entering(logger, CLASS, "clearWarnings()");
		connection.clearWarnings();
	}

	public void close() throws SQLException
	{
		LogManager.entering(logger, CLASS, "close()");
		// The wrapper holds no resources of its own, so closing the delegate is all that closing
		// requires.
		connection.close();
	}

	public void commit() throws SQLException
	{
		LogManager.entering(logger, CLASS, "commit()");
		connection.commit();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		// The typeName and the elements array go to entering as separate trailing values after the
		// label.
		LogManager.entering(logger, CLASS, "createArrayOf(String Object[])", typeName, elements);
		return connection.createArrayOf(typeName, elements);
	}

	public Blob createBlob() throws SQLException
	{
		LogManager.entering(logger, CLASS, "createBlob()");
		return connection.createBlob();
	}

	public Clob createClob() throws SQLException
	{
		LogManager.entering(logger, CLASS, "createClob()");
		return connection.createClob();
	}

	public NClob createNClob() throws SQLException
	{
		LogManager.entering(logger, CLASS, "createNClob()");
		return connection.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException
	{
		LogManager.entering(logger, CLASS, "createSQLXML()");
		return connection.createSQLXML();
	}

	public Statement createStatement() throws SQLException
	{
		LogManager.entering(logger, CLASS, "createStatement()");
		// The wrapper is built around the delegate's result. If the delegate throws, no wrapper is
		// created, and the exception propagates after the entry record has already been written.
		return new LoggingWrappedStatement(connection.createStatement(), logger);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		LogManager.entering(logger, CLASS, "createStatement(int, int, int)", resultSetType, resultSetConcurrency, resultSetHoldability);
		// The three int arguments are forwarded in the same order they were logged: type,
		// concurrency, holdability.
		return new LoggingWrappedStatement(connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), logger);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		LogManager.entering(logger, CLASS, "createStatement(int, int)", resultSetType, resultSetConcurrency);
		return new LoggingWrappedStatement(connection.createStatement(resultSetType, resultSetConcurrency), logger);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		LogManager.entering(logger, CLASS, "createStruct(typeName, Object[], int)", typeName, attributes);
		return connection.createStruct(typeName, attributes);
	}

	public boolean getAutoCommit() throws SQLException
	{
		LogManager.entering(logger, CLASS, "getAutoCommit()");
		return connection.getAutoCommit();
	}

	public String getCatalog() throws SQLException
	{
		LogManager.entering(logger, CLASS, "getCatalog()");
		return connection.getCatalog();
	}

	public Properties getClientInfo() throws SQLException
	{
		LogManager.entering(logger, CLASS, "getClientInfo()");
		return connection.getClientInfo();
	}

	public String getClientInfo(String name) throws SQLException
	{
		LogManager.entering(logger, CLASS, "getCatalog()");
		return connection.getClientInfo(name);
	}

	public int getHoldability() throws SQLException
	{
		LogManager.entering(logger, CLASS, "getHoldability()");
		return connection.getHoldability();
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		LogManager.entering(logger, CLASS, "getMetaData()");
		// The metadata object is returned unwrapped, so any calls made on it are not logged by
		// this class.
		return connection.getMetaData();
	}

	public int getTransactionIsolation() throws SQLException
	{
		LogManager.entering(logger, CLASS, "getTransactionIsolation()");
		return connection.getTransactionIsolation();
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException
	{
		LogManager.entering(logger, CLASS, "getTypeMap()");
		return connection.getTypeMap();
	}

	public SQLWarning getWarnings() throws SQLException
	{
		LogManager.entering(logger, CLASS, "getWarnings()");
		return connection.getWarnings();
	}

	public boolean isClosed() throws SQLException
	{
		LogManager.entering(logger, CLASS, "isClosed()");
		return connection.isClosed();
	}

	public boolean isReadOnly() throws SQLException
	{
		LogManager.entering(logger, CLASS, "isReadOnly()");
		return connection.isReadOnly();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException
	{
		// The timeout is logged as an argument and passed straight through. The wrapper adds no
		// timing of its own.
		LogManager.entering(logger, CLASS, "isReadOnly(int)", timeout);
		return connection.isValid(timeout);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		LogManager.entering(logger, CLASS, "isWrapperFor(Class)", iface);
		// Checking this wrapper first means a request for Connection or LoggingWrappedConnection
		// answers true without consulting the driver. Any other interface, such as a
		// driver-specific one, is left for the delegate to decide.
		if(iface.isInstance(this)) { return true; }
		return connection.isWrapperFor(iface);
	}

	public String nativeSQL(String sql) throws SQLException
	{
		// Only the placeholder is logged. Unlike the prepare methods, nativeSQL never writes the
		// SQL text at info level.
		LogManager.entering(logger, CLASS, "nativeSQL(String)", "<sql>");
		return connection.nativeSQL(sql);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		LogManager.entering(logger, CLASS, "prepareCall(String, int, int, int)", "<sql>", resultSetType, resultSetConcurrency, resultSetHoldability);
		// The SQL text is written as its own info record after the entry record and before the
		// delegate prepares it. The statement text therefore appears in the log even when
		// preparation fails.
		logger.info(sql);
		// The callable statement gets the same logger, so its calls are recorded alongside this
		// connection's calls.
		return new LoggingWrappedCallableStatement(connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), logger);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		LogManager.entering(logger, CLASS, "prepareCall(String, int, int)", "<sql>", resultSetType, resultSetConcurrency);
		logger.info(sql);
		return new LoggingWrappedCallableStatement(connection.prepareCall(sql, resultSetType, resultSetConcurrency), logger);
	}

	public CallableStatement prepareCall(String sql) throws SQLException
	{
		LogManager.entering(logger, CLASS, "prepareCall(String)", "<sql>");
		logger.info(sql);
		return new LoggingWrappedCallableStatement(connection.prepareCall(sql), logger);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		LogManager.entering(logger, CLASS, "prepareStatement(String, int, int, int)", "<sql>", resultSetType, resultSetConcurrency, resultSetHoldability);
		logger.info(sql);
		// The prepared statement is wrapped with the shared logger, so its later calls are logged
		// too. If the driver rejects the SQL, the info record already written still shows the text
		// that failed.
		return new LoggingWrappedPreparedStatement(connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), logger);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		LogManager.entering(logger, CLASS, "prepareStatement(String, int)", "<sql>", resultSetType);
		logger.info(sql);
		return new LoggingWrappedPreparedStatement(connection.prepareStatement(sql, resultSetType, resultSetConcurrency), logger);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType) throws SQLException
	{
		LogManager.entering(logger, CLASS, "prepareStatement(String, int)", "<sql>", resultSetType);
		logger.info(sql);
		return new LoggingWrappedPreparedStatement(connection.prepareStatement(sql, resultSetType), logger);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		LogManager.entering(logger, CLASS, "prepareStatement(String, int[])", "<sql>", columnIndexes);
		logger.info(sql);
		// The columnIndexes array is logged as a single argument value, then forwarded to the
		// delegate as-is.
		return new LoggingWrappedPreparedStatement(connection.prepareStatement(sql, columnIndexes), logger);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		LogManager.entering(logger, CLASS, "prepareStatement(String, String[])", "<sql>", columnNames);
		logger.info(sql);
		return new LoggingWrappedPreparedStatement(connection.prepareStatement(sql, columnNames), logger);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		LogManager.entering(logger, CLASS, "prepareStatement(String)", "<sql>");
		logger.info(sql);
		return new LoggingWrappedPreparedStatement(connection.prepareStatement(sql), logger);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		LogManager.entering(logger, CLASS, "releaseSavepoint(Savepoint)", savepoint);
		connection.releaseSavepoint(savepoint);
	}

	public void rollback() throws SQLException
	{
		LogManager.entering(logger, CLASS, "rollback()");
		// Rollback is forwarded with no local bookkeeping; the wrapper keeps no transaction state
		// to reset.
		connection.rollback();
	}

	public void rollback(Savepoint savepoint) throws SQLException
	{
		LogManager.entering(logger, CLASS, "rollback(Savepoint)", savepoint);
		connection.rollback(savepoint);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setAutoCommit(boolean)", autoCommit);
		// The wrapper does not cache the auto-commit flag, so getAutoCommit always asks the
		// delegate.
		connection.setAutoCommit(autoCommit);
	}

	public void setCatalog(String catalog) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setAutoCommit(String)", catalog);
		connection.setCatalog(catalog);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		LogManager.entering(logger, CLASS, "setClientInfo(Properties)", properties);
		connection.setClientInfo(properties);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		// setClientInfo is declared with the narrower SQLClientInfoException, matching the
		// Connection interface, so the delegate's exception passes through unchanged.
		LogManager.entering(logger, CLASS, "setClientInfo(String, String)", name, value);
		connection.setClientInfo(name, value);
	}

	public void setHoldability(int holdability) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setHoldability(int)", holdability);
		connection.setHoldability(holdability);
	}

	public void setReadOnly(boolean readOnly) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setReadOnly(boolean)", readOnly);
		connection.setReadOnly(readOnly);
	}

	public Savepoint setSavepoint() throws SQLException
	{
		LogManager.entering(logger, CLASS, "setSavepoint()");
		return connection.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setSavepoint(String)", name);
		// The savepoint returned here is the delegate's own object. Passing it back to rollback or
		// releaseSavepoint on this wrapper therefore hands the driver its own savepoint.
		return connection.setSavepoint(name);
	}

	public void setTransactionIsolation(int level) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setTransactionIsolation(int)", level);
		connection.setTransactionIsolation(level);
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setTypeMap(Map<String, Class<?>>)", map);
		connection.setTypeMap(map);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		LogManager.entering(logger, CLASS, "unwrap(Class<T>)", iface);
		T result;
		// When the requested type is one this wrapper implements, for example Connection.class,
		// the wrapper itself is returned rather than the driver's connection. Reaching the driver
		// object requires asking for a type the wrapper does not implement, which is then resolved
		// by the delegate.
		if (iface.isInstance(this))
		{
			try
			{
				result = iface.cast(this);
			}
			catch (ClassCastException e)
			{
				throw new SQLException("Error unwrapping", e);
			}
		}
		else
		{
			// Delegating here lets a request for a driver-specific interface pass through to the
			// driver's own unwrap.
			result = connection.unwrap(iface);
		}
        // Reached only when a result was obtained. An exception from the delegate skips this exit
        // record, leaving only the entry record.
        LogManager.exiting(logger, CLASS, "unwrap(Class<?>)", result);
		return result;
	}

	@Override
	public void setSchema(String schema) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setSchema(String schema)", schema);
		connection.setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException
	{
		LogManager.entering(logger, CLASS, "getSchema()");
		return connection.getSchema();
	}

	@Override
	public void abort(Executor executor) throws SQLException
	{
		LogManager.entering(logger, CLASS, "abort(Executor executor)", executor);
		// Abort is forwarded with the caller's executor. The wrapper keeps no state of its own to
		// clear afterwards.
		connection.abort(executor);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		LogManager.entering(logger, CLASS, "setNetworkTimeout(Executor executor, int milliseconds)", executor);
		// Both the executor and the timeout go to the delegate, which alone applies the network
		// timeout.
		connection.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException
	{
		LogManager.entering(logger, CLASS, "getNetworkTimeout()");
		return connection.getNetworkTimeout();
	}
}
