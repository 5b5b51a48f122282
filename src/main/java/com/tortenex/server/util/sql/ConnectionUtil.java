package com.tortenex.server.util.sql;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.Logger;

/**
 * DAO helper methods
 */
public final class ConnectionUtil {

    /**
     * A thread holds at most one shared connection. acquireConnectionFromPool sets it and only
     * releaseConnection clears it, and the close helpers leave it open.
     */
    private static Logger s_log = LogManager.getLogger(ConnectionUtil.class.getName());
    /**
     * The connection shared in the execution thread
     */
    private static final ThreadLocal<Connection> s_threadLocalConnection = new ThreadLocal<>();

    /**
     * Non-instantiable since this will be used statically.
     */
    private ConnectionUtil() {
    }

    /**
     * Closes a JDBC connection, statement, and result set.
     *
     * @param connection JDBC connection
     * @param stmt       JDBC statement
     * @param rs         JDBC result set
     */
    public static void close(Connection connection, Statement stmt, ResultSet rs) {
        // Closed in the order result set, statement, connection, so each object is closed before
        // the one it came from. Any argument may be null.
        close(rs);
        close(stmt);
        close(connection);
    }

    /**
     * Closes a JDBC statement and result set.
     *
     * @param stmt JDBC statement
     * @param rs   JDBC result set
     */
    public static void close(Statement stmt, ResultSet rs) {
        close(rs);
        close(stmt);
    }

    /**
     * Closes a JDBC connection unless the specified JDBC connection is in the execution thread.
     *
     * @param connection JDBC connection
     */
    public static void close(Connection connection) {
        // The thread's shared connection is skipped so DAO code can call close on it freely; it
        // stays open until releaseConnection. Close failures are only logged at debug level.
        if ((connection != null) && (!connection.equals(getThreadLocalConnection()))) {
            try {
                connection.close();
            } catch (Exception e) {
                s_log.debug("Error closing database connection.", e);
            }
        }
    }

    /**
     * Closes a JDBC statement.
     *
     * @param stmt JDBC statement
     */
    public static void close(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                s_log.debug("Error closing statement.", e);
            }
        }
    }

    /**
     * Closes a JDBC result set.
     *
     * @param rs JDBC result set
     */
    public static void close(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                s_log.debug("Error closing result set.", e);
            }
        }
    }

    /**
     * Sets a binary parameter based on a string regardless of whether or not the underlying database
     * uses a text or binary type to store the data.
     *
     * @param index       the index into the statement to set
     * @param stmt        the prepared statement for which to set the parameter
     * @param stringToSet the string to set as a stream
     * @throws SQLException thrown if a database error occurs
     */
    public static void setBinaryStreamFromString(int index, PreparedStatement stmt,
                                                 String stringToSet) throws SQLException {
        // The length passed is the UTF-8 byte count, not the character count: "é" is one char but
        // two bytes. A null string throws NullPointerException here.
        byte[] buf = stringToSet.getBytes(StandardCharsets.UTF_8);
        stmt.setBinaryStream(index, new ByteArrayInputStream(buf), buf.length);
    }

    /**
     * Gets a database JDBC connection from the connection pool.
     *
     * @param dataSource the connection pool
     * @return JDBC connection
     * @throws SQLException thrown if an error occurs while acquiring a database connection
     * @throws IllegalStateException thrown if a database connection has already been acquired
     */
    public static Connection acquireConnectionFromPool(PoolingDataSource dataSource) throws SQLException {
        // Only one shared connection per thread; releaseConnection must run before the next
        // acquire.
        if (s_threadLocalConnection.get() != null) {
            throw new IllegalStateException("A connection has already been acquired.");
        }

        Connection con = dataSource.getConnection();
        // Stored only after getConnection succeeds, so a failed acquire leaves the thread free to
        // try again.
        s_threadLocalConnection.set(con);
        return con;
    }

    /**
     * Return a previously acquired database connection back to the connection pool.
     */
    public static void releaseConnection() {
        Connection con = s_threadLocalConnection.get();
        if (con == null) {
            s_log.warn("Unable to release connection. No connection has been acquired.");
            return;
        }
        // Cleared before closing, so the thread can acquire again even if close fails.
        s_threadLocalConnection.remove();
        try {
            con.close();
        } catch (SQLException e) {
            s_log.debug("Error closing database connection.", e);
        }
    }

    /**
     * Gets the JDBC connection in the execution thread.
     *
     * @return JDBC connection
     */
    public static Connection getThreadLocalConnection() {
        return s_threadLocalConnection.get();
    }

    /**
     * Checks temporary table exists by name.
     *
     * @param connection JDBC connection
     * @param tableName  name of the client temporary table
     * @return true if the table exists; otherwise, false
     * @throws SQLException thrown if a database error occurs.
     */
    public static boolean temporaryTableExists(Connection connection, String tableName) throws SQLException {
        PreparedStatement stmt = null;
        try {
            // object_id returns NULL when no object matches, which getString reports as null.
            stmt = connection.prepareStatement("SELECT object_id(?)");
            // Temporary tables live in tempdb, so the name is qualified with that database and its
            // default schema.
            stmt.setString(1, "tempdb.." + tableName);
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            String objectId = rs.getString(1);
            if (StringUtil.isEmpty(objectId)) {
                s_log.trace("Table " + tableName + " does not exist");
                return false;
            }
            s_log.trace("Table " + tableName + " exists with object ID " + objectId);
            return true;
        } finally {
            // Closing the statement also closes the result set it produced.
            ConnectionUtil.close(stmt);
        }
    }

    /**
     * Verifies the connection to the database.
     *
     * @param dataSource               DataSource to use to acquire connections.
     * @param dbName                   Name to use in messages to identify which db
     * @param maxConnectionattempts    max number of connection attempts
     * @throws ServerInitializationException if we couldn't connect or were interrupted retrying
     */
    public static void awaitConnection(PoolingDataSource dataSource, String dbName, int maxConnectionattempts)
            throws ServerInitializationException {
        // With maxConnectionattempts of zero or less the loop never runs and the method throws at
        // the end.
        int attempt = 1;

        while (attempt <= maxConnectionattempts && !Thread.interrupted()) {
            s_log.debug("Trying to connect to the " + dbName + ", attempt: " + attempt);
            Connection con = null;
            try {
                // The connection is closed again in the finally block; it only shows that the
                // database can be reached.
                con = dataSource.getConnection();
                s_log.debug("Successfully connected to the " + dbName);
                return;
            } catch (SQLException e) {
                s_log.debug("Failed to connect to the " + dbName, e);
                // The last attempt throws at once instead of sleeping first.
                if (attempt >= maxConnectionattempts) {
                    s_log.error("Unable to connect to the " + dbName, e);
                    throw new ServerInitializationException("Unable to connect to the " + dbName);
                }
                s_log.warn("Failed to connect to the " + dbName + ", will make " + (maxConnectionattempts - attempt) + " more attempts");

                if (Thread.interrupted()) {
                    // Thread.interrupted() clears the interrupted state of the current thread.
                    throw new ServerInitializationException("Unable to connect to the " + dbName + " - retries interrupted");
                }

                try {
                    // wait 2^attempt minutes before retrying
                    long sleepTime = (long) (Math.pow(2, attempt) * 60 * 1000);
                    // For attempts 1, 2 and 3 the waits are 2, 4 and 8 minutes.
                    Thread.sleep(sleepTime);
                    // only update on successful sleep
                    attempt++;
                } catch (InterruptedException ie) {
                    s_log.debug("Interrupted", e);
                    throw new ServerInitializationException("Unable to connect to the " + dbName + " - retries interrupted");
                }
            } finally {
                close(con, null, null);
            }
        }
        throw new ServerInitializationException("Unable to connect to the " + dbName);
    }
}
