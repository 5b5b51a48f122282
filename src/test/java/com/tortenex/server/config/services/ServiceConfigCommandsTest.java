/*
 * Drives the configuration tool's service configuration and XDT commands end to end through
 * ConfigApp.main, and checks both the printed text and the database rows the commands leave. All
 * tests share the temporary folder and the database. The bootstrap method writes bootstrap.xml,
 * then creates and imports a default configuration, so every later db call finds a prepared
 * database. The tool method folds the exit code and the printed text into one string, "code text",
 * so one assertion checks both. Because the database is shared, each test works on configuration
 * names of its own.
 */
package com.tortenex.server.config.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tortenex.server.config.tool.ConfigApp;
import com.tortenex.server.util.Guid;
import com.tortenex.test.TestDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service configuration commands, run through the configuration tool against the stand-in
 * database.
 */
public class ServiceConfigCommandsTest {

	/**
	 * As a class rule the folder lasts across all tests; it holds bootstrap.xml, which every db
	 * call points at.
	 */
	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	private static TestDatabase s_db;
	/**
	 * Path of bootstrap.xml inside s_dir, set in bootstrap before any test runs.
	 */
	private static String s_bootstrap;
	/**
	 * Written as settings.xml on every import and compared byte for byte with the exported file.
	 */
	private static final String SETTINGS = "<configuration><setting>1</setting></configuration>";

	/**
	 * A type of its own, so tool catches only the exit that checkExit turned into an exception.
	 */
	private static final class ExitException extends SecurityException {
		private static final long serialVersionUID = 1L;
	}

	/** Runs the configuration tool; returns its exit code followed by what it printed. */
	private static String tool(String... args) throws Exception {
		// An array so the anonymous SecurityManager can write to it; it stays -1 if main returns
		// without calling System.exit.
		int[] exitCode = { -1 };
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		SecurityManager securityManager = System.getSecurityManager();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		// Errors go into the same buffer as normal output, so a failure reads like "3 No service
		// configuration with the given name found\n".
		System.setErr(System.out);
		// This manager allows every permission but turns System.exit into an ExitException, so the
		// test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Keeps only the first status, so a later exit call made while unwinding cannot
				// overwrite the code the tool ended with.
				if (exitCode[0] == -1) {
					exitCode[0] = status;
				}
				throw new ExitException();
			}
		});
		try {
			ConfigApp.main(args);
		} catch (ExitException e) {
			// the tool ends with System.exit
		} finally {
			// Restored in finally, so a failing run does not leave later tests with captured
			// streams or with exits blocked.
			System.setSecurityManager(securityManager);
			System.setOut(out);
			System.setErr(err);
		}
		return exitCode[0] + " " + printed.toString("UTF-8");
	}

	/**
	 * Puts the command first, then the bootstrap file and tool password, so callers pass only the
	 * command's own arguments; db("list-service-configs", "-c", "X") runs list-service-configs -b
	 * <bootstrap> -t toolpass -c X.
	 */
	private static String db(String command, String... args) throws Exception {
		String[] all = new String[args.length + 5];
		all[0] = command;
		all[1] = "-b";
		all[2] = s_bootstrap;
		all[3] = "-t";
		all[4] = "toolpass";
		System.arraycopy(args, 0, all, 5, args.length);
		return tool(all);
	}

	/** Imports a service configuration directory: module.xml and one file, as export-service-config writes it. */
	private static String importConfiguration(String name, String capability) throws Exception {
		// A fresh folder on every call, so importing the same name twice reads two separate
		// directories.
		File directory = s_dir.newFolder();
		// Each import writes new ids into module.xml, so only the name can match an existing
		// configuration; the second import in importedConfigurationIsListedByCapability overwrites
		// by name.
		Files.write(new File(directory, "module.xml").toPath(), ("<module><id>" + new Guid() + "</id><name>" + name
				+ "</name><version>1.0</version><intendedClient>TortenexServer</intendedClient><capability>" + capability
				+ "</capability><package-id>" + new Guid() + "</package-id></module>").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(directory, "settings.xml").toPath(), SETTINGS.getBytes(StandardCharsets.UTF_8));
		return db("import-service-config", directory.getPath());
	}

	/**
	 * Reads the first column of the first row; the callers pass count(*) queries, which return
	 * exactly one row.
	 */
	private static int rows(String sql) throws Exception {
		try (Connection con = s_db.connection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@BeforeClass
	public static void bootstrap() throws Exception {
		s_db = TestDatabase.start();
		s_bootstrap = new File(s_dir.getRoot(), "bootstrap.xml").getPath();
		String config = new File(s_dir.getRoot(), "configuration.xml").getPath();
		// The tool exits with 0 on success, so each setup step checks only the "0 " prefix.
		assertTrue(tool("bootstrap", "-n", "-c", s_db.driverClass(), "-d", s_db.url(), "-u", s_db.user(), "-p", s_db.password(), "-t",
				"toolpass", "-e", "encpass", "-a", "testserver", s_bootstrap).startsWith("0 "));
		assertTrue(tool("create-default-config", config).startsWith("0 "));
		// Importing the default configuration leaves the database with an active server
		// configuration before any service test runs.
		assertTrue(db("import-config", "-c", "initial", config).startsWith("0 "));
	}

	@AfterClass
	public static void stopDatabase() {
		if (s_db != null) {
			s_db.close();
		}
	}

	@Test
	public void importedConfigurationIsListedByCapability() throws Exception {
		assertEquals("0 Successfully imported service configuration 'listed'\n", importConfiguration("listed", "WEB_PLAYER"));
		// The second import with the same name replaces the first, so the count below stays 1.
		assertEquals("0 Successfully imported service configuration 'listed', overwriting the existing configuration with the same name\n",
				importConfiguration("listed", "WEB_PLAYER"));
		assertEquals(1, rows("select count(*) from SERVICE_CONFIGS where CONFIG_NAME = 'listed'"));

		String listed = db("list-service-configs", "-c", "WEB_PLAYER");
		assertTrue(listed, listed.startsWith("0 Available custom service configurations:"));
		assertTrue(listed, listed.contains("listed"));
		// A capability without configurations still exits with 0 and only prints that none were
		// found.
		assertTrue(db("list-service-configs", "-c", "OTHER").startsWith("0 No service configurations found"));
	}

	@Test
	public void exportedConfigurationHoldsItsFiles() throws Exception {
		importConfiguration("exported", "WEB_PLAYER");
		File destination = new File(s_dir.getRoot(), "exported");

		assertTrue(db("export-service-config", "-c", "exported", destination.getPath()).startsWith("0 Successfully exported"));
		assertEquals(SETTINGS, new String(Files.readAllBytes(new File(destination, "settings.xml").toPath()), StandardCharsets.UTF_8));
		// An unknown name ends with exit code 3 and writes nothing.
		assertEquals("3 No service configuration with the given name found\n", db("export-service-config", "-c", "missing", destination.getPath()));
	}

	@Test
	public void serverServiceConfigurationIsSetForTheSiteAndListedAsActive() throws Exception {
		importConfiguration("active", "SCHEDULER");

		// Assigns the configuration to site Default for capability SCHEDULER; the row count in
		// SITE_SERVICE_CONFIGS shows the assignment is stored.
		String set = db("set-server-service-config", "-s", "Default", "-a", "SCHEDULER", "-c", "active");
		assertTrue(set, set.startsWith("0 Successfully set the server service configuration"));
		assertEquals(1, rows("select count(*) from SITE_SERVICE_CONFIGS where CAPABILITY = 'SCHEDULER'"));
		String active = db("list-active-service-configs");
		assertTrue(active, active.contains("active"));

		// Leaving out -c clears the assignment, which removes the row.
		assertTrue(db("set-server-service-config", "-s", "Default", "-a", "SCHEDULER").startsWith("0 Successfully cleared"));
		assertEquals(0, rows("select count(*) from SITE_SERVICE_CONFIGS where CAPABILITY = 'SCHEDULER'"));
	}

	@Test
	public void deletedConfigurationIsGone() throws Exception {
		importConfiguration("deleted", "WEB_PLAYER");

		assertEquals("0 Successfully deleted the service configuration\n", db("delete-service-config", "-c", "deleted"));
		assertEquals(0, rows("select count(*) from SERVICE_CONFIGS where CONFIG_NAME = 'deleted'"));
		// Deleting a second time finds nothing and exits with 3.
		assertEquals("3 No service configuration with the given name found\n", db("delete-service-config", "-c", "deleted"));
	}

	/** Writes the input file and the transformation file name.release.config with the given transforms, and applies it. */
	private static String applyXdt(String name, String input, String transforms) throws Exception {
		// TemporaryFolder.newFile fails when the file already exists, so each name can be used by
		// only one test.
		File inputFile = s_dir.newFile(name + ".config");
		Files.write(inputFile.toPath(), input.getBytes(StandardCharsets.UTF_8));
		File transformation = s_dir.newFile(name + ".release.config");
		// Wraps the transforms in a configuration element that declares the xdt prefix, so the
		// Transform and Locator attributes resolve.
		Files.write(transformation.toPath(), ("<configuration xmlns:xdt=\"http://schemas.microsoft.com/XML-Document-Transform\">"
				+ transforms + "</configuration>").getBytes(StandardCharsets.UTF_8));
		return tool("apply-xdt-transformation", "-i", inputFile.getPath(), "-t", transformation.getPath());
	}

	@Test
	public void xdtTransformationIsAppliedToTheInputFile() throws Exception {
		assertTrue(applyXdt("web", "<configuration><appSettings mode=\"debug\"/></configuration>",
				"<appSettings mode=\"release\" xdt:Transform=\"SetAttributes(mode)\"/><logging xdt:Transform=\"Insert\"/>")
						.startsWith("0 Successfully applied"));
		// The tool writes its result back into the input file, so the test reads web.config again.
		File input = new File(s_dir.getRoot(), "web.config");
		String result = new String(Files.readAllBytes(input.toPath()), StandardCharsets.UTF_8);
		// SetAttributes(mode) replaced debug with release, and Insert added logging as a new
		// element.
		assertTrue(result, result.contains("<appSettings mode=\"release\" />"));
		assertTrue(result, result.contains("<logging />"));
	}

	@Test
	public void xdtInsertUnderMissingElementIsReportedAsIssue() throws Exception {
		// Insert has to find /configuration/system first, and the input has no system element, so
		// the tool reports that path.
		String aborted = applyXdt("missing", "<configuration/>", "<system><logging xdt:Transform=\"Insert\"/></system>");
		assertTrue(aborted, aborted.contains("Failed to apply transform on /configuration/system"));
	}

	@Test
	public void unimplementedXdtLocatorAbortsWithoutForce() throws Exception {
		String original = "<configuration><add key=\"a\" value=\"1\"/></configuration>";
		String aborted = applyXdt("app", original,
				"<add key=\"a\" value=\"2\" xdt:Transform=\"SetAttributes(value)\" xdt:Locator=\"Match(key)\"/>");
		assertTrue(aborted, aborted.contains("Locator 'Match' is not yet implemented"));
		// The input file is compared with the exact original text, which shows that the aborted
		// run wrote nothing.
		assertEquals(original, new String(Files.readAllBytes(new File(s_dir.getRoot(), "app.config").toPath()), StandardCharsets.UTF_8));
	}
}
