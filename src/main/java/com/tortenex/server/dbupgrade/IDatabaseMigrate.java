package com.tortenex.server.dbupgrade;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Interface for database migration implementations
 * 
 */

public interface IDatabaseMigrate {

	/**
	 * Specify the packages to search for migration scripts
	 * @param locations
	 */
	public abstract void setLocations(String... locations);

	public abstract void migrate(Connection conn) throws SQLException;

	/**
	 * Both versions are boxed Integers, so null is a legal argument; dump is passed through to the
	 * implementation unchanged.
	 */
	public abstract void migrate(Connection conn, Integer currentVersion, Integer targetVersion, boolean dump)
		throws SQLException;

	/**
	 * oracle migration scripts reside in a package with this name
	 */
	public static final String ORACLE_PACKAGE		= "com.tortenex.server.dbupgrade.oracle";
	/**
	 * mssql migration scripts reside in a package with this name
	 */
	public static final String MSSQL_PACKAGE		= "com.tortenex.server.dbupgrade.mssql";
}
