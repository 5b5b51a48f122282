/*
 * Manages deployment areas, deploys a package set into them, and configures licenses and the login
 * dialog, all through ToolCommands.run against one TestDatabase that every test shares. Class
 * setup writes a bootstrap file, imports a default configuration into the database, keeps the
 * bootstrap and tool password options in s_b, writes the TestDeployment file and deploys it to the
 * Production area. Most calls go through db, which puts those four options before the command's
 * own arguments and returns the command's text for the tests to search. The database outlives each
 * test, so each test works in an area with a name of its own.
 */
package com.tortenex.server.config.tool;

import static com.tortenex.server.config.tool.ToolCommands.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortenex.test.TestDatabase;
import com.tortenex.test.TestDeployment;

import java.io.File;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The deployment, license and login dialog commands, parsed and run as the tool runs them, against
 * the stand-in database, with the test deployment of {@link TestDeployment}.
 */
public class DeploymentCommandsTest {

	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	private static TestDatabase s_db;
	/**
	 * Holds the four leading options, the bootstrap file and the tool password, which db puts
	 * before each command's arguments.
	 */
	private static String[] s_b;
	/**
	 * The deployment file written by TestDeployment in setup and deployed by several tests.
	 */
	private static File s_sdn;

	private static String db(Class<? extends Runnable> command, String... args) throws Exception {
		String[] line = new String[args.length + 4];
		// Copies exactly four elements, so s_b must be set before the first call. For example,
		// db(X.class, "-a", "A") runs with {"-b", path, "-t", "toolpass", "-a", "A"}.
		System.arraycopy(s_b, 0, line, 0, 4);
		System.arraycopy(args, 0, line, 4, args.length);
		return run(command, line);
	}

	private static void fails(String message, Class<? extends Runnable> command, String... args) throws Exception {
		try {
			db(command, args);
			// Sits outside the catch, so when the command succeeds the AssertionError from fail
			// passes through.
			fail();
		} catch (CommandException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@BeforeClass
	public static void deploy() throws Exception {
		s_db = TestDatabase.start();
		File bootstrap = new File(s_dir.getRoot(), "bootstrap.xml");
		run(BootstrapCommand.class, "-n", "-c", s_db.driverClass(), "-d", s_db.url(), "-u", s_db.user(), "-p", s_db.password(),
				"-t", "toolpass", "-e", "encpass", "-a", "testserver", bootstrap.getPath());
		File config = new File(s_dir.getRoot(), "configuration.xml");
		run(CreateDefaultConfigCommand.class, config.getPath());
		// Imports the default configuration into the database that the bootstrap file points at,
		// before any area command runs.
		run(ImportCommand.class, "-b", bootstrap.getPath(), "-t", "toolpass", "-c", "initial", config.getPath());
		s_b = new String[] { "-b", bootstrap.getPath(), "-t", "toolpass" };
		s_sdn = TestDeployment.write(s_dir.getRoot());
		// Production is the default area, as the listing test shows, and it receives version 1.0
		// here.
		db(UpdateDeploymentCommand.class, "-a", "Production", "-v", "1.0", s_sdn.getPath());
	}

	@AfterClass
	public static void stopDatabase() {
		if (s_db != null) {
			s_db.close();
		}
	}

	@Test
	public void areasAreCreatedListedAndTheDefaultOneIsKept() throws Exception {
		// -c creates the area, and the returned text carries the success line.
		assertTrue(db(ManageDeploymentAreasCommand.class, "-c", "-a", "Staging").contains("Deployment area 'Staging' created successfully."));
		db(ManageDeploymentAreasCommand.class, "-s", "-g", "Everyone", "-a", "Staging");
		String listed = db(ListDeploymentAreasCommand.class);
		// The listing gives each area's id and default flag, and marks the default one with a
		// trailing "(default)".
		assertTrue(listed, listed.contains("Production [id=3f2a86c1-2b7e-4f61-8e0c-7d1b2a9c4e01, default=true] (default)\n"));
		assertTrue(listed, listed.contains("Staging [id="));
		// The default area can't be deleted with -D.
		fails("Operation failed: The area 'Production' is default area. This area cannot be removed.",
				ManageDeploymentAreasCommand.class, "-D", "-a", "Production");
		// Create and delete flags given together are refused with their own message.
		fails("Only one of the flags can be true.", ManageDeploymentAreasCommand.class, "-c", "-D", "-a", "Staging");
	}

	@Test
	public void updateDeploymentPutsThePackagesIntoTheArea() throws Exception {
		db(ManageDeploymentAreasCommand.class, "-c", "-a", "Test");
		assertTrue(db(UpdateDeploymentCommand.class, "-a", "Test", "-v", "2.0", "-d", "For testers", s_sdn.getPath())
				.contains("Successfully updated the 'Test' deployment area"));
		String shown = db(ShowDeploymentCommand.class, "-a", "Test", "-s");
		// -s adds the package table after the version and description lines.
		assertTrue(shown, shown.contains("Version: 2.0\nDescription: For testers\n"));
		// (?s) lets .* cross line breaks. The table must list Loader with the version, time and id
		// the deployment file gives, followed by Setup Launcher and Starter lines.
		assertTrue(shown, shown.matches("(?s).*\nLoader +1\\.0\\.0\\.0 +2026-12-01 10:00:00 UTC +0350d7b3-0a7b-4389-b3aa-1fbbd5b3fd12 *\n"
				+ "Setup Launcher .*\nStarter .*"));
		// Updating an area that was never created is refused.
		fails("The area 'Nowhere' does not exist. Please make sure the area exists or create a new area with the "
				+ "manage-deployment-areas command.", UpdateDeploymentCommand.class, "-a", "Nowhere", s_sdn.getPath());
	}

	@Test
	public void clearedAreaIsShownEmpty() throws Exception {
		db(ManageDeploymentAreasCommand.class, "-c", "-a", "Empty");
		db(UpdateDeploymentCommand.class, "-a", "Empty", s_sdn.getPath());
		// -c given with no package file empties the area instead of deploying to it.
		assertTrue(db(UpdateDeploymentCommand.class, "-a", "Empty", "-c").contains("Successfully cleared the 'Empty' deployment area"));
		assertEquals("The 'Empty' deployment area is currently empty\n", db(ShowDeploymentCommand.class, "-a", "Empty"));
	}

	@Test
	public void deploymentWithoutTheStarterIsRefused() throws Exception {
		db(ManageDeploymentAreasCommand.class, "-c", "-a", "Partial");
		File launcher = new File(s_dir.getRoot(), "launcher.spk");
		File loader = new File(s_dir.getRoot(), "loader.spk");
		// Only two packages are given, comma-separated, and without a Starter package the whole
		// update is refused.
		fails("Unable to update the 'Partial' deployment area - invalid deployment:\n"
				+ "The distribution does not contain the Starter package.\n",
				UpdateDeploymentCommand.class, "-a", "Partial", launcher.getPath() + "," + loader.getPath());
		// The refused update left the area empty.
		assertEquals("The 'Partial' deployment area is currently empty\n", db(ShowDeploymentCommand.class, "-a", "Partial"));
	}

	@Test
	public void licensesOfTheDeploymentAreSetAndRemovedForAGroup() throws Exception {
		String listed = db(ListLicensesCommand.class);
		// The deployment's Professional license offers both functions; the report below shows
		// which one the group gets.
		assertTrue(listed, listed.contains("License: Tortenex.Dxp.Professional\nFunctions: createInformationLink openFile \n"));

		db(CreateUserCommand.class, "-u", "anna", "-p", "secret");
		File groups = s_dir.newFile("analysts.txt");
		// A text-format group file: a byte order mark and format line, then column names, column
		// types, and one row making anna a member of Analysts. Lines end with CR LF.
		Files.write(groups.toPath(), ("\ufeff\\! filetype=Tortenex.DataFormat.Text; version=1.0;\r\n"
				+ "Group name;Domain name;Member name;Member domain name;Member type;\r\n"
				+ "String;String;String;String;String;\r\nAnalysts;TORTENEX;anna;TORTENEX;user;\r\n").getBytes(StandardCharsets.UTF_8));
		db(ImportGroupsCommand.class, "-u", "true", "-n", "true", groups.getPath());

		// -f limits the group's license to openFile alone.
		assertTrue(db(SetLicenseCommand.class, "-g", "Analysts", "-l", "Tortenex.Dxp.Professional", "-f", "openFile")
				.contains("Done setting license for Analysts"));
		String report = report();
		assertTrue(report, report.contains("\"anna\";;true;;\"Analysts\";Tortenex.Dxp.Professional;openFile\n"));
		// createInformationLink was left out of the license, so no row of anna's names it.
		assertFalse(report, report.contains("\"anna\";;true;;\"Analysts\";Tortenex.Dxp.Professional;createInformationLink"));

		db(RemoveLicenseCommand.class, "-g", "Analysts", "-l", "Tortenex.Dxp.Professional");
		// After removal, no license row names anna.
		assertFalse(report().contains("\"anna\""));
		// Unknown function names are refused.
		fails("No such function: fly", SetLicenseCommand.class, "-g", "Analysts", "-l", "Tortenex.Dxp.Professional", "-f", "fly");
	}

	private static String report() throws Exception {
		File report = new File(s_dir.getRoot(), "licenses.log");
		// Each call writes the report to the same file and reads it back whole, so it shows only
		// the latest state.
		db(ShowLicensesCommand.class, "-x", "true", "-f", "true", "-p", report.getPath());
		return new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void loginDialogIsConfigured() throws Exception {
		File config = new File(s_dir.getRoot(), "login.xml");
		run(CreateDefaultConfigCommand.class, config.getPath());
		// Here only the bootstrap file is passed, not the tool password, alongside the login
		// dialog options.
		run(ConfigLoginDialogCommand.class, "-c", config.getPath(), s_b[0], s_b[1], "-s", "never", "-o", "false", "-d", "5");
		String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
		// The elements must follow one another in this order with only whitespace between them.
		// allow-remember-me was not set by the command line above.
		assertTrue(xml, xml.matches("(?s).*<login-dialog>\\s*<show-login-dialog>never</show-login-dialog>\\s*"
				+ "<allow-work-offline>false</allow-work-offline>\\s*<allow-remember-me>true</allow-remember-me>\\s*"
				+ "<offline-days-permitted>5</offline-days-permitted>.*"));
		try {
			// A value outside the three allowed ones is refused.
			run(ConfigLoginDialogCommand.class, "-c", config.getPath(), s_b[0], s_b[1], "-s", "sometimes");
			fail();
		} catch (CommandException e) {
			assertEquals("The show-login-dialog argument must have one of the values [always, never, standard]", e.getMessage());
		}
	}
}
