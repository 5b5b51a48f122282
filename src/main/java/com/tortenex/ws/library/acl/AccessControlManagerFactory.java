package com.tortenex.ws.library.acl;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.security.RoleManager;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;

import org.apache.logging.log4j.Logger;

/**
 * Factory for creating the correct AccessControlManager.
 * 
 */
public class AccessControlManagerFactory {

  private static final String CLASS = AccessControlManagerFactory.class.getName();

  private static Logger s_log = LogManager.getLogger(CLASS);

  private final PoolingDataSource m_dataSource;

  private final UserDirectoryImpl m_userDirectory;

  private final RoleManager m_roleManager;

  /**
   * Creates the access control manager factory.
   * 
   * @param dataSourceManager
   *          the data source manager
   * @param userDirectory
   *          the user directory
   * @param roleManager
   *          the role manager
   */
  public AccessControlManagerFactory(DataSourceManager dataSourceManager,
      UserDirectoryImpl userDirectory,
      RoleManager roleManager) {
    // The data source is fetched once, here. Every manager created later uses this same pool.
    m_dataSource = dataSourceManager.getDataSource();
    m_userDirectory = userDirectory;
    m_roleManager = roleManager;
  }

  /**
   * Creates a new instance of an AccessControlManager, depending on the db
   * platform used
   * 
   * @return an new AccessControlManager
   * @throws ServerInitializationException
   *           if the AccessControlManager cannot created
   */
  public AccessControl createAccessControlManager() throws ServerInitializationException {
    s_log.debug("Creating AccessControlManager");
    AccessControl newAccessControlManager = null;
    String driverClass = m_dataSource.getDriverClass();
    // The database type comes only from the JDBC driver class name of the pool.
    DatabaseType dbType = DatabaseType.createFromDriverClass(driverClass);

    // The checks run in this order and the first compatible type wins. A driver compatible with
    // more than one type gets the earliest branch.
    if (DatabaseType.ORACLE.isCompatibleWith(dbType)) {
      newAccessControlManager = new OracleAccessControl(m_dataSource, m_userDirectory, m_roleManager);
    } else if (DatabaseType.HSQLDB.isCompatibleWith(dbType)) {
      newAccessControlManager = new HypersonicAccessControl(m_dataSource, m_userDirectory, m_roleManager);
    } else if (DatabaseType.MSSQL.isCompatibleWith(dbType)) {
      newAccessControlManager = new MSSQLAccessControl(m_dataSource, m_userDirectory, m_roleManager);
    } else {
      // Any other database is a startup failure. The message is logged and then thrown, so this
      // method never returns null.
      String message = "Cannot create an AccessControlManager for driver class: " + driverClass;
      s_log.error(message);
      throw new ServerInitializationException(message);
    }
    s_log.debug("...done creating AccessControlManager (" + newAccessControlManager.getClass().getName() + ")");
    return newAccessControlManager;
  }
}
