/*
 * Builds the database-specific preference storage provider from the configured data source.
 * createProvider reads the JDBC driver class of the data source, maps it to a DatabaseType and
 * constructs the Oracle or SQL Server implementation with the same data source manager and
 * configuration. Any other database type, or a PreferenceException raised while constructing a
 * provider, ends in a PreferenceManagerInitException.
 */
package com.tortenex.server.preferences;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.DatabaseType;

import org.apache.logging.log4j.Logger;

public final class PreferenceStorageProviderFactory {

	/** The logger for this class. */
	private static final Logger s_log = LogManager.getLogger(PreferenceStorageProviderFactory.class.getName());

	/** Provides access to the DataSource */
	private final DataSourceManager m_dataSourceManager;
	private final ConfigurationProperties m_configurationProperties;

	/**
	 * Constructor.
	 */
	public PreferenceStorageProviderFactory(DataSourceManager dataSourceManager, ConfigurationProperties configurationProperties) {
		m_dataSourceManager = dataSourceManager;
		m_configurationProperties = configurationProperties;
	}

	/**
	 * Creates the preference storage provider matching the configured database type.
	 */
	public PreferenceStorageProvider createProvider() throws PreferenceManagerInitException {
		s_log.debug("Creating PreferenceStorageProvider");
		PreferenceStorageProvider provider = null;
		// The driver class name alone decides the dialect; Oracle is tested first, so a type
		// compatible with both would get the Oracle provider.
		DatabaseType driverClass = DatabaseType.createFromDriverClass(m_dataSourceManager.getDataSource().getDriverClass());
		try {
			if (DatabaseType.ORACLE.isCompatibleWith(driverClass)) {
				provider = new PreferenceStorageProviderImplOracle(m_dataSourceManager, m_configurationProperties);
			} else if (DatabaseType.MSSQL.isCompatibleWith(driverClass)) {
				provider = new PreferenceStorageProviderImplMSSSQL(m_dataSourceManager, m_configurationProperties);
			} else {
				// Unsupported databases fail here instead of leaving provider null, so the method
				// never returns null.
				throw new PreferenceManagerInitException("Cannot create a PreferenceStorageProvider for driver class: "
						+ m_dataSourceManager.getDataSource().getDriverClass());
			}
			s_log.debug("...done creating PreferenceStorageProvider (" + provider.getClass().getName() + ")");
		} catch (PreferenceException e) {
			// Provider constructors may throw PreferenceException (the SQL Server one declares
			// it); it is wrapped so callers handle a single initialization failure type.
			throw new PreferenceManagerInitException("Failed to initialize the Preference Manager", e);
		}
		return provider;
	}
}
