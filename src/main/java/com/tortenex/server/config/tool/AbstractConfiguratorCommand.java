/*
 * Base for commands that edit the file-based server configuration. run() loads the file named by
 * -c, unless a configuration was passed to the constructor. It then configures credential
 * transforms from the bootstrap file, initializes JAAS, and hands the properties to the subclass's
 * run(props). The file is written back only when the subclass reports a change and the
 * configuration was loaded from a file here. Helper methods give read views of the file scoped to
 * a site, a server alias, or both, and setSiteProperty writes a value in a site's scope.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.BootstrapConfigUtil;
import com.tortenex.server.config.CloningConfigurationPropertiesImpl;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.FileConfigurationProvider;
import com.tortenex.server.config.UnionConfigurationProvider;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.jaas.config.JaasInitializer;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.transform.CredentialTransformFactory;
import com.tortenex.server.util.transform.CredentialTransformInitializationException;

import java.io.File;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

public abstract class AbstractConfiguratorCommand extends AbstractCommand {
	private static final Logger s_log = LogManager.getLogger(AbstractConfiguratorCommand.class.getName());

	@CommandArgument(labels = { "-c", "--configuration" }, flag = true, required = false, defaultValue = "configuration.xml")
	@CommandArgumentHelp(sectionKey = "arg.configuration")
	private String m_configFile;

	/**
	 * Stays null when the flag is absent; resolving the actual file is left to
	 * BootstrapConfigUtil.
	 */
	@CommandArgument(labels = { "-b", "--bootstrap-config" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.bootstrap-config")
	private String m_bootstrapConfigFile;

	/**
	 * Set by the second constructor or loaded lazily by run(); when it is already set, run() skips
	 * reading the file and never persists.
	 */
	private WritableConfigurationProperties m_configuration;

	public AbstractConfiguratorCommand() {
	}

	/**
	 * With an injected configuration, run() never creates a file provider, so any changes stay in
	 * memory.
	 */
	public AbstractConfiguratorCommand(WritableConfigurationProperties configuration, String bootstrapConfigFile) {
		m_configuration = configuration;
		m_bootstrapConfigFile = bootstrapConfigFile;
	}

	protected final String getBootstrapConfigFile() {
		return m_bootstrapConfigFile;
	}

	@Override
	public final void run() throws CommandException {
		FileConfigurationProvider fileProvider = null;

		if (m_configuration == null) {
			try {
				File configFile = new File(m_configFile);
				String configFilePath = configFile.getAbsolutePath();

				// Separates a missing path from one that exists but is not a regular file, such as
				// a directory, so the error message is accurate.
				if (!configFile.isFile()) {
					if (!configFile.exists()) {
						throw new CommandException("The specified configuration file " + configFilePath + " does not exist");
					}

					throw new CommandException("The specified configuration file " + configFilePath + " is not a valid file");
				}

				s_log.debug("Using configuration file: " + configFilePath);

				fileProvider = new FileConfigurationProvider(configFile);
				m_configuration = new ConfigurationPropertiesImpl(fileProvider);
			} catch (ConfigurationException e) {
				throw new CommandException("Error reading server configuration from file. " + e.getMessage(), e);
			}
		}

		// Credential transforms and JAAS are set up in this order, both before the subclass's
		// run(props) is called.
		File bootstrapConfigFile = BootstrapConfigUtil.getBootstrapConfigFile(m_bootstrapConfigFile);

		try {
			CredentialTransformFactory.configure(m_configuration, bootstrapConfigFile);
		} catch (CredentialTransformInitializationException e) {
			throw new CommandException("Error initializing the CredentialTransformFactory", e);
		}

		try {
			JaasInitializer jaasInitializer = new JaasInitializer(m_configuration);
			jaasInitializer.init();
		} catch (ConfigurationException e) {
			throw new CommandException("Error reading the security.jaas configuration property", e);
		}

		boolean configUpdated = run(m_configuration);

		// A null fileProvider means the configuration was injected, so there is no file to write
		// to.
		if (configUpdated && fileProvider != null) {
			try {
				m_configuration.persist(fileProvider, "comment");
			} catch (ConfigurationException e) {
				throw new CommandException("Error persisting configuration to file. " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns true when configProps was changed and should be written back to the configuration
	 * file.
	 */
	protected abstract boolean run(WritableConfigurationProperties configProps) throws CommandException;

	/**
	 * Each call re-reads the file named by m_configFile rather than using m_configuration, so it
	 * sees what is on disk, not edits still pending in this run; a null site name limits the view
	 * to the server alias.
	 */
	protected ConfigurationProperties getServerConfiguration(String serverAlias) throws CommandException {
		try {
			FileConfigurationProvider fileProvider = new FileConfigurationProvider(m_configFile);
			UnionConfigurationProvider unionProvider = new UnionConfigurationProvider(fileProvider, null, serverAlias);
			return new CloningConfigurationPropertiesImpl(unionProvider);
		} catch (ConfigurationException e) {
			throw new CommandException("Error reading server configuration from file. " + e.getMessage(), e);
		}
	}

	protected ConfigurationProperties getSiteConfiguration(String siteName) throws CommandException {
		try {
			FileConfigurationProvider fileProvider = new FileConfigurationProvider(m_configFile);
			// A null server alias limits this view to the site scope.
			UnionConfigurationProvider unionProvider = new UnionConfigurationProvider(fileProvider, siteName, null);
			return new CloningConfigurationPropertiesImpl(unionProvider);
		} catch (ConfigurationException e) {
			throw new CommandException("Error reading server configuration from file. " + e.getMessage(), e);
		}
	}

	protected ConfigurationProperties getSiteAndServerConfiguration(String siteName, String serverAlias) throws CommandException {
		try {
			FileConfigurationProvider fileProvider = new FileConfigurationProvider(m_configFile);
			UnionConfigurationProvider unionProvider = new UnionConfigurationProvider(fileProvider, siteName, serverAlias);
			return new CloningConfigurationPropertiesImpl(unionProvider);
		} catch (ConfigurationException e) {
			throw new CommandException("Error reading server configuration from file. " + e.getMessage(), e);
		}
	}

	/**
	 * With an empty site name the value is set globally. Otherwise the site's on-disk view is
	 * checked: if it has no value for key of the value's class, the property is added in the site
	 * scope, else it is updated. value must be non-null because its class drives the lookup.
	 */
	protected Element setSiteProperty(
			WritableConfigurationProperties configProps,
			String siteName,
			String key,
			Object value)
			throws ConfigurationException {
		if (StringUtil.isEmpty(siteName)) {
			return configProps.setProperty(key, value);
		}

		ConfigurationProperties siteConfigProps = getSiteConfiguration(siteName);
		configProps.setSite(siteName);
		Element setProperty;
		// Add the property if the site doesn't have it yet, otherwise update it
		if (siteConfigProps.getValue(key, value.getClass()) == null) {
			setProperty = configProps.addProperty(key, value);
		}
		else {
			setProperty = configProps.setProperty(key, value);
		}

		// Clears the site scope selected above so later calls on configProps are not site-scoped.
		configProps.setSite(null);
		return setProperty;
	}
}
