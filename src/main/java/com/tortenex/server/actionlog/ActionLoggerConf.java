/*
 * Settings bound by JAXB for action logging: which categories are active, whether the file and
 * database loggers are on, and a monitoring commit period. Binding works directly on the fields,
 * so their XML element names define the file format and the getters and setters are bypassed
 * during binding. The special entry "all" lives in the same category set and is tested separately
 * by isAllCategoriesEnabled, so isCategoryEnabled alone does not honor it. validate requires at
 * least one category whenever either logger is on.
 */
package com.tortenex.server.actionlog;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.CollectionUtil;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.logging.log4j.Logger;

@XmlRootElement(name = "logger-config")
@XmlAccessorType(XmlAccessType.FIELD)
public class ActionLoggerConf
{

  ////////////////////////////////////
  // PRIVATE FIELDS (AND CONSTANTS) //////////////////////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////

  private static final Logger s_log = LogManager.getLogger(ActionLoggerConf.class.getName());
  public static final String ENABLE_ALL_CATEGORIES_FLAG = "all";

  /**
   * Wrapped list: an active-categories element holding repeated active-category elements. The
   * HashSet collapses duplicates.
   */
  @XmlElementWrapper(name = "active-categories")
  @XmlElement(name = "active-category")
  private HashSet<String> m_enabledCategories = new HashSet<>();

  /**
   * Boxed Boolean so binding can leave it null; validate treats null the same as false.
   */
  @XmlElement(name = "file-logger-enabled")
  private Boolean m_fileLoggerEnabled = false;

  @XmlElement(name = "database-logger-enabled")
  private Boolean m_databaseLoggerEnabled = false;

  /**
   * This field has no default and stays null unless it is set or bound.
   */
  @XmlElement(name = "monitoring-commit-period")
  private Integer m_monitoringCommitPeriod;

  ///////////////
  // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  ///////////////

  public ActionLoggerConf()
  {
  }

  //////////////
  // PUBLIC API //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////

  public Boolean isFileLoggerEnabled()
  {
    // May return null if it was set to null; unboxing that into a boolean would throw
    // NullPointerException.
    return m_fileLoggerEnabled;
  }

  public void setFileLoggerEnabled(Boolean enabled)
  {
    m_fileLoggerEnabled = enabled;
  }

  public Boolean isDatabaseLoggerEnabled()
  {
    return m_databaseLoggerEnabled;
  }

  public void setDatabaseLoggerEnabled(Boolean enabled)
  {
    m_databaseLoggerEnabled = enabled;
  }

  public Boolean isCategoryEnabled(String category)
  {
    // Exact, case-sensitive lookup that does not consider the "all" entry.
    return m_enabledCategories.contains(category);
  }

  public void setCategoryEnabled(String category)
  {
    m_enabledCategories.add(category);
  }

  public void setCategoryDisabled(String category)
  {
    m_enabledCategories.remove(category);
  }

  public HashSet<String> getEnabledCategories()
  {
    // Returns a copy; changes to it do not affect this configuration.
    return new HashSet<>(m_enabledCategories);
  }

  public void setActiveCategories(Set<String> activeCategories)
  {
    // Copies the given set, and a null argument throws NullPointerException from the HashSet
    // constructor. The copy replaces the existing categories, including "all", rather than merging
    // with them.
    m_enabledCategories = new HashSet<>(activeCategories);
  }

  public Boolean isAllCategoriesEnabled()
  {
    return m_enabledCategories.contains(ENABLE_ALL_CATEGORIES_FLAG);
  }

  public void setAllCategoriesEnabled(Boolean enabled)
  {
    // Only Boolean.TRUE adds the flag; false and null both remove it.
    if (Boolean.TRUE.equals(enabled))
      m_enabledCategories.add(ENABLE_ALL_CATEGORIES_FLAG);
    else
      m_enabledCategories.remove(ENABLE_ALL_CATEGORIES_FLAG);
  }

  public Integer getMonitoringCommitPeriod()
  {
    return m_monitoringCommitPeriod;
  }

  public void setMonitoringCommitPeriod(Integer commitPeriod)
  {
    m_monitoringCommitPeriod = commitPeriod;
  }

  /**
   * Validates the action logger configuration.
   * 
   * One validation that is performed is that if action logging has been enabled (either through the database logger or file logger), then the list of
   * enabled categories cannot be empty, because that would be a pointless configuration.
   * 
   * @throws ActionLogException
   *           if the configuration is not valid
   */
  public void validate() throws ActionLogException
  {
    s_log.debug("Validating the configuration for the action logger");

    // one validation that we perform is that if action logging has been enabled, then the list of enabled categories cannot
    // be empty, because that would be a pointless configuration

    if (Boolean.TRUE.equals(m_databaseLoggerEnabled) || Boolean.TRUE.equals(m_fileLoggerEnabled))
    {
      // Example: with the file logger on, an empty set fails here, while a set holding only "all"
      // passes. With both loggers off or null, an empty set is accepted.
      if (CollectionUtil.isEmpty(m_enabledCategories))
      {
        String msg = "Action logging has been turned on, but no categories have been enabled - no logging will take place";
        s_log.error(msg);
        throw new ActionLogException(msg);
      }
    }
  }

  @Override
  public String toString()
  {
    StringBuilder str = new StringBuilder();
    str.append("ActionLoggerConfig [");
    str.append("enabledCategories=");
    str.append(CollectionUtil.toString(m_enabledCategories, true));
    str.append(", fileLoggerEnabled=");
    str.append(m_fileLoggerEnabled);
    str.append(", databaseLoggerEnabled=");
    str.append(m_databaseLoggerEnabled);
    str.append(", monitoringCommitPeriod=");
    str.append(m_monitoringCommitPeriod);
    str.append("]");
    return str.toString();
  }
}
