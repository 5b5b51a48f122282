package com.tortenex.server.config;

import org.jdom.Document;

/**
 * Adds saving to ConfigurationProvider; how the key is interpreted is up to each implementation.
 */
public interface WritableConfigurationProvider
	extends ConfigurationProvider {
	/** Save a configuration document.
	 * @param configuration the configuration document.
	 * @param key a provider specific key used to access the configuration.
	 */
	public void saveConfiguration(Document configuration, String key)
		throws ConfigurationException;
}
