/*
 * Declares what a server lifecycle manager provides: init and destroy, startup time and uptime,
 * whether this server is primus or site primus, the latest configuration, listeners for primus
 * status changes, and a list of online servers.
 */
package com.tortenex.server;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.lifecycle.PrimusStatusChangedEventListener;

import java.util.List;

/**
 *  Defines the parts of the LifecycleManager
 * 
 *
 */
public interface ILifecycleManager {
  public void init() throws ServerInitializationException;
  public void destroy();
  public long getStartupTime();
  public long uptimeInMs();
  public String uptimeString();
  public boolean isPrimusServer();
  public boolean isSitePrimusServer();
  public ConfigurationProperties getLatestConfiguration() throws ConfigurationException;
  public void addListener(PrimusStatusChangedEventListener listener);
  public void removeListener(PrimusStatusChangedEventListener listener);
  public List<LifecycleUtil.Server> listOnlineServers(boolean includeSelf);
}
