/*
 * Assembles a ClientDeploymentHandler from the tool's shared database pool and database-backed
 * configuration, then passes it to the subclass's run(handler). It first turns off scheduled
 * refreshes and initializes a deployment manager. It then adds a service configuration manager,
 * file content storage in the JVM temp directory, an optional user directory and a license
 * manager. Because run() is final, every subclass goes through this setup, and
 * ServerInitializationExceptions are wrapped as CommandException.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.services.ServiceConfigurationManager;
import com.tortenex.server.config.services.ServiceConfigurationManagerFactory;
import com.tortenex.server.deployment.DeploymentManager;
import com.tortenex.server.deployment.DeploymentManagerFactory;
import com.tortenex.server.ldap.LdapConfigFactory;
import com.tortenex.server.license.LicenseManager;
import com.tortenex.server.license.LicenseManagerFactory;
import com.tortenex.server.userdir.DatabaseProvider;
import com.tortenex.server.userdir.ProviderFactory;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.ws.deployments.ClientDeploymentHandler;

import java.io.File;

public abstract class AbstractDeploymentCommand extends AbstractDatabaseCommand {

	/**
	 * When false, the license manager factory and the handler both receive a null user directory.
	 */
	private final boolean m_createUserDirectory;

	public AbstractDeploymentCommand(boolean createUserDirectory) {
		m_createUserDirectory = createUserDirectory;
	}

	public AbstractDeploymentCommand(String bootstrapConfigFile, String toolPassword, boolean createUserDirectory) {
		super(bootstrapConfigFile, toolPassword);
		m_createUserDirectory = createUserDirectory;
	}

	@Override
	public final void run() throws CommandException {
		try {
			PoolingDataSource dataSource = getPoolingDataSource();
			ConfigurationPropertiesImpl configProps = getConfiguration();

			// disable scheduled refreshes while deploying
			configProps.setProperty("deployment.disable-scheduled-refreshes", Boolean.valueOf(true));

			DeploymentManager deploymentManager = new DeploymentManagerFactory(dataSource, configProps, false).createDeploymentManager();
			// The deployment manager is initialized before it is handed to the handler.
			deploymentManager.init();

			ServiceConfigurationManager serviceConfigurationManager = new ServiceConfigurationManagerFactory(dataSource).create();
			// Content files are kept under the directory named by the java.io.tmpdir system
			// property.
			FileContentStorage contentStorage = new FileContentStorage(new File(System.getProperty("java.io.tmpdir")));

			// Don't necessarily need a user directory, it depends on the command that will use
			// the deploymentHandler
			UserDirectoryImpl userDirectory = null;

			if (m_createUserDirectory) {
				DataSourceManager dataSourceManager = new DataSourceManager(dataSource);

				LdapConfigFactory ldapConfigFactory = new LdapConfigFactory(configProps, 1000L, 4);
				ProviderFactory providerFactory = new ProviderFactory(configProps, dataSourceManager, ldapConfigFactory);

				DatabaseProvider databaseProvider = providerFactory.createDatabaseProvider();

				userDirectory = new UserDirectoryImpl(configProps, databaseProvider, null,
						providerFactory, null);
			}

			LicenseManager licenseManager = new LicenseManagerFactory(dataSource, userDirectory, configProps).createLicenseManager();

			ClientDeploymentHandler deploymentHandler = new ClientDeploymentHandler(deploymentManager, licenseManager, serviceConfigurationManager,
					contentStorage, userDirectory);

			// The handler is built fresh for each run and is not kept after the subclass returns.
			run(deploymentHandler);
		} catch (ServerInitializationException e) {
			throw new CommandException("Error updating deployment: " + e.getMessage(), e);
		}
	}

	protected abstract void run(ClientDeploymentHandler deploymentHandler) throws CommandException;
}
