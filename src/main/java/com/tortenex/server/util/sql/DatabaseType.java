package com.tortenex.server.util.sql;

/**
 * The database types that the server supports, each with the class name of its JDBC driver.
 * ORACLE_OLD and ORACLE_DATADIRECT are Oracle-compatible.
 */
public enum DatabaseType {

	ORACLE("oracle.jdbc.OracleDriver", null),

	ORACLE_OLD("oracle.jdbc.driver.OracleDriver", ORACLE),

	ORACLE_DATADIRECT("tibcosoftwareinc.jdbc.oracle.OracleDriver", ORACLE),

	MSSQL("tibcosoftwareinc.jdbc.sqlserver.SQLServerDriver", null),

	HSQLDB("org.hsqldb.jdbc.JDBCDriver", null);

	private final String m_driverClass;

	private final DatabaseType m_compatibleType;

	private DatabaseType(final String driverClass, final DatabaseType compatibleType) {
		m_driverClass = driverClass;
		m_compatibleType = compatibleType;
	}

	public String getDriverClass() {
		return m_driverClass;
	}

	/**
	 * Returns true if the other type is this type or runs the SQL of this type.
	 */
	public boolean isCompatibleWith(final DatabaseType other) {
		return other != null && (other == this || other.m_compatibleType == this);
	}

	/**
	 * Returns the type whose driver has the given class name, or null if there is none.
	 */
	public static DatabaseType createFromDriverClass(final String driverClass) {
		for (DatabaseType type : values()) {
			if (type.m_driverClass.equals(driverClass)) {
				return type;
			}
		}
		return null;
	}
}
