package com.tortenex.server.config;

import org.jdom.Document;

/**
 * An interface for providing a JDOM {@link org.jdom.Document} holding
 * a configuration.
 */
public interface ConfigurationProvider {

  /**
   * Load the configuration.
   *
   * @return the configuration as a JDOM {@link org.jdom.Document}.
   * @throws ConfigurationException if unable to load the configuration.
   */
  Document loadConfiguration() throws ConfigurationException;
}
