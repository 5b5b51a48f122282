/*
 * Base for commands that work directly against the server database. Credentials come from the
 * config-tool element of the bootstrap file, and an encrypted password is decrypted with the tool
 * password, taken from -t or prompted for. A pooling data source is built once on first need and
 * shared by getConnection, getConfiguration and getDatabaseType, so any of them can trigger
 * loading credentials or the prompt. getConfiguration builds database-backed properties scoped to
 * the local server alias and, when known, its site, and caches them. The remaining helpers choose
 * a site and classify SQLExceptions by database vendor.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.BootstrapConfigUtil;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.DatabaseConfigurationProvider;
import com.tortenex.server.config.UnionConfigurationProvider;
import com.tortenex.server.site.Site;
import com.tortenex.server.site.SiteException;
import com.tortenex.server.site.SiteManager;
import com.tortenex.server.util.ExceptionUtil;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceConfiguration;
import com.tortenex.server.util.sql.DataSourceConfigurationUtil;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.server.util.sql.PoolingDataSourceBuilder;
import com.tortenex.server.util.sql.StoredCredential;
import com.tortenex.server.util.sql.StoredCredentialException;
import com.tortenex.server.util.transform.CredentialTransformFactory;
import com.tortenex.server.util.transform.CredentialTransformInitializationException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public abstract class AbstractDatabaseCommand extends AbstractCommand {
	private static Logger s_log = LogManager.getLogger(AbstractDatabaseCommand.class.getName());

	@CommandArgument(labels = { "-b", "--bootstrap-config" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.bootstrap-config")
	private String m_bootstrapConfigFile;

	/**
	 * May be filled by the prompt in loadDataSourceConfig, so later decryptions reuse it without
	 * asking again.
	 */
	@CommandArgument(labels = { "-t", "--tool-password" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.tool-password")
	private String m_toolPassword;

	/**
	 * Cached by getPoolingDataSource after the first successful build.
	 */
	private PoolingDataSource m_dataSource;
	/**
	 * Cached by getConfiguration; later callers share this one instance and any properties set on
	 * it.
	 */
	private ConfigurationPropertiesImpl m_configProps;

	public AbstractDatabaseCommand() {
	}

	public AbstractDatabaseCommand(String bootstrapConfigFile, String toolPassword) {
		m_bootstrapConfigFile = bootstrapConfigFile;
		m_toolPassword = toolPassword;
	}

	protected File getBootstrapConfigFile() {
		return BootstrapConfigUtil.getBootstrapConfigFile(m_bootstrapConfigFile);
	}

	/**
	 * Requires m_toolPassword to be non-null, which loadDataSourceConfig ensures. A failed
	 * decryption waits five seconds, logs the real cause only at debug level, and reports just
	 * "Invalid password" with no cause attached.
	 */
	private String decryptPassword(String encryptedPassword) throws CommandException {
		try {
			StoredCredential storedCredential = new StoredCredential(encryptedPassword);
			return new String(storedCredential.decrypt(m_toolPassword.toCharArray()));
		} catch (StoredCredentialException e) {
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException ie) {
				s_log.trace("Interrupted", ie);
			}

			s_log.debug("Error decrypting password", e);
			throw new CommandException("Invalid password");
		}
	}

	/**
	 * Gets the data source configuration from the bootstrap configuration file, decrypts the
	 * password if necessary.
	 */
	protected DataSourceConfiguration loadDataSourceConfig() throws CommandException {
		File bootstrapConfigFile = BootstrapConfigUtil.getBootstrapConfigFile(m_bootstrapConfigFile);

		DataSourceConfiguration config = null;

		try {
			Document doc = DataSourceConfigurationUtil.parseDataSourceConfigFile(bootstrapConfigFile);

			// Only the config-tool child is read; if it is absent, config stays null and the check
			// below rejects the file.
			Element configToolElement = doc.getRootElement().getChild("config-tool");
			if (configToolElement != null) {
				config = DataSourceConfigurationUtil.deserialize(configToolElement, true);
			}
		} catch (ServerInitializationException e) {
			throw new CommandException("Error parsing the bootstrap configuration file " + bootstrapConfigFile.getAbsolutePath(), e);
		}

		if (config == null) {
			throw new CommandException("The specified bootstrap configuration file does not contain any credentials for this tool");
		}

		// An empty stored password is used as is, without asking for or using the tool password.
		if (!StringUtil.isEmpty(config.getPassword())) {
			if (StringUtil.isEmpty(m_toolPassword)) {
				m_toolPassword = PromptUtil.promptForPassword("Tool password: ", false, "--tool-password");

				// An empty answer at the prompt is rejected rather than used as a decryption key.
				if (StringUtil.isEmpty(m_toolPassword)) {
					throw new CommandException("The tool password must be specified in order to use this command");
				}
			}

			String encryptedPassword = config.getPassword();
			String decryptedPassword = decryptPassword(encryptedPassword);
			// The returned configuration holds the plaintext password in place of the encrypted
			// one.
			config.setPassword(decryptedPassword);
		}

		return config;
	}

	protected final PoolingDataSource getPoolingDataSource() throws CommandException {
		if (m_dataSource == null) {
			m_dataSource = createPoolingDataSource();
		}
		return m_dataSource;
	}

	/**
	 * Creates a database connection with auto-commit disabled.
	 */
	protected final Connection getConnection() throws CommandException {
		Connection con = null;

		try {
			PoolingDataSource ds = getPoolingDataSource();

			con = ds.getConnection();
			con.setAutoCommit(false);

			return con;
		} catch (SQLException e) {
			ConnectionUtil.close(con);
			throw new CommandException("Unable to create a database connection: " + e.getMessage(), e);
		}
	}

	/**
	 * Gets the ConfigurationProperties built by loading configuration properties from the
	 * database.
	 */
	protected final ConfigurationPropertiesImpl getConfiguration() throws CommandException {
		if (m_configProps == null) {
			File bootstrapConfigFile = BootstrapConfigUtil.getBootstrapConfigFile(m_bootstrapConfigFile);

			try {
				PoolingDataSource dataSource = getPoolingDataSource();
				DatabaseConfigurationProvider dbConfigProvider = new DatabaseConfigurationProvider(dataSource);
				String serverAlias = BootstrapConfigUtil.getServerAlias(bootstrapConfigFile);

				String siteName = null;

				// A CommandException from reading the server ID is treated as no server ID:
				// siteName stays null and only the server alias scopes the configuration.
				try {
					Guid serverID = BootstrapConfigUtil.getServerID(bootstrapConfigFile);

					SiteManager siteManager = new SiteManager(dataSource, serverID);
					siteName = siteManager.getCurrentSiteName();
				} catch (CommandException e) {
					s_log.debug("No server ID found in bootstrap.xml");
				}

				UnionConfigurationProvider unionConfigProvider = new UnionConfigurationProvider(dbConfigProvider, siteName, serverAlias);

				m_configProps = new ConfigurationPropertiesImpl(unionConfigProvider);
			} catch (ConfigurationException e) {
				// Unwraps to the innermost cause so that a database failure hidden inside a
				// ConfigurationException is reported as a connection error.
				Throwable cause = ExceptionUtil.getInnerCause(e);

				if (cause instanceof SQLException) {
					throw new CommandException("Error creating a database connection: " + cause.getMessage(), e);
				}

				throw new CommandException("Error reading server configuration from the database: " + e.getMessage(), e);
			} catch (IOException e) {
				throw new CommandException("Error determining the server name: " + e.getMessage(), e);
			} catch (SiteException e) {
				throw new CommandException("Error determining the server site: " + e.getMessage(), e);
			}

			// Credential transforms are configured only once, when the properties are first built.
			try {
				CredentialTransformFactory.configure(m_configProps, bootstrapConfigFile);
			} catch (CredentialTransformInitializationException e) {
				throw new CommandException("Error initializing the CredentialTransformFactory", e);
			}
		}

		return m_configProps;
	}

	/**
	 * Chooses a site in priority order. A given name must match an existing site. Without a name,
	 * the local node's site is used when the bootstrap file has a server ID. Failing both, the
	 * database must hold exactly one site. For example, with no name, no server ID and two sites,
	 * this throws and asks for a name.
	 */
	protected final Site getSite(SiteManager siteManager, String siteName) {
		try {
			if (!StringUtil.isEmpty(siteName)) {
				Site site = siteManager.getSite(siteName);

				if (site == null) {
					throw new CommandException("No site with the name '" + siteName + "' found");
				}

				s_log.debug("Using the specified site ({})", site.getName());
				return site;
			}

			Guid serverID = BootstrapConfigUtil.getServerID(getBootstrapConfigFile(), false);

			if (serverID != null) {
				Site site = siteManager.getSiteForNode(serverID);

				s_log.debug("Using the site ({}) of the local server node", site.getName());
				return site;
			}

			List<Site> sites = siteManager.getSites();

			if (sites.isEmpty()) {
				throw new CommandException("No sites found");
			}
			else if (sites.size() > 1) {
				throw new CommandException("More than one site available, please explicitly specify the name of a site");
			}
			else {
				Site site = sites.get(0);

				s_log.debug("Using the only available site ({})", site.getName());
				return site;
			}
		} catch (SiteException | IOException e) {
			throw new CommandException("Error while determining the site: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a DatabaseType enum representing the type of the database that commands are using.
	 * Initializes a data source so if it's called before any attempt has been made to connect to
	 * the database an exception could be thrown.
	 */
	protected final DatabaseType getDatabaseType() {
		// Builds the pool on first use, which can read the bootstrap file and prompt for the tool
		// password.
		String driverClass = getPoolingDataSource().getDriverClass();
		return DatabaseType.createFromDriverClass(driverClass);
	}

	protected PoolingDataSource createPoolingDataSource() throws CommandException {
		DataSourceConfiguration dataSourceConfig = loadDataSourceConfig();

		s_log.trace("Creating a data source");

		try {
			// The tool's pool is capped at five connections and uses the dynamic pooling scheme.
			PoolingDataSourceBuilder builder = PoolingDataSourceBuilder.createNew("Tool");
			builder.setMaxConnections(5);
			builder.setPoolingScheme(PoolingDataSource.PoolingScheme.DYNAMIC);
			builder.setDataSourceConfiguration(dataSourceConfig);

			PoolingDataSource dataSource = builder.build();
			// A failed init raises SQLException, which is reported as a connection error; runtime
			// failures from the builder are wrapped by the catch above.
			dataSource.init();

			return dataSource;
		} catch (RuntimeException e) {
			// Handle IllegalArgumentException, IllegalStateException etc.
			throw new CommandException("Error connecting to the specified database: " + e.getMessage(), e);
		} catch (SQLException e) {
			throw new CommandException("Error creating a database connection: " + e.getMessage(), e);
		}
	}

	/**
	 * Tests whether the specified exception represents a unique constraint violation, taking
	 * database-specific behavior into account. Will only work properly for databases that are
	 * supported by the S+ server.
	 */
	protected boolean isUniqueConstraintViolation(SQLException e) {
		// Oracle is matched by ORA-00001 in the message text and SQL Server by vendor error code
		// 2627; any other database type always yields false.
		DatabaseType databaseType = getDatabaseType();

		if (DatabaseType.ORACLE.isCompatibleWith(databaseType)) {
			if (e.getMessage().indexOf("ORA-00001") > -1) {
				return true;
			}
		}
		if (DatabaseType.MSSQL.isCompatibleWith(databaseType)) {
			if (e.getErrorCode() == 2627) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Tests whether the specified exception represents a foreign key constraint violation, taking
	 * database-specific behavior into account. Will only work properly for databases that are
	 * supported by the S+ server.
	 */
	protected boolean isForeignKeyConstraintViolation(SQLException e) {
		// Oracle is matched by ORA-02291 in the message text and SQL Server by vendor error code
		// 547; any other database type yields false.
		DatabaseType databaseType = getDatabaseType();

		if (DatabaseType.ORACLE.isCompatibleWith(databaseType)) {
			if (e.getMessage().indexOf("ORA-02291") > -1) {
				return true;
			}
		}
		if (DatabaseType.MSSQL.isCompatibleWith(databaseType)) {
			if (e.getErrorCode() == 547) {
				return true;
			}
		}

		return false;
	}
}
