/*
 * Runs the JMX configuration and JMX user commands through ToolCommands.run, then checks the
 * result in the configuration file or directly in the JMX_USERS table. Class setup starts a
 * TestDatabase, writes a bootstrap file and imports a default configuration, so the user commands
 * find the database, and all tests share that database. jmxUser reads a user's row over a plain
 * JDBC connection, so its checks don't go through the commands under test.
 */
package com.tortenex.server.config.tool;

import static com.tortenex.server.config.tool.ToolCommands.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.FileConfigurationProvider;
import com.tortenex.server.monitoring.JmxRmiConfiguration;
import com.tortenex.server.security.PasswordUtil;
import com.tortenex.test.TestDatabase;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JMX commands, parsed and run as the tool runs them, against the stand-in database.
 */
public class JmxCommandsTest {

	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	private static TestDatabase s_db;
	private static File s_bootstrap;

	/** The JMX_USERS row of a user: its access level and password hash, or null. */
	private static String[] jmxUser(String name) throws Exception {
		// The connection and statement are both closed on leaving, as is the result set below.
		try (Connection con = s_db.connection();
				PreparedStatement pst = con.prepareStatement("select ACCESS_LEVEL, PASSWORD_HASH from JMX_USERS where USER_NAME = ?")) {
			pst.setString(1, name);
			try (ResultSet rs = pst.executeQuery()) {
				// At most one row is read; null tells the caller the user is absent.
				return rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : null;
			}
		}
	}

	@BeforeClass
	public static void bootstrap() throws Exception {
		s_db = TestDatabase.start();
		s_bootstrap = new File(s_dir.getRoot(), "bootstrap.xml");
		run(BootstrapCommand.class, "-n", "-c", s_db.driverClass(), "-d", s_db.url(), "-u", s_db.user(), "-p", s_db.password(),
				"-t", "toolpass", "-e", "encpass", "-a", "testserver", s_bootstrap.getPath());
		File config = new File(s_dir.getRoot(), "configuration.xml");
		run(CreateDefaultConfigCommand.class, config.getPath());
		// Imports the configuration before any user command runs against the database.
		run(ImportCommand.class, "-b", s_bootstrap.getPath(), "-t", "toolpass", "-c", "initial", config.getPath());
	}

	@AfterClass
	public static void stopDatabase() {
		if (s_db != null) {
			s_db.close();
		}
	}

	@Test
	public void configuredJmxConnectorIsReadByTheServer() throws Exception {
		File config = new File(s_dir.getRoot(), "jmx.xml");
		run(CreateDefaultConfigCommand.class, config.getPath());
		// -R and -p set the registry and connector ports that the asserts read back.
		run(ConfigJmxCommand.class, "-c", config.getPath(), "-b", s_bootstrap.getPath(), "-e", "true", "-R", "11099", "-p", "11100",
				"-A", "false");

		// Read as the server would read it, by binding the jmx.rmi key to JmxRmiConfiguration.
		JmxRmiConfiguration rmi = new ConfigurationPropertiesImpl(new FileConfigurationProvider(config)).getValue("jmx.rmi",
				JmxRmiConfiguration.class);
		assertTrue(rmi.getEnabled());
		assertEquals(11099, rmi.getRegistryPort());
		assertEquals(11100, rmi.getConnectorPort());
		assertFalse(rmi.getAuthorizationEnabled());
		// Authentication and the JAAS config name were not set on the command line above, yet both
		// are asserted.
		assertTrue(rmi.getAuthenticationEnabled());
		assertEquals("TortenexJmx", rmi.getJaasConfig());
	}

	@Test
	public void createdJmxUserHasAHashedPasswordAndIsDeleted() throws Exception {
		String[] b = { "-b", s_bootstrap.getPath(), "-t", "toolpass" };
		// The access level is given as RW and stored as rw.
		run(JmxCreateUserCommand.class, b[0], b[1], b[2], b[3], "-u", "monitor", "-p", "secret", "-l", "RW");
		String[] row = jmxUser("monitor");
		assertEquals("rw", row[0]);
		// The stored hash accepts the given password and rejects another one, so the column does
		// not hold the plain password.
		assertTrue(PasswordUtil.validatePassword("secret", row[1]));
		assertFalse(PasswordUtil.validatePassword("other", row[1]));
		// Only checked to run without a CommandException.
		run(JmxListUsersCommand.class, b);

		run(JmxDeleteUserCommand.class, b[0], b[1], b[2], b[3], "-u", "monitor");
		assertEquals(null, jmxUser("monitor"));
		try {
			// Deleting a user who is already gone fails.
			run(JmxDeleteUserCommand.class, b[0], b[1], b[2], b[3], "-u", "monitor");
			fail();
		} catch (CommandException e) {
			assertEquals("No JMX user with user name 'monitor' found", e.getMessage());
		}
	}

	@Test
	public void secondUserOfTheSameNameIsReportedAsExisting() throws Exception {
		// the database's duplicate key error reaches the command with SQL Server's number (2627)
		run(JmxCreateUserCommand.class, "-b", s_bootstrap.getPath(), "-t", "toolpass", "-u", "twice", "-p", "secret", "-l", "r");
		try {
			// Same name with another password: the duplicate is refused.
			run(JmxCreateUserCommand.class, "-b", s_bootstrap.getPath(), "-t", "toolpass", "-u", "twice", "-p", "other", "-l", "r");
			fail();
		} catch (CommandException e) {
			assertEquals("Unable to create the JMX user: The user already exists.", e.getMessage());
		}
	}

	@Test
	public void unknownAccessLevelIsRefused() throws Exception {
		try {
			// admin is not a known access level.
			run(JmxCreateUserCommand.class, "-b", s_bootstrap.getPath(), "-t", "toolpass", "-u", "root", "-p", "secret", "-l", "admin");
			fail();
		} catch (CommandException e) {
			assertEquals("Unable to create the JMX user. Unknown access level: admin", e.getMessage());
		}
		// The refused create left no row.
		assertEquals(null, jmxUser("root"));
	}
}
