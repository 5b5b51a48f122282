package com.tortenex.server.config.services;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.ws.attachment.AttachmentManager;

import org.apache.logging.log4j.Logger;

/**
 * This class instantiates the correct ServiceConfigurationManager for this
 * server's database type.
 */
public class ServiceConfigurationManagerFactory {

    private static final Logger s_log = LogManager.getLogger(ServiceConfigurationManagerFactory.class.getName());

    private final PoolingDataSource m_dataSource;
    private final AttachmentManager m_attachmentManager;
    private final Guid m_serverId;
    private final DatabaseType m_dbType;

    /**
     * Creates a new ServiceConfigurationManagerFactory not attached to a
     * server's data source.
     */
    public ServiceConfigurationManagerFactory(DatabaseType dbType) {
        // A factory built this way has no data source, so create() returns managers constructed
        // without one.
        m_dataSource = null;
        m_attachmentManager = null;
        m_serverId = null;
        m_dbType = dbType;
    }

    /**
     * Creates a new ServiceConfigurationManagerFactory not attached to a
     * server's attachment manager.
     */
    public ServiceConfigurationManagerFactory(PoolingDataSource dataSource) {
        // dataSource must not be null, because the delegated constructor reads its driver class.
        this(dataSource, null, null);
    }

    /**
     * Creates a new ServiceConfigurationManagerFactory attached to a server's
     * data source.
     * 
     * @param dataSource
     *        the server's data source
     * @param attachmentManager
     *        the server's attachment manager
     * @param serverId
     *        id of the server
     */
    public ServiceConfigurationManagerFactory(PoolingDataSource dataSource,
                                              AttachmentManager attachmentManager, Guid serverId) {
        m_dataSource = dataSource;
        m_attachmentManager = attachmentManager;
        m_serverId = serverId;

        String driverClass = m_dataSource.getDriverClass();
        // The database type is derived from the JDBC driver class name, not from any stored
        // setting.
        m_dbType = DatabaseType.createFromDriverClass(driverClass);
    }

    /**
     * Creates a new ServiceConfigurationManager for the database type
     * 
     * @return the ServiceConfigurationManager
     */
    public ServiceConfigurationManager create() throws ServerInitializationException {

        s_log.debug("Creating ServiceConfigurationManager");
        ServiceConfigurationManager scm = null;

        // The checks run in order and the first compatible type wins. Reordering them could change
        // which manager is returned.
        if (DatabaseType.ORACLE.isCompatibleWith(m_dbType)) {
            // A null data source happens only with the DatabaseType constructor.
            if (m_dataSource == null) {
                scm = new OracleServiceConfigurationManager();
            } else {
                scm = new OracleServiceConfigurationManager(m_dataSource, m_attachmentManager, m_serverId);
            }
        } else if (DatabaseType.MSSQL.isCompatibleWith(m_dbType)) {
            if (m_dataSource == null) {
                scm = new MSSQLServiceConfigurationManager();
            } else {
                scm = new MSSQLServiceConfigurationManager(m_dataSource, m_attachmentManager, m_serverId);
            }
        } else if (DatabaseType.HSQLDB.isCompatibleWith(m_dbType)) {
            // HSQLDB uses the Oracle manager
            if (m_dataSource == null) {
                scm = new OracleServiceConfigurationManager();
            } else {
                scm = new OracleServiceConfigurationManager(m_dataSource, m_attachmentManager, m_serverId);
            }
        } else {
            // Unsupported database types are rejected here, not when the factory is constructed.
            throw new ServerInitializationException(
                    "Cannot create a ServiceConfigurationManager for database type: " + m_dbType);
        }
        // scm is never null here, because every other branch throws.
        s_log.debug("...done creating ServiceConfigurationManager (" + scm.getClass().getName() + ")");

        return scm;
    }
}
