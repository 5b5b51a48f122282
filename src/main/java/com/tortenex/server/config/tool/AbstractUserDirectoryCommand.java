/*
 * Sets up a pooled database connection and a user directory from the configuration, then passes
 * the directory to the subclass through the abstract run(UserDirectoryImpl) hook. The public run()
 * fixes the order: data source manager first, then JAAS initialization, then the directory built
 * on top of both. Both resources are released in its finally block whatever the subclass does, so
 * subclasses must not destroy the directory themselves. Failures while building the directory
 * become CommandExceptions, with database connection errors reported separately.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.jaas.config.JaasInitializer;
import com.tortenex.server.ldap.LdapConfigFactory;
import com.tortenex.server.userdir.DatabaseProvider;
import com.tortenex.server.userdir.ProviderFactory;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.ExceptionUtil;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.sql.SQLException;

import org.apache.logging.log4j.Logger;

/**
 * Base class for commands that need a database connection and access to the user directory.
 */
public abstract class AbstractUserDirectoryCommand extends AbstractDatabaseCommand {
  private static Logger s_log = LogManager.getLogger(AbstractUserDirectoryCommand.class.getName());

  public AbstractUserDirectoryCommand() {

  }

  public AbstractUserDirectoryCommand(String bootstrapConfigFile, String toolPassword) {
    super(bootstrapConfigFile, toolPassword);
  }

  /**
   * Subclasses only implement run(UserDirectoryImpl); this method owns the lifetime of the data
   * source manager and the user directory.
   */
  @Override
  public void run() throws CommandException {
    DataSourceManager dataSourceManager = null;
    UserDirectoryImpl userDirectory = null;
    try {
      PoolingDataSource dataSource = getPoolingDataSource();
      dataSourceManager = new DataSourceManager(dataSource);
      ConfigurationPropertiesImpl configProps = getConfiguration();

      // JAAS is initialized from configProps before the user directory is created; a
      // ConfigurationException here stops the command before any directory exists.
      try {
        JaasInitializer jaasInitializer = new JaasInitializer(configProps);
        jaasInitializer.init();
      } catch (ConfigurationException e) {
        throw new CommandException("Error reading the security.jaas configuration property", e);
      }

      // This overrides the value in the in-memory configProps object before it is handed to the
      // LDAP and provider factories below.
      configProps.setProperty("userdir.external-group-synchronization.enabled", Boolean.FALSE);

      try {
        LdapConfigFactory ldapConfigFactory = new LdapConfigFactory(configProps, 1000L, 4);
        ProviderFactory providerFactory = new ProviderFactory(configProps, dataSourceManager, ldapConfigFactory);
        DatabaseProvider databaseProvider = providerFactory.createDatabaseProvider();
        userDirectory = new UserDirectoryImpl(configProps, databaseProvider, null, providerFactory, null);
      } catch (ServerInitializationException e) {
        // The innermost cause is examined, so an SQLException wrapped several levels deep is still
        // reported as a connection error, using that cause's message rather than the wrapper's.
        Throwable cause = ExceptionUtil.getInnerCause(e);
        if (cause instanceof SQLException) {
          String msg = "Error creating a database connection: " + cause.getMessage();
          s_log.error(msg, e);
          throw new CommandException(msg, e);
        }
        String msg = "Error creating a user directory: " + e.getMessage();
        s_log.error(msg, e);
        throw new CommandException(msg, e);
      }

      // Runs only after the directory is fully built; any exception thrown by the subclass still
      // reaches the finally block.
      run(userDirectory);
    } finally {
      // Either reference can still be null if setup failed early, for example if
      // getPoolingDataSource() threw. The directory is destroyed before the data source manager
      // because it was created on top of that manager.
      if (userDirectory != null) {
        userDirectory.destroy();
      }

      if (dataSourceManager != null) {
        dataSourceManager.destroy();
      }
    }
  }

  /**
   * Run the command. The user directory and database connection pool is initialized by the base class.
   * 
   * @param userDirectory the initialized user directory
   * @throws CommandException If the command fails
   */
  protected abstract void run(UserDirectoryImpl userDirectory) throws CommandException;
}
