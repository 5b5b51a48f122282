/*
 * Configuration with default values: both loggers off, every category active through the "all"
 * entry, and a monitoring commit period of 300.
 */
package com.tortenex.server.actionlog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "logger-config")
public class DefaultActionLoggerConf extends ActionLoggerConf
{
  public final static Boolean DEFAULT_DB_LOGGER_ENABLED = Boolean.FALSE;
  public final static Boolean DEFAULT_FILE_LOGGER_ENABLED = Boolean.FALSE;

  public static final Set<String> DEFAULT_CATEGORIES_ENABLED = Collections.unmodifiableSet(new HashSet<String>()
  {
    {
      add(ENABLE_ALL_CATEGORIES_FLAG);
    }
  });

  public final static Integer DEFAULT_MONITORING_COMMIT_PERIOD = 300;

  public DefaultActionLoggerConf()
  {
    setDatabaseLoggerEnabled(DEFAULT_DB_LOGGER_ENABLED);
    setFileLoggerEnabled(DEFAULT_FILE_LOGGER_ENABLED);

    // Copies the unmodifiable constant into a fresh set so this instance's categories can still be
    // changed.
    setActiveCategories(new HashSet<>(DEFAULT_CATEGORIES_ENABLED));

    setMonitoringCommitPeriod(DEFAULT_MONITORING_COMMIT_PERIOD);
  }
}
