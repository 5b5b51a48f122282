package com.tortenex.server.actionlog.ws;

import java.util.HashSet;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The action log web service configuration with defaults for the values that the stored
 * configuration leaves out: no categories, and every host allowed.
 */
@XmlRootElement(name = "ws-logger-config")
public class DefaultWSLoggerConf extends ActionWSLoggerConf
{
  public static final String DEFAULT_ALLOWED_HOSTS_IP_REGEXP = ".*";

  public DefaultWSLoggerConf()
  {
    setAllowedCategories(new HashSet<String>());
    setAllowedHostsIPRegexp(DEFAULT_ALLOWED_HOSTS_IP_REGEXP);
  }
}
