package com.tortenex.server.deployment;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.FileUtils;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.io.File;

import org.apache.logging.log4j.Logger;

/**
 * Factory used to create deployment managers. The specific manager that is
 * returned is based on the underlying database type.
 * 
 */
public class DeploymentManagerFactory {
	private static final String CLASS = DeploymentManagerFactory.class.getName();
	private static Logger s_log = LogManager.getLogger(CLASS);

	private final PoolingDataSource m_dataSource;
	private final ConfigurationProperties m_configuration;
	private final boolean m_fileSystemOperationsEnabled;

	/**
	 * Creates a factory instance used to create deployment managers for the
	 * given database connector.
	 * 
	 * @param dataSourceManager database connector
	 * @param configuration server configuration
	 */
	public DeploymentManagerFactory(DataSourceManager dataSourceManager, ConfigurationProperties configuration) {
		// Deployment managers built through this constructor always perform file system
		// operations.
		this(dataSourceManager.getDataSource(), configuration, true);
	}

	/**
	 * Creates a factory instance used to create deployment managers for the
	 * given database connector.
	 * 
	 * @param dataSource data source
	 * @param configuration server configuration
	 * @param fileSystemOperationsEnabled whether file system operations are supported or not
	 */
	public DeploymentManagerFactory(PoolingDataSource dataSource, ConfigurationProperties configuration,
			boolean fileSystemOperationsEnabled) {
		m_dataSource = dataSource;
		m_configuration = configuration;
		m_fileSystemOperationsEnabled = fileSystemOperationsEnabled;
	}

	/**
	 * Create a deployment manager appropriate for this database
	 * @return deployment manager
	 */
	public DeploymentManager createDeploymentManager() throws ServerInitializationException {
		s_log.debug("Creating DeploymentManager");
		// The temp directory is what each manager receives as its webappDir argument.
		File tempDir = FileUtils.getTempDir();

		String driverClass = m_dataSource.getDriverClass();
		// The manager is chosen only from the driver class name, not from a live connection.
		DatabaseType dbType = DatabaseType.createFromDriverClass(driverClass);
		DeploymentManager newDeploymentManager = null;

		// Order matters here. ORACLE_DATADIRECT is also Oracle-compatible, so it must be singled
		// out inside this branch, before the plain Oracle manager is chosen.
		if (DatabaseType.ORACLE.isCompatibleWith(dbType)) {
			// DeploymentManagerOracle unwraps result sets to the Oracle driver's own
			// OracleResultSet and BLOB classes. The DataDirect driver therefore gets the generic
			// Oracle manager instead.
			if (dbType == DatabaseType.ORACLE_DATADIRECT) {
				newDeploymentManager = new DeploymentManagerOracleGeneric(m_dataSource, m_configuration, tempDir,
						m_fileSystemOperationsEnabled);
			} else {
				newDeploymentManager = new DeploymentManagerOracle(m_dataSource, m_configuration, tempDir,
						m_fileSystemOperationsEnabled);
			}
		}
		else if (DatabaseType.MSSQL.isCompatibleWith(dbType)) {
			newDeploymentManager = new DeploymentManagerMSSQLGeneric(m_dataSource, m_configuration,tempDir,
					m_fileSystemOperationsEnabled);
		}
		else if (DatabaseType.HSQLDB.isCompatibleWith(dbType)) {
			// HSQLDB is handled by the Oracle deployment manager
			newDeploymentManager = new DeploymentManagerOracle(m_dataSource, m_configuration, tempDir,
					m_fileSystemOperationsEnabled);
		}
		else {
			String message = "Cannot create a DeploymentManager for driver class: " + driverClass;
			s_log.error(message);
			// An unrecognised driver fails initialisation rather than leaving the manager null, so
			// the log line below always has a manager.
			throw new ServerInitializationException(message);
		} 
		s_log.debug("...done creating DeploymentManager (" + newDeploymentManager.getClass().getName() + ")");
		return newDeploymentManager;
	}
}
