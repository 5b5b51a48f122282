/*
 * Configures the action log through its three commands with ToolCommands.run, then reads the file
 * back through ActionLogConfigFactory, the way the server does, to check each setting. The
 * bootstrap file from the class setup gives the commands their encryption settings; each test
 * creates its own default configuration file. The database logger command needs the general action
 * logger to be configured first, so the tests run ConfigActionLoggerCommand before
 * ConfigActionDatabaseLoggerCommand, and the last test checks that the reverse order is refused
 * without touching the file.
 */
package com.tortenex.server.config.tool;

import static com.tortenex.server.config.tool.ToolCommands.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.tortenex.server.actionlog.ActionLogConfigFactory;
import com.tortenex.server.actionlog.ActionLoggerConf;
import com.tortenex.server.actionlog.db.ActionDBLoggerConf;
import com.tortenex.server.actionlog.ws.ActionWSLoggerConf;
import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.FileConfigurationProvider;
import com.tortenex.test.TestDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The action log commands, parsed and run as the tool runs them, and their result read back the
 * way the server reads it.
 */
public class ConfigActionLogCommandsTest {

	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	private static TestDatabase s_db;
	private static File s_bootstrap;

	private static File createDefaultConfig(String name) throws Exception {
		File file = new File(s_dir.getRoot(), name);
		run(CreateDefaultConfigCommand.class, file.getPath());
		return file;
	}

	@BeforeClass
	public static void bootstrap() throws Exception {
		// Only the bootstrap file is made here; no configuration is imported, since these tests
		// work on files.
		s_db = TestDatabase.start();
		s_bootstrap = new File(s_dir.getRoot(), "bootstrap.xml");
		run(BootstrapCommand.class, "-n", "-c", s_db.driverClass(), "-d", s_db.url(), "-u", s_db.user(), "-p", s_db.password(),
				"-t", "toolpass", "-e", "encpass", "-a", "testserver", s_bootstrap.getPath());
	}

	@AfterClass
	public static void stopDatabase() {
		if (s_db != null) {
			s_db.close();
		}
	}

	@Test
	public void configuredActionLogIsReadByTheServer() throws Exception {
		File config = createDefaultConfig("actionlog.xml");
		String c = config.getPath();
		String b = s_bootstrap.getPath();

		// Turns on all categories, file and database logging, which the database logger command
		// below needs.
		run(ConfigActionLoggerCommand.class, "-c", c, "-b", b, "--categories=all", "--file-logging-enabled=true",
				"--database-logging-enabled=true", "--monitoring-period=120");
		run(ConfigActionDatabaseLoggerCommand.class, "-c", c, "-b", b, "--driver-class=" + s_db.driverClass(), "-d", s_db.url(),
				"-u", s_db.user(), "-p", s_db.password(), "--pruning-period=24");
		// The allowed hosts are a regular expression, so the dots are escaped to match them
		// literally.
		run(ConfigActionLogWebServiceCommand.class, "-c", c, "-b", b, "--categories=library,login", "--allowedHosts=127\\.0\\.0\\.1");

		ActionLogConfigFactory factory = new ActionLogConfigFactory(new ConfigurationPropertiesImpl(new FileConfigurationProvider(config)));
		ActionLoggerConf logger = factory.getActionLoggerConfig();
		assertEquals(Boolean.TRUE, logger.isAllCategoriesEnabled());
		assertEquals(Boolean.TRUE, logger.isFileLoggerEnabled());
		assertEquals(Boolean.TRUE, logger.isDatabaseLoggerEnabled());
		assertEquals(Integer.valueOf(120), logger.getMonitoringCommitPeriod());
		ActionDBLoggerConf db = factory.getActionDBLoggerConf();
		// The database URL comes back as given, while the password check below shows it is not
		// stored in clear text.
		assertEquals(s_db.url(), db.getDataSourceConfiguration().getDatabaseURL());
		// stored encrypted, decrypted by the factory
		assertFalse(new String(Files.readAllBytes(config.toPath()), "UTF-8").contains("<password>" + s_db.password() + "<"));
		assertEquals(s_db.password(), db.getDataSourceConfiguration().getPassword());
		assertEquals(Integer.valueOf(24), db.getPruningPeriod());
		ActionWSLoggerConf ws = factory.getActionWSLoggerConfig();
		// Copied into a TreeSet, so the check does not depend on the order the categories come
		// back in.
		assertArrayEquals(new String[] { "library", "login" }, new TreeSet<>(ws.getAllowedCategories()).toArray());
		assertEquals("127\\.0\\.0\\.1", ws.getAllowedHostIPRegexp());
	}

	@Test
	public void settingGivenAloneIsSaved() throws Exception {
		String c = createDefaultConfig("alone.xml").getPath();
		String b = s_bootstrap.getPath();
		run(ConfigActionLoggerCommand.class, "-c", c, "-b", b, "--database-logging-enabled=true");
		// Runs after database logging was enabled, since the database logger command refuses to
		// run before the action logger is configured.
		run(ConfigActionDatabaseLoggerCommand.class, "-c", c, "-b", b, "--driver-class=" + s_db.driverClass(), "-d", s_db.url(),
				"-u", s_db.user(), "-p", s_db.password());

		// Each of these two runs gives one option only, and the test checks that this single value
		// is stored.
		run(ConfigActionLoggerCommand.class, "-c", c, "-b", b, "--monitoring-period=90");
		run(ConfigActionDatabaseLoggerCommand.class, "-c", c, "-b", b, "--batch-size=50");

		ActionLogConfigFactory factory = new ActionLogConfigFactory(new ConfigurationPropertiesImpl(new FileConfigurationProvider(new File(c))));
		assertEquals(Integer.valueOf(90), factory.getActionLoggerConfig().getMonitoringCommitPeriod());
		assertEquals(Integer.valueOf(50), factory.getActionDBLoggerConf().getBatchSize());
	}

	@Test
	public void databaseLoggerNeedsTheActionLoggerFirst() throws Exception {
		File config = createDefaultConfig("fresh.xml");
		// Bytes saved so the end of the test can show that the refused command changed nothing.
		byte[] before = Files.readAllBytes(config.toPath());

		try {
			run(ConfigActionDatabaseLoggerCommand.class, "-c", config.getPath(), "-b", s_bootstrap.getPath(), "-d", s_db.url());
			fail();
		} catch (CommandException e) {
			assertEquals("Please run the config-action-logger command before running this command.", e.getMessage());
		}
		assertArrayEquals(before, Files.readAllBytes(config.toPath()));
	}
}
