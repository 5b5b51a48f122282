/*
 * Re-encrypts credentials held in the server database, moving them from the transform configured
 * by the bootstrap file to a new one, and can write a new encryption password into that bootstrap
 * file. run checks the arguments first. updateDatabase then opens one connection with auto-commit
 * off and passes it through four steps in a fixed order: the canary row, secrets in the stored
 * configuration document, Information Services data source definitions, and service
 * configurations. All four steps share that connection's transaction, which is committed once at
 * the end. The bootstrap file is rewritten only after that commit, and only when the update flag
 * is set.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.BootstrapConfigUtil;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigCredentialsTransformer;
import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.DatabaseConfigurationProvider;
import com.tortenex.server.config.services.ServiceConfiguration;
import com.tortenex.server.config.services.ServiceConfigurationException;
import com.tortenex.server.config.services.ServiceConfigurationManager;
import com.tortenex.server.config.services.ServiceConfigurationManagerFactory;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XMLUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.server.util.transform.CredentialTransform;
import com.tortenex.server.util.transform.CredentialTransformFactory;
import com.tortenex.server.util.transform.CredentialTransformInitializationException;
import com.tortenex.server.util.transform.DefaultCredentialTransform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Works only when the factory holds a DefaultCredentialTransform; the old transform is whatever
 * the factory holds once getConfiguration has run.
 */
@Command(name = "config-encryption", group = "serverdb", properties = { "m_bootstrapConfigFile", "m_toolPassword",
		"m_updateEncryptionPassword", "m_newEncryptionPassword", "m_noPrompt", "m_force" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigEncryptionCommand")
public class ConfigEncryptionCommand extends AbstractDatabaseCommand {
	private static final Logger s_log = LogManager.getLogger(ConfigEncryptionCommand.class.getName());

	// Takes a value. When the update flag is set and this is empty, run may prompt for it; an
	// empty value removes the encryption-password element from the bootstrap file.
	@CommandArgument(labels = { "-p", "--new-encryption-password" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.new-encryption-password")
	private String m_newEncryptionPassword;

	// Without this flag the database is still processed, but oldCT is reused as newCT. Values are
	// therefore decrypted and re-encrypted with the same transform, and the bootstrap file is left
	// alone.
	@CommandArgument(labels = { "-u", "--update-encryption-password" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.update-encryption-password")
	private boolean m_updateEncryptionPassword;

	// Lets reEncryptCanary continue, printing a warning instead of failing, when the canary does
	// not decrypt to the expected text with the old transform.
	@CommandArgument(labels = { "-f", "--force" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.force")
	private boolean m_force;

	// Suppresses the prompt in run, so with -u and no -p the new password stays empty and the
	// default is used.
	@CommandArgument(labels = { "-n", "--no-prompt" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.no-prompt")
	private boolean m_noPrompt;

	@Override
	public void run() throws CommandException {
		// The prompt runs before verifyArguments, so a typed password gets the same checks as one
		// given on the command line.
		if (m_updateEncryptionPassword && StringUtil.isEmpty(m_newEncryptionPassword) && !m_noPrompt) {
			m_newEncryptionPassword = PromptUtil.promptForPassword("New encryption password: ", true,
					"--new-encryption-password");
		}
		// Order matters: arguments are checked before any database change. The bootstrap file is
		// written only after updateDatabase has committed, so a database failure leaves the file
		// untouched.
		verifyArguments();
		updateDatabase();
		if (m_updateEncryptionPassword) {
			updateBootstrapXml(getBootstrapConfigFile(), m_newEncryptionPassword);
		}
		System.out.println("Encryption successfully configured. Please remember to update the bootstrap.xml "
				+ "file on each Tortenex Server (except this one) using the 'update-bootstrap command'");
	}

	// Rejects a password given without -u, and a new password equal to the one currently in the
	// bootstrap file. An empty password with -u passes, and the same-as-old check is skipped for
	// it.
	private void verifyArguments() throws CommandException {
		if (m_updateEncryptionPassword) {
			if (StringUtil.isEmpty(m_newEncryptionPassword)) {
				s_log.debug("No encryption password given, reverting to the default encryption password");
			} else {
				try {
					// Reads the current password from the bootstrap file; a read or parse failure
					// becomes a CommandException that wraps the cause.
					String encryptionPassword = BootstrapConfigUtil.getEncryptionPassword(getBootstrapConfigFile());
					if (m_newEncryptionPassword.equals(encryptionPassword)) {
						throw new CommandException("The new encryption password is equal to the old encryption password");
					}
				} catch (IOException | ServerInitializationException e) {
					throw new CommandException("Unable to retrieve the encryption password from the given bootstrap.xml file: "
							+ e.getMessage(), e);
				}
			}
		} else if (!StringUtil.isEmpty(m_newEncryptionPassword)) {
			throw new CommandException("An encryption password was given using the --new-encryption-password argument but "
					+ "the --update-encryption-password flag was not set");
		}
	}

	// All four steps share con with auto-commit off, so commit is reached only if none of them
	// throws. A CommandException from a step is not caught here and propagates unchanged; SQL and
	// transform-initialisation errors are wrapped.
	private void updateDatabase() {
		Connection con = null;
		try {
			getConfiguration();
			CredentialTransform oldCT = CredentialTransformFactory.getInstance().getCredentialTransform();
			// Any other transform type is refused before the database is touched.
			if (!(oldCT instanceof DefaultCredentialTransform)) {
				throw new CommandException("This command can only be used in conjunction with the DefaultCredentialTransform");
			}
			// With -u, a fresh default transform is built from the new password, which may be
			// empty. Otherwise old and new are the same object.
			CredentialTransform newCT = m_updateEncryptionPassword ? CredentialTransformFactory.createDefaultCredentialTransform
			(m_newEncryptionPassword) : oldCT;
			PoolingDataSource dataSource = getPoolingDataSource();
			// Derived from the driver class of the pooled data source and used when saving the
			// configuration document.
			DatabaseType databaseType = DatabaseType.createFromDriverClass(dataSource.getDriverClass());
			con = dataSource.getConnection();
			con.setAutoCommit(false);
			// The canary is checked first, so a wrong old password stops the run before any secret
			// is rewritten, unless --force is set.
			reEncryptCanary(con, oldCT, newCT, m_force);
			reEncryptSecretsInConfiguration(con, databaseType, oldCT, newCT);
			reEncryptDataSourcePasswords(con, oldCT, newCT);
			reEncryptServiceConfigs(con, getDatabaseType(), oldCT, newCT);
			con.commit();
		} catch (CredentialTransformInitializationException | SQLException e) {
			throw new CommandException("Error updating the database content: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con);
		}
	}

	// Loads the configuration document through the same connection, rewrites its credentials from
	// oldCT to newCT, and saves it back with a fixed comment. The save joins the shared
	// transaction.
	private static void reEncryptSecretsInConfiguration(Connection con, DatabaseType databaseType, CredentialTransform oldCT,
			CredentialTransform newCT) {
		ConfigurationPropertiesImpl configuration = new ConfigurationPropertiesImpl(DatabaseConfigurationProvider
				.loadConfiguration(con));
		ConfigCredentialsTransformer.transform(configuration, oldCT, newCT);
		DatabaseConfigurationProvider.saveConfiguration(configuration.getDocument(), "Created by the 'config-encryption' command", con,
				databaseType);
	}

	// An empty password removes the encryption-password child. Otherwise the child is created if
	// absent and its text set to the password encrypted by BootstrapConfigUtil, not the plain
	// value. The whole root element is then written over the original file.
	private static void updateBootstrapXml(File bootstrapConfigFile, String newEncryptionPassword) {
		FileOutputStream os = null;
		try {
			Element bootstrapElement = BootstrapConfigUtil.loadFile(bootstrapConfigFile).getRootElement();
			if (StringUtil.isEmpty(newEncryptionPassword)) {
				bootstrapElement.removeChild("encryption-password");
			} else {
				Element encryptionPasswordElement = bootstrapElement.getChild("encryption-password");
				if (encryptionPasswordElement == null) {
					encryptionPasswordElement = new Element("encryption-password");
					bootstrapElement.addContent(encryptionPasswordElement);
				}
				encryptionPasswordElement.setText(BootstrapConfigUtil.encryptCredential(newEncryptionPassword));
			}
			// The file is opened for writing only after loading and editing succeed, so a load
			// failure leaves it as it was.
			os = new FileOutputStream(bootstrapConfigFile);
			XMLUtil.createXMLOutputter().output(bootstrapElement, os);
		} catch (ServerInitializationException | RuntimeException e) {
			throw new CommandException("Error updating the bootstrap.xml file: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new CommandException("Error writing the updated bootstrap.xml file: " + e.getMessage(), e);
		} finally {
			StreamUtil.close(os);
		}
	}

	@SuppressWarnings("deprecation")
	private static void reEncryptCanary(Connection con, CredentialTransform oldCT, CredentialTransform newCT, boolean force) {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement("select ENCRYPTION_CANARY from SN_VERSION");
			rs = pst.executeQuery();
			if (!rs.next()) {
				s_log.error("The SN_VERSION table is empty");
				throw new CommandException("Incorrect database setup - the SN_VERSION table is empty");
			}
			String encryptionCanary = rs.getString("ENCRYPTION_CANARY");
			if (encryptionCanary == null) {
				s_log.warn("No encryption canary found");
			} else {
				String decryptedEncryptionCanary = oldCT.decrypt(encryptionCanary);
				if (!"tortenex".equals(decryptedEncryptionCanary)) {
					if (!force) {
						throw new CommandException(
								"The old encryption password, taken from bootstrap.xml, is not the one "
								+ "currently in use. Please specify a different bootstrap.xml file.");
					} else {
						System.err.println("The old encryption password, taken from bootstrap.xml, is not the one currently in use. "
								+ "The operation will be performed anyway since the --force flag was specified but please note "
								+ "that all passwords will have to be re-configured.");
					}
				}
			}

			// The query resources are closed and nulled before pst is reused. The finally block
			// therefore skips them and closes only the update statement.
			ConnectionUtil.close(pst, rs);
			pst = null;
			rs = null;
			pst = con.prepareStatement("update SN_VERSION set ENCRYPTION_CANARY = ?");
			pst.setString(1, newCT.encrypt("tortenex"));
			pst.executeUpdate();
		} catch (SQLException e) {
			throw new CommandException("Error re-encrypting the canary: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(pst, rs);
		}
	}

	// Each configuration is exported with the factory transform set to oldCT, then re-imported
	// under the same ID with it set to newCT. The export and update calls read this global
	// setting, so the switch must happen per configuration in this order. The factory keeps
	// whichever transform was set last. A failure on one configuration is printed and the loop
	// moves on; a failure to list them aborts the command.
	private static void reEncryptServiceConfigs(Connection con, DatabaseType dbType, CredentialTransform oldCT,
			CredentialTransform newCT) throws CommandException {
		try {
			ServiceConfigurationManager scm = new ServiceConfigurationManagerFactory(dbType).create();
			List<ServiceConfiguration> serviceConfigs = scm.listConfigurations(con, null, null);
			for (ServiceConfiguration serviceConfig : serviceConfigs) {
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					CredentialTransformFactory.getInstance().setCredentialTransform(oldCT);
					scm.exportConfiguration(con, serviceConfig.getId(), bos);
					CredentialTransformFactory.getInstance().setCredentialTransform(newCT);
					scm.updateConfiguration(con, serviceConfig.getId(), new ByteArrayInputStream(bos.toByteArray()), true);
				} catch (ServiceConfigurationException e) {
					System.err.println("The re-encryption failed for the Service Configuration with ID '" + serviceConfig.getId()
							+ "', the service configuration will need to be manually recreated.");
				}
			}
		} catch (ServerInitializationException | ServiceConfigurationException e) {
			throw new CommandException("Error re-encrypting service configurations: " + e.getMessage(), e);
		}
	}

	/**
	 * Re-encrypts the password information in data source definitions. The passwords
	 * are decrypted from the definitions in text format using a simple regex.
	 *
	 * @param con the database connection
	 * @param oldCT the original credential transform
	 * @param newCT the new credential transform
	 */
	private static void reEncryptDataSourcePasswords(Connection con, CredentialTransform oldCT,
			CredentialTransform newCT) throws CommandException {
		// Only data sources whose password was actually re-encrypted are written back.
		Map<String, String> dataSources = loadDataSources(con);
		if (dataSources.isEmpty()) {
			s_log.debug("No Information Services data sources found");
		} else {
			Map<String, String> updatedDataSources = reEncryptDataSources(dataSources, oldCT, newCT);
			saveDataSources(con, updatedDataSources);
		}
	}

	// Maps ITEM_ID to the UTF-8 text of DATA for each LIB_DATA row whose item has the item type
	// given in the subquery. The map is empty when no row matches.
	private static Map<String, String> loadDataSources(Connection con) {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			try {
				pst = con.prepareStatement("select ITEM_ID, DATA from LIB_DATA where ITEM_ID in (select ITEM_ID from "
						+ "LIB_ITEMS where ITEM_TYPE = 'e3fd5644-07a1-4a09-b05b-1d148f1f6786')");
				rs = pst.executeQuery();
				HashMap<String, String> dataSources = new HashMap<String, String>();
				while (rs.next()) {
					// Each row's stream is closed in its own finally, whether or not decoding
					// succeeds.
					InputStream is = null;
					try {
						String id = rs.getString(1);
						is = rs.getBinaryStream(2);
						String dataSourceDefinition = blobToString(is);
						dataSources.put(id, dataSourceDefinition);
					} finally {
						StreamUtil.close(is);
					}
				}
				return dataSources;
			} catch (SQLException e) {
				throw new CommandException("Error loading data sources: " + e.getMessage(), e);
			}
		} finally {
			ConnectionUtil.close(pst, rs);
		}
	}

	// Copies the whole stream into memory and decodes it as UTF-8; a read failure becomes a
	// CommandException.
	private static String blobToString(InputStream is) throws CommandException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			StreamPumper.pumpAndClose(is, bos);
			return bos.toString("UTF-8");
		} catch (IOException e) {
			throw new CommandException("Unable to read data source", e);
		}
	}

	private static Map<String, String> reEncryptDataSources(Map<String, String> dataSources, CredentialTransform oldCT,
			CredentialTransform newCT) {
		// The reluctant group captures only the text of the first password element. An empty
		// element does not match because of .+, and a value spanning a line break does not match
		// because . excludes line terminators by default.
		Pattern passwordPattern = Pattern.compile("<password>(.+?)</password>");
		HashMap<String, String> updatedDataSources = new HashMap<String, String>();
		for (Map.Entry<String, String> dataSource : dataSources.entrySet()) {
			String id = dataSource.getKey();
			String definition = dataSource.getValue();
			Matcher m = passwordPattern.matcher(definition);
			// Definitions without a match are left out of the result, so saveDataSources never
			// rewrites them. For example, in "<password>abc</password>" the group is "abc"; its
			// decrypted value is encrypted with newCT, and only that first occurrence is replaced.
			if (m.find()) {
				String decryptedPassword = oldCT.decrypt(m.group(1));
				// A null from oldCT.decrypt counts as a failed decryption; that entry is reported
				// and stays unchanged in the database.
				if (decryptedPassword == null) {
					System.err.println("The re-encryption of passwords failed for the Information Services data source with ID '"
							+ id + "', the password of this data source will need to be manually reconfigured.");
					continue;
				}
				// Matcher.replaceFirst interprets '$' in the replacement as a group
				// reference, so it is escaped in the encrypted string.
				String replacement = "<password>" + newCT.encrypt(decryptedPassword).replaceAll("\\$", "\\\\\\$")
						+ "</password>";
				updatedDataSources.put(id, m.replaceFirst(replacement));
			}
		}
		return updatedDataSources;
	}

	// Reuses one prepared statement for every entry, writing the UTF-8 bytes as a binary stream
	// with their exact length. The updates stay in the caller's open transaction and are committed
	// by updateDatabase.
	private static void saveDataSources(Connection con, Map<String, String> updatedDataSources) throws CommandException {
		PreparedStatement pst = null;
		try {
			s_log.debug("Saving " + updatedDataSources.size() + " data sources with re-encrypted passwords");
			pst = con.prepareStatement("update LIB_DATA set DATA = ? where ITEM_ID = ?");
			for (Map.Entry<String, String> dataSource : updatedDataSources.entrySet()) {
				byte[] content = dataSource.getValue().getBytes("UTF-8");
				pst.setBinaryStream(1, new ByteArrayInputStream(content), content.length);
				pst.setString(2, dataSource.getKey());
				pst.executeUpdate();
			}
		} catch (SQLException | UnsupportedEncodingException e) {
			throw new CommandException("Error saving data sources: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(pst);
		}
	}
}
