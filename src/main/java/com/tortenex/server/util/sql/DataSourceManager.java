package com.tortenex.server.util.sql;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;

import java.io.File;
import java.sql.SQLException;

import org.apache.logging.log4j.Logger;

/**
 * Holds the server's pooling data source. Created either around a data source that is already
 * open, or from the "server" section of a bootstrap configuration file, in which case the data
 * source is created and opened on first use.
 */
public class DataSourceManager {

	private static final Logger s_log = LogManager.getLogger(DataSourceManager.class.getName());

	private final DataSourceConfiguration m_configuration;

	private PoolingDataSource m_dataSource;

	public DataSourceManager(PoolingDataSource dataSource) {
		m_configuration = null;
		m_dataSource = dataSource;
	}

	/**
	 * Reads the data source configuration of the server from the bootstrap configuration file.
	 * @throws ServerInitializationException if the file cannot be parsed or its password decrypted
	 */
	public DataSourceManager(File bootstrapConfigFile) throws ServerInitializationException {
		m_configuration = DataSourceConfigurationUtil.deserialize(bootstrapConfigFile, "server");
	}

	/**
	 * Returns the data source, creating and opening it on first use.
	 * @throws DataSourceManagerException if the data source cannot be opened
	 */
	public synchronized PoolingDataSource getDataSource() {
		if (m_dataSource == null) {
			final PoolingDataSource dataSource = PoolingDataSourceBuilder.createNew("Server").setDataSourceConfiguration(m_configuration).build();
			try {
				dataSource.init();
			} catch (SQLException e) {
				throw new DataSourceManagerException("Unable to open the server data source: " + e.getMessage(), e);
			}
			m_dataSource = dataSource;
		}
		return m_dataSource;
	}

	/**
	 * Destroys the data source if there is one.
	 */
	public synchronized void destroy() {
		if (m_dataSource != null) {
			s_log.debug("Destroying the data source " + m_dataSource.getName());
			m_dataSource.destroy();
			m_dataSource = null;
		}
	}
}
