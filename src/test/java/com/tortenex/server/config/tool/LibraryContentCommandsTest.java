/*
 * Runs the tool's library-content commands end to end, in the order an operator would. Each test
 * starts a new database, writes a bootstrap file and a default configuration, and imports that
 * configuration. It then adds the user admin to Library Administrator, builds library content
 * through TestLibrary jobs and drives export, import, delete, permission and storage commands
 * through the tool's command-line parser. m_db, m_bootstrap and m_config are set by setUp, so
 * setUp must run before importConfiguration, and both must run before any library job. Results are
 * checked by reading the library back, by reading report files or standard output, or by comparing
 * exact CommandException messages.
 */
package com.tortenex.server.config.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortenex.server.userdir.PrincipalConstants;
import com.tortenex.server.util.Guid;
import com.tortenex.test.TestDatabase;
import com.tortenex.ws.attachment.AttachmentManagerFactory;
import com.tortenex.ws.library.Fields;
import com.tortenex.ws.library.LibraryManager;
import com.tortenex.ws.library.Requisite;
import com.tortenex.ws.library.StorageItem;
import com.tortenex.ws.library.StorageItemType;
import com.tortenex.ws.library.TestLibrary;
import com.tortenex.ws.library.acl.AccessControlEntry;
import com.tortenex.ws.library.acl.Permission;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library commands of the tool, run as the tool runs them (one command per process: the
 * attachment manager is released after each) against the stand-in database.
 */
public class LibraryContentCommandsTest {

	/**
	 * A new folder for each test method. It holds the bootstrap file, the configuration file,
	 * export archives and reports, and it is deleted with everything in it after the test.
	 */
	@Rule
	public TemporaryFolder m_dir = new TemporaryFolder();

	/**
	 * Null until setUp runs, so stopDatabase checks for null before closing.
	 */
	private TestDatabase m_db;
	/**
	 * Every command after BootstrapCommand receives this path with -b, together with the tool
	 * password "toolpass" given with -t.
	 */
	private String m_bootstrap;
	/**
	 * Config commands edit this file in place. The server side only sees a change once
	 * ImportCommand has imported the file.
	 */
	private String m_config;

	private static void run(Class<? extends Runnable> command, String... args) throws Exception {
		String[] commandLine = new String[args.length + 1];
		commandLine[0] = command.getAnnotation(Command.class).name();
		System.arraycopy(args, 0, commandLine, 1, args.length);
		try {
			new CommandLineParser<>(command).parse(commandLine).run();
		} finally {
			// This is in finally, so a command that throws releases the attachment manager the
			// same way as one that succeeds.
			AttachmentManagerFactory.getAttachmentManager().destroy();
		}
	}

	/**
	 * Returns the CommandException message so callers can compare exact wording. Any other
	 * exception propagates. Because this method is declared in the class, calls to fail(...) here
	 * resolve to it rather than to the statically imported Assert.fail.
	 */
	private static String fail(Class<? extends Runnable> command, String... args) throws Exception {
		try {
			run(command, args);
		} catch (CommandException e) {
			return e.getMessage();
		}
		// Reached only when the command returned normally. That counts as a failure, because the
		// caller expected an error message.
		throw new AssertionError("no CommandException");
	}

	/** A new database and a default configuration file. */
	private void setUp() throws Exception {
		// Closed by the @After method, even when the test fails later.
		m_db = TestDatabase.start();
		m_bootstrap = new File(m_dir.getRoot(), "bootstrap.xml").getPath();
		m_config = new File(m_dir.getRoot(), "configuration.xml").getPath();
		// Writes the bootstrap file that points at the new database. Later commands pass the -t
		// value "toolpass" back, and the -a value "testserver" is the server name that other tests
		// look for in server listings.
		run(BootstrapCommand.class, "-n", "-c", m_db.driverClass(), "-d", m_db.url(), "-u", m_db.user(), "-p", m_db.password(),
				"-t", "toolpass", "-e", "encpass", "-a", "testserver", m_bootstrap);
		// Only writes the file. Nothing is active until importConfiguration imports it, so a test
		// can edit m_config with config commands between setUp and importConfiguration.
		run(CreateDefaultConfigCommand.class, m_config);
	}

	/** Activates the configuration file and adds the library administrator admin. */
	private void importConfiguration() throws Exception {
		// Imports m_config under the name "test". Any edits to m_config made after this call are
		// not seen by the server side unless the file is imported again.
		run(ImportCommand.class, "-b", m_bootstrap, "-t", "toolpass", "-c", "test", m_config);
		// admin is the user that library jobs run as and that the export and import commands name
		// with -u.
		run(CreateUserCommand.class, "-b", m_bootstrap, "-t", "toolpass", "-u", "admin", "-p", "secret");
		// Membership in Library Administrator is what lets admin export. The user bob, who lacks
		// it, is refused at the end of mistakesGiveTheCommandsMessages.
		run(AddMemberCommand.class, "-b", m_bootstrap, "-t", "toolpass", "-g", "Library Administrator", "-u", "admin");
	}

	/**
	 * Only the database needs closing here, because the TemporaryFolder rule removes the files.
	 */
	@After
	public void stopDatabase() {
		if (m_db != null)
			m_db.close();
	}

	/**
	 * Runs job with a LibraryManager and the admin principal on the database named in the
	 * bootstrap file. The user admin must already exist, so importConfiguration has to run first.
	 */
	private void library(TestLibrary.Job job) {
		TestLibrary.run(m_bootstrap, "toolpass", "admin", job);
	}

	/**
	 * Saves item with Requisite.NONE and the given fields. Callers pass Fields.CONTENT only for
	 * items built by analysis, which carry an attachment, and no fields for folders.
	 */
	private static StorageItem save(LibraryManager lm, StorageItem item, EnumSet<Fields> fields, com.tortenex.server.userdir.UserPrincipalImpl user)
			throws Exception {
		return lm.saveItem(item, EnumSet.of(Requisite.NONE), fields, true, user);
	}

	/**
	 * Builds an unsaved item of type tortenex.dxp under parent, holding content as an attachment.
	 * The caller must save it with Fields.CONTENT.
	 */
	private static StorageItem analysis(LibraryManager lm, String title, Guid parent, String content) throws Exception {
		StorageItem item = new StorageItem(new Guid(), title, null, lm.loadType("tortenex.dxp"), "1", parent, 0, false);
		// The content is stored as UTF-8 bytes, so readers compare against getBytes("UTF-8") of
		// the same text.
		item.setContent(AttachmentManagerFactory.getAttachmentManager().createAttachment(content.getBytes("UTF-8"),
				"application/octet-stream", null, null, null));
		return item;
	}

	@Test
	public void folderIsExportedAndImportedBackWithAndWithoutPermissions() throws Exception {
		setUp();
		importConfiguration();
		// Builds /Sales containing Report and the subfolder Team, plus two empty top-level
		// folders, /WithAcl and /WithoutAcl, that serve as import targets.
		library((lm, admin) -> {
			StorageItemType folder = lm.loadType("tortenex.folder");
			Guid root = lm.getRootItem().getId();
			Guid sales = save(lm, new StorageItem(new Guid(), "Sales", folder, root), EnumSet.noneOf(Fields.class), admin).getId();
			save(lm, analysis(lm, "Report", sales, "quarter 1"), EnumSet.of(Fields.CONTENT), admin);
			Guid team = save(lm, new StorageItem(new Guid(), "Team", folder, sales), EnumSet.noneOf(Fields.class), admin).getId();
			// Team is the only item given an explicit entry: READ for the Script Author group. The
			// check after import therefore expects at most one entry per copy.
			lm.getAccessControl().setPermissions(team, Collections.singletonList(new AccessControlEntry(team,
					EnumSet.of(Permission.READ), PrincipalConstants.getScriptAuthorGroup())), admin);
			for (String title : new String[] { "WithAcl", "WithoutAcl" })
				save(lm, new StorageItem(new Guid(), title, folder, root), EnumSet.noneOf(Fields.class), admin);
		});
		String export = new File(m_dir.getRoot(), "sales").getPath();
		// Exports /Sales as admin. The import below reads export + ".part0.zip", so the archive is
		// named from the -p path plus a part suffix.
		run(ExportLibraryContentCommand.class, "-b", m_bootstrap, "-t", "toolpass", "-p", export, "-u", "admin", "-i", "all_items", "-l", "/Sales");
		// The first import keeps the default permission handling, so the copy under /WithAcl keeps
		// Team's explicit entry.
		run(ImportLibraryContentCommand.class, "-b", m_bootstrap, "-t", "toolpass", "-p", export + ".part0.zip", "-m", "KEEP_BOTH",
				"-u", "admin", "-l", "/WithAcl");
		// The same archive is imported again with "-a false", which leaves /WithoutAcl/Sales/Team
		// with no explicit entries.
		run(ImportLibraryContentCommand.class, "-b", m_bootstrap, "-t", "toolpass", "-p", export + ".part0.zip", "-m", "KEEP_BOTH",
				"-u", "admin", "-l", "/WithoutAcl", "-a", "false");

		// Filled inside the job and asserted after it returns. The list reference stays
		// effectively final, so the lambda can add to it.
		List<String> found = new ArrayList<>();
		library((lm, admin) -> {
			// For both copies, checks that Report's bytes survived the round trip and records each
			// explicit entry on Team as "path principal permissions".
			for (String path : new String[] { "/WithAcl/Sales", "/WithoutAcl/Sales" }) {
				Guid id = lm.pathToGuid(path + "/Report", lm.loadType("tortenex.dxp"), admin);
				assertArrayEquals("quarter 1".getBytes("UTF-8"), lm.loadContent(id, admin).getInputStream().readAllBytes());
				Guid team = lm.pathToGuid(path + "/Team", lm.loadType("tortenex.folder"), admin);
				for (AccessControlEntry ace : lm.getAccessControl().getExplicitPermissions(team))
					found.add(path + " " + ace.getPrincipal().getName() + " " + ace.getPermissions());
			}
		});
		// Exactly one line is expected, and only from /WithAcl, which proves that "-a false"
		// dropped the permissions. "[READ]" is the toString of the one-element EnumSet.
		assertEquals(Collections.singletonList("/WithAcl/Sales Script Author [READ]"), found);

		String report = new File(m_dir.getRoot(), "permissions.txt").getPath();
		// Writes Team's permissions to report. Each line holds the quoted path, the quoted
		// principal, an empty field and the permission names, separated by semicolons.
		run(ShowLibraryPermissionsCommand.class, "-b", m_bootstrap, "-t", "toolpass", "-l", "/WithAcl/Sales/Team", "-p", report);
		String text = new String(Files.readAllBytes(new File(report).toPath()), "UTF-8");
		assertTrue(text, text.contains("\"/WithAcl/Sales/Team\";\"Script Author\";;READ"));

		// Copies library permissions from the group given with -g to the group given with -p. The
		// group form is used here, and mistakesGiveTheCommandsMessages uses the user form.
		run(CopyLibraryPermissionsCommand.class, "-b", m_bootstrap, "-t", "toolpass", "-g", "Script Author", "-p", "Custom Query Author");
		// Writes the same report path again, and the file is re-read, so the check below sees this
		// run's output. Custom Query Author now holds READ on Team.
		run(ShowLibraryPermissionsCommand.class, "-b", m_bootstrap, "-t", "toolpass", "-l", "/WithAcl/Sales/Team", "-p", report, "-f", "true");
		text = new String(Files.readAllBytes(new File(report).toPath()), "UTF-8");
		assertTrue(text, text.contains("\"/WithAcl/Sales/Team\";\"Custom Query Author\";;READ"));
	}

	/**
	 * Captures what one command prints. System.out is replaced by an auto-flushing UTF-8 stream
	 * and restored in finally, even if the command throws. run still destroys the attachment
	 * manager afterwards.
	 */
	private static String output(Class<? extends Runnable> command, String... args) throws Exception {
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(bytes, true, "UTF-8"));
		try {
			run(command, args);
		} finally {
			System.setOut(out);
		}
		return bytes.toString("UTF-8");
	}

	/**
	 * Counts regular files at any depth under dir. Directories are not counted, so an empty folder
	 * tree gives 0. Try-with-resources closes the stream that Files.walk opens.
	 */
	private static long files(File dir) throws Exception {
		try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
			return paths.filter(Files::isRegularFile).count();
		}
	}

	/**
	 * Sets up external file-system storage for item data and an import/export directory before the
	 * configuration is imported. It then checks that a saved item's content becomes one file in
	 * that storage and that the consistency check passes. Deleting the item must remove the file,
	 * and switching storage afterwards must be refused.
	 */
	@Test
	public void itemDataGoesToTheConfiguredFileStorage() throws Exception {
		setUp();
		File store = m_dir.newFolder("store");
		String impex = m_dir.newFolder("impex").getPath();
		// the tool's worker appends no separator to the root, so the configured path ends with one
		run(ConfigExternalLibraryFileStorageCommand.class, "-c", m_config, "-b", m_bootstrap, "-p", store.getPath() + "/");
		// Switches library data to FILE_SYSTEM storage. This is allowed here because the library
		// still holds no items.
		run(ConfigExternalLibraryDataStorageCommand.class, "-c", m_config, "-b", m_bootstrap, "-t", "toolpass", "-e", "true", "-s", "FILE_SYSTEM");
		run(ConfigImportExportDirectoryCommand.class, "-c", m_config, "-b", m_bootstrap, "-p", impex);
		// The show command reads the directory back from the same files, so its output must
		// contain the path set just before.
		assertTrue(output(ShowImportExportDirectoryCommand.class, "-c", m_config, "-b", m_bootstrap).contains(impex));
		run(ConfigAttachmentManagerCommand.class, "-c", m_config, "-b", m_bootstrap, "-e", "600", "-m", "100");
		// one import only: the active configuration is the one with the latest date, in whole seconds
		importConfiguration();

		// The item's id is carried out of the job for the delete command below.
		List<Guid> saved = new ArrayList<>();
		library((lm, admin) -> {
			Guid id = save(lm, analysis(lm, "Outside", lm.getRootItem().getId(), "kept outside"), EnumSet.of(Fields.CONTENT), admin).getId();
			saved.add(id);
			// One saved item gives exactly one file under store, which shows that its content went
			// to the configured file storage.
			assertEquals(1, files(store));
			assertArrayEquals("kept outside".getBytes("UTF-8"), lm.loadContent(id, admin).getInputStream().readAllBytes());
		});
		// The consistency check prints its progress, and the comparison of database against
		// external storage must end with OK.
		assertTrue(output(CheckExternalLibraryCommand.class, "-b", m_bootstrap, "-t", "toolpass").contains("Comparing database to external storage...OK"));
		// Deletes the item by id with "-e". The file count dropping back to 0 shows that the
		// stored file went with it.
		run(DeleteLibraryContentCommand.class, "-b", m_bootstrap, "-t", "toolpass", "-i", saved.get(0).toString(), "-e");
		assertEquals(0, files(store));
		// the library holds data now: switching the storage again is refused
		assertEquals("Error: the library must be empty before proceeding with the configuration change",
				fail(ConfigExternalLibraryDataStorageCommand.class, "-c", m_config, "-b", m_bootstrap, "-t", "toolpass", "-e", "false"));
	}

	/**
	 * Deletes a folder by id with "-d" and checks that the folder and the analysis inside it are
	 * both gone.
	 */
	@Test
	public void databaseDeleteRemovesAFolderAndItsContent() throws Exception {
		setUp();
		importConfiguration();
		List<Guid> saved = new ArrayList<>();
		library((lm, admin) -> {
			Guid folder = save(lm, new StorageItem(new Guid(), "Old", lm.loadType("tortenex.folder"), lm.getRootItem().getId()),
					EnumSet.noneOf(Fields.class), admin).getId();
			saved.add(folder);
			save(lm, analysis(lm, "Report", folder, "old"), EnumSet.of(Fields.CONTENT), admin);
		});
		// Only the folder's id is given, yet the assertions require its child Report to vanish
		// too.
		run(DeleteLibraryContentCommand.class, "-b", m_bootstrap, "-t", "toolpass", "-i", saved.get(0).toString(), "-d");
		library((lm, admin) -> {
			// pathToGuid yields null for a path that no longer exists, which both assertions rely
			// on.
			assertNull(lm.pathToGuid("/Old", lm.loadType("tortenex.folder"), admin));
			assertNull(lm.pathToGuid("/Old/Report", lm.loadType("tortenex.dxp"), admin));
		});
	}

	/**
	 * Calls delete with the same id listed twice and checks that other content survives.
	 */
	@Test
	public void rootFolderListedTwiceIsNotDeleted() throws Exception {
		setUp();
		importConfiguration();
		library((lm, admin) -> save(lm, new StorageItem(new Guid(), "Kept", lm.loadType("tortenex.folder"), lm.getRootItem().getId()),
				EnumSet.noneOf(Fields.class), admin));
		String root = "6b67ec30-712e-11dd-7434-00100a64217d";
		// The id in root appears twice in one comma-separated -i list. The command must finish in
		// a way that leaves /Kept in place.
		run(DeleteLibraryContentCommand.class, "-b", m_bootstrap, "-t", "toolpass", "-i", root + "," + root, "-d");
		// /Kept must still resolve after the delete.
		library((lm, admin) -> assertTrue(lm.pathToGuid("/Kept", lm.loadType("tortenex.folder"), admin) != null));
	}

	/**
	 * Each wrong input has to produce the command's own message as a CommandException, not some
	 * other exception.
	 */
	@Test
	public void mistakesGiveTheCommandsMessages() throws Exception {
		setUp();
		importConfiguration();
		// bob exists but is in no administrator group, which the export check at the end relies
		// on.
		run(CreateUserCommand.class, "-b", m_bootstrap, "-t", "toolpass", "-u", "bob", "-p", "secret");
		// The -p archive here is the bootstrap file, not an export, yet the reported error is
		// about the library path that does not exist.
		assertEquals("Not a valid library path: /Nowhere. The library path must be folder.",
				fail(ImportLibraryContentCommand.class, "-b", m_bootstrap, "-t", "toolpass", "-p", m_bootstrap, "-m", "KEEP_BOTH",
						"-u", "admin", "-l", "/Nowhere"));
		// The user form of the copy command (-u source, -n target) reports a source user that does
		// not exist.
		assertEquals("The user 'nobody' does not exist",
				fail(CopyLibraryPermissionsCommand.class, "-b", m_bootstrap, "-t", "toolpass", "-u", "nobody", "-n", "bob"));
		// The id is checked before anything is deleted, and the message quotes the bad text as
		// given.
		assertEquals("Illegal item id: not-a-guid",
				fail(DeleteLibraryContentCommand.class, "-b", m_bootstrap, "-t", "toolpass", "-i", "not-a-guid", "-d"));
		// Only the start of the message is compared, because the refusal for a user lacking either
		// role continues past this text.
		assertTrue(fail(ExportLibraryContentCommand.class, "-b", m_bootstrap, "-t", "toolpass", "-p", m_config + "x", "-u", "bob",
				"-i", "all_items", "-l", "/").startsWith("The user bob is not an Administrator or a Library Administrator"));
	}
}
