/*
 * Chooses and builds the database-specific LicenseManager for the server's license tables. The
 * JDBC driver class of the data source is turned into a DatabaseType, and that type selects the
 * Oracle or MSSQL implementation. Whichever implementation is picked receives the same data
 * source, user directory and configuration that the factory holds. A driver that matches no
 * supported type stops server initialization with an exception.
 */
package com.tortenex.server.license;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;

import org.apache.logging.log4j.Logger;

public class LicenseManagerFactory {

	private static Logger s_log = LogManager.getLogger(LicenseManagerFactory.class.getName());

	private final PoolingDataSource m_dataSource;
	private final UserDirectoryImpl m_userDirectory;
	private final ConfigurationProperties m_configurationProperties;

	/**
	 * Resolves the data source from the manager at construction, so createLicenseManager works
	 * from a stored data source just as with the other constructor.
	 */
	public LicenseManagerFactory(DataSourceManager dataSourceManager, UserDirectoryImpl userDirectory, ConfigurationProperties configurationProperties) {
		m_dataSource = dataSourceManager.getDataSource();
		m_userDirectory = userDirectory;
		m_configurationProperties = configurationProperties;
	}

	/**
	 * Creates a factory that uses the given data source directly.
	 *
	 * @param dataSource the data source for the license tables
	 * @param userDirectory the user directory
	 * @param configurationProperties configuration properties
	 */
	public LicenseManagerFactory(PoolingDataSource dataSource, UserDirectoryImpl userDirectory, ConfigurationProperties configurationProperties) {
		m_dataSource = dataSource;
		m_userDirectory = userDirectory;
		m_configurationProperties = configurationProperties;
	}

	/**
	 * Each call builds a new manager. The checks run in the order Oracle, MSSQL, HSQLDB, and the
	 * first type compatible with the driver's type wins. A driver that matches none is logged and
	 * raises ServerInitializationException, so the final debug line is reached only with a
	 * non-null manager.
	 */
	public LicenseManager createLicenseManager() throws ServerInitializationException {
		s_log.debug("Creating LicenseManager");
		String driverClass = this.m_dataSource.getDriverClass();

        DatabaseType dbType = DatabaseType.createFromDriverClass(driverClass);
		LicenseManager newLicenceManager=null;
		if (DatabaseType.ORACLE.isCompatibleWith(dbType)) {
            newLicenceManager = new LicenseManagerOracle(this.m_dataSource, this.m_userDirectory, this.m_configurationProperties);
        } else if (DatabaseType.MSSQL.isCompatibleWith(dbType)) {
            newLicenceManager = new LicenseManagerMSSQL(this.m_dataSource, this.m_userDirectory, this.m_configurationProperties);
        } else if (DatabaseType.HSQLDB.isCompatibleWith(dbType)) {
            // HSQLDB uses the same SQL dialect as the MSSQL implementation
            newLicenceManager = new LicenseManagerMSSQL(this.m_dataSource, this.m_userDirectory, this.m_configurationProperties);
		} else {
            String message = "Cannot create a LicenseManager for driver class: " + driverClass;
            s_log.error(message);
			throw new ServerInitializationException(message);
		}
		s_log.debug("...done creating LicenseManager (" + newLicenceManager.getClass().getName() + ")");
		return newLicenceManager;
	}
}
