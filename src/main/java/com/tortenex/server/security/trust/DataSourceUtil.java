package com.tortenex.server.security.trust;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.sql.ConnectionUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;

/**
 * Low-level utility methods to acquire JDBC connections.
 */
final class DataSourceUtil {

	private static final Logger s_log = LogManager.getLogger(DataSourceUtil.class.getName());

	/**
	 * Static helpers only.
	 */
	private DataSourceUtil() {
		// no instance
	}

	/**
	 * Acquires a connection from the data source and starts a new transaction.
	 * 
	 * @param dataSource the pooled data source
	 * @return a JDBC connection 
	 * @throws CAException if an error occurs
	 */
	public static Connection getConnection(DataSource dataSource) throws CAException {

		Connection connection = null;

		try {

			connection = dataSource.getConnection();

			s_log.trace("Acquired a database connection from the data source, starting a new transaction");

			// Callers must call commitTransaction explicitly. close() rolls back anything left
			// uncommitted.
			connection.setAutoCommit(false); // always run inside a transaction

			return connection;

		} catch (SQLException e) {

			// Non-null here only if setAutoCommit failed. The connection is closed before
			// rethrowing.
			if (connection != null) {
				ConnectionUtil.close(connection, null, null);
			}

			// SQL state HYT00 (timeout expired): pass the driver's message on
			if ("HYT00".equals(e.getSQLState())) {
				throw new CAException(e.getMessage(), e);
			}

			throw new CAException("Failed to acquire a database connection from the data source", e);
		}
	}

	/**
	 * Commits a transaction.
	 * 
	 * @param connection the JDBC connection
	 * @throws CAException if an error occurs
	 */
	public static void commitTransaction(Connection connection) throws CAException {

		// The connection must not be null, because toString is called before the commit.
		s_log.trace("Committing transaction on connection " + connection.toString());

		try {
			connection.commit();
		} catch (SQLException e) {
			throw new CAException("Error committing database transaction", e);
		}
	}

	/**
	 * Closes the specified JDBC connection, first performing a rollback to ensure that no pending data for a non-committed transaction exists.
	 * 
	 * @param connection a JDBC connection.
	 */
	public static void close(Connection connection) {
		
		// Null is accepted, so this can run in a finally block even when acquiring the connection
		// failed.
		if (connection != null) {

			s_log.trace("Closing connection " + connection.toString());

			try {
				s_log.trace("Rollbacking transaction");
				// Discards uncommitted work. After a commit there is nothing left to undo. A
				// rollback failure is only logged, and close is still attempted.
				connection.rollback();
			} catch (SQLException e) {
				s_log.debug("Unable to rollback while cleaning up connection.", e);
			}

			try {
				connection.close();
			} catch (SQLException e) {
				s_log.warn("Unable to close connection", e);
			}
		}
	}
}
