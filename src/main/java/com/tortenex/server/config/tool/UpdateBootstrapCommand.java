/*
 * Updates an existing bootstrap XML file in place from command-line arguments, then checks the
 * result against the database before saving it. run drives a fixed sequence: optional password
 * prompts, cross-argument checks in verifyArguments, locating the file, editing the parsed XML in
 * memory, connecting with the edited settings to check schema version, encryption canary and
 * server node, and only then writing the XML back. Because validation runs on the in-memory tree,
 * a failing check leaves the file on disk untouched. The server section gets every given setting,
 * while the config-tool section is edited only when it exists or is being enabled.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.BootstrapConfigUtil;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.ServerVersion;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.Pair;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XMLUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceConfiguration;
import com.tortenex.server.util.sql.DataSourceConfigurationUtil;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.server.util.sql.PoolingDataSourceBuilder;
import com.tortenex.server.util.transform.CredentialTransform;
import com.tortenex.server.util.transform.CredentialTransformFactory;
import com.tortenex.server.util.transform.CredentialTransformInitializationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Each entry in properties names one of the annotated argument fields declared below, fifteen in
 * all.
 */
@Command(name = "update-bootstrap", group = "serverdb", properties = {
	"m_driverClass",
	"m_databaseURL",
	"m_username",
	"m_password",
	"m_clearUsernameAndPassword",
	"m_kerberosLoginContextName",
	"m_clearKerberosLoginContextName",
	"m_connectionProperties",
	"m_clearConnectionProperties",
	"m_disableConfigTool",
	"m_enableConfigTool",
	"m_toolPassword",
	"m_serverAlias",
	"m_prompt",
	"m_bootstrapConfigFile",
	
})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.UpdateBootstrapCommand")
public class UpdateBootstrapCommand extends AbstractCommand {

	private static final Logger s_log = LogManager.getLogger(UpdateBootstrapCommand.class.getName());
	
	// Boolean switch with no value; when set, run asks interactively for the database and tool
	// passwords not already supplied.
	@CommandArgument(labels = { "-r", "--prompt" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.prompt")
	private boolean m_prompt;

	// Like the other string options, null means the matching element in the file is left
	// unchanged, see updateIfNeeded.
	@CommandArgument(labels = { "-c", "--driver-class" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.driver-class")
	private String m_driverClass;
	
	@CommandArgument(labels = { "-d", "--database-url" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.database-url")
	private String m_databaseURL;

	@CommandArgument(labels = { "-u", "--username" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.username")
	private String m_username;
	
	// Plain database password; it is never written as given but encrypted in
	// updateBootstrapConfig, once for the server section and, for the config-tool section,
	// tool-encrypted and then encrypted again.
	@CommandArgument(labels = { "-p", "--password" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.password")
	private String m_password;
	
	// Only meaningful with a database password: verifyArguments rejects it on its own, and it is
	// used solely to build the config-tool copy of the password.
	@CommandArgument(labels = { "-t", "--tool-password" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.tool-password")
	private String m_toolPassword;

	@CommandArgument(labels = { "--clear-username-and-password" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.clear-username-and-password")
	private boolean m_clearUsernameAndPassword;
	
	// Stored lowercased at the root as server-alias, e.g. MyNode becomes mynode.
	@CommandArgument(labels = { "-a", "--server-alias" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.server-alias")
	private String m_serverAlias;

	@CommandArgument(labels = {"-k", "--kerberos-login-context"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.kerberos-login-context")
	private String m_kerberosLoginContextName;
	
	@CommandArgument(labels = {"--clear-kerberos-login-context"}, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.clear-kerberos-login-context")
	private boolean m_clearKerberosLoginContextName;

	// Key/value pairs for the connection, empty until filled; a non-empty map replaces the whole
	// connection-properties element rather than merging with it.
	@CommandArgument(labels = {"-C"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.connection-properties")
	private final HashMap<String, String> m_connectionProperties = new HashMap<String, String>();

	@CommandArgument(labels = {"--clear-connection-properties"}, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.clear-connection-properties")
	private boolean m_clearConnectionProperties;
	
	// Mutually exclusive with --enable-config-tool; removes the config-tool section entirely.
	@CommandArgument(labels = { "--disable-config-tool" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.disable-config-tool")
	private boolean m_disableConfigTool;
	
	// Creates the config-tool section when missing; without it an absent section stays absent and
	// only an existing one is updated.
	@CommandArgument(labels = { "--enable-config-tool" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.enable-config-tool")
	private boolean m_enableConfigTool;
	
	// Optional path to the file; when empty, getBootstrapConfigFile falls back to bootstrap.xml in
	// the server's WEB-INF directory.
	@CommandArgument(labels = {"bootstrap configuration file"},  required = false)
	@CommandArgumentHelp(sectionKey = "arg.destination")
	private String m_bootstrapConfigFile;
	
	@Override
	public void run() throws CommandException {
		// Prompting could fill in a password that the clear option forbids, so the two are
		// rejected up front.
		if (m_prompt && m_clearUsernameAndPassword) {
			throw new CommandException("The --prompt flag cannot be specified together with the --clear-username-and-password argument.");
		}
		if (m_prompt) {
			// only prompt for passwords that were not given as arguments
			if (StringUtil.isEmpty(m_password)) {
				m_password = PromptUtil.promptForPassword("Database password: ", true, "--password");
			}
			// The tool password is asked for only once a database password exists, matching the
			// rule in verifyArguments that a tool password needs one.
			if (StringUtil.isEmpty(m_toolPassword) && !StringUtil.isEmpty(m_password)) {
				m_toolPassword = PromptUtil.promptForPassword("Tool password: ", true, "--tool-password");
			}
		}
		// Checks must follow the prompts, since prompting may fill m_password and m_toolPassword,
		// which the rules test.
		verifyArguments();
		final Pair<File, String> p = getBootstrapConfigFile(m_bootstrapConfigFile);
		final File bootstrapConfigFile = p.getFirst();
		final String bootstrapConfigPath = p.getSecond();
		// The file is edited in memory first; validateConfig connects using this edited tree, so
		// the new settings are what get tested, and writeFile runs only if every check passed.
		final Element bootstrapXml = updateBootstrapConfig(bootstrapConfigFile);
		validateConfig(bootstrapXml);
		writeFile(bootstrapConfigFile, bootstrapXml);
		System.out.println("Successfully updated the bootstrap configuration file " + bootstrapConfigPath);
	}

	// Rejects contradictory argument combinations before any file or database access; each rule
	// throws CommandException with its own message, and empty strings count as not given via
	// StringUtil.isEmpty.
	private void verifyArguments() {
		if (m_clearUsernameAndPassword && !StringUtil.isEmpty(m_username)) {
			throw new CommandException("The --clear-username-and-password argument cannot be specified together with the --username argument.");
		}
		if (m_clearUsernameAndPassword && !StringUtil.isEmpty(m_password)) {
			throw new CommandException("The --clear-username-and-password argument cannot be specified together with the --password argument.");
		}
		if (m_clearUsernameAndPassword && !StringUtil.isEmpty(m_toolPassword)) {
			throw new CommandException("The --clear-username-and-password argument cannot be specified together with the --tool-password argument.");
		}		
		if (m_clearKerberosLoginContextName && !StringUtil.isEmpty(m_kerberosLoginContextName)) {
			throw new CommandException("The --clear-kerberos-login-context argument cannot be specified together with the --kerberos-login-context argument.");
		}
		
		if (m_clearConnectionProperties && !CollectionUtil.isEmpty(m_connectionProperties)) {
			throw new CommandException("The --clear-connection-properties argument cannot be specified together with the -C argument.");
		}
		
		if (m_disableConfigTool && m_enableConfigTool) {
			throw new CommandException("The --disable-config-tool and --enable-config-tool arguments cannot both be specified. To update an existing configuration tool section " +
					"simply do not specify any of these arguments. ");
		}
		if (!StringUtil.isEmpty(m_toolPassword) && StringUtil.isEmpty(m_password)) {
			throw new CommandException("A tool password cannot be specified unless a database password has been specified.");
		}
		// Example: --enable-config-tool -p secret without -t fails here, because the new section
		// would get no password; with no -p at all the section may be created without one.
		if (m_enableConfigTool && StringUtil.isEmpty(m_toolPassword) && !StringUtil.isEmpty(m_password)) {
			throw new CommandException("The configuration tool section cannot be created without specifying a tool password when a database password has been specified.");
		}
	}
	
	// Serializes the tree over the existing file, replacing its contents; the stream is closed in
	// finally even when output fails, and an IOException becomes a CommandException.
	private static void writeFile(final File bootstrapConfigFile, final Element bootstrapXml) {
		FileOutputStream os = null;
		final XMLOutputter outputter = XMLUtil.createXMLOutputter();
		try {
			os = new FileOutputStream(bootstrapConfigFile);
			outputter.output(bootstrapXml, os);
		} catch (IOException e) {
			throw new CommandException("Error writing updated bootstrap configuration file: " + e.getMessage(), e);
		} finally {
			StreamUtil.close(os);
		}
	}

	// Resolves the target file and a display path for messages. The command only edits existing
	// files, so a missing path or a directory is an error pointing the user at the bootstrap
	// command.
	private static Pair<File, String> getBootstrapConfigFile(final String filePathArgument) {
		final File bootstrapConfigFile;
		if (StringUtil.isEmpty(filePathArgument)) {
			try {
				bootstrapConfigFile = new File(BootstrapConfigUtil.getTortenexWebInfDirectory(), "bootstrap.xml");
			} catch (CommandException e) {
				// rethrow
				throw new CommandException("Unable to determine to location of the <server installation directory>/tomcat/webapps/tortenex/WEB-INF directory. " +
						"Please specify a path to the bootstrap configuration file to create.");
			}
		} else {
			bootstrapConfigFile = new File(filePathArgument);
		}
		String bootstrapConfigPath = bootstrapConfigFile.getAbsolutePath();
		try {
			// The canonical path resolves links and .. segments; if it cannot be computed, the
			// absolute path already assigned is kept for messages.
			bootstrapConfigPath = bootstrapConfigFile.getCanonicalPath();
		} catch (IOException e) {
			// fall back to the absolute path
			s_log.debug("Unable to determine the canonical path for " + bootstrapConfigPath, e);
		}

		if (bootstrapConfigFile.exists()) {
			if (bootstrapConfigFile.isFile()) {
				s_log.debug("Updating bootstrap configuration file " + bootstrapConfigPath);
				return new Pair<File, String>(bootstrapConfigFile, bootstrapConfigPath);
			} else {
				throw new CommandException("The specified bootstrap configuration file " + bootstrapConfigPath + " exists, but is not a normal file");
			}
		} else {
			throw new CommandException("The specified bootstrap configuration file " + bootstrapConfigPath + " does not exist. Please specify the correct location " +
					"or use the 'bootstrap' command " +
					"to to create a new file.");
		}
	}

	// Proves the edited configuration works: it parses the server section, loads the JDBC driver,
	// opens a pooled connection named bootstrap, then checks schema version, encryption canary and
	// server node on that one connection.
	private static void validateConfig(final Element bootstrapXml) throws CommandException {
		final DataSourceConfiguration dataSourceConfig;
		try {
			dataSourceConfig = DataSourceConfigurationUtil.deserialize(bootstrapXml.getChild("server"), true);
		} catch (ServerInitializationException e) {
			throw new CommandException("Error deserializing the data source configuration: " + e.getMessage(), e);
		}
		Connection con;
		try {
			// Loading the driver by name first yields a specific missing-driver message instead of
			// a generic connection failure.
			Class.forName(dataSourceConfig.getDriverClass());
			con = null;
		} catch (ClassNotFoundException e) {
			throw new CommandException("The specified JDBC driver class cannot be found on the classpath", e);
		}
		try {
			PoolingDataSourceBuilder builder = PoolingDataSourceBuilder.createNew("bootstrap");
			builder.setDataSourceConfiguration(dataSourceConfig);
			PoolingDataSource dataSource = builder.build();
			dataSource.init();
			con = dataSource.getConnection();
			// Auto-commit is switched off; the checks that follow only run queries.
			con.setAutoCommit(false);
			
			final String encryptionPassword = BootstrapConfigUtil.getEncryptionPassword(bootstrapXml);
			validateConfiguration(con, encryptionPassword);
			
			validateServerNode(con, getNodeId(bootstrapXml));
		} catch (SQLException e) {
			throw new CommandException("Error connecting to the specified data source: " + e.getMessage(), e);
		} catch (ServerInitializationException e) {
			throw new CommandException("Error reading the encryption password: " + e.getMessage(), e);
		} finally {
			// Runs whatever the outcome, including when con is still null because building the
			// pool or connecting failed.
			ConnectionUtil.close(con);
		}
	}

	// Reads server-id from the root element; missing or empty text and text the Guid constructor
	// rejects both end the command with a message naming the problem.
	private static Guid getNodeId(final Element bootstrapXml) {
		final String serverIdString = bootstrapXml.getChildText("server-id");
		if (StringUtil.isEmpty(serverIdString)) {
			throw new CommandException("No server ID found ");
		}
		try {
			return new Guid(serverIdString);
		}
		catch(IllegalArgumentException e) {
			throw new CommandException("Invalid server ID found: " + serverIdString, e); 
		}
	}
	
	// Reads only the first row of SN_VERSION. The stored SCHEMA_VERSION must equal the version
	// this build requires exactly, so a null column also fails, and a null ENCRYPTION_CANARY skips
	// the password check.
	private static void validateConfiguration(final Connection con, final String encryptionPassword) {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery("select * from SN_VERSION");
			if (!rs.next()) {
				String msg = "No product version available in the database.";
				s_log.error(msg);
				throw new CommandException(msg);
			}

			String databaseSchemaVersion = rs.getString("SCHEMA_VERSION");
			String requiredSchemaVersion = ServerVersion.getDatabaseSchemaVersion();
			if (!requiredSchemaVersion.equals(databaseSchemaVersion)) {
				throw new CommandException(String.format(
					"The database schema version '%s' does not match the required '%s'.",
					databaseSchemaVersion,
					requiredSchemaVersion));
			}

			String encryptionCanary = rs.getString("ENCRYPTION_CANARY");
			if (encryptionCanary == null) {
				s_log.debug("No encryption canary found in the database.");
			}
			else {
				CredentialTransform ct = CredentialTransformFactory.createDefaultCredentialTransform(encryptionPassword);
				String decryptedEncryptionCanary = ct.decrypt(encryptionCanary);
				// The canary only decrypts to "tortenex" when the encryption password matches the
				// one used to write it. A null encryptionPassword still reaches this check and
				// fails only if a custom key is in use.
				if (!"tortenex".equals(decryptedEncryptionCanary)) {
					final String message;
					if (encryptionPassword == null) {
						message = "No encryption password given but a custom encryption key is currently in use. ";
					} else {
						message = "The given encryption password does not match the one currently in use. ";
					}
					throw new CommandException(message + "Please provide the current encryption password using the --encryption-password argument " +
							"or change encryption password using the 'config-encryption' command");
				}
			}
		} catch (SQLInvalidAuthorizationSpecException e) {
			throw new CommandException("Invalid username/password", e);
		} catch (SQLException e) {
			throw new CommandException("Error connecting to the specified data source: " + e.getMessage(), e);
		} catch (CredentialTransformInitializationException e) {
			throw new CommandException("Unable to verify the encryption password: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
	}
	
	// Confirms the bootstrap file's node ID names a row in NODES whose PRIMUS_CAPABLE column is
	// true, which the code treats as a local node; no row or a false value sends the user to the
	// bootstrap command. SITE_ID is only logged.
	private static void validateServerNode(final Connection con, final Guid serverNodeID) throws CommandException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			s_log.debug("Server node id: " + serverNodeID);
			pst = con.prepareStatement(" select PRIMUS_CAPABLE, SITE_ID from NODES where ID = ? ");
			pst.setString(1, serverNodeID.toString());
			rs = pst.executeQuery();

			// ensure a matching node exists
			if (!rs.next()) {
				throw new CommandException("No node matching the ID from the bootstrap configuration file found in the database, please run the 'bootstrap' command instead.");
			}
			
			// ensure that it is a local node
			if (!rs.getBoolean(1)) {
				throw new CommandException("The node matching the ID from the bootstrap configuration file refers to a remote node, please run the 'bootstrap' command instead.");
			}

			s_log.debug("This server belongs to the site with ID: " + rs.getString(2));
		} catch (SQLException e) {
			throw new CommandException("Unable to verify the server node: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(pst,rs);
		}
	}

	
	// Builds the edited XML tree without touching the file. Passwords are encrypted before the
	// file is loaded, so an encryption failure stops the command before any parsing.
	private Element updateBootstrapConfig(final File file) throws CommandException {
		final String passwordForServer;  // the encrypted database password for the server section
		final String passwordForConfigTool; // the tool-encrypted database password, encrypted again, for the config-tool section
		if (StringUtil.isEmpty(m_password)) {
			passwordForServer = null;
			passwordForConfigTool = null;
		} else {
			try {
				passwordForServer = BootstrapConfigUtil.encryptCredential(m_password);
			} catch (ServerInitializationException e) {
				throw new CommandException("Error encrypting database password", e);
			} catch (RuntimeException e) {
				throw new CommandException("Error encrypting database password", e);
			}
			// No tool password means passwordForConfigTool stays null, so updateIfNeeded leaves
			// the config-tool password element as it is.
			if (StringUtil.isEmpty(m_toolPassword)) {
				passwordForConfigTool = null;
			} else {
				try {
					final String toolEncryptedPassword = BootstrapConfigUtil.encryptCredential(m_password, m_toolPassword);
					// The config-tool password is wrapped twice: encrypted with the tool password,
					// then that result encrypted by the same one-argument call used for the server
					// password.
					passwordForConfigTool = BootstrapConfigUtil.encryptCredential(toolEncryptedPassword);
				} catch (ServerInitializationException e) {
					throw new CommandException("Error encrypting database password", e);
				} catch (RuntimeException e) {
					throw new CommandException("Error encrypting database password", e);
				}
			}
		}
		final Element bootstrapXml;
		try {
			bootstrapXml = BootstrapConfigUtil.loadFile(file).getRootElement();
		} catch (IOException e) {
			throw new CommandException("Error loading existing bootstrap configuration file file: " + e.getMessage(), e);
		}
		
		// The server section is required; a file without it is rejected before any edit.
		Element server = bootstrapXml.getChild("server");
		if (server == null) {
			throw new CommandException("Invalid bootstrap config file: no 'server' element found");
		}
		
		updateIfNeeded(server, "driver-class", m_driverClass);
		updateIfNeeded(server, "database-url", m_databaseURL);
		// Clearing removes both elements; verifyArguments has already guaranteed that no new
		// username or password was given alongside.
		if (m_clearUsernameAndPassword) {
			server.removeChild("username");
			server.removeChild("password");
		} else {
			updateIfNeeded(server, "username", m_username);
			updateIfNeeded(server, "password", passwordForServer);
		}
		if (m_clearKerberosLoginContextName) {
			server.removeChild("kerberos-login-context");
		} else {
			updateIfNeeded(server, "kerberos-login-context", m_kerberosLoginContextName);
		}
		updateConnectionProperties(server, m_connectionProperties, m_clearConnectionProperties);

		if (m_disableConfigTool) {
			bootstrapXml.removeChild("config-tool");
		}
		else {
			Element configTool = bootstrapXml.getChild("config-tool");
			// Example: an absent section with --enable-config-tool is created and filled; an
			// absent section without it stays absent and none of the arguments reach it.
			if (configTool != null || m_enableConfigTool) {
				if (configTool == null) {
					// we need to create a config-tool section
					configTool = new Element("config-tool");
					bootstrapXml.addContent(configTool);
				}
				updateIfNeeded(configTool, "driver-class", m_driverClass);
				updateIfNeeded(configTool, "database-url", m_databaseURL);
				
				if (m_clearUsernameAndPassword) {
					configTool.removeChild("username");
					configTool.removeChild("password");
				} else {
					updateIfNeeded(configTool, "username", m_username);
					updateIfNeeded(configTool, "password", passwordForConfigTool);
				}
				if (m_clearKerberosLoginContextName) {
					configTool.removeChild("kerberos-login-context");
				} else {
					updateIfNeeded(configTool, "kerberos-login-context", m_kerberosLoginContextName);
				}
				updateConnectionProperties(configTool, m_connectionProperties, m_clearConnectionProperties);
			}
		}
		// The alias is lowercased; null leaves any existing server-alias untouched.
		updateIfNeeded(bootstrapXml,"server-alias", m_serverAlias == null ? m_serverAlias :m_serverAlias.toLowerCase());
		return bootstrapXml;
	}
	
	// Null means leave as is: no element is created or changed. Any non-null value, even an empty
	// string, creates the child if missing and replaces its text, e.g. value x on a parent without
	// the child appends an element holding x.
	private static void updateIfNeeded(final Element server, final String elementName, final String value) {
		if (value != null) {
			Element element = server.getChild(elementName);
			if (element == null) {
				element = new Element(elementName);
				server.addContent(element);
			}
			element.setText(value);
		}
	}
	// Three cases: the clear flag with an empty map removes the element; a non-empty map removes
	// the old element and writes every given pair as one connection-property with key and value
	// children; neither leaves the element untouched. HashMap iteration order decides the order of
	// the written pairs.
	private static void updateConnectionProperties(final Element parentElement, final HashMap<String,String> connectionProperties, boolean clearConnectionProperties) {
		if (clearConnectionProperties || !CollectionUtil.isEmpty(connectionProperties)) {
			// remove old tag
			parentElement.removeChild("connection-properties");			
		}
		if (!CollectionUtil.isEmpty(connectionProperties)) {
			// add the new properties
			final Element connectionPropertiesElement = new Element("connection-properties");
			parentElement.addContent(connectionPropertiesElement);
			for (Map.Entry<String,String> entry: connectionProperties.entrySet()) {
				final Element connectionPropertyElement = new Element("connection-property");
				connectionPropertiesElement.addContent(connectionPropertyElement);
				connectionPropertyElement.addContent(new Element("key").setText(entry.getKey()));
				connectionPropertyElement.addContent(new Element("value").setText(entry.getValue()));
			}
		}
		
	}
	
}
