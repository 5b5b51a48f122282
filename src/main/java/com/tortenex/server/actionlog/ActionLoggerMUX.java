package com.tortenex.server.actionlog;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ILifecycleManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.actionlog.db.ActionDBLogger;
import com.tortenex.server.actionlog.logfile.ActionLog4jLogger;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.Guid;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.Logger;

/**
 * 
 * ActionLoggerMUX is a logging facility intended to be used to log events in the server.
 * <p>
 * Client code should invoke the following methods to log an event:
 * <ul>
 * <li>{@link ActionLoggerMUX#logInternal(String, String, boolean, String, String, String...)} - should be used when the log originates in the server
 * <li>{@link ActionLoggerMUX#logExternal(String, Date, String, String, String, boolean, String, String, String...)} - should be used when the log
 * originates in the client
 * </ul>
 * 
 */
public class ActionLoggerMUX extends AbstractActionLogger
{

  ////////////////////////////////////
  // PRIVATE FIELDS (AND CONSTANTS) //////////////////////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////

  private static Logger s_log = LogManager.getLogger(ActionLoggerMUX.class.getName());

  /**
   * Database logger is added before the file logger. Events are delivered and stop() runs in this
   * order.
   */
  private final ArrayList<AbstractActionLogger> m_actionLoggers = new ArrayList<>();

  private ActionLoggerConf m_actionLoggerConf;

  ///////////////
  // CONSTRUCTOR /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  ///////////////

  /**
   * Creates an instance of the ActionLogger to be used by the server
   * 
   * @throws ServerInitializationException
   */
  public ActionLoggerMUX(ActionLogConfigFactory actionLogConfigFactory, ILifecycleManager lifecycleMgr) throws ServerInitializationException
  {
    m_actionLoggerConf = actionLogConfigFactory.getActionLoggerConfig();

    // Without a configuration, no loggers are created and the category set is empty, so every log
    // call returns at the category check.
    if (m_actionLoggerConf == null)
    {
      s_log.debug("No action log configuration, no logging will take place");

      m_actionLoggerConf = new ActionLoggerConf();
      m_actionLoggerConf.setActiveCategories(new HashSet<String>());
      m_actionLoggerConf.setAllCategoriesEnabled(false);
    }
    else
    {
      if (m_actionLoggerConf.isDatabaseLoggerEnabled())
      {
        ActionDBLogger dblogger = new ActionDBLogger(actionLogConfigFactory, lifecycleMgr);
        // The MBean is registered before the logger joins the list.
        dblogger.registerMBean();
        m_actionLoggers.add(dblogger);
      }

      if (m_actionLoggerConf.isFileLoggerEnabled())
      {
        m_actionLoggers.add(new ActionLog4jLogger());
      }

      if (s_log.isDebugEnabled())
      {
        s_log.debug("Initializing user action logging.");
        s_log.debug("Enabled loggers: " + CollectionUtil.toString(m_actionLoggers, true));
        s_log.debug("Enabled categories: "
            + CollectionUtil.toString(m_actionLoggerConf.getEnabledCategories(), true));
      }
    }
  }

  ///////////////////
  // PRIVATE HELPERS /////////////////////////////////////////////////////////////////////////////////////////////////////////////
  ///////////////////

  /**
   * Checks whether the category is enabled. For a category to be enabled, the category itself has to be listed as an enabled category or the constant
   * {@link ActionLoggerConf#ENABLE_ALL_CATEGORIES_FLAG} must be in the list of enabled categories.
   */
  boolean isCategoryEnabled(String category)
  {
    // check that the logger configuration has been set (it may be null if logging is not configured)
    // and check whether all categories are enabled or if the current one is enabled
    if (m_actionLoggerConf != null)
    {
      if (m_actionLoggerConf.isAllCategoriesEnabled() || m_actionLoggerConf.isCategoryEnabled(category))
      {
        return true;
      }
    }

    return false;
  }

  //////////////
  // PUBLIC API //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////

  @Override
  public void stop()
  {
    for (AbstractActionLogger logger : m_actionLoggers)
    {
      // Relies on loggers not throwing from stop(); an exception here would leave the remaining
      // loggers unstopped.
      logger.stop();
    }
  }

  /**
   * Machine, time and IP come from the caller's client, while the user and session ID are taken
   * from the current request context.
   */
  public void logExternal(String machine, Date originalTime, String originatingIP, String category, String action, boolean success, String id1,
      String id2, String... args)
  {
    // Checked before the event is built, so disabled categories cost no user or session lookups.
    if (!isCategoryEnabled(category))
    {
      return;
    }

    logAll(new ActionLogEvent(machine, getUserName(), originalTime, originatingIP, category, action, success, getSessionId(), id1, id2, args));
  }

  /**
   * Every logger receives the same event instance.
   */
  @Override
  public void logAll(ActionLogEvent logEvent)
  {
    // Check the category once again, in case this method is called directly
    if (!isCategoryEnabled(logEvent.getCategory()))
    {
      return;
    }

    for (AbstractActionLogger logger : m_actionLoggers)
    {
      logger.logAll(logEvent);
    }
  }

  /**
   * A log message is composed in the following way depending on whether the log message is internal or external to the Tortenex Server.
   * <p>
   * Internal messages:
   * <ul>
   * <li>Time - the time when the log message was written</li>
   * <li>Host IP - the Tortenex server IP</li>
   * <li>SUID - session ID</li>
   * <li>Category - the log message category</li>
   * <li>Action - the log message action</li>
   * <li>The rest is composed depending on the log message input</li>
   * </ul>
   * <p>
   * External messages:
   * <ul>
   * <li>Time - the time when the log message was originally written</li>
   * <li>Host IP - the client's IP</li>
   * <li>SUID - session ID</li>
   * <li>Category - the log message category</li>
   * <li>Action - the log message action</li>
   * <li>The rest is composed depending on the log message input</li>
   * </ul>
   */
  public void logInternal(String category, String action, boolean success, String id1, String id2, String... args)
  {
    // The time is taken now. The machine is the server's own IP, resolved on every call; the
    // originating IP is the request's remote address.
    if (!isCategoryEnabled(category))
    {
      return;
    }

    Date date = new Date();
    logAll(new ActionLogEvent(getServerName(), getUserName(), date, getIPNumber(), category, action, success, getSessionId(), id1, id2, args));
  }

  // ==> HELPERS

  private Guid getSessionId()
  {
    // Null outside a request or when there is no session. A "session.id" attribute that is not a
    // Guid throws ClassCastException.
    RequestContext rq = RequestContext.getCurrent();

    if (rq != null)
    {
      HttpSession session = rq.getSession();
      if (session != null)
      {
        return (Guid) session.getAttribute("session.id");
      }
    }

    return null;
  }


  //////////////
  // ACCESSORS ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////

  public ArrayList<AbstractActionLogger> getActionLogger()
  {
    // Returns the live list, so changes alter which loggers receive events.
    return m_actionLoggers;
  }

}
