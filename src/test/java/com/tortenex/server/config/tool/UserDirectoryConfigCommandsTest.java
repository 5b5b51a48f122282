package com.tortenex.server.config.tool;

import static com.tortenex.server.config.tool.ToolCommands.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.FileConfigurationProvider;
import com.tortenex.server.jaas.config.JAASConfiguration;
import com.tortenex.server.jaas.ldap.LDAPUserPrincipal;
import com.tortenex.server.jaas.util.AutoCallbackHandler;
import com.tortenex.server.ldap.DomainNameStyle;
import com.tortenex.server.ldap.LdapConfigFactory;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.ProviderFactory;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.ldap.LdapDirectory;
import com.tortenex.server.userdir.ldap.LdapGroup;
import com.tortenex.server.userdir.ldap.LdapProvider;
import com.tortenex.server.userdir.ldap.LdapUser;
import com.tortenex.server.userdir.win.WindowsSynchronizer;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.test.TestDatabase;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The user directory, LDAP and JAAS configuration commands, parsed and run as the tool runs them,
 * against the stand-in database and the stand-in LDAP directory (stubs/ldap/directory.ldif).
 */
public class UserDirectoryConfigCommandsTest {

	/**
	 * Files created here stay for the whole class, so each test uses its own file names.
	 */
	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	private static TestDatabase s_db;
	private static InMemoryDirectoryServer s_ldap;
	/**
	 * The bootstrap path, set once the bootstrap file is written in start.
	 */
	private static String s_bootstrap;
	/**
	 * Built from the listener's actual port, which is only known after startListening.
	 */
	private static String s_ldapUrl;

	/** Runs a command that edits the configuration file. */
	private static String edit(File config, Class<? extends Runnable> command, String... args) throws Exception {
		// Builds {"-c", config, "-b", bootstrap, args...}. ToolCommands.run then puts the command
		// name in front.
		String[] line = new String[args.length + 4];
		line[0] = "-c";
		line[1] = config.getPath();
		line[2] = "-b";
		line[3] = s_bootstrap;
		System.arraycopy(args, 0, line, 4, args.length);
		return run(command, line);
	}

	/**
	 * Expects the edit to throw a CommandException with exactly this message. A command that
	 * succeeds fails the test through fail().
	 */
	private static void fails(String message, Class<? extends Runnable> command, File config, String... args) throws Exception {
		try {
			edit(config, command, args);
			fail();
		} catch (CommandException e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Writes a new default configuration file. It is not imported, so only commands that read the
	 * file see it, unless a test imports it itself.
	 */
	private static File newConfig(String name) throws Exception {
		File config = new File(s_dir.getRoot(), name);
		run(CreateDefaultConfigCommand.class, config.getPath());
		return config;
	}

	/**
	 * Adds the LDAP configuration ldap1, which points at the in-memory server. It binds as the DN
	 * and password registered in start and finds users by objectClass=person with their account
	 * name in uid.
	 */
	private static File ldapConfig(String name) throws Exception {
		File config = newConfig(name);
		edit(config, CreateLdapConfigCommand.class, "--id", "ldap1", "-t", "custom", "-s", s_ldapUrl, "-u", "cn=admin,dc=example,dc=com",
				"-p", "admin", "-n", "dc=example,dc=com", "--user-search-filter", "objectClass=person", "--user-name-attribute", "uid");
		return config;
	}

	@BeforeClass
	public static void start() throws Exception {
		s_db = TestDatabase.start();
		File bootstrap = new File(s_dir.getRoot(), "bootstrap.xml");
		run(BootstrapCommand.class, "-n", "-c", s_db.driverClass(), "-d", s_db.url(), "-u", s_db.user(), "-p", s_db.password(),
				"-t", "toolpass", "-e", "encpass", "-a", "testserver", bootstrap.getPath());
		s_bootstrap = bootstrap.getPath();

		// The base DN is the same one ldapConfig passes with -n.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Lets the bind DN and password that ldapConfig configures authenticate against the
		// in-memory server.
		config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "admin");
		// Port 0 lets the system pick a free port, which is read back into s_ldapUrl below.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		s_ldap = new InMemoryDirectoryServer(config);
		// The true argument clears the server before the entries are loaded. The path is resolved
		// against the working directory.
		s_ldap.importFromLDIF(true, "stubs/ldap/directory.ldif");
		s_ldap.startListening();
		s_ldapUrl = "ldap://127.0.0.1:" + s_ldap.getListenPort();
	}

	/**
	 * Shuts LDAP down first, closing its open connections, then closes the database.
	 */
	@AfterClass
	public static void stop() {
		if (s_ldap != null) {
			s_ldap.shutDown(true);
		}
		if (s_db != null) {
			s_db.close();
		}
	}

	@Test
	public void userDirectoryModeAndStyleAreConfigured() throws Exception {
		File config = newConfig("userdir.xml");
		// Sets the domain name style to netbios with -s and turns on collapsing external domains
		// with -C. The mode stays database.
		edit(config, ConfigUserDirectoryCommand.class, "-s", "netbios", "-C", "true");
		assertEquals("User Directory mode: database\nDomain name style: netbios\nCollapsing external domains: true\n",
				edit(config, ListUserDirectoryConfigCommand.class));
		// Switching to LDAP mode is refused while no LDAP configuration is active.
		fails("Cannot set the User Directory mode to LDAP, because the current LDAP User Directory mode is not configured",
				SetUserDirectoryModeCommand.class, config, "-m", "ldap");
		// An unknown mode is refused with its text quoted. The next check shows that neither
		// failure changed the mode.
		fails("Invalid User Directory mode argument: bogus", SetUserDirectoryModeCommand.class, config, "-m", "bogus");
		assertEquals("User Directory mode: database\n", edit(config, ListUserDirectoryModeCommand.class));
	}

	@Test
	public void ldapConfigurationIsCreatedUpdatedAndRemoved() throws Exception {
		File config = ldapConfig("ldap.xml");
		edit(config, UpdateLdapConfigCommand.class, "--id", "ldap1", "--user-display-name-attribute", "cn");
		// Adds group synchronization to ldap1: group names from cn, groups found by
		// objectClass=groupOfNames, members read from member, and only the group engineers.
		edit(config, ConfigLdapGroupSyncCommand.class, "--id", "ldap1", "--group-name-attribute", "cn", "--group-search-filter",
				"objectClass=groupOfNames", "--member-attribute", "member", "--group-names", "engineers");
		// Prints ldap1 as XML. The assertion checks that the server, the later display-name
		// setting and the group settings all ended up in the file.
		String xml = edit(config, ListLdapConfigsCommand.class, "--xml", "ldap1");
		assertTrue(xml, xml.contains("<server>" + s_ldapUrl + "</server>") && xml.contains("<display-name-attribute>cn</display-name-attribute>")
				&& xml.contains("<member-attribute>member</member-attribute>") && xml.contains("<name>engineers</name>"));

		edit(config, ConfigLdapUserDirectoryCommand.class, "-l", "ldap1");
		assertEquals("Active LDAP User Directory Configurations:\n  ldap1\n", edit(config, ListLdapUserDirectoryConfigCommand.class));
		edit(config, SetUserDirectoryModeCommand.class, "-m", "ldap");
		assertTrue(edit(config, ListUserDirectoryConfigCommand.class).startsWith("User Directory mode: ldap\n"));

		// Removing an id that does not exist is refused. Removing ldap1 then leaves no
		// configurations.
		fails("Cannot remove LDAP configuration nosuch, because it does not exist", RemoveLdapConfigsCommand.class, config, "nosuch");
		edit(config, RemoveLdapConfigsCommand.class, "ldap1");
		assertEquals("No LDAP configurations found\n", edit(config, ListLdapConfigsCommand.class));
	}

	@Test
	public void windowsUserDirectoryIsConfigured() throws Exception {
		File config = newConfig("windows.xml");
		// The comma-separated -d value becomes two quoted domains, and -t is shown as the
		// synchronization sleep time. The status is Inactive because the mode is still database.
		edit(config, ConfigWindowsUserDirectoryCommand.class, "-d", "CORP,SALES", "-t", "30");
		assertEquals("Domains: 'CORP', 'SALES'\nSynchronization sleep time: 30\nStatus: Inactive\n",
				edit(config, ListWindowsUserDirectoryConfigCommand.class));
	}

	@Test
	public void jaasConfigurationIsImportedTestedAndRemoved() throws Exception {
		File config = newConfig("jaas.xml");
		File jaas = s_dir.newFile("jaas.conf");
		// A JAAS file with one application, Test, that uses the database login module.
		Files.write(jaas.toPath(), "Test {\n  com.tortenex.server.jaas.dblogin.DBLoginModule required;\n};\n".getBytes(StandardCharsets.UTF_8));
		edit(config, JaasImportConfigCommand.class, "-j", jaas.getPath());
		assertTrue(edit(config, JaasListConfigsCommand.class, "Test").contains("com.tortenex.server.jaas.dblogin.DBLoginModule"));

		// Imported under the name "jaas" so that the validate command, which reads the database,
		// sees the Test application. alice is created after the import.
		run(ImportCommand.class, "-b", s_bootstrap, "-t", "toolpass", "-c", "jaas", config.getPath());
		run(CreateUserCommand.class, "-b", s_bootstrap, "-t", "toolpass", "-u", "alice", "-p", "secret");
		assertEquals("Successfully logged in as alice\n",
				run(JaasValidateConfigCommand.class, "-b", s_bootstrap, "-t", "toolpass", "-j", "Test", "-u", "alice", "-p", "secret"));
		try {
			// A wrong password makes validation throw, with the login module's message behind
			// "Login failed: ".
			run(JaasValidateConfigCommand.class, "-b", s_bootstrap, "-t", "toolpass", "-j", "Test", "-u", "alice", "-p", "wrong");
			fail();
		} catch (CommandException e) {
			assertEquals("Login failed: Failed to authenticate user", e.getMessage());
		}

		edit(config, JaasRemoveConfigCommand.class, "-n", "Test");
		// A second removal of the same application is refused.
		fails("The specified JAAS application configuration does not exist: Test", JaasRemoveConfigCommand.class, config, "-n", "Test");
	}

	@Test
	public void ldapUserLogsInThroughTheLdapLoginModule() throws Exception {
		File config = ldapConfig("ldaplogin.xml");
		File jaas = s_dir.newFile("ldap.conf");
		// The application LdapTest uses the LDAP login module, and its ldapConfig option names the
		// configuration ldap1 that ldapConfig added.
		Files.write(jaas.toPath(), "LdapTest {\n  com.tortenex.server.jaas.ldap.LDAPLoginModule required\n    ldapConfig=\"ldap1\";\n};\n"
				.getBytes(StandardCharsets.UTF_8));
		edit(config, JaasImportConfigCommand.class, "-j", jaas.getPath());

		// Basic authentication through the imported application, and the beans that the server's context gives the login module
		ConfigurationPropertiesImpl configProps = new ConfigurationPropertiesImpl(new FileConfigurationProvider(config));
		// Sets the basic-authentication JAAS application in the properties built from the file.
		configProps.setProperty("security.basic.jaas-config", "LdapTest");
		StandAloneApplicationContext context = StandAloneApplicationContext.initialize();
		context.addBean("configurationProperties", configProps);
		LdapConfigFactory ldapConfigFactory = new LdapConfigFactory(configProps);
		context.addBean("ldapConfigFactory", ldapConfigFactory);
		DataSourceManager dataSourceManager = new DataSourceManager(new File(s_bootstrap));
		ProviderFactory providerFactory = new ProviderFactory(configProps, dataSourceManager, ldapConfigFactory);
		// The user directory is built with a database provider from the factory and the other
		// arguments left null.
		UserDirectoryImpl userDirectory = new UserDirectoryImpl(configProps, providerFactory.createDatabaseProvider(), null, providerFactory, null);
		context.addBean("userDirectory", userDirectory);
		// This JAASConfiguration is passed to each LoginContext, so the JVM-wide login
		// configuration is not consulted.
		JAASConfiguration jaasConfig = configProps.getValue("security.jaas", JAASConfiguration.class);
		try {
			LoginContext login = new LoginContext("LdapTest", null, new AutoCallbackHandler("bob", "bob123"), jaasConfig);
			login.login();
			// A successful login leaves an LDAPUserPrincipal on the subject, named bob, with the
			// domain example.com.
			LDAPUserPrincipal principal = login.getSubject().getPrincipals(LDAPUserPrincipal.class).iterator().next();
			assertEquals("bob", principal.getName());
			assertEquals("example.com", principal.getDomainName());
			try {
				// The same user with a wrong password makes login() throw LoginException with the
				// module's message.
				new LoginContext("LdapTest", null, new AutoCallbackHandler("bob", "wrong"), jaasConfig).login();
				fail();
			} catch (LoginException e) {
				assertEquals("Failed to authenticate user", e.getMessage());
			}
		} finally {
			// Releases the user directory before the data source manager that its providers were
			// built on.
			userDirectory.destroy();
			dataSourceManager.destroy();
		}
	}

	@Test
	public void ldapDirectoryIsSynchronizedIntoTheDatabase() throws Exception {
		File config = ldapConfig("ldapsync.xml");
		// Configures group synchronization like the previous LDAP test, adding
		// "--supports-member-of false".
		edit(config, ConfigLdapGroupSyncCommand.class, "--id", "ldap1", "--group-name-attribute", "cn", "--group-search-filter",
				"objectClass=groupOfNames", "--member-attribute", "member", "--group-names", "engineers", "--supports-member-of", "false");
		edit(config, ConfigLdapUserDirectoryCommand.class, "-l", "ldap1");
		// Switches the file's mode to ldap through ConfigUserDirectoryCommand, unlike the
		// SetUserDirectoryModeCommand used earlier.
		edit(config, ConfigUserDirectoryCommand.class, "-m", "ldap");

		// The user directory in LDAP mode, as the server builds it (without its scheduled synchronizer)
		ConfigurationPropertiesImpl configProps = new ConfigurationPropertiesImpl(new FileConfigurationProvider(config));
		DataSourceManager dataSourceManager = new DataSourceManager(new File(s_bootstrap));
		LdapConfigFactory ldapConfigFactory = new LdapConfigFactory(configProps);
		ProviderFactory providerFactory = new ProviderFactory(configProps, dataSourceManager, ldapConfigFactory);
		UserDirectoryImpl userDirectory = new UserDirectoryImpl(configProps, providerFactory.createDatabaseProvider(), null, providerFactory, null);
		try {
			// Loads the whole directory through the first context factory. ldap1 is the only
			// configuration here.
			LdapProvider ldapProvider = userDirectory.getLdapProvider();
			LdapDirectory directory = ldapProvider.loadDirectory(ldapProvider.getContextFactories().get(0));
			List<String> users = new ArrayList<>();
			for (LdapUser user : directory.getUserPrincipals()) {
				users.add(user.getAccountName() + " " + user.getDisplayName());
			}
			Collections.sort(users);
			assertEquals(Arrays.asList("alice Alice Adams", "bob Bob Brown"), users);
			// Only engineers is named in --group-names, so the map's first key is checked, and it
			// must hold two members.
			LdapGroup group = directory.getGroupPrincipalMap().keySet().iterator().next();
			assertEquals("engineers", group.getAccountName());
			assertEquals(2, directory.getGroupPrincipalMap().get(group).size());

			// Stored through the SQL Server provider's #temp tables
			userDirectory.getDatabaseProvider().updateLdapDirectory(directory);
			GroupPrincipalImpl engineers = userDirectory.getGroupPrincipal("engineers", "example.com");
			List<String> members = new ArrayList<>();
			for (TortenexPrincipalImpl member : userDirectory.getMembers(engineers)) {
				members.add(member.getName());
			}
			Collections.sort(members);
			assertEquals(Arrays.asList("alice", "bob"), members);
			// Right after the first synchronization, bob is stored as enabled.
			assertTrue(userDirectory.getDatabaseProvider().getUserPrincipal("bob", "example.com").isEnabled());

			// The next synchronization disables a user that left the directory
			directory.getUserPrincipals().removeIf(user -> user.getAccountName().equals("bob"));
			// The same directory object, now without bob, is written again. bob is still found
			// afterwards but disabled, not deleted.
			userDirectory.getDatabaseProvider().updateLdapDirectory(directory);
			assertFalse(userDirectory.getDatabaseProvider().getUserPrincipal("bob", "example.com").isEnabled());
		} finally {
			userDirectory.destroy();
			dataSourceManager.destroy();
		}
	}

	@Test
	public void windowsAccountsAreSynchronizedIntoTheDatabase() throws Exception {
		File config = newConfig("windowssync.xml");
		// One Windows domain, CORP.
		edit(config, ConfigWindowsUserDirectoryCommand.class, "-d", "CORP");
		// Windows mode with the netbios style, so accounts are stored under the domain CORP.
		edit(config, ConfigUserDirectoryCommand.class, "-m", "windows", "-s", "netbios");
		File accounts = s_dir.newFile("accounts.properties");
		// One account per line, as DOMAIN\name=password. The Java escape gives a single backslash
		// in the file.
		Files.write(accounts.toPath(), "CORP\\carl=pw1\nCORP\\dora=pw2\n".getBytes(StandardCharsets.UTF_8));
		// Set before the user directory is built, and cleared in finally so that the property does
		// not reach later tests in the same process.
		System.setProperty("winhost.accounts", accounts.getPath());

		// The user directory in Windows mode, as the server builds it (without its scheduled synchronizer)
		ConfigurationPropertiesImpl configProps = new ConfigurationPropertiesImpl(new FileConfigurationProvider(config));
		DataSourceManager dataSourceManager = new DataSourceManager(new File(s_bootstrap));
		ProviderFactory providerFactory = new ProviderFactory(configProps, dataSourceManager, new LdapConfigFactory(configProps));
		UserDirectoryImpl userDirectory = new UserDirectoryImpl(configProps, providerFactory.createDatabaseProvider(), null, providerFactory, null);
		try {
			// Runs one synchronization pass directly, from the Windows provider into the database
			// provider.
			WindowsSynchronizer.synchronize(userDirectory.getWindowsProvider(), userDirectory.getDatabaseProvider());
			assertTrue(userDirectory.getDatabaseProvider().getUserPrincipal("dora", "CORP").isEnabled());

			// dora is removed from the accounts file. After the next pass carl stays enabled and
			// dora is disabled rather than removed.
			Files.write(accounts.toPath(), "CORP\\carl=pw1\n".getBytes(StandardCharsets.UTF_8));
			WindowsSynchronizer.synchronize(userDirectory.getWindowsProvider(), userDirectory.getDatabaseProvider());
			assertTrue(userDirectory.getDatabaseProvider().getUserPrincipal("carl", "CORP").isEnabled());
			assertFalse(userDirectory.getDatabaseProvider().getUserPrincipal("dora", "CORP").isEnabled());
		} finally {
			System.clearProperty("winhost.accounts");
			// The style is kept for the whole process; the LDAP tests expect the default
			LdapDomainName.setDomainNameStyle(DomainNameStyle.DNS);
			// Destroyed in the same order as in the LDAP tests: the user directory first, then the
			// data source manager.
			userDirectory.destroy();
			dataSourceManager.destroy();
		}
	}
}
