package com.tortenex.server;

import com.tortenex.logging.LogManager;
import com.tortenex.server.dbupgrade.IDatabaseMigrate;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.Logger;

/**
 * A database upgrade manager.
 *
 *
 */
public class DatabaseUpgradeManager {

	private static Logger s_log = LogManager.getLogger(DatabaseUpgradeManager.class.getName());

	public DatabaseUpgradeManager(DataSourceManager dataSourceManager, IDatabaseMigrate migrateDatabase) throws ServerInitializationException {
		// Automatic database upgrades are enabled through a system property
		String autoUpgrade = System.getProperty("db.autoupgrade");
		if ("true".equalsIgnoreCase(autoUpgrade)) {
			s_log.debug("Automatic database upgrade enabled");
			upgradeDatabase(dataSourceManager, migrateDatabase);
		} else {
			s_log.debug("Automatic database upgrade disabled");
		}
	}

	/**
	 * Performs a database upgrade
	 *
	 * @throws ServerInitializationException
	 */
	private void upgradeDatabase(DataSourceManager dataSourceManager, IDatabaseMigrate migrateDatabase) throws ServerInitializationException {
		Connection con = null;
		try {
			PoolingDataSource dataSource = dataSourceManager.getDataSource();
			DatabaseType dbType = DatabaseType.createFromDriverClass(dataSource.getDriverClass());
			// Figure out which scripts location we have, based on the database type. We suppose that only those two are in use
			// wherever this method is used.
			String scriptsLocation;
			if (DatabaseType.ORACLE.isCompatibleWith(dbType)) {
				scriptsLocation = "com.tortenex.server.dbupgrade.oracle";
			} else if (DatabaseType.MSSQL.isCompatibleWith(dbType)) {
				scriptsLocation = "com.tortenex.server.dbupgrade.mssql";
			} else {
				// We should never get here
				throw new IllegalStateException("Unsupported database type: " + dbType);
			}
			migrateDatabase.setLocations(scriptsLocation);
			con = dataSource.getConnection();
			con.setAutoCommit(false);
			migrateDatabase.migrate(con);
			con.commit();
		} catch (SQLException e) {
			String msg = "Unable to retrieve a database connection.";
			s_log.fatal(msg, e);
			throw new ServerInitializationException(msg, e);
		} finally {
			ConnectionUtil.close(con, null, null);
		}
	}
}
