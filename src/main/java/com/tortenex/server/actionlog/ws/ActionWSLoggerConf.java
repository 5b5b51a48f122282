package com.tortenex.server.actionlog.ws;

import com.tortenex.server.actionlog.ActionLogException;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The configuration of the action log web service: the categories that clients may log through
 * it, and a regular expression for the IP addresses of the hosts that may call it.
 */
@XmlRootElement(name = "ws-logger-config")
@XmlAccessorType(XmlAccessType.FIELD)
public class ActionWSLoggerConf
{
  @XmlElementWrapper(name = "allowed-categories")
  @XmlElement(name = "allowed-category")
  private HashSet<String> m_allowedCategories = new HashSet<>();

  @XmlElement(name = "allowed-hosts-ip-regexp")
  private String m_allowedHostsIPRegexp;

  public ActionWSLoggerConf()
  {
  }

  public Set<String> getAllowedCategories()
  {
    return new HashSet<>(m_allowedCategories);
  }

  public void setAllowedCategories(Set<String> allowedCategories)
  {
    m_allowedCategories = new HashSet<>(allowedCategories);
  }

  public String getAllowedHostIPRegexp()
  {
    return m_allowedHostsIPRegexp;
  }

  public void setAllowedHostsIPRegexp(String allowedHostsIPRegexp)
  {
    m_allowedHostsIPRegexp = allowedHostsIPRegexp;
  }

  /**
   * Validates the configuration: the allowed hosts, when given, must be a valid regular expression.
   *
   * @throws ActionLogException
   *           if the configuration is not valid
   */
  public void validate() throws ActionLogException
  {
    if (m_allowedHostsIPRegexp != null)
    {
      try
      {
        Pattern.compile(m_allowedHostsIPRegexp);
      }
      catch (PatternSyntaxException exc)
      {
        throw new ActionLogException("Invalid regular expression for the allowed hosts: " + m_allowedHostsIPRegexp, exc);
      }
    }
  }
}
