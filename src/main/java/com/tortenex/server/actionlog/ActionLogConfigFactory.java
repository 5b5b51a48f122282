/*
 * Reads the three action-log settings blocks (general logger, web service logger, database logger)
 * from the configuration properties under fixed keys, validates each, and holds the results for
 * callers through getters. The constructor does all the work. Each deserialize method binds one
 * key to its default class, validates a non-null result and turns binding or validation errors
 * into ActionLogException. For the database block the stored password is decrypted and written
 * back into the data source settings before validation. Any getter may return null, either because
 * binding yielded null or because loading stopped at an earlier failure.
 */
package com.tortenex.server.actionlog;

import com.tortenex.logging.LogManager;
import com.tortenex.server.BootstrapConfigUtil;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.actionlog.db.ActionDBLoggerConf;
import com.tortenex.server.actionlog.db.DefaultActionDBLoggerConf;
import com.tortenex.server.actionlog.ws.ActionWSLoggerConf;
import com.tortenex.server.actionlog.ws.DefaultWSLoggerConf;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.StoredCredential;
import com.tortenex.server.util.sql.StoredCredentialException;

import org.apache.logging.log4j.Logger;

/**
 * Deserializes and validates the action logging configurations from the configuration properties and makes them
 * available.
 */
public class ActionLogConfigFactory
{
  private static final Logger s_log = LogManager.getLogger(ActionLogConfigFactory.class.getName());

  /**
   * Each of these three stays null when binding yields null or when its deserialize call was
   * skipped or failed.
   */
  private ActionLoggerConf m_loggerConfig;
  private ActionWSLoggerConf m_wsLoggerConfig;
  private ActionDBLoggerConf m_dbLoggerConfig;

  /**
   * Any failure is logged at error level and is not rethrown. The three configs are read in
   * this order, so a failure leaves the failing config and every later one null.
   */
  public ActionLogConfigFactory(ConfigurationProperties configProps)
  {
    s_log.debug("Creating an " + ActionLogConfigFactory.class.getSimpleName());

    try
    {
      m_loggerConfig = deserializeActionLoggerConfig(configProps);
      m_wsLoggerConfig = deserializeActionWSLoggerConfig(configProps);
      m_dbLoggerConfig = deserializeActionDBLoggerConfig(configProps);
    }
    catch (Exception exc)
    {
      s_log.error("Error loading the action log configuration: " + exc.getMessage(), exc);
    }
  }

  private ActionLoggerConf deserializeActionLoggerConfig(ConfigurationProperties configProps) throws ActionLogException
  {
    ActionLoggerConf loggerConfig;
    try
    {
      // The second argument names the class to bind to. A ConfigurationException is wrapped with
      // its cause kept.
      loggerConfig = configProps.getValue("action-log.logger-config", DefaultActionLoggerConf.class);
    }
    catch (ConfigurationException exc)
    {
      String msg = "Error deserializing the action log configuration";
      throw new ActionLogException(msg, exc);
    }

    // Validation runs only on a bound object; a null result passes through untouched and is
    // returned as null.
    if (loggerConfig != null)
    {
      try
      {
        loggerConfig.validate();
      }
      catch (ActionLogException exc)
      {
        String msg = "Error validating the action log configuration: " + exc.getMessage();
        // Only the validator's message is carried into the new exception; the caught exception is
        // not attached as its cause.
        throw new ActionLogException(msg);
      }
    }

    return loggerConfig;
  }

  private ActionWSLoggerConf deserializeActionWSLoggerConfig(ConfigurationProperties configProps) throws ActionLogException
  {
    ActionWSLoggerConf wsLoggerConfig;
    try
    {
      wsLoggerConfig = configProps.getValue("action-log.ws-logger-config", DefaultWSLoggerConf.class);
    }
    catch (ConfigurationException exc)
    {
      String msg = "Error deserializing the action log web service configuration";
      throw new ActionLogException(msg, exc);
    }

    if (wsLoggerConfig != null)
    {
      try
      {
        wsLoggerConfig.validate();
      }
      catch (ActionLogException exc)
      {
        String msg = "Error validating the action log web service configuration: " + exc.getMessage();
        throw new ActionLogException(msg);
      }
    }

    return wsLoggerConfig;
  }

  private ActionDBLoggerConf deserializeActionDBLoggerConfig(ConfigurationProperties configProps) throws ActionLogException
  {
    ActionDBLoggerConf dbLoggerConf;

    try
    {
      dbLoggerConf = configProps.getValue("action-log.db-logger-config", DefaultActionDBLoggerConf.class);
    }
    catch (ConfigurationException exc)
    {
      String msg = "Error deserializing the action log database logger configuration";
      throw new ActionLogException(msg, exc);
    }

    if (dbLoggerConf != null)
    {
      // Both values are read before decryption, so the password here is still in its stored form.
      String dataSourceUsername = dbLoggerConf.getDataSourceConfiguration().getUsername();
      String dataSourcePassword = dbLoggerConf.getDataSourceConfiguration().getPassword();
      // Integrated authentication means both username and password are empty. For example, a
      // username with an empty password is not integrated and still goes through decryption.
      boolean integratedAuth = StringUtil.isEmpty(dataSourceUsername) && StringUtil.isEmpty(dataSourcePassword);

      if (!integratedAuth)
      {
        try
        {
          // The stored password text is parsed as a StoredCredential and decrypted through
          // BootstrapConfigUtil. The plain result replaces it in the same configuration object, so
          // every later reader of this config sees the decrypted value.
          StoredCredential storedCredential = new StoredCredential(dbLoggerConf.getDataSourceConfiguration().getPassword());
          String decryptedPassword = BootstrapConfigUtil.decryptCredential(storedCredential);
          dbLoggerConf.getDataSourceConfiguration().setPassword(decryptedPassword);
        }
        catch (StoredCredentialException | ServerInitializationException exc)
        {
          String msg = "Error decrypting the action log database password";
          throw new ActionLogException(msg, exc);
        }
      }

      try
      {
        // Validation runs after decryption, so it checks the plain password.
        dbLoggerConf.validate();
      }
      catch (ActionLogException exc)
      {
        String msg = "Error validating the database logger configuration: " + exc.getMessage();
        throw new ActionLogException(msg);
      }
    }

    return dbLoggerConf;
  }

  // 
  // Accessor for the fields
  // 

  public ActionLoggerConf getActionLoggerConfig()
  {
    // Returns the held instance, not a copy, so changes a caller makes are seen by every other
    // caller of this getter.
    return m_loggerConfig;
  }

  public ActionWSLoggerConf getActionWSLoggerConfig()
  {
    return m_wsLoggerConfig;
  }

  public ActionDBLoggerConf getActionDBLoggerConf()
  {
    return m_dbLoggerConfig;
  }


}
