/*
 * Turns external storage of library data on or off and, when enabling, sets the storage type in
 * the "library.external-storage.storage-config" node. run loads the stored configuration, or a
 * default one, and tracks whether the enabled flag or the storage type changes. It refuses to
 * continue when the library holds items outside a fixed set of folders unless --force is given.
 * The emptiness check reads connection settings from the bootstrap file, decrypts the stored
 * password with the tool password (prompting when it is missing), and runs a COUNT query. The
 * configuration is written only when something changed, and run returns whether it was.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.BootstrapConfigUtil;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.library.DefaultExternalLibraryDataStorageConfiguration;
import com.tortenex.server.library.ExternalLibraryDataStorageConfiguration;
import com.tortenex.server.library.ExternalLibraryDataStorageType;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceConfiguration;
import com.tortenex.server.util.sql.DataSourceConfigurationUtil;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.server.util.sql.PoolingDataSourceBuilder;
import com.tortenex.server.util.sql.StoredCredential;
import com.tortenex.server.util.sql.StoredCredentialException;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

@Command(
		name = "config-library-external-data-storage", 
		group = "library", 
		properties = {
				"m_configFile", "m_bootstrapConfigFile", "m_toolPassword", 
				"m_enabled", "m_externalStorage", "m_force" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigExternalLibraryDataStorageCommand")
public class ConfigExternalLibraryDataStorageCommand extends AbstractConfiguratorCommand {

	/** Root folder GUID in the Tortenex library */
	private static final String ROOT_FOLDER_GUID = "6b67ec30-712e-11dd-7434-00100a64217d";

	// Node that is both read and written by run.
	private static final String CONFIG_NODE = "library.external-storage.storage-config";

	// A required Boolean, compared with equals and Boolean.TRUE.equals instead of being unboxed
	// directly.
	@CommandArgument(
			labels = { "-e", "--enabled" }, 
			flag = true, 
			required = true)
	@CommandArgumentHelp(sectionKey = "arg.enabled")
	private Boolean m_enabled;

	@CommandArgument(
			labels = { "-s", "--external-storage" },
			flag = true,
			required = false)
	@CommandArgumentHelp(sectionKey = "arg.external.storage")
	private String m_externalStorage;

	// Needed only when the bootstrap data source has a non-empty password; decryptPassword prompts
	// for it if absent.
	@CommandArgument(
			labels = { "-t", "--tool-password" },
			flag = true,
			required = false)
	@CommandArgumentHelp(sectionKey = "arg.tool-password")
	private String m_toolPassword;

	// A bare flag without a value; lets the command continue on a non-empty library after printing
	// a warning.
	@CommandArgument(
			labels = { "-f", "--force" },
			flag = true, 
			hasExplicitValue = false, 
			required = false, 
			defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.force")
	private boolean m_force;

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		boolean updated = false;

		ExternalLibraryDataStorageConfiguration storageConfig = null;
		try {
			storageConfig = configProps.getValue(CONFIG_NODE, ExternalLibraryDataStorageConfiguration.class);
		} catch (ConfigurationException exc) {
			throw new CommandException(exc);
		}

		if (storageConfig == null) {
			// bootstrap
			storageConfig = new DefaultExternalLibraryDataStorageConfiguration();
		}

		// Starts the change tracking from the enabled flag: with true stored and true given,
		// updated begins false.
		updated = !storageConfig.isEnabled().equals(m_enabled);
		storageConfig.setEnabled(m_enabled);

		System.out.println((Boolean.TRUE.equals(m_enabled) ? "Enabling" : "Disabling") + " external storage of library data.");

		// The storage type is only considered when enabling; disabling keeps whatever type is
		// stored.
		if (Boolean.TRUE.equals(m_enabled)) {
			if (!StringUtil.isEmpty(m_externalStorage)) {
				ExternalLibraryDataStorageType externalStorage;
				try {
					externalStorage = ExternalLibraryDataStorageType.parse(m_externalStorage);
				} catch (IllegalArgumentException exc) {
					final StringBuilder sb = new StringBuilder();
					sb.append("Error: invalid external storage type: '");
					sb.append(m_externalStorage);
					sb.append("'\nSupported external storages are:");
					for (ExternalLibraryDataStorageType type : ExternalLibraryDataStorageType.values()) {
						sb.append("\n").append("\t").append(type.toString());
					}
					throw new CommandException(sb.toString());
				}
				System.out.println("Setting the external storage type to " + externalStorage.getDisplayName());
				// Only FILE_SYSTEM and AMAZON_S3 are accepted; updated is set only if the type
				// actually differs from the stored one.
				switch (externalStorage) {
					case FILE_SYSTEM:
					case AMAZON_S3:
						if (storageConfig.getStorageType() != externalStorage) {
							storageConfig.setStorageType(externalStorage);
							updated = true;
						}
						break;
					default:
						throw new CommandException("Error: the storage type '" + externalStorage + "' is not supported.");
				}
			} else if (storageConfig.getStorageType() == null) {
				throw new CommandException("Error: an external storage must be configured");
			}
		}
		
		// Runs on every invocation, after the in-memory changes but before any write, so a
		// non-empty library without --force leaves the configuration untouched.
		if (!isLibItemsEmpty()) {
			if (!m_force) {
				throw new CommandException("Error: the library must be empty before proceeding with the configuration change");
			}
			System.out.println("Warning: the library is not empty.");
			System.out.println("Forcing an update of the configuration. Running this configuration may mean that library data will be lost");
		}

		// When neither the flag nor the type changed, nothing is written and run returns false.
		if (updated) {
			try {
				configProps.setProperty(CONFIG_NODE, storageConfig);
			} catch (ConfigurationException exc) {
				throw new CommandException("Error: could not serialize the configuration.", exc);
			}
			System.out.println("Successfully updated the library configuration");
		} else {
			System.out.println("No updates needed to be done for the library configuration");
		}
		return updated;
	}

	/**
	 * @return a list of allowed folders for the Config tool to exclude from testing if the library is empty.
	 */
	private HashSet<String> getAllowedFolders(){
		// A new mutable set is built on each call, so isLibItemsEmpty can remove entries from it.
		HashSet<String> res = new HashSet<>();

		// ROOT FOLDER
		res.add(ROOT_FOLDER_GUID);

		res.add("4dad81b0-4e2b-44ff-9a6d-ff7b5c862649");

		res.add("864d749e-794c-477f-87ea-03be54fded87");

		res.add("6fdbc6a1-a719-465b-b6ef-94261459a497");

		return res;
	}

	// Connects to the library database described in the bootstrap file and counts the items
	// outside the allowed folders. It returns true only when the count is zero; database and
	// initialisation errors become a CommandException.
	private boolean isLibItemsEmpty() throws CommandException {
		File bootstrapFile = BootstrapConfigUtil.getBootstrapConfigFile(super.getBootstrapConfigFile());
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;

		System.out.println("Checking the library for contents...");

		try {
			// Reads the data source settings from the "config-tool" section of the bootstrap file.
			DataSourceConfiguration dataSourceConfig = DataSourceConfigurationUtil.deserialize(bootstrapFile, "config-tool");
			// An empty password is passed through as is, so the tool password is only requested
			// when there is something to decrypt.
			if (!StringUtil.isEmpty(dataSourceConfig.getPassword())) {
				dataSourceConfig.setPassword(decryptPassword(dataSourceConfig.getPassword()));
			}
			final PoolingDataSourceBuilder builder = PoolingDataSourceBuilder.createNew("Tool");
			builder.setDataSourceConfiguration(dataSourceConfig);
			PoolingDataSource dataSource = builder.build();
			dataSource.init();
			con = dataSource.getConnection();

			HashSet<String> allowedFolders = getAllowedFolders();

			// The first condition excludes the allowed items themselves. After the root GUID is
			// removed, the second condition excludes children of the three remaining folders, so
			// direct children of the root still count. With the four GUIDs, the first list has
			// four quoted values and the second has three.
			String query = String.format(" SELECT COUNT(1) FROM LIB_DATA ld, LIB_ITEMS li " +
                    "WHERE  ld.ITEM_ID = li.ITEM_ID " + 
                       "AND ld.ITEM_ID NOT IN (%s) ",
					  CollectionUtil.toString(allowedFolders, true /* surroundWithQuotes */, false, ","));
			allowedFolders.remove(ROOT_FOLDER_GUID);
			query += String.format(" AND li.PARENT_ID NOT IN (%s) ", CollectionUtil.toString(allowedFolders, true /* surroundWithQuotes */, false, ","));
			pst = con.prepareStatement(query);
			rs = pst.executeQuery();
			// No result row is treated as a non-empty library, which then requires --force.
			if (!rs.next()) {
				return false;
			}
			final int itemsFound = rs.getInt(1);
			System.out.println("Found " + itemsFound + " items remaining in the library.");

			return itemsFound == 0;
		} catch (ServerInitializationException | SQLException e) {
			throw new CommandException("Error: could not connect to the Tortenex library.", e);
		} finally {
			// Closes the connection, statement and result set on every path, including the early
			// returns.
			ConnectionUtil.close(con, pst, rs);
		}
	}

	// Decrypts a stored credential with the tool password. The password is stored back into
	// m_toolPassword once prompted, and an empty answer or a failed decryption becomes a
	// CommandException.
	private String decryptPassword(String encryptedPassword) {
		// ask for the tool password if not provided as option
		if (StringUtil.isEmpty(m_toolPassword)) {
			m_toolPassword = PromptUtil.promptForPassword("Tool password: ", false, "--tool-password");
			if (StringUtil.isEmpty(m_toolPassword)) {
				throw new CommandException("Error: the tool password must be provided in order to connect to the database");
			}
		}

		try {
			final StoredCredential credential = new StoredCredential(encryptedPassword);
			return new String(credential.decrypt(m_toolPassword.toCharArray()));
		} catch (StoredCredentialException exc) {
			throw new CommandException("Error: could not decrypt password", exc);
		}
	}
}
