/*
 * Wraps a driver JDBC connection handed out by a ConnectionPool and forwards nearly every call to
 * it, while recording each session property's original value the first time a caller changes it.
 * restoreProperties uses those records to roll back open work, put the changed properties back and
 * clear the flags, so the next borrower gets the connection as it was. close does not close the
 * driver connection: it marks the wrapper closed and passes it to the pool's returnConnection,
 * except that after rollback on one matched driver class the driver connection is closed first.
 * Statements, callable statements and metadata are returned wrapped with a reference to this
 * wrapper. detachConnection may only follow close or closeInternal, and a static cache keyed by
 * driver class name records whether setNString works.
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
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.apache.logging.log4j.Logger;

/**
 * A connection wrapper that is returned to the client if a connection pool is used. The wrapper is
 * needed for two reasons: 1) If the client returns connections without resetting properties, those
 * properties will be reset on subsequent connection fetches from the pool. AutoCommit mode, for
 * instance, is notorious in this respect. 2) Close needs to be intercepted.
 */
class PooledConnection implements Connection {

    /**
     * Message for the SQLException that most delegating methods throw once m_closed is true, so a
     * returned wrapper can no longer reach the pooled driver connection.
     */
    private static final String CONNECTION_CLOSED_EXCEPTION = "Connection is closed";
    private static final String CLASS = PooledConnection.class.getName();
    private static final Logger s_log = LogManager.getLogger(CLASS);


    /**
     * Shared by all wrappers and keyed by the driver connection's class name, so probe runs about
     * once per driver class rather than per connection; two threads meeting an unknown class at
     * once may both probe it, and the later put wins.
     */
    private static final ConcurrentHashMap<String, Boolean> s_supportsNString = new ConcurrentHashMap<String, Boolean>();


    /**
     * Owning pool: close hands this wrapper back to it and toString reads its name.
     */
    private final ConnectionPool m_dataSource;
    /**
     * Driver connection every JDBC call is forwarded to; detachConnection sets it to null, after
     * which the forwarding methods can no longer be used.
     */
    private Connection m_connection;
    /**
     * Set only through closeInternal, and no method here clears it, so once closed this wrapper
     * stays closed.
     */
    private boolean m_closed;

    /**
     * One flag per restorable property, raised by the matching setter on its first call since the
     * last reset; restoreProperties touches only flagged properties and then clears them all.
     */
    private boolean m_autoCommitModified;
    private boolean m_readOnlyModified;
    private boolean m_catalogModified;
    private boolean m_levelModified;
    private boolean m_typeMapModified;
    private boolean m_holdabilityModified;
    private boolean m_schemaModified;

    /**
     * Original values captured before the first change; they mean something only while the
     * matching flag is true. Example: a connection lent with auto-commit on, where the caller
     * calls setAutoCommit(false), then true, then false; only the first call saves true, and
     * restoreProperties sets true back. If the getter threw, the field keeps its earlier value and
     * that value is what gets restored.
     */
    private boolean m_autoCommit;
    private boolean m_readOnly;
    private String m_catalog;
    private int m_level;
    private Map<String, Class<?>> m_typeMap;
    private int m_holdability;
    private String m_schema;

    private String m_userName; // For debugging: which user is using this connection right now?
    private String m_password; // The password the connection was opened with, so it is reused only for that password.

    /**
     * Raised by rollback for one driver class and read by close; resetPropertiesState does not
     * clear it.
     */
    private boolean m_connectionProbablyBroken; // Special property set when rollback() is called on Netezza.
    
    /**
     * Time of wrapper construction, the base for getAgeMillis.
     */
    private final long m_creationTimeMillis;

    /**
     * Starts with every modified flag cleared and reads nothing from the driver; the original
     * values are only captured when a setter first runs.
     */
    public PooledConnection(ConnectionPool dataSource, Connection connection) {
        m_dataSource = dataSource;
        m_connection = connection;
        resetPropertiesState();
        m_creationTimeMillis = System.currentTimeMillis();
    }

    /**
     * Returns whether the passed connection is likely a JDBC 4 connection, by probing
     * setNString. Returns false if something goes wrong.
     */
    private static boolean probe(Connection connection) {
        // Runs a real one-parameter query on the given connection; the caller owns the connection,
        // and only the statement is closed afterwards.
        PreparedStatement pst = null;
        
        try {
        	// Compares the upper-cased result of Class.toString against the literal; matching
        	// driver classes get a query that selects from dual, because a bare SELECT without
        	// FROM is rejected there.
        	if (connection.getClass().toString().toUpperCase().indexOf("ORACLE") != -1) {
        		pst = connection.prepareStatement("select ? from dual");
        	} else {
        		pst = connection.prepareStatement("select ?");
        	}
            // setNString was added with JDBC 4; a driver compiled against an older interface lacks
            // the method, so calling it raises AbstractMethodError instead of an SQLException.
            pst.setNString(1, "åäö");
            pst.execute();
            return true;
        } catch (java.lang.AbstractMethodError t) {
            return false;
        } catch (SQLFeatureNotSupportedException t) {
            return false;
        } catch (Throwable t) {
            s_log.warn("Error testing for JDBC 4.0 support", t);
            return false;
        } finally {
        	// Runs on every path, including the return true path, so the probe statement is always
        	// released.
        	ConnectionUtil.close(null, pst, null);
        }
    }

    /**
     * Clears only the flags; the saved values are left alone because they are read only when a
     * flag is true.
     */
    private void resetPropertiesState() {
        m_autoCommitModified = false;
        m_readOnlyModified = false;
        m_catalogModified = false;
        m_levelModified = false;
        m_typeMapModified = false;
        m_holdabilityModified = false;
        m_schemaModified = false;
    }

    /**
     * Order matters: the rollback runs before auto-commit is restored, because under JDBC
     * switching auto-commit on inside a transaction commits it, which would persist the previous
     * borrower's unfinished work. Every step swallows its own exception, so one failing driver
     * call does not stop the remaining properties from being restored.
     */
    void restoreProperties() {
        try {
            if (!m_connection.getAutoCommit()) {
                // If the connection is in auto-commit mode, rollbacks are
                // non-operations, chances are that they will time out.
                m_connection.rollback();
            }
        } catch (Exception e) {
            // swallow
        }
        if (m_autoCommitModified) {
            try {
                m_connection.setAutoCommit(m_autoCommit);
            } catch (Exception e) {
                // swallow
            }
        }
        if (m_readOnlyModified) {
            try {
                m_connection.setReadOnly(m_readOnly);
            } catch (Exception e) {
                // swallow
            }
        }
        if (m_catalogModified) {
            try {
                m_connection.setCatalog(m_catalog);
            } catch (Exception e) {
                // swallow
            }
        }
        if (m_levelModified) {
            try {
                m_connection.setTransactionIsolation(m_level);
            } catch (Exception e) {
                // swallow
            }
        }
        if (m_typeMapModified) {
            try {
                m_connection.setTypeMap(m_typeMap);
            } catch (Exception e) {
                // swallow
            }
        }
        if (m_holdabilityModified) {
            try {
                m_connection.setHoldability(m_holdability);
            } catch (Exception e) {
                // swallow
            }
        }
        if (m_schemaModified) {
            try {
                // AbstractMethodError is caught as well because drivers built before JDBC 4.1 have
                // no setSchema.
                m_connection.setSchema(m_schema);
            } catch (Exception | AbstractMethodError e) {
                // swallow
            }
        }
        try {
            m_connection.clearWarnings();
        } catch (Exception e) {
            // swallow
        }

        // Clears the flags last, so the next borrower's first change to any property is captured
        // afresh.
        resetPropertiesState();
    }

    /**
     * Returns the underlying connection. USE ONLY IF ABSOLUTELY NECESSARY!
     */
    Connection getWrappedConnection() {
        // Returns the live driver connection; anything changed through it bypasses the modified
        // flags and so is not restored.
        return m_connection;
    }
    
    /**
     * Retrieve the wrapped connection, and remove reference to it.
     * 
     * WARNING! Should only be called when connection is being prepared for destruction.
     */
    Connection detachConnection() {
    	// Refuses while the wrapper is open, so a borrower still holding it cannot lose its
    	// connection mid-use.
    	if (!m_closed) {
    		throw new IllegalStateException("Cannot detach open connection");
    	}
    	Connection connection = m_connection;
    	m_connection = null;
    	return connection;
    }

    /**
     * Marks the wrapper closed without returning it to the pool; close uses it, and the pool can
     * call it too before detachConnection.
     */
    void closeInternal() {
        m_closed = true;
    }

    @Override
    public synchronized void close() throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        // The wrapper is marked closed before the pool sees it, so the old borrower's reference
        // fails from that point on.
        closeInternal();
        if (m_connectionProbablyBroken) {
        	// Netezza special case: close the underlying connection after a rollback.
        	m_connection.close();
        }
        // Runs even after the driver connection was closed above; what happens to such a
        // connection is left to the pool.
        m_dataSource.returnConnection(this);
    }

    @Override
    public synchronized boolean isClosed() throws SQLException {
        // Reports only this wrapper's state; a driver connection that failed underneath still
        // reads as open here.
        return m_closed;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        if (!m_readOnlyModified) {
            m_readOnlyModified = true;
            try {
                m_readOnly = m_connection.isReadOnly();
            } catch (Exception e) {
                // swallow
            }
        }
        m_connection.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        return m_connection.isReadOnly();
    }

    @Override
    public void clearWarnings() throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        m_connection.clearWarnings();
    }

    @Override
    public void commit() throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        m_connection.commit();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency)
            throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        Statement stmt = m_connection.createStatement(resultSetType, resultSetConcurrency);
        // Each statement is wrapped with this wrapper rather than the driver connection, so code
        // holding a statement stays tied to the pooled wrapper.
        return new WrappedStatement(this, stmt);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        Statement stmt = m_connection.createStatement(resultSetType, resultSetConcurrency,
                                                      resultSetHoldability);
        return new WrappedStatement(this, stmt);
    }

    @Override
    public Statement createStatement() throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        Statement stmt = m_connection.createStatement();
        return new WrappedStatement(this, stmt);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        return m_connection.getAutoCommit();
    }

    @Override
    public String getCatalog() throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        return m_connection.getCatalog();
    }

    @Override
    public int getHoldability() throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        return m_connection.getHoldability();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        // Metadata is wrapped the same way and carries this wrapper along with the driver
        // metadata.
        return new WrappedDatabaseMetaData(this, m_connection.getMetaData());
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        return m_connection.getTransactionIsolation();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        return m_connection.getTypeMap();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        return m_connection.getWarnings();
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        return m_connection.nativeSQL(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        CallableStatement stmt = m_connection.prepareCall(sql);
        return new WrappedCallableStatement(this, stmt);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        CallableStatement stmt = m_connection.prepareCall(sql, resultSetType, resultSetConcurrency);
        return new WrappedCallableStatement(this, stmt);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        CallableStatement stmt = m_connection.prepareCall(sql, resultSetType, resultSetConcurrency,
                                                          resultSetHoldability);
        return new WrappedCallableStatement(this, stmt);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        PreparedStatement stmt = m_connection.prepareStatement(sql);
        return new WrappedPreparedStatement(this, stmt);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGenerateKeys)
            throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        PreparedStatement stmt = m_connection.prepareStatement(sql, autoGenerateKeys);
        return new WrappedPreparedStatement(this, stmt);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        PreparedStatement stmt = m_connection.prepareStatement(sql, columnIndexes);
        return new WrappedPreparedStatement(this, stmt);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        PreparedStatement stmt = m_connection.prepareStatement(sql, resultSetType,
                                                               resultSetConcurrency);
        return new WrappedPreparedStatement(this, stmt);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        PreparedStatement stmt = m_connection.prepareStatement(sql, resultSetType,
                                                               resultSetConcurrency,
                                                               resultSetHoldability);
        return new WrappedPreparedStatement(this, stmt);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames)
            throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        PreparedStatement stmt = m_connection.prepareStatement(sql, columnNames);
        return new WrappedPreparedStatement(this, stmt);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        m_connection.releaseSavepoint(savepoint);
    }

    @Override
    public void rollback() throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        // Compares Class.toString, which is "class " followed by the fully qualified name, against
        // the exact string, so only that class matches and subclasses do not. The flag is set
        // before the rollback, so it is set even if the rollback throws.
        if ("class org.netezza.sql.NzConnection".equals(m_connection.getClass().toString())) {
            // Special case and hack for Netezza: mark the connection as probably broken.
            m_connectionProbablyBroken = true;
        }
        m_connection.rollback();
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        // Unlike the plain rollback, rolling back to a savepoint does not set the broken flag.
        m_connection.rollback(savepoint);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        if (!m_autoCommitModified) {
            m_autoCommitModified = true;
            try {
                m_autoCommit = m_connection.getAutoCommit();
            } catch (Exception e) {
                // swallow
            }
        }
        m_connection.setAutoCommit(autoCommit);
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        if (!m_catalogModified) {
            m_catalogModified = true;
            try {
                m_catalog = m_connection.getCatalog();
            } catch (Exception e) {
                // swallow
            }
        }
        m_connection.setCatalog(catalog);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        if (!m_holdabilityModified) {
            m_holdabilityModified = true;
            try {
                m_holdability = m_connection.getHoldability();
            } catch (Exception e) {
                // swallow
            }
        }
        m_connection.setHoldability(holdability);
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        return m_connection.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        return m_connection.setSavepoint(name);
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        if (!m_levelModified) {
            m_levelModified = true;
            try {
                m_level = m_connection.getTransactionIsolation();
            } catch (Exception e) {
                // swallow
            }
        }
        m_connection.setTransactionIsolation(level);
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        if (m_closed)
            throw new SQLException(CONNECTION_CLOSED_EXCEPTION);
        if (!m_typeMapModified) {
            m_typeMapModified = true;
            try {
                m_typeMap = m_connection.getTypeMap();
            } catch (Exception | AbstractMethodError e) {
                // swallow
            }
        }
        m_connection.setTypeMap(map);
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        // The JDBC 4 factory, client-info and validity methods forward straight to the driver
        // without checking m_closed.
        return this.m_connection.createArrayOf(typeName, elements);
    }

    @Override
    public Blob createBlob() throws SQLException {
        return this.m_connection.createBlob();
    }

    @Override
    public Clob createClob() throws SQLException {
        return this.m_connection.createClob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return this.m_connection.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return this.m_connection.createSQLXML();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return this.m_connection.createStruct(typeName, attributes);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return this.m_connection.getClientInfo();
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return this.m_connection.getClientInfo(name);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        this.m_connection.setClientInfo(properties);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        this.m_connection.setClientInfo(name, value);
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return this.m_connection.isValid(timeout);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // True for any interface this wrapper itself implements, such as Connection; any other
        // interface is answered by the driver.
        if (iface.isInstance(this)) {
            return true;
        }
        return m_connection.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // When the wrapper already implements the interface it returns itself, so
        // unwrap(Connection.class) yields the wrapper and not the driver connection.
        if (iface.isInstance(this)) {
            try {
                return iface.cast(this);
            } catch (ClassCastException e) {
                throw new SQLException("Error unwrapping", e);
            }
        }
        return m_connection.unwrap(iface);
    }

    // ---- Methods only available JDBC 4.1 -----

    @Override
    public void setSchema(String schema) throws SQLException {
        // Uses the same capture-once pattern as the other setters but has no closed check; the
        // getter can raise AbstractMethodError on drivers older than JDBC 4.1, and that is
        // swallowed.
        if (!m_schemaModified) {
            m_schemaModified = true;
            try {
                m_schema = m_connection.getSchema();
            } catch (Exception | AbstractMethodError e) {
                // swallow
            }
        }
        m_connection.setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        // This method and the three below it forward straight to the driver without checking
        // m_closed.
        return m_connection.getSchema();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        m_connection.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        m_connection.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return m_connection.getNetworkTimeout();
    }

    // ---- Below this line: non-JDBC methods -----

    @Override
    public String toString() {
        // Reads the pool name and the driver connection's text, so it needs m_connection to still
        // be attached.
        return getClass().getName() + "[isClosed=" + m_closed + ", dataSource="
                + m_dataSource.getName() + ", connection=" + m_connection.toString() + ", userName="
                + m_userName + "]";
    }

    public String getUserName() {
        return m_userName;
    }

    public void setUserName(String name) {
        m_userName = name;
    }

    public String getPassword() {
        return m_password;
    }

    public void setPassword(String password) {
        m_password = password;
    }

    /**
     * Determines, once per driver connection class, whether the driver supports setNString.
     * 
     * @return whether the underlying driver supports PreparedStatement.setNString(int, String)
     */
    boolean supportsNString() {
        // Keys the cache by the driver class name, so every connection from the same driver shares
        // one answer.
        String connectionClass = m_connection.getClass().getName();

        boolean useNString = false;
        Boolean cachedValue = s_supportsNString.get(connectionClass);

        if (cachedValue != null) {
            useNString = cachedValue;
        } else {
            // On a miss this executes a query on the current connection through probe, so the
            // first call per driver class costs a database round trip.
            useNString = probe(m_connection);
            if (s_log.isTraceEnabled()) {
                s_log.trace("Connection " + connectionClass + " supports setNString? " + useNString
                        + "");
            }
            s_supportsNString.put(connectionClass, useNString);
        }
        return useNString;
    }

    /**
     * @return age of the connection in milliseconds
     */
    public long getAgeMillis() {
        // Measured from when this wrapper was built, not from when the driver connection was
        // opened.
        return System.currentTimeMillis() - m_creationTimeMillis;
    }
}
