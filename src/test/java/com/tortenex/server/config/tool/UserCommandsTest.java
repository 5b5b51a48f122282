/*
 * Checks user and group commands on one database bootstrapped once for the class. db() puts "-b
 * bootstrap -t toolpass" in front of each command's arguments. Results are checked either in what
 * the commands print or by direct SQL through query(). Each test works with its own user names, so
 * tests do not collide in the shared database whatever order they run in. fails() expects a
 * CommandException with an exact message.
 */
package com.tortenex.server.config.tool;

import static com.tortenex.server.config.tool.ToolCommands.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortenex.server.security.PasswordUtil;
import com.tortenex.test.TestDatabase;

import java.io.File;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The user and group commands, parsed and run as the tool runs them, against the stand-in database.
 */
public class UserCommandsTest {

	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	private static TestDatabase s_db;
	private static String[] s_b;

	/**
	 * For example, db(DeleteUserCommand.class, "-u", "carol") passes {-b, path, -t, toolpass, -u,
	 * carol} to ToolCommands.run, which then puts the command name in front.
	 */
	private static String db(Class<? extends Runnable> command, String... args) throws Exception {
		String[] line = new String[args.length + 4];
		System.arraycopy(s_b, 0, line, 0, 4);
		System.arraycopy(args, 0, line, 4, args.length);
		return run(command, line);
	}

	/**
	 * Returns the first column of the first row, or null when no row matches. A null result is how
	 * tests prove that a row was deleted. The SQL must have exactly one parameter.
	 */
	private static String query(String sql, String arg) throws Exception {
		try (Connection con = s_db.connection(); PreparedStatement pst = con.prepareStatement(sql)) {
			pst.setString(1, arg);
			try (ResultSet rs = pst.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * Lists the members of one group. Members appear as lines with two leading tabs, which the
	 * tests search for.
	 */
	private static String members(String group) throws Exception {
		return db(ListGroupsCommand.class, "-m", "-s", group);
	}

	/**
	 * fail() throws AssertionError, which is not a CommandException, so it escapes the catch when
	 * the command succeeds.
	 */
	private static void fails(String message, Class<? extends Runnable> command, String... args) throws Exception {
		try {
			db(command, args);
			fail();
		} catch (CommandException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@BeforeClass
	public static void bootstrap() throws Exception {
		s_db = TestDatabase.start();
		File bootstrap = new File(s_dir.getRoot(), "bootstrap.xml");
		run(BootstrapCommand.class, "-n", "-c", s_db.driverClass(), "-d", s_db.url(), "-u", s_db.user(), "-p", s_db.password(),
				"-t", "toolpass", "-e", "encpass", "-a", "testserver", bootstrap.getPath());
		File config = new File(s_dir.getRoot(), "configuration.xml");
		run(CreateDefaultConfigCommand.class, config.getPath());
		run(ImportCommand.class, "-b", bootstrap.getPath(), "-t", "toolpass", "-c", "initial", config.getPath());
		// Set last, after the bootstrap file exists. The commands above build their arguments by
		// hand.
		s_b = new String[] { "-b", bootstrap.getPath(), "-t", "toolpass" };
	}

	@AfterClass
	public static void stopDatabase() {
		if (s_db != null) {
			s_db.close();
		}
	}

	@Test
	public void createdUserIsListedAndItsPasswordCanBeSet() throws Exception {
		db(CreateUserCommand.class, "-u", "alice", "-p", "secret", "-d", "Alice A", "-e", "alice@example.com");
		assertEquals("Alice A", query("select DISPLAY_NAME from USERS where USER_NAME = ?", "alice"));
		// The stored PASSWORD value is checked against the plain text through PasswordUtil, both
		// here and after the change.
		assertTrue(PasswordUtil.validatePassword("secret", query("select PASSWORD from USERS where USER_NAME = ?", "alice")));
		// Each listed user appears on its own line, after a tab.
		assertTrue(db(ListUsersCommand.class).contains("\talice\n"));

		db(SetUserPasswordCommand.class, "-u", "alice", "-p", "other");
		assertTrue(PasswordUtil.validatePassword("other", query("select PASSWORD from USERS where USER_NAME = ?", "alice")));
	}

	@Test
	public void disabledUserIsExcludedAndDeleted() throws Exception {
		db(CreateUserCommand.class, "-u", "bob", "-p", "secret");
		db(EnableUserCommand.class, "-u", "bob", "-e", "false");
		// ENABLED is read as text, and a disabled user reads "0".
		assertEquals("0", query("select ENABLED from USERS where USER_NAME = ?", "bob"));
		// With "-s bob -e true" the listing leaves bob out, because he is disabled.
		assertFalse(db(ListUsersCommand.class, "-s", "bob", "-e", "true").contains("bob"));

		// "-f" runs the deletion. The check matches the printed text exactly as the command writes
		// it.
		assertTrue(db(DeleteDisabledUsersCommand.class, "-f").contains("users succesfully deleted"));
		assertNull(query("select USER_ID from USERS where USER_NAME = ?", "bob"));
	}

	@Test
	public void deletedUserIsGoneAndAnUnknownOneIsReported() throws Exception {
		db(CreateUserCommand.class, "-u", "carol", "-p", "secret");
		db(DeleteUserCommand.class, "-u", "carol");
		assertNull(query("select USER_ID from USERS where USER_NAME = ?", "carol"));
		// Deleting the same name a second time is an error that names the user.
		fails("No user with user name 'carol' found", DeleteUserCommand.class, "-u", "carol");
	}

	@Test
	public void membersAreAddedAndCopied() throws Exception {
		db(CreateUserCommand.class, "-u", "dave", "-p", "secret");
		db(CreateUserCommand.class, "-u", "erin", "-p", "secret");
		db(AddMemberCommand.class, "-g", "Script Author", "-u", "dave");
		// Copies dave's group memberships to erin, so erin appears in Script Author without being
		// added to it.
		db(CopyGroupMembershipCommand.class, "-u", "dave", "-n", "erin");
		String listed = members("Script Author");
		assertTrue(listed, listed.contains("\t\tdave\n") && listed.contains("\t\terin\n"));
		// Without -m -s, ListGroupsCommand lists group names, including the built-in Everyone
		// group.
		assertTrue(db(ListGroupsCommand.class).contains("\tEveryone\n"));
	}

	@Test
	public void promotedAdminIsListedAndDemoted() throws Exception {
		db(CreateUserCommand.class, "-u", "frank", "-p", "secret");
		db(PromoteAdminCommand.class, "-u", "frank");
		// Administrators are listed with their kind in parentheses.
		assertTrue(db(ListAdminsCommand.class).contains("frank (user)"));
		db(DemoteAdminCommand.class, "-u", "frank");
		assertFalse(db(ListAdminsCommand.class).contains("frank"));
		// Demoting a user who is not an administrator is not an error. The command prints a note
		// instead.
		assertTrue(db(DemoteAdminCommand.class, "-u", "frank").contains("does not have administrator privileges"));
	}

	@Test
	public void exportedUsersAndGroupsAreImported() throws Exception {
		db(CreateUserCommand.class, "-u", "gina", "-p", "secret", "-e", "gina@example.com");
		File users = s_dir.newFile("users.txt");
		// Each exported user line starts with the name, then the domain, separated by semicolons.
		db(ExportUsersCommand.class, "-i", "true", "-f", users.getPath());
		assertTrue(new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8).contains("gina;TORTENEX;"));
		db(DeleteUserCommand.class, "-u", "gina");
		// The user was deleted before this import, so the import recreates gina, and the email
		// comes back from the file.
		db(ImportUsersCommand.class, "-i", "true", "-n", "true", users.getPath());
		assertEquals("gina@example.com", query("select EMAIL from USERS where USER_NAME = ?", "gina"));

		File groups = s_dir.newFile("groups.txt");
		// A hand-written file in the tool's text format: a byte-order mark, a header line, column
		// names, column types, then one membership row, with CRLF line endings.
		Files.write(groups.toPath(), ("\ufeff\\! filetype=Tortenex.DataFormat.Text; version=1.0;\r\n"
				+ "Group name;Domain name;Member name;Member domain name;Member type;\r\n"
				+ "String;String;String;String;String;\r\nTesters;TORTENEX;gina;TORTENEX;user;\r\n").getBytes(StandardCharsets.UTF_8));
		// The group Testers does not exist yet. The import creates it, reports it as name@domain,
		// and adds gina as a member.
		assertTrue(db(ImportGroupsCommand.class, "-u", "true", "-n", "true", groups.getPath()).contains("Created group Testers@TORTENEX"));
		assertTrue(members("Testers").contains("\t\tgina\n"));
		File exported = new File(s_dir.getRoot(), "groups-out.txt");
		db(ExportGroupsCommand.class, "-u", "true", exported.getPath());
		// The exported row has two empty fields between the group's domain and the member's name,
		// unlike the import layout above.
		assertTrue(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8).contains("Testers;TORTENEX;;;gina;TORTENEX;user;"));
	}

	@Test
	public void importWithoutPasswordColumnIsRefused() throws Exception {
		File users = s_dir.newFile("nopasswords.txt");
		// The column list has no password column, and the file holds one user row.
		Files.write(users.toPath(), ("\ufeff\\! filetype=Tortenex.DataFormat.Text; version=1.0;\r\nUsername;Domain name;\r\n"
				+ "String;String;\r\nhank;TORTENEX;\r\n").getBytes(StandardCharsets.UTF_8));
		fails("The file contains no password on line 2", ImportUsersCommand.class, "-i", "true", "-n", "true", users.getPath());
	}

	@Test
	public void disconnectedExternalGroupsAreDeleted() throws Exception {
		// Inserts an external group directly, with CONNECTED set to 0, so that the delete command
		// below has exactly one disconnected group to remove.
		try (Connection con = s_db.connection(); PreparedStatement pst = con.prepareStatement("insert into GROUPS (GROUP_ID, GROUP_NAME, "
				+ "DOMAIN_NAME, EXTERNAL_ID, DISPLAY_NAME, CONNECTED) values ('8e1d5f6a-0000-4000-8000-000000000001', 'old', "
				+ "'EXAMPLE.COM', 'cn=old,dc=example,dc=com', 'old', 0)")) {
			pst.executeUpdate();
		}
		// The count must be exactly 1, so no other test may leave a disconnected group behind.
		assertTrue(db(DeleteDisconnectedGroupsCommand.class, "-f").contains("1 groups succesfully deleted."));
		assertNull(query("select GROUP_ID from GROUPS where GROUP_NAME = ?", "old"));
		// Groups that are not disconnected, such as Administrator, remain.
		assertTrue(db(ListGroupsCommand.class).contains("\tAdministrator\n"));
	}

	@Test
	public void domainNameStyleIsOnlySwitchedToTheConfiguredOne() throws Exception {
		// The imported default configuration uses the dns style, so switching existing domains to
		// netbios is refused until the configuration is changed.
		fails("Error updating the domain name names: Cannot switch domain name style of the existing domains to netbios since "
				+ "the currently configured domain name style is dns. Please change the configured domain name style using the "
				+ "'config-userdir' command before running this command.", SwitchDomainNameStyleCommand.class, "-n", "netbios");
	}

	@Test
	public void fixedAdminsAreKeptInTheConfigurationFile() throws Exception {
		// The fixed administrators live in this separate configuration file, which is never
		// imported. The commands read and write the file only.
		File config = new File(s_dir.getRoot(), "fixed.xml");
		run(CreateDefaultConfigCommand.class, config.getPath());
		run(ManageFixedAdminsCommand.class, "-c", config.getPath(), "-b", s_b[1], "-o", "add", "-u", "admin");
		// The list operation prints one name per line.
		assertEquals("admin\n", run(ManageFixedAdminsCommand.class, "-c", config.getPath(), "-b", s_b[1], "-o", "list"));
		try {
			// "remove" is not one of the allowed operations, and the message lists the ones that
			// are.
			run(ManageFixedAdminsCommand.class, "-c", config.getPath(), "-b", s_b[1], "-o", "remove");
			fail();
		} catch (CommandException e) {
			assertEquals("The operation must be one of add, truncate, list", e.getMessage());
		}
	}
}
