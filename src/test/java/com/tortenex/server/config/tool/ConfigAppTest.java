/*
 * Runs the configuration tool through ConfigApp.main, the way a user does, capturing stdout,
 * stderr and the exit code of each run in a Result. The class setup starts one shared database and
 * writes bootstrap.xml once, keeping its Result so a test can check it later. Tests that import
 * configurations or change the active one rely on the configuration history, which is dated to the
 * second, so they wait over a second between changes. The one test that re-encrypts data starts
 * its own database, so the shared one stays as the other tests expect it.
 */
package com.tortenex.server.config.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.tortenex.test.TestDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.RegexPatternTypeFilter;

/**
 * Runs the configuration tool's jobs through ConfigApp.main, the way the tool runs them, against
 * the stand-in database.
 */
public class ConfigAppTest {

	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	private static TestDatabase s_db;
	private static File s_bootstrap;
	/**
	 * Kept because bootstrap runs only once per class, and
	 * bootstrapRegistersServerAndKeepsExistingFile checks its output later.
	 */
	private static Result s_bootstrapResult;

	/** What one run of the tool printed and the exit code it ended with. */
	private static final class Result {
		/**
		 * Stays -1 when the tool returns without calling System.exit.
		 */
		int m_exitCode = -1;
		String m_out;
		String m_err;
	}

	/**
	 * A type of its own, so run catches only the exit that checkExit turned into an exception.
	 */
	private static final class ExitException extends SecurityException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Unlike a single merged buffer, stdout and stderr are kept apart, so tests can tell usage
	 * text from error messages.
	 */
	private static Result run(String... args) throws Exception {
		Result result = new Result();
		PrintStream out = System.out;
		PrintStream err = System.err;
		SecurityManager securityManager = System.getSecurityManager();
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true, "UTF-8"));
		System.setErr(new PrintStream(errBytes, true, "UTF-8"));
		// The tool ends with System.exit; the first exit code is the one the process would end with.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Keeps only the first status, so a further exit call while unwinding cannot
				// replace it.
				if (result.m_exitCode == -1) {
					result.m_exitCode = status;
				}
				throw new ExitException();
			}
		});
		try {
			ConfigApp.main(args);
		} catch (ExitException e) {
			// expected
		} finally {
			// Restored in finally, so a failing run leaves later tests with the real streams and a
			// normal exit.
			System.setSecurityManager(securityManager);
			System.setOut(out);
			System.setErr(err);
		}
		result.m_out = outBytes.toString("UTF-8");
		result.m_err = errBytes.toString("UTF-8");
		return result;
	}

	/**
	 * Appends the bootstrap file and tool password after the given arguments:
	 * withBootstrap("list-configs") gives list-configs -b <bootstrap> -t toolpass.
	 */
	private static String[] withBootstrap(String... args) {
		String[] all = new String[args.length + 4];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "-b";
		all[args.length + 1] = s_bootstrap.getPath();
		all[args.length + 2] = "-t";
		all[args.length + 3] = "toolpass";
		return all;
	}

	private static String importConfig(File file, String comment) throws Exception {
		// The configuration history is dated to the second and the active configuration is the
		// latest entry, so two changes in one second would tie.
		Thread.sleep(1100);
		Result result = run(withBootstrap("import-config", "-c", comment, file.getPath()));
		assertEquals(result.m_err, 0, result.m_exitCode);
		// The import prints the new configuration's hash after "hash: "; the word characters after
		// it are returned for later queries.
		Matcher matcher = Pattern.compile("hash: (\\w+)").matcher(result.m_out);
		assertTrue(result.m_out, matcher.find());
		return matcher.group(1);
	}

	private static File createDefaultConfig(String name) throws Exception {
		File file = new File(s_dir.getRoot(), name);
		Result result = run("create-default-config", file.getPath());
		assertEquals(result.m_err, 0, result.m_exitCode);
		return file;
	}

	private static Element root(File file) throws Exception {
		return new SAXBuilder().build(file).getRootElement();
	}

	private static String query(String sql, String arg) throws Exception {
		try (Connection con = s_db.connection(); PreparedStatement pst = con.prepareStatement(sql)) {
			pst.setString(1, arg);
			try (ResultSet rs = pst.executeQuery()) {
				// Returns null when no row matches, so a missing row fails the equality check
				// instead of throwing.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	@BeforeClass
	public static void bootstrap() throws Exception {
		s_db = TestDatabase.start();
		s_bootstrap = new File(s_dir.getRoot(), "bootstrap.xml");
		// The -A address is what bootstrapRegistersServerAndKeepsExistingFile later finds as
		// SERVERNAME for this server.
		s_bootstrapResult = run("bootstrap", "-n", "-c", s_db.driverClass(), "-d", s_db.url(), "-u", s_db.user(), "-p", s_db.password(),
				"-t", "toolpass", "-e", "encpass", "-a", "testserver", "-A192.0.2.10", s_bootstrap.getPath());
	}

	@AfterClass
	public static void stopDatabase() {
		if (s_db != null) {
			s_db.close();
		}
	}

	@Test
	public void helpOverviewListsEveryCommandByGroup() throws Exception {
		Result result = run("help");

		// Help without a command prints the overview but exits with 1.
		assertEquals(1, result.m_exitCode);
		assertTrue(result.m_out, result.m_out.contains("Server configuration commands:"));
		// Finds every class under com.tortenex that carries @Command and checks that each one not
		// marked hidden appears on an indented line of the overview, as "\n    name ".
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(Command.class));
		// Commands declared inside tests are not the tool's.
		scanner.addExcludeFilter(new RegexPatternTypeFilter(Pattern.compile(".*Test\\$.*")));
		for (BeanDefinition bean : scanner.findCandidateComponents("com.tortenex")) {
			Command command = Class.forName(bean.getBeanClassName()).getAnnotation(Command.class);
			if (!command.hidden()) {
				assertTrue("help lists " + command.name(), result.m_out.contains("\n    " + command.name() + " "));
			}
		}
	}

	@Test
	public void helpForCommand() throws Exception {
		Result result = run("help", "import-config");

		// Help for a single command exits with 0 and prints its description, SYNOPSIS and the flag
		// forms.
		assertEquals(0, result.m_exitCode);
		assertTrue(result.m_out, result.m_out.contains("import-config -- Imports a server configuration file into the database"));
		assertTrue(result.m_out, result.m_out.contains("SYNOPSIS"));
		assertTrue(result.m_out, result.m_out.contains("-c value | --comment=value"));
	}

	@Test
	public void helpForTopic() throws Exception {
		Result result = run("help", "bootstrap-config");

		assertEquals(0, result.m_exitCode);
		assertTrue(result.m_out, result.m_out.contains("BOOTSTRAP CONFIGURATION FILE"));
	}

	@Test
	public void unknownCommand() throws Exception {
		Result result = run("no-such-command");

		assertEquals(1, result.m_exitCode);
		assertTrue(result.m_out, result.m_out.startsWith("No such command: no-such-command"));
	}

	@Test
	public void missingMandatoryArgument() throws Exception {
		Result result = run("set-config-prop", "-n", "security.default-domain");

		// A missing mandatory value gives exit code 3, the reason on stderr and the usage on
		// stdout.
		assertEquals(3, result.m_exitCode);
		assertTrue(result.m_err, result.m_err.contains("Mandatory parameter <-v value | --value=value> missing"));
		assertTrue(result.m_out, result.m_out.startsWith("Usage: set-config-prop"));
	}

	@Test(timeout = 60000)
	public void passwordPromptAtEndOfInputAsksForTheArgument() throws Exception {
		InputStream in = System.in;
		// An empty stdin makes the password prompt hit end of input at once; the timeout ends the
		// test if the prompt blocks instead.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		try {
			Result result = run("set-user-password", "-b", s_bootstrap.getPath(), "-t", "toolpass", "-u", "nobody");

			assertEquals(3, result.m_exitCode);
			assertTrue(result.m_err, result.m_err.contains("Please use the --password command argument"));
		} finally {
			System.setIn(in);
		}
	}

	@Test
	public void runScriptStopsAtFailingLine() throws Exception {
		File script = s_dir.newFile("script.txt");
		// Script lines: 1 comment, 2 set dir, 3 and 4 one echo joined by the trailing backslash, 5
		// version, 6 an unknown command, 7 version.
		Files.write(script.toPath(), ("# comment\nset dir = \"/tmp/a b\"\necho exported\\\nto ${dir}\nversion\nno-such-command\nversion\n").getBytes(StandardCharsets.UTF_8));

		Result result = run("run", script.getPath());

		assertEquals(3, result.m_exitCode);
		String[] lines = result.m_out.split("\n");
		assertEquals("exported to /tmp/a b", lines[0]);
		assertEquals(2, lines.length);
		assertTrue(result.m_err, result.m_err.startsWith("Error code 3 returned when executing line 6 in command script script.txt:\n"
				+ "Error invoking no-such-command command: no such command no-such-command"));
	}

	@Test
	public void version() throws Exception {
		Result result = run("version");

		assertEquals(0, result.m_exitCode);
		// One line: text starting with a non-space, then the version in parentheses made of dotted
		// numbers, such as "(1.2.3)".
		assertTrue(result.m_out, result.m_out.matches("\\S.* \\(\\d+(\\.\\d+)*\\)\\s*"));
	}

	@Test
	public void bootstrapRegistersServerAndKeepsExistingFile() throws Exception {
		assertEquals(s_bootstrapResult.m_err, 0, s_bootstrapResult.m_exitCode);
		Element bootstrap = root(s_bootstrap);
		String serverId = bootstrap.getChildText("server-id");
		assertEquals("testserver", bootstrap.getChildText("server-alias"));
		assertEquals(s_db.url(), bootstrap.getChild("config-tool").getChildText("database-url"));
		// The bootstrap registered the server in NODE_SERVER_INFO under the server id it wrote to
		// the file.
		assertEquals("192.0.2.10", query("select SERVERNAME from NODE_SERVER_INFO where NODE_ID = ?", serverId));
		byte[] before = Files.readAllBytes(s_bootstrap.toPath());

		// A second bootstrap on the same path fails with 3, and the file keeps its earlier bytes.
		Result again = run("bootstrap", "-n", "-c", s_db.driverClass(), "-d", s_db.url(), "-u", s_db.user(), "-p", s_db.password(),
				"-t", "toolpass", "-e", "encpass", s_bootstrap.getPath());

		assertEquals(3, again.m_exitCode);
		assertTrue(again.m_err, again.m_err.contains("already exists"));
		assertTrue(new String(before, StandardCharsets.UTF_8).equals(new String(Files.readAllBytes(s_bootstrap.toPath()), StandardCharsets.UTF_8)));
	}

	@Test
	public void createDefaultConfigRefusesExistingFileWithoutForce() throws Exception {
		File file = createDefaultConfig("default.xml");

		assertEquals("configuration", root(file).getName());
		assertEquals("TORTENEX", root(file).getChild("security").getChildText("default-domain"));
		// Without -f an existing file is refused with 3; with -f it is written again.
		assertEquals(3, run("create-default-config", file.getPath()).m_exitCode);
		assertEquals(0, run("create-default-config", "-f", file.getPath()).m_exitCode);
	}

	@Test
	public void setConfigPropImportAndExport() throws Exception {
		File file = createDefaultConfig("edited.xml");
		Result set = run("set-config-prop", "-n", "security.default-domain", "-v", "EXAMPLE", "-c", file.getPath(), "-b", s_bootstrap.getPath());
		assertEquals(set.m_err, 0, set.m_exitCode);

		String hash = importConfig(file, "edited domain");

		// The comment is stored in CONFIG_HISTORY and the configuration itself in
		// SERVER_CONFIGURATIONS, both keyed by the printed hash.
		assertEquals("edited domain", query("select CONFIG_COMMENT from CONFIG_HISTORY where CONFIG_HASH = ?", hash));
		assertEquals(hash, query("select CONFIG_HASH from SERVER_CONFIGURATIONS where CONFIG_HASH = ?", hash));
		File exported = new File(s_dir.getRoot(), "exported.xml");
		Result export = run(withBootstrap("export-config", "--hash", hash, exported.getPath()));
		assertEquals(export.m_err, 0, export.m_exitCode);
		assertEquals("EXAMPLE", root(exported).getChild("security").getChildText("default-domain"));
	}

	@Test
	public void listConfigsShowConfigHistoryAndSetConfig() throws Exception {
		File first = createDefaultConfig("first.xml");
		String firstHash = importConfig(first, "first");
		File second = createDefaultConfig("second.xml");
		// The changed ping interval makes the second file differ from the first, so the two hashes
		// differ.
		run("set-config-prop", "-n", "lifecycle.ping-interval", "-v", "30", "-c", second.getPath(), "-b", s_bootstrap.getPath());
		String secondHash = importConfig(second, "second");

		// Waits so the set-config entry is dated later than the second import and becomes the
		// active configuration.
		Thread.sleep(1100);
		// A 7-character prefix of the hash is enough to pick the configuration.
		Result set = run(withBootstrap("set-config", "-h", firstHash.substring(0, 7), "-c", "back to first"));
		assertEquals(set.m_err, 0, set.m_exitCode);

		Result list = run(withBootstrap("list-configs"));
		assertEquals(0, list.m_exitCode);
		// The list marks the active configuration with "*  " and the others with three spaces.
		assertTrue(list.m_out, list.m_out.contains("*  " + firstHash.substring(0, 7)));
		assertTrue(list.m_out, list.m_out.contains("   " + secondHash.substring(0, 7)));
		Result history = run(withBootstrap("show-config-history"));
		assertEquals(0, history.m_exitCode);
		String[] lines = history.m_out.trim().split("\n");
		// The newest history entry is last, and it is the switch back to the first configuration,
		// with its comment at the end.
		assertTrue(history.m_out, lines[lines.length - 1].startsWith(firstHash.substring(0, 7)));
		assertTrue(history.m_out, lines[lines.length - 1].endsWith("back to first"));
	}

	@Test
	public void setAndModifyDbConfig() throws Exception {
		File file = createDefaultConfig("db.xml");

		// -i sets the minimum to 3 and -a the maximum to 30; modify-db-config then changes only
		// the maximum, so the minimum stays 3.
		assertEquals(0, run("set-db-config", "-i", "3", "-a", "30", "-c", file.getPath(), "-b", s_bootstrap.getPath()).m_exitCode);
		assertEquals(0, run("modify-db-config", "-a", "50", "-c", file.getPath(), "-b", s_bootstrap.getPath()).m_exitCode);

		Element pool = root(file).getChild("data-sources").getChild("default");
		assertEquals("3", pool.getChildText("min-connections"));
		assertEquals("50", pool.getChildText("max-connections"));
	}

	@Test
	public void updateBootstrap() throws Exception {
		// Works on a copy, so the shared bootstrap.xml that other tests use keeps its alias.
		File copy = s_dir.newFile("updated-bootstrap.xml");
		Files.copy(s_bootstrap.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

		Result result = run("update-bootstrap", "-a", "renamed", copy.getPath());

		assertEquals(result.m_err, 0, result.m_exitCode);
		assertEquals("renamed", root(copy).getChildText("server-alias"));
		// Only the alias changes; the server id stays the same as in the original file.
		assertEquals(root(s_bootstrap).getChildText("server-id"), root(copy).getChildText("server-id"));
	}

	@Test
	public void configEncryptionChangesEncryptionPassword() throws Exception {
		// A database of its own, since the command re-encrypts what the database holds.
		try (TestDatabase db = TestDatabase.start()) {
			File bootstrap = new File(s_dir.getRoot(), "encryption-bootstrap.xml");
			Result setUp = run("bootstrap", "-n", "-c", db.driverClass(), "-d", db.url(), "-u", db.user(), "-p", db.password(),
					"-t", "toolpass", "-e", "encpass", "-A192.0.2.10", bootstrap.getPath());
			assertEquals(setUp.m_err, 0, setUp.m_exitCode);
			setUp = run("import-config", "-c", "encryption", "-b", bootstrap.getPath(), "-t", "toolpass", createDefaultConfig("encryption.xml").getPath());
			assertEquals(setUp.m_err, 0, setUp.m_exitCode);
			// Without -u the secrets stay encrypted with the password that bootstrap.xml holds.
			Result same = run("config-encryption", "-n", "-b", bootstrap.getPath(), "-t", "toolpass");
			assertEquals(same.m_err, 0, same.m_exitCode);
			String before = root(bootstrap).getChildText("encryption-password");

			// With -u and a new password, the password stored in bootstrap.xml changes.
			Result result = run("config-encryption", "-u", "-p", "newpass", "-n", "-b", bootstrap.getPath(), "-t", "toolpass");

			assertEquals(result.m_err, 0, result.m_exitCode);
			assertNotEquals(before, root(bootstrap).getChildText("encryption-password"));
		}
	}
}
