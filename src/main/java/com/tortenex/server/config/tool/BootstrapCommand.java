/*
 * Creates a bootstrap XML file that holds database connection settings and, unless running
 * remotely, registers a new server node in the database. run() prompts for any missing passwords,
 * checks how the passwords combine, checks the target file, and resolves the alias and addresses.
 * It then calls the private createServerNode, which opens a pooled connection, runs
 * validateConfiguration to check the schema version and encryption canary, and inserts the node
 * rows in one transaction before committing. Only after that commit does
 * createBootstrapConfigDescriptor encrypt the passwords and write the document that
 * createBootstrapConfig builds.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.BootstrapConfigUtil;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.ServerVersion;
import com.tortenex.server.security.trust.AddressUtil;
import com.tortenex.server.site.Site;
import com.tortenex.server.site.SiteException;
import com.tortenex.server.site.SiteManager;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XMLUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.server.util.sql.PoolingDataSourceBuilder;
import com.tortenex.server.util.transform.CredentialTransform;
import com.tortenex.server.util.transform.CredentialTransformFactory;
import com.tortenex.server.util.transform.CredentialTransformInitializationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Command used to bootstrap the configuration tool and server.
 */
@Command(
        	name = "bootstrap",
        	group = "serverdb",
    		properties = {"m_force", "m_test", "m_noPrompt", "m_forceEncryptionPassword", "m_driverClass", "m_databaseURL",
    			          "m_username", "m_password", "m_kerberosLoginContextName", "m_connectionProperties",
    				      "m_enableConfigTool", "m_toolPassword", "m_encryptionPassword",
    				      "m_serverAlias", "m_siteName", "m_addresses", "m_bootstrapConfigFile"}
        )
@CommandHelp(
        	resourceBundle = "com.tortenex.server.config.tool.BootstrapCommand",
        	sectionKeys = "examples"
        )
public class BootstrapCommand extends AbstractCommand {

	private static Logger s_log = LogManager.getLogger(BootstrapCommand.class.getName());
	
	// System property used to indicate that the tool is running remotely
	private final boolean m_remoteMode = Boolean.getBoolean("tool.remote");

	// Lets run() overwrite an existing bootstrap file. Overwriting still goes through
	// createServerNode, so the new file gets a freshly generated server-id rather than reusing an
	// old one.
	@CommandArgument(
			labels = {"-f", "--force"},
			flag = true,
			hasExplicitValue = false,
			required = false,
			defaultValue = "false"
		)
    @CommandArgumentHelp(sectionKey = "arg.force")
	private boolean m_force;
	
	// Passed to validateConfiguration. When the stored canary does not decrypt with the given
	// encryption password, the canary is rewritten with that password instead of failing the
	// command.
	@CommandArgument(
			labels = {"-o", "--force-encryption-password"},
			flag = true,
			hasExplicitValue = false,
			required = false,
			defaultValue = "false"
		)
    @CommandArgumentHelp(sectionKey = "arg.force-encryption-password")
    private boolean m_forceEncryptionPassword;
	
    // Its only effect in run() is a deprecation notice on standard error, because the connection
    // is always exercised by createServerNode. It is hidden from help output.
    @CommandArgument(
    		labels = {"-T", "--test"},
    		flag = true,
    		hasExplicitValue = false,
    		required = false,
    		defaultValue = "false"
    	)
    @CommandArgumentHelp(
    		sectionKey = "arg.test",
    		hidden = true
    	)
    private boolean m_test;
	
    // When set, run() skips all prompting, so any password not given stays empty and the checks
    // and encryption steps that depend on it are skipped.
    @CommandArgument(
			labels = {"-n", "--no-prompt"},
			flag = true,
			hasExplicitValue = false,
			required = false,
			defaultValue = "false"
		)
    @CommandArgumentHelp(sectionKey = "arg.no-prompt")
    private boolean m_noPrompt;
	
	// Also used by createServerNode for an early Class.forName check and to derive the
	// DatabaseType for the node inserts.
	@CommandArgument(
			labels = {"-c", "--driver-class"},
			flag = true,
			required = false,
			defaultValue = "tibcosoftwareinc.jdbc.oracle.OracleDriver"
		)
    @CommandArgumentHelp(sectionKey = "arg.driver-class")
	private String m_driverClass;
	
	@CommandArgument(
			labels = {"-d", "--database-url"},
			flag = true,
			required = false,
			defaultValue = "jdbc:tibcosoftwareinc:oracle://localhost:1521;SID=orcl"
		)
    @CommandArgumentHelp(sectionKey = "arg.database-url")
	private String m_databaseURL;
	
	@CommandArgument(
			labels = {"-u", "--username"},
			flag = true,
			required = false
    	)
    @CommandArgumentHelp(sectionKey = "arg.username")
	private String m_username;
	
	@CommandArgument(
	    	labels = {"-p", "--password"},
	    	flag = true,
	    	required = false
		)
    @CommandArgumentHelp(sectionKey = "arg.password")
	private String m_password;
	
	// Only allowed together with a database password. It is used as an extra key for the
	// config-tool copy of the database password.
	@CommandArgument(
	    	labels = {"-t", "--tool-password"},
	    	flag = true,
	    	required = false
		)
    @CommandArgumentHelp(sectionKey = "arg.tool-password")
	private String m_toolPassword;
	
	// When empty, run() fills it from getDefaultServerAlias. createBootstrapConfig writes it in
	// lower case.
	@CommandArgument(
	    	labels = {"-a", "--server-alias"},
	    	labelAliases = {"-s", "--server-name", "--alias"},
	    	flag = true,
	    	required = false
		)
	@CommandArgumentHelp(sectionKey = "arg.server-alias")
	private String m_serverAlias;
	
	// Checked against the canary in SN_VERSION by validateConfiguration, and written to the file
	// after encryption with the default key.
	@CommandArgument(
	    	labels = {"-e", "--encryption-password"},
	    	flag = true,
	    	required = false
		)
    @CommandArgumentHelp(sectionKey = "arg.encryption-password")
	private String m_encryptionPassword;

	@CommandArgument(
	    	labels = {"-k", "--kerberos-login-context"},
	    	flag = true,
	    	required = false
	    )
    @CommandArgumentHelp(sectionKey = "arg.kerberos-login-context")
	private String m_kerberosLoginContextName;

	// Each entry becomes a JDBC Properties entry for the test connection. It is also written as a
	// connection-property element into every connection section of the file.
	@CommandArgument(
			labels = {"-C"},
			flag = true,
			required = false
		)
    @CommandArgumentHelp(sectionKey = "arg.connection-properties")
	private final HashMap<String,String> m_connectionProperties = new HashMap<String,String>();

	/**
	 * The optional argument specifying the location to where to
	 * write the connection information.
	 */
	@CommandArgument(
		labels = {"bootstrap configuration file"},
		required = false
	)
	@CommandArgumentHelp(sectionKey = "arg.destination")
	private String m_bootstrapConfigFile;
	
    /**
     * A flag indicating whether enable configuration tool access.
     * Defaults to true.
     */
    @CommandArgument(
    		labels = {"-E", "--enable-config-tool"},
    		flag = true,
    		required = false,
    		defaultValue = "true"
    	)
    @CommandArgumentHelp(sectionKey = "arg.enable-config-tool")
    private boolean m_enableConfigTool;
	
	// When left empty, getAddresses looks up local addresses instead, and run() prints the ones it
	// chose.
	@CommandArgument(
			labels = {"-A"},
			flag = true,
			required = false
		)
    @CommandArgumentHelp(sectionKey = "arg.addresses")
	private final List<String> m_addresses = new ArrayList<String>();
	
    // When empty, the public createServerNode requires the database to contain exactly one site
    // and uses that site.
    @CommandArgument(
	    	labels = {"-S", "--site-name"},
	    	flag = true,
	    	required = false
		)
    @CommandArgumentHelp(
    		sectionKey = "arg.site-name",
    		autoDocument = false
    	)
    private String m_siteName;
    
    
    // Builds a one-line description for logging. The three passwords are always masked as
    // asterisks and never read.
    @Override
    public String toString() {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	sb.append(getClass().getSimpleName());
    	sb.append("[name=");
    	sb.append(getName());
    	sb.append(", driverClass=");
    	sb.append(m_driverClass);
    	sb.append(", databaseURL=");
    	sb.append(m_databaseURL);
    	sb.append(", username=");
    	sb.append(m_username);
    	sb.append(", kerberosLoginContextName=");
    	sb.append(m_kerberosLoginContextName);
    	sb.append(", connectionProperties=");
    	sb.append(CollectionUtil.toString(m_connectionProperties));
    	sb.append(", password=*****");
    	sb.append(", toolPassword=*****");
    	sb.append(", encryptionPassword=*****");
    	sb.append(", bootstrapConfigFile=");
    	// Shows the absolute path of the requested file, or the text null when no file argument
    	// was given and the default location will be used.
    	if (StringUtil.isEmpty(m_bootstrapConfigFile))
    		sb.append("null");
    	else
    		sb.append(new File(m_bootstrapConfigFile).getAbsolutePath());
    	sb.append(", force=");
    	sb.append(m_force);
    	sb.append(", test=");
    	sb.append(m_test);
    	sb.append(", noPrompt=");
    	sb.append(m_noPrompt);
    	sb.append("]");
    	
    	return sb.toString();
    }

	// The order matters: password rules are checked before any file or database work, and the
	// server node is committed before the file is written.
	@Override
	public void run() throws CommandException {

		// In remote mode no server node is created and no server section is written. The
		// config-tool section is then the only connection section, which is why it must be
		// enabled.
		if (m_remoteMode) {
			s_log.debug("Command running in remote mode");
			
			System.out.println("Note: The bootstrap command is running remotely");
			System.out.println("      The created bootstrap file can only be used for configuration, not for starting a TIBCO Tortenex Server");
			
			if (!m_enableConfigTool)
				throw new CommandException("The --enable-config-tool flag must be true when creating a bootstrap for remote configuration");
		}
		
		/*
		 * If the user has not specified --no-prompt, prompt for the
		 * passwords that have not been given.
		 */
		if (!m_noPrompt) {
			
			// An empty password from a prompt leaves the field empty. The later checks treat that
			// the same as not giving the argument.
			if (StringUtil.isEmpty(m_password))
				m_password = PromptUtil.promptForPassword("Database password: ", true, "--password");
			
			// Require tool password if password has been specified
			if (StringUtil.isEmpty(m_toolPassword)) {
				// The tool password is asked for only when a database password exists, matching
				// the rule enforced just below.
				if (!StringUtil.isEmpty(m_password))
					m_toolPassword = PromptUtil.promptForPassword("Tool password: ", true, "--tool-password");
			}
			
			if (StringUtil.isEmpty(m_encryptionPassword))
				m_encryptionPassword = PromptUtil.promptForPassword("Encryption password: ", true, "--encryption-password");
		}

		// Applies whether or not prompting happened, so a tool password given with --no-prompt and
		// no database password is rejected.
		if (!StringUtil.isEmpty(m_toolPassword) && StringUtil.isEmpty(m_password))
			throw new CommandException("A tool password cannot be specified unless a database password has been specified.");
		
		// Without a tool password, createBootstrapConfigDescriptor produces no encrypted copy for
		// the config-tool section. Such a section would then carry no password even though the
		// server section has one.
		if (m_enableConfigTool) {
			if (StringUtil.isEmpty(m_toolPassword)) {
				if (!StringUtil.isEmpty(m_password))
					throw new CommandException("The configuration tool section cannot be created without specifying a tool password when a database password has been specified.");
			}
		}
		
		// With no file argument, the default is bootstrap.xml inside the directory returned by
		// getTortenexWebInfDirectory. A failure to find that directory is rethrown with guidance
		// to pass a path.
		File bootstrapConfigFile = null;
		if(StringUtil.isEmpty(m_bootstrapConfigFile)) {
			try {
				bootstrapConfigFile = new File(BootstrapConfigUtil.getTortenexWebInfDirectory(), "bootstrap.xml");
			} catch(CommandException e) {
				throw new CommandException("Unable to determine to location of the <server installation directory>/tomcat/webapps/tortenex/WEB-INF directory. Please specify a path to the bootstrap configuration file to create."); 
			}
		} else {
			bootstrapConfigFile = new File(m_bootstrapConfigFile);
		}
		
		String bootstrapConfigPath = bootstrapConfigFile.getAbsolutePath();
		
		// The canonical path is preferred for messages and for writing. If resolving it fails, the
		// absolute path is kept.
		try {
			bootstrapConfigPath = bootstrapConfigFile.getCanonicalPath();
		} catch(IOException e) {
			// canonical path not so important, just log and continue
			s_log.debug("Unable to determine the canonical path for " + bootstrapConfigPath, e);
		}

		// Stops with an error when the path names an existing directory or other non-regular file,
		// whatever the --force flag says.
		if(bootstrapConfigFile.exists() && !bootstrapConfigFile.isFile()) {
			throw new CommandException("The specified bootstrap configuration file " + bootstrapConfigPath + " already exists, but is not a normal file");
		}
		
		if(bootstrapConfigFile.isFile() && !m_force) {
			throw new CommandException("The specified bootstrap configuration file " + bootstrapConfigPath + " already exists. " + 
									   "Use the 'update-bootstrap' command to update the existing file, " + 
									   "or use the --force flag to overwrite the existing file (will create a new server node in the database)."); 
		}

		if (bootstrapConfigFile.isFile()) {
			s_log.debug("Creating a new bootstrap configuration file " + bootstrapConfigPath + " (overwriting existing file)");
		} else {
			s_log.debug("Creating a new bootstrap configuration file " + bootstrapConfigPath);
		}

		if (m_test) {
			System.err.println("The '--test' flag is deprecated and will be removed in a future release. The configuration is now always tested.");
		}
		
		// Example: on a host whose canonical name is Build01.example.org, the alias becomes that
		// name and is stored as build01.example.org.
		if(StringUtil.isEmpty(m_serverAlias)) {
			m_serverAlias = getDefaultServerAlias();
		}

		List<String> addresses = null;
		Guid nodeID = null;

		// In remote mode addresses and nodeID stay null. That is why the address printout below
		// and the server-id element in createBootstrapConfig are both guarded by the remote flag.
		if (!m_remoteMode) {
			addresses = getAddresses();
			// Tests the connection if a server node is created.
			// If a node is created the server section is
			// generated, otherwise not.
			nodeID = createServerNode(m_driverClass,
					                  m_databaseURL,
					                  m_username,
					                  m_password,
					                  m_kerberosLoginContextName,
					                  m_connectionProperties,
					                  addresses,
					                  m_siteName,
					                  m_encryptionPassword,
					                  m_forceEncryptionPassword);
		}

		createBootstrapConfigDescriptor(bootstrapConfigPath,
                						m_driverClass,
                						m_databaseURL,
                						m_username,
                						m_password,
                						m_kerberosLoginContextName,
                						m_connectionProperties,
                						m_enableConfigTool,
                						m_toolPassword,
                						m_serverAlias,
                						m_encryptionPassword,
                						nodeID,
                						// In remote mode no server node is created,
                						// so no server section is generated.
                						m_remoteMode);

		System.out.println("Successfully created the bootstrap configuration file " + bootstrapConfigPath);

		// Prints the addresses only when they were detected automatically rather than given with
		// -A.
		if (!m_remoteMode && m_addresses.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("The following addresses were automatically configured for the server:\n");
			for (String address : addresses)
				sb.append(address).append("\n");
			sb.append("To update the addresses please use the 'set-addresses' command.");
		
			System.out.println(sb.toString());
		}
		
	}
	
	/**
	 * @param filePath
	 *        the absolute file path to where to create the config
	 *        file.
	 * @param driverClass
	 *        name of the driver class.
	 * @param databaseURL
	 *        url to the database (not encrypted).
	 * @param username
	 *        username for the database connection (not encrypted).
	 * @param password
	 *        password for the database connection (not encrypted).
	 * @param kerberosLoginContextName
	 *        name of Kerberos login context.
	 * @param connectionProperties
	 *        a Map of name/value pairs; will be added as JDBC
	 *        connection properties.
	 * @param enableConfigTool
	 *        boolean indicating whether or not to enable access
	 *        to the configuration tool.
	 * @param toolPassword
	 *        password for config tool database connection (not
	 *        encrypted).
	 * @param serverAlias
	 *        alias (a.k.a "server name") used for this server in
	 *        multi-server installations.
	 * @param encryptionPassword
	 *        key used to encrypt credentials.
	 * @param nodeID
	 *        the node ID for the current server.
	 * @param remoteTool
	 *        whether the configuration tool is run remotely
	 */
	public static void createBootstrapConfigDescriptor(String filePath,
                                                       String driverClass,
                                                       String databaseURL,
                                                       String username,
                                                       String password,
                                                       String kerberosLoginContextName,
                                                       HashMap<String,String> connectionProperties,
                                                       boolean enableConfigTool,
                                                       String toolPassword,
                                                       String serverAlias,
                                                       String encryptionPassword,
                                                       Guid nodeID,
                                                       boolean remoteTool)
	throws CommandException {
		
		// Both stay null when no database password is given. The password elements are then built
		// from null values.
		String passwordForServer = null;
		String passwordForConfigTool = null;
		
		/*
		 * Create the encrypted version of the provided clear-text
		 * passwords. One for the server section and one for the
		 * configuration tool section.
		 */
		if (!StringUtil.isEmpty(password)) {
			
			try {
				// The server copy is encrypted with the default key only.
				passwordForServer = BootstrapConfigUtil.encryptCredential(password);
			}
			catch (ServerInitializationException | RuntimeException e) {
				throw new CommandException("Error encrypting database password", e);
			}
			
			// The config-tool copy is encrypted twice, first with the tool password and then with
			// the default key, so reading it back needs both.
			if (!StringUtil.isEmpty(toolPassword)) {
				try {
					// Encrypt with the tool key...
					String toolEncryptedPassword = BootstrapConfigUtil.encryptCredential(password, toolPassword);
					// ...and encrypt again with the default key
					passwordForConfigTool = BootstrapConfigUtil.encryptCredential(toolEncryptedPassword);
				}
				catch (ServerInitializationException | RuntimeException e) {
					throw new CommandException("Error encrypting database password", e);
				}
			}
		}
		
		String encryptedEncryptionPassword = null;
		if(!StringUtil.isEmpty(encryptionPassword)) {
			try {
				// Stores the encrypted form, so the encryption-password element in the file never
				// holds the clear text.
				encryptedEncryptionPassword = BootstrapConfigUtil.encryptCredential(encryptionPassword).toString();
			}
			catch (ServerInitializationException | RuntimeException e) {
				throw new CommandException("Error encrypting encryption password", e);
			}
		}
		
		Element connectionConfig = createBootstrapConfig(driverClass,
                                                         databaseURL,
                                                         username,
                                                         passwordForServer,
                                                         kerberosLoginContextName,
                                                         connectionProperties,
                                                         passwordForConfigTool,
                                                         serverAlias,
                                                         encryptedEncryptionPassword,
                                                         enableConfigTool,
                                                         nodeID,
                                                         remoteTool);
		
		// FileOutputStream truncates any existing file at this path, which is how --force
		// overwrites. The stream is closed in finally even when output fails.
		FileOutputStream os = null;
		
		XMLOutputter outputter = XMLUtil.createXMLOutputter();
		try {
			os = new FileOutputStream(filePath);
			outputter.output(connectionConfig, os);
		} catch (IOException e) {
			throw new CommandException("Error writing database connection configuration to output stream: " + e.getMessage(), e);
		}
		finally {
			StreamUtil.close(os);
		}
	}
	
	/**
	 * Create a server node for the server.
	 *
	 * @param driverClass
	 *            class name of the JDBC driver.
	 * @param databaseURL
	 *            URL to database.
	 * @param username
	 *            (optional) The username to use when connecting to the database.
	 * @param password
	 *            (optional) The password to use when connecting to the database.
     * @param kerberosLoginContextName
     *            The name of the Kerberos login context to use to get credentials.
	 * @param connectionProperties
	 *            a Map of name/value pairs; will be added as JDBC connection properties.
	 * @param addresses
	 *            the server addresses.
	 * @param siteName
	 *            name of the site to which the server node will be added. Can be null/empty if the database contains exactly one site.
	 * @param encryptionPassword
	 *            encryption password
	 * @param forceEncryptionPassword
	 *            true to proceed even if a mismatch in the encryption password is detected, false otherwise
	 * @return The server ID generated for the newly created node.
     * @throws CommandException in case of errors.
	 */
	private static Guid createServerNode(String driverClass,
			                             String databaseURL,
			                             String username,
			                             String password,
			                             String kerberosLoginContextName,
			                             HashMap<String,String> connectionProperties,
			                             List<String> addresses,
			                             String siteName,
			                             String encryptionPassword,
			                             boolean forceEncryptionPassword)
	throws CommandException {
		
		// Check up front if the driver class is on the class path
		// to give a nicer error message.
		try {
			// Checking the driver up front turns a missing driver into a plain message rather than
			// a failure inside the pooling data source.
			Class.forName(driverClass);
		} catch (ClassNotFoundException e) {
			s_log.debug("The specified JDBC driver class cannot be found on the classpath", e);
			throw new CommandException("The specified JDBC driver class cannot be found on the classpath");
		}
		
		Connection con = null;
		try {
			// The pool is built only for this one connection, which is closed in finally.
			PoolingDataSourceBuilder builder = PoolingDataSourceBuilder.createNew("bootstrap");
			
			builder.setDriverClass(driverClass);
			builder.setURL(databaseURL);
			builder.setUsername(username);
			builder.setPassword(password);
			builder.setKerberosLoginContextName(kerberosLoginContextName);
			
			// Copies the map into a Properties object because the builder takes JDBC Properties.
			if (connectionProperties != null) {
				Properties props = new Properties();
				for (Map.Entry<String,String> entry : connectionProperties.entrySet()) {
					props.setProperty(entry.getKey(), entry.getValue());
				}
				builder.setProperties(props);
			}
			
			PoolingDataSource dataSource = builder.build();
			dataSource.init();
			
			con = dataSource.getConnection();

			// Autocommit is turned off so that the canary write in validateConfiguration and both
			// node inserts are committed together by the single commit below. This method commits
			// none of them if an exception occurs first.
			con.setAutoCommit(false);
			
			validateConfiguration(con, encryptionPassword, forceEncryptionPassword, true);
			
			// The database type is derived from the driver class name, not from the open
			// connection.
			DatabaseType databaseType = DatabaseType.createFromDriverClass(driverClass);
			Guid nodeId = createServerNode(con, databaseType, addresses, siteName);
			
			con.commit();
			return nodeId;
		} catch (SQLException e) {
			throw new CommandException("Error connecting to the specified data source: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con);
		}
	}
	
	// Checks the database against this server build and the encryption password. It reads the
	// first row of SN_VERSION, requires its SCHEMA_VERSION to equal the build's required version
	// exactly, then checks ENCRYPTION_CANARY. It writes to the connection but never commits; the
	// caller must commit. The last flag changes only the wording of messages.
	public static void validateConfiguration(Connection con, String encryptionPassword, boolean forceEncryptionPassword, boolean executedFromBootstrapCommand) {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement("select * from SN_VERSION");
			rs = pst.executeQuery();
			// An empty SN_VERSION table means the schema was never installed, so there is nothing
			// to compare.
			if (!rs.next()) {
				String msg = "No product version available in the database.";
				s_log.error(msg);
				throw new CommandException(msg);
			}
			String databaseSchemaVersion = rs.getString("SCHEMA_VERSION");
			String requiredSchemaVersion = ServerVersion.getDatabaseSchemaVersion();
			// The versions are compared as exact strings, so any difference, even in formatting,
			// is rejected.
			if (!requiredSchemaVersion.equals(databaseSchemaVersion)) {
				throw new CommandException(String.format("The database schema version '%s' does not match the required '%s'.",
						                                 databaseSchemaVersion, requiredSchemaVersion));
			}
			
			String encryptionCanary = rs.getString("ENCRYPTION_CANARY");
			
			// The transform is built from the given encryption password and is used both to
			// decrypt the stored canary and to write a new one.
			CredentialTransform ct = CredentialTransformFactory.createDefaultCredentialTransform(encryptionPassword);
			// The query statement and result set are closed and nulled before the statement
			// variable is reused, so the finally block only closes what is still open.
			ConnectionUtil.close(pst, rs);
			pst = null;
			rs = null;
			// A null canary means no key was ever recorded. The canary is encrypted with the
			// current key and stored, and later runs are checked against it.
			if (encryptionCanary == null) {
				// Not stored before, write it.
				pst = con.prepareStatement("update SN_VERSION set ENCRYPTION_CANARY = ?");
				pst.setString(1, ct.encrypt("tortenex"));
				pst.executeUpdate();
			} else {
				// Already present, check that decryption works.
				String decryptedEncryptionCanary = ct.decrypt(encryptionCanary);
				// A canary that decrypts to anything other than "tortenex" was written with a
				// different key.
				if (!"tortenex".equals(decryptedEncryptionCanary)) {
					// The message separates two cases: no password given while a custom key is in
					// use, and a password given that does not match the current one.
					String message;
					if (encryptionPassword == null)
						message = "No encryption password given but a custom encryption key is currently in use. ";
					else
						message = "The given encryption password does not match the one currently in use. ";
						
					if (!forceEncryptionPassword)
						throw new CommandException(message
								+ "Please provide the current encryption password "
								+ (executedFromBootstrapCommand ? "using the --encryption-password argument " : "")
								+ "or change encryption password using the 'config-encryption' command");
					
					// Update the db with the given custom key.
					pst = con.prepareStatement("update SN_VERSION set ENCRYPTION_CANARY = ?");
					pst.setString(1, ct.encrypt("tortenex"));
					pst.executeUpdate();
					System.err.println(message+" Proceeding anyway "
							+ (executedFromBootstrapCommand ? "since the --force-encryption-password flag was given" : "")
							+ ". Please note that all existing stored secrets (data source passwords etc) will need to be reconfigured.");
				}
			}
		} catch (SQLInvalidAuthorizationSpecException e) {
			// This exception is a subclass of SQLException and is caught first, so bad credentials
			// get their own message.
			throw new CommandException("Invalid username/password", e);
		} catch (SQLException e) {
			throw new CommandException("Error connecting to the specified data source: " + e.getMessage(), e);
		} catch (CredentialTransformInitializationException e) {
			throw new CommandException("Unable to verify the encryption password: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(pst, rs);
		}
	}

	// Builds the root bootstrap element. The order of children is: server section unless remote,
	// config-tool section if enabled, then server-alias, server-id unless remote, and
	// encryption-password if present.
	private static Element createBootstrapConfig(String driverClass,
			                                     String databaseURL,
			                                     String username,
			                                     String passwordForServer,
			                                     String kerberosLoginContextName,
			                                     HashMap<String,String> connectionProperties,
			                                     String passwordForConfigTool,
			                                     String serverAlias,
			                                     String encryptionPassword,
			                                     boolean includeConfigToolSection,
			                                     Guid nodeID,
			                                     boolean remote) {
		
		Element bootstrap = new Element("bootstrap");
		
		// Only the server section carries the default-key password, and only the config-tool
		// section carries the double-encrypted one.
		if (!remote) {  // No server section when remote configuration is performed...
			Element server = new Element("server");
			addDatabaseConnectionElements(server, driverClass, databaseURL, username, passwordForServer, kerberosLoginContextName, connectionProperties);
			bootstrap.addContent(server);
		}

		if (includeConfigToolSection) {
			Element configTool = new Element("config-tool");
			addDatabaseConnectionElements(configTool, driverClass, databaseURL, username, passwordForConfigTool, kerberosLoginContextName, connectionProperties);
			bootstrap.addContent(configTool);
		}

		// Store the alias in lower case
		bootstrap.addContent(new Element("server-alias").setText(serverAlias.toLowerCase()));
		
		// nodeID is read only here and only when not remote. In remote mode it is null and must
		// not be reached.
		if (!remote) {
			bootstrap.addContent(new Element("server-id").setText(nodeID.toString()));
		}
		
		// Here encryptionPassword is already the encrypted form produced by
		// createBootstrapConfigDescriptor.
		if (!StringUtil.isEmpty(encryptionPassword))
			bootstrap.addContent(new Element("encryption-password").setText(encryptionPassword));
		

		return bootstrap;
	}
	
	// Both sections receive the same driver, URL, username, Kerberos context and properties. Only
	// the password passed in differs.
	private static void addDatabaseConnectionElements(Element element,
													  String driverClass,
													  String databaseURL,
													  String username,
													  String password,
													  String kerberosLoginContextName,
													  HashMap<String,String> connectionProperties) {
		element.addContent(new Element("driver-class").setText(driverClass));
		element.addContent(new Element("database-url").setText(databaseURL));
		element.addContent(new Element("username").setText(username));
		element.addContent(new Element("password").setText(password));
		// The Kerberos element is left out entirely when no login context name is given.
		if (!StringUtil.isEmpty(kerberosLoginContextName))
			element.addContent(new Element("kerberos-login-context").setText(kerberosLoginContextName));
		addConnectionProperties(element, connectionProperties);
	}
	
	// Example: the map {ssl=true} produces one connection-properties element holding one
	// connection-property, with key ssl and value true. An empty map adds nothing. Entries appear
	// in HashMap iteration order.
	private static void addConnectionProperties(Element element, HashMap<String,String> connectionProperties) {
		if (!CollectionUtil.isEmpty(connectionProperties)) {
			Element connectionPropertiesElement = new Element("connection-properties");
			element.addContent(connectionPropertiesElement);
			for (Map.Entry<String,String> entry : connectionProperties.entrySet()) {
				Element connectionPropertyElement = new Element("connection-property");
				connectionPropertiesElement.addContent(connectionPropertyElement);
				connectionPropertyElement.addContent(new Element("key").setText(entry.getKey()));
				connectionPropertyElement.addContent(new Element("value").setText(entry.getValue()));
			}
			
		}
	}

	// Uses the canonical, usually fully qualified, name of the local host as the default alias.
	private static String getDefaultServerAlias() throws CommandException {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			throw new CommandException("Unable to determine the current host name: " + e.getMessage(), e);
		}
	}

	// Generates a new Guid for the node and resolves its site. It inserts one NODES row with port
	// 0, primus-capable true and the site ID, then one NODE_SERVER_INFO row per address. It never
	// commits, so the caller's transaction decides whether the rows persist.
	public static Guid createServerNode(Connection con, DatabaseType databaseType,
			                            List<String> addresses, String siteName) {
		
		Guid serverID = new Guid();
		PreparedStatement pst = null;
		try {
			
			Site site;
			// With no site name, exactly one site must exist. Zero or several sites are rejected
			// rather than guessed.
			if (StringUtil.isEmpty(siteName)) {
				// Try to locate the default site
				List<Site> sites = SiteManager.getSites(con);
				if (sites.isEmpty())
					throw new CommandException("No sites found");
				
				if (sites.size() > 1)
					throw new CommandException("More than one site available, please specify the name of the site to which the server should belong");
				
				site = sites.get(0);
			} else {
				// Try to locate the specified site
				site = SiteManager.getSite(con, siteName);
				if (site == null)
					throw new CommandException("No site with name '" + siteName + "' found, please use the 'create-site' command to create it.");
			}
			
			pst = con.prepareStatement(
					  " insert into NODES (ID, PORT, PRIMUS_CAPABLE, SITE_ID) values (?, ?, ?, ?) "
			);
			pst.setString(1, serverID.toString());
			pst.setInt(2, 0);
			pst.setBoolean(3, true);
			pst.setString(4, site.getId().toString());
			pst.executeUpdate();

			ConnectionUtil.close(pst);
			pst = null;

			pst = con.prepareStatement(
					"insert into NODE_SERVER_INFO " +
					  "(NODE_ID, SERVERNAME, PRIORITY) " + 
					 "values (?, ?, ?)"
			);
			
			// Priorities follow list order starting at 1. For example, addresses [a, " b "] store
			// a with priority 1 and b, trimmed, with priority 2.
			int i = 1;
			for (String address : addresses) {
				pst.setString(1, serverID.toString());
				pst.setString(2, address.trim());
				pst.setInt(3, i);
				pst.executeUpdate();
				i++;
			}
				
		} catch (SQLException | SiteException e) {
			throw new CommandException("Unable to create the server node: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(pst);
		}

		return serverID;
	}
	
	// Explicit -A addresses win. They are returned as given once the verification accepts them.
	// Otherwise the local addresses are looked up, and an empty result fails the command.
	private List<String> getAddresses() {
		
		if (m_addresses.size() > 0) {
			
			s_log.debug("Using the configured server addresses: " + m_addresses);
			
			// Example: the list [host1, host2] is verified as the single string host1,host2.
			String addresses = m_addresses.stream().collect(Collectors.joining(","));
			
			BootstrapConfigUtil.verifyServerNames("BootstrapCommand", addresses);
			
			return m_addresses;
		}
		
		List<String> addresses = AddressUtil.lookupLocalAddresses();
		
		if (CollectionUtil.isEmpty(addresses))
			throw new CommandException("Unable to look up server addresses");
		
		s_log.debug("Using automatically determined server addresses: " + addresses);
		
		return addresses;
	}
}
