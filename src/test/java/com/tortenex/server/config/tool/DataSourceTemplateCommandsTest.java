/*
 * Runs the data source template, join database, data access and restart policy commands through
 * the tool's own CommandLineParser against throwaway configuration files, then reads each file
 * back with ConfigurationPropertiesImpl to check what was written. Class setup starts a
 * TestDatabase and writes one bootstrap file, and every command line built by on points at that
 * file, so bootstrap must run before any test. Each test creates its own default configuration
 * under a distinct file name in the shared temporary folder, so no test sees another's templates.
 * Failures are checked by the exact text of the CommandException message.
 */
package com.tortenex.server.config.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.FileConfigurationProvider;
import com.tortenex.server.util.sql.DataSourceTemplate;
import com.tortenex.test.TestDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data source template, join database and data access commands, parsed and run as the tool runs
 * them on a server configuration file, and their result read back from the file.
 */
public class DataSourceTemplateCommandsTest {

	/**
	 * One temporary folder serves the whole class. It holds the bootstrap file, each test's
	 * configuration and the template definitions, and it is removed after all tests.
	 */
	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	/**
	 * Set in bootstrap and closed in stopDatabase. Its driver class goes into both the bootstrap
	 * file and every template definition.
	 */
	private static TestDatabase s_db;
	private static File s_bootstrap;

	/** Parses the arguments as the tool does (after the command name) and runs the command. */
	private static <T extends Runnable> T run(Class<T> command, String... args) throws Exception {
		// The parser is given a whole line with the command's simple class name first, so
		// run(DstListCommand.class, "-c", "a.xml") parses {"DstListCommand", "-c", "a.xml"}.
		String[] line = new String[args.length + 1];
		line[0] = command.getSimpleName();
		System.arraycopy(args, 0, line, 1, args.length);
		// The parsed instance is returned after it has run, so callers such as the list test can
		// read its result.
		T parsed = new CommandLineParser<>(command).parse(line);
		parsed.run();
		return parsed;
	}

	private static String[] on(File config, String... args) {
		// Prefixes the configuration file and the class's bootstrap file, making the array four
		// slots longer than args: on(f, "-n", "One") gives {"-c", f, "-b", bootstrap, "-n",
		// "One"}. s_bootstrap must already be set.
		String[] all = new String[args.length + 4];
		all[0] = "-c";
		all[1] = config.getPath();
		all[2] = "-b";
		all[3] = s_bootstrap.getPath();
		System.arraycopy(args, 0, all, 4, args.length);
		return all;
	}

	private static File createDefaultConfig(String name) throws Exception {
		File file = new File(s_dir.getRoot(), name);
		// The file is written by the tool's own create command, so each test starts from the same
		// default content.
		run(CreateDefaultConfigCommand.class, file.getPath());
		return file;
	}

	/** A template definition of the stand-in database's driver. */
	private static File definition(String name, String typeName) throws Exception {
		File file = new File(s_dir.getRoot(), name);
		// The angle brackets of the URL pattern's placeholders are escaped so they stay text
		// inside the XML element. The driver class comes from the running database.
		Files.write(file.toPath(), ("<jdbc-type-settings><type-name>" + typeName + "</type-name><driver>" + s_db.driverClass()
				+ "</driver><connection-url-pattern>jdbc:tibcosoftwareinc:sqlserver://&lt;host&gt;:&lt;port&gt;</connection-url-pattern>"
				+ "</jdbc-type-settings>").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static List<DataSourceTemplate> templates(File config) throws Exception {
		// Reads the templates from the file directly rather than through the list command, so
		// these checks don't depend on the command under test.
		return new ConfigurationPropertiesImpl(new FileConfigurationProvider(config))
				.getValues("data-source-templates.data-source-template", DataSourceTemplate.class);
	}

	private static ConfigurationPropertiesImpl read(File config) throws Exception {
		return new ConfigurationPropertiesImpl(new FileConfigurationProvider(config));
	}

	private static void assertFails(String message, Class<? extends Runnable> command, String... args) throws Exception {
		try {
			// fail throws an AssertionError, not a CommandException, so a command that succeeds
			// makes the test fail instead of being caught below.
			run(command, args);
			fail("expected: " + message);
		} catch (CommandException e) {
			// The message must match exactly, including its trailing punctuation.
			assertEquals(message, e.getMessage());
		}
	}

	@BeforeClass
	public static void bootstrap() throws Exception {
		// Started before the bootstrap file is written, since that file takes its driver, URL,
		// user and password from the database.
		s_db = TestDatabase.start();
		s_bootstrap = new File(s_dir.getRoot(), "bootstrap.xml");
		run(BootstrapCommand.class, "-n", "-c", s_db.driverClass(), "-d", s_db.url(), "-u", s_db.user(), "-p", s_db.password(),
				"-t", "toolpass", "-e", "encpass", "-a", "testserver", s_bootstrap.getPath());
	}

	@AfterClass
	public static void stopDatabase() {
		// Null when start threw, and then there is nothing to close.
		if (s_db != null) {
			s_db.close();
		}
	}

	@Test
	public void addedTemplateIsListedWithItsTypeName() throws Exception {
		File config = createDefaultConfig("add.xml");
		// The type name inside the definition, not the file name, is what the list later reports
		// as the template's type.
		run(DstAddCommand.class, on(config, "-n", "Stand-in", "-e", "true", definition("add-def.xml", "mssql").getPath()));

		// DstListCommand keeps its templates as a result, which is read here through the instance
		// that run returns.
		List<DataSourceTemplate> templates = run(DstListCommand.class, on(config)).getResult();
		assertEquals(1, templates.size());
		assertEquals("Stand-in", templates.get(0).getName());
		assertEquals("mssql", templates.get(0).getTypeName());
		assertTrue(templates.get(0).isEnabled());
	}

	@Test
	public void templateNamesAndTypeNamesAreUnique() throws Exception {
		File config = createDefaultConfig("unique.xml");
		run(DstAddCommand.class, on(config, "-n", "One", definition("unique-def.xml", "mssql").getPath()));

		// These two adds test the clashes one at a time: first the same name with a new type name,
		// then a new name with the same type name. Each is refused on its own.
		assertFails("A data source template with the given name 'One' already exists.", DstAddCommand.class,
				on(config, "-n", "One", definition("unique-def2.xml", "other").getPath()));
		assertFails("A data source template with the given type name 'mssql' already exists.", DstAddCommand.class,
				on(config, "-n", "Two", definition("unique-def3.xml", "mssql").getPath()));
		// Both refused adds left the file with only the first template.
		assertEquals(1, templates(config).size());
	}

	@Test
	public void modifiedTemplateIsRenamedAndEnabled() throws Exception {
		File config = createDefaultConfig("modify.xml");
		run(DstAddCommand.class, on(config, "-n", "Old", definition("modify-def.xml", "mssql").getPath()));
		// -n picks the template by its current name and -r gives its new name.
		run(DstModifyCommand.class, on(config, "-n", "Old", "-r", "New", "-e", "true"));

		List<DataSourceTemplate> templates = templates(config);
		assertEquals("New", templates.get(0).getName());
		assertTrue(templates.get(0).isEnabled());
		// After the rename, the old name no longer matches any template.
		assertFails("No data source template with the name 'Old' exists", DstModifyCommand.class, on(config, "-n", "Old", "-e", "false"));
	}

	@Test
	public void removedTemplateIsGone() throws Exception {
		File config = createDefaultConfig("remove.xml");
		run(DstAddCommand.class, on(config, "-n", "Gone", definition("remove-def.xml", "mssql").getPath()));
		run(DstRemoveCommand.class, on(config, "-n", "Gone"));

		assertTrue(templates(config).isEmpty());
		// A second remove of the same name finds nothing and fails.
		assertFails("No data source template with name 'Gone' found", DstRemoveCommand.class, on(config, "-n", "Gone"));
	}

	@Test
	public void exportedDefinitionIsTheAddedOne() throws Exception {
		File config = createDefaultConfig("export.xml");
		File definition = definition("export-def.xml", "mssql");
		run(DstAddCommand.class, on(config, "-n", "Exported", definition.getPath()));
		File exported = new File(s_dir.getRoot(), "exported-def.xml");
		run(DstExportDefinitionCommand.class, on(config, "-n", "Exported", exported.getPath()));

		// The exported file must equal the written definition text character for character.
		assertEquals(new String(Files.readAllBytes(definition.toPath()), StandardCharsets.UTF_8),
				new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void joinDatabaseIsValidatedShownAndCleared() throws Exception {
		File config = createDefaultConfig("join.xml");
		run(DstAddCommand.class, on(config, "-n", "Join", "-e", "true", definition("join-def.xml", "mssql").getPath()));
		// Join database commands are checked against the templates in the file. Only mssql was
		// added, so oracle is refused.
		assertFails("Invalid data source type.", JoinDatabaseCreateCommand.class,
				on(config, "-t", "oracle", "-d", s_db.url(), "-u", s_db.user(), "-p", s_db.password()));
		// A wrong password is refused with its own message even when every other option is given.
		assertFails("Invalid username/password", JoinDatabaseCreateCommand.class,
				on(config, "-t", "mssql", "-d", s_db.url(), "-u", s_db.user(), "-p", "wrong", "-i", "1", "-a", "2", "-v"));

		run(JoinDatabaseCreateCommand.class, on(config, "-t", "mssql", "-d", s_db.url(), "-u", s_db.user(), "-p", s_db.password(), "-i", "1",
				"-a", "2", "-v"));
		ConfigurationPropertiesImpl props = read(config);
		assertEquals("mssql", props.getString("information-model.join-database.dataSourceTypeName"));
		assertEquals(s_db.url(), props.getString("information-model.join-database.connectionUrl"));
		// The stored password must differ from the plain one given on the command line.
		assertFalse(s_db.password().equals(props.getString("information-model.join-database.password")));
		// Only checked to run without a CommandException; its output isn't read.
		run(ShowJoinDatabaseCommand.class, on(config));

		run(JoinDatabaseClearCommand.class, on(config));
		// After clearing, the URL key reads as null.
		assertNull(read(config).getString("information-model.join-database.connectionUrl"));
	}

	@Test
	public void dataAccessSettingsAreWritten() throws Exception {
		File config = createDefaultConfig("dataaccess.xml");
		run(DataAccessErrorHandlerCommand.class, on(config, "-e", "true"));
		// -m, -M and -a become the pool's min-threads, max-threads and keep-alive-time-s, as the
		// asserts below read them.
		run(DataAccessThreadPoolConfigCommand.class, on(config, "-m", "2", "-M", "8", "-a", "30"));

		ConfigurationPropertiesImpl props = read(config);
		assertEquals(Boolean.TRUE, props.getBoolean("dataaccess.exception.enabled"));
		assertEquals(Integer.valueOf(2), props.getInteger("dataaccess.worker-threadpool.min-threads"));
		assertEquals(Integer.valueOf(8), props.getInteger("dataaccess.worker-threadpool.max-threads"));
		assertEquals(Integer.valueOf(30), props.getInteger("dataaccess.worker-threadpool.keep-alive-time-s"));
		// No option set the maximum running time, so its key stays absent.
		assertNull(props.getInteger("dataaccess.worker-threadpool.max-running-time-s"));
	}

	@Test
	public void restartPolicyCommandsLeaveTheConfigurationAsItIs() throws Exception {
		File config = createDefaultConfig("restart.xml");
		// The whole file is read before the commands so that its text afterwards can be compared
		// with it.
		byte[] before = Files.readAllBytes(config.toPath());
		run(RestartPolicyCommand.class, on(config, "-p", "always"));
		run(ShowRestartPolicyCommand.class, on(config));

		// Neither the set command nor the show command changed a single character of the file.
		assertEquals(new String(before, StandardCharsets.UTF_8), new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
	}
}
