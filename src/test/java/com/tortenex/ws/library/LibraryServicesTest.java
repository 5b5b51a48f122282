/*
 * Exercises the library's web service classes directly as Java objects over one library manager
 * backed by a test database. start writes the default configuration and creates a user directory
 * with the library administrator admin and the plain user bob. It also sets up the attachment
 * manager and saves a Reports folder under the library root; all of this is kept in static fields
 * and shared by every test. Each test picks its caller with callAs before calling a service, and
 * fault turns an expected service exception into its FaultKey. upload, download, analysis and
 * folderWithTwoItems build content through the attachment and library managers, and stop releases
 * everything.
 */
package com.tortenex.ws.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortenex.logging.LogManager;
import com.tortenex.server.WebApplicationContext;
import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.FileConfigurationProvider;
import com.tortenex.server.config.tool.CreateDefaultConfigCommand;
import com.tortenex.server.config.tool.StandAloneApplicationContext;
import com.tortenex.server.ldap.LdapConfigFactory;
import com.tortenex.server.library.ExternalLibraryDataStorageConfiguration;
import com.tortenex.server.library.ExternalLibraryDataStorageType;
import com.tortenex.server.library.LibraryFileStorageConfig;
import com.tortenex.server.security.InternalSecurityContext;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.config.AuthMethod;
import com.tortenex.server.userdir.PrincipalConstants;
import com.tortenex.server.userdir.ProviderFactory;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.test.TestDatabase;
import com.tortenex.ws.AbstractWebServiceException;
import com.tortenex.ws.FaultKey;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentManagerFactory;
import com.tortenex.ws.attachment.AttachmentOutputStream;
import com.tortenex.ws.library.acl.AccessControlEntryRef;
import com.tortenex.ws.library.acl.AccessControlManagerFactory;
import com.tortenex.ws.library.acl.LibraryAccessControlService;
import com.tortenex.ws.library.acl.Permission;
import com.tortenex.ws.userdir.GroupPrincipalRef;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.core.LoggerContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library's web services over the library manager of the server database, built as
 * context/library.xml builds them, called as their endpoints call them.
 */
public class LibraryServicesTest {

	/**
	 * Holds the configuration file and the folders some tests create for logs, import files and
	 * external storage; it is removed after the class.
	 */
	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	private static TestDatabase s_db;
	private static DataSourceManager s_dataSourceManager;
	private static UserDirectoryImpl s_userDirectory;
	private static LibraryManagerImpl s_libraryManager;
	/**
	 * The Reports folder. Tests keep adding items below it, so no test can assume it is empty.
	 */
	private static Guid s_folder;

	@BeforeClass
	public static void start() throws Exception {
		s_db = TestDatabase.start();
		File config = new File(s_dir.getRoot(), "configuration.xml");
		// The default configuration is written to the temporary folder; the external storage test
		// later reads the same file again.
		new CreateDefaultConfigCommand(config.getPath(), false).run();
		PoolingDataSource dataSource = s_db.dataSource("library");
		ConfigurationPropertiesImpl configProps = new ConfigurationPropertiesImpl(new FileConfigurationProvider(config));
		s_dataSourceManager = new DataSourceManager(dataSource);
		ProviderFactory providerFactory = new ProviderFactory(configProps, s_dataSourceManager, new LdapConfigFactory(configProps));
		s_userDirectory = new UserDirectoryImpl(configProps, providerFactory.createDatabaseProvider(), null, providerFactory, null);
		// Registered in the stand-alone context; the import/export test registers it again after
		// it installs a web application context.
		StandAloneApplicationContext.initialize().addBean("userDirectory", s_userDirectory);
		UserPrincipalImpl admin = s_userDirectory.createUserPrincipal("admin", "secret", "Admin", null);
		// Library administrator membership is what lets admin grant permissions and delete without
		// any explicit entry.
		s_userDirectory.addMembers(PrincipalConstants.getLibraryAdministratorGroup(), Collections.singletonList(admin));
		// bob is in no group, so he gets INSUFFICIENT_ACCESS wherever no permission has been
		// granted.
		s_userDirectory.createUserPrincipal("bob", "secret", "Bob", null);

		// The factory must be initialized before library() fetches the attachment manager through
		// the static getter.
		new AttachmentManagerFactory(configProps).init();
		s_libraryManager = library(configProps);
		// The folder is saved by admin directly through the library manager, with no
		// RequestContext caller needed.
		s_folder = s_libraryManager.saveItem(new StorageItem(new Guid(), "Reports", s_libraryManager.loadType("tortenex.folder"),
				s_libraryManager.getRootItem().getId()), EnumSet.of(Requisite.NONE), EnumSet.noneOf(Fields.class), true, admin).getId();
	}

	/** A library manager over the test database with the given configuration, as context/library.xml builds it. */
	private static LibraryManagerImpl library(ConfigurationPropertiesImpl configProps) throws Exception {
		// Builds the persister with an access control manager and the attachment manager, then
		// initializes the library manager before returning it. The caller owns the result and must
		// destroy it; this is done for the shared manager in stop and for the external storage one
		// in its test.
		PersisterFactory persisterFactory = new PersisterFactory(s_dataSourceManager,
				new AccessControlManagerFactory(s_dataSourceManager, s_userDirectory, s_userDirectory.getRoleManager()).createAccessControlManager(),
				AttachmentManagerFactory.getAttachmentManager(), configProps);
		LibraryManagerImpl libraryManager = new LibraryManagerImpl(configProps, s_dataSourceManager, persisterFactory.createPersister(), s_userDirectory);
		libraryManager.init();
		return libraryManager;
	}

	@AfterClass
	public static void stop() {
		// Clears this thread's request context before the managers go away.
		RequestContext.reset();
		if (s_libraryManager != null)
			s_libraryManager.destroy();
		// Destroys the attachment manager that start created through the factory.
		AttachmentManagerFactory.getAttachmentManager().destroy();
		if (s_userDirectory != null) {
			s_userDirectory.destroy();
			s_dataSourceManager.destroy();
		}
		if (s_db != null)
			s_db.close();
	}

	/**
	 * Services read the caller from this thread's RequestContext, so the caller set here holds
	 * until the next callAs.
	 */
	private static void callAs(String user) {
		RequestContext.getCurrent().setSecurityContext(new InternalSecurityContext(user, "TORTENEX", AuthMethod.USERNAME_PASSWORD, null), false);
	}

	/**
	 * Returns the fault key if the call throws a service exception. Any other exception becomes an
	 * AssertionError carrying it as the cause, and a call that returns normally fails with no
	 * fault.
	 */
	private static FaultKey fault(ThrowingCall call) {
		try {
			call.run();
		} catch (AbstractWebServiceException e) {
			return e.getFaultKey();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no fault");
	}

	/**
	 * Exists because Runnable cannot throw checked exceptions, which the service calls declare.
	 */
	private interface ThrowingCall {
		void run() throws Exception;
	}

	@Test
	public void searchFindsItemsAndRejectsAMalformedExpression() throws Exception {
		callAs("admin");
		LibraryService service = new LibraryService(s_libraryManager, AttachmentManagerFactory.getAttachmentManager(), s_userDirectory);
		SearchParameters parameters = new SearchParameters();
		// Should match the Reports folder by its title prefix; the other titles the tests create
		// do not start with Rep, so the first result is expected to be that folder.
		parameters.setExpression("title:Rep* and not title::Other");
		assertEquals(s_folder, service.search(parameters, null).get(0).getId());
		// The unbalanced parenthesis makes the expression malformed.
		parameters.setExpression("title:(Rep");
		assertEquals(LibraryException.Keys.INVALID_SEARCH_EXPRESSION, fault(() -> service.search(parameters, null)));
		// A freshly generated Guid names no item, so the move fails with ITEM_DOES_NOT_EXIST
		// instead of doing nothing.
		assertEquals(LibraryException.Keys.ITEM_DOES_NOT_EXIST, fault(() -> service.moveItems(Collections.singletonList(new Guid()),
				s_libraryManager.getRootItem().getId(), ConflictResolution.KEEP_BOTH, null)));
	}

	@Test
	public void groupPermissionIsGrantedAndRevokedOnlyByTheLibraryAdministrator() throws Exception {
		LibraryAccessControlService service = new LibraryAccessControlService(s_libraryManager, s_userDirectory);
		GroupPrincipalRef authors = new GroupPrincipalRef(PrincipalConstants.getScriptAuthorGroup());
		// One entry granting only READ to the script author group on the Reports folder.
		AccessControlEntryRef read = new AccessControlEntryRef(s_folder, EnumSet.of(Permission.READ), authors, null);
		callAs("bob");
		// bob is not a library administrator and holds no permission on the folder, so he cannot
		// set permissions.
		assertEquals(LibraryException.Keys.INSUFFICIENT_ACCESS, fault(() -> service.setPermissions(s_folder, Collections.singletonList(read))));
		callAs("admin");
		service.setPermissions(s_folder, Collections.singletonList(read));
		assertEquals(EnumSet.of(Permission.READ), service.getExplicitPermissions(s_folder).get(0).getPermissions());
		// Removing by principal drops that group's entry, leaving the folder with no explicit
		// entries.
		service.removePermissions(s_folder, authors);
		assertEquals(0, service.getExplicitPermissions(s_folder).size());
	}

	private static Guid upload(byte[] data, String contentType) throws Exception {
		AttachmentOutputStream out = AttachmentManagerFactory.getAttachmentManager().createOutputStream();
		// The content type is set before any bytes are written.
		out.setContentType(contentType);
		out.write(data);
		// The stream is closed before toAttachment so that the attachment holds all the written
		// bytes.
		out.close();
		return out.toAttachment().getId();
	}

	private static byte[] download(Guid attachment) throws Exception {
		// try-with-resources closes the attachment stream after reading all of it.
		try (InputStream in = AttachmentManagerFactory.getAttachmentManager().getAttachment(attachment).getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void itemWithAContentTypeTheLibraryDoesNotListIsSavedAndLoaded() throws Exception {
		callAs("admin");
		LibraryService service = new LibraryService(s_libraryManager, AttachmentManagerFactory.getAttachmentManager(), s_userDirectory);
		byte[] data = "form upload".getBytes(StandardCharsets.UTF_8);
		// EMPTY_GUID as the id lets the service assign a new one. The multipart content type is
		// the case under test: it is kept and the item still saves.
		LibraryItem saved = service.saveItem(new LibraryItem(LibraryServiceUtil.EMPTY_GUID, "Uploaded", s_libraryManager.loadType("tortenex.dxp"), s_folder),
				upload(data, "multipart/form-data; boundary=b1"), null);
		// The loaded content must be the uploaded bytes, byte for byte.
		assertArrayEquals(data, download(service.loadContent(saved.getId())));
	}

	@Test
	public void bookmarksAreSavedInAnAnalysisAndReadBack() throws Exception {
		callAs("admin");
		AttachmentManager attachments = AttachmentManagerFactory.getAttachmentManager();
		BookmarkService service = bookmarkService(attachments);
		Guid analysis = analysis(attachments, "Sales");

		// Random ids as keys make the map order arbitrary, so later checks compare sets and maps,
		// not lists.
		Map<Guid, String> bookmarks = new HashMap<>();
		bookmarks.put(new Guid(), "First");
		bookmarks.put(new Guid(), "Second");
		AttachmentOutputStream zip = attachments.createOutputStream();
		// Each zip entry is named by the bookmark's Guid string and holds its title as UTF-8;
		// closing the zip stream also closes the attachment stream before toAttachment is called.
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			for (Map.Entry<Guid, String> bookmark : bookmarks.entrySet()) {
				zos.putNextEntry(new ZipEntry(bookmark.getKey().toString()));
				zos.write(bookmark.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		StorageItemType bookmarkType = s_libraryManager.loadType(BookmarkManager.BOOKMARK_LABEL);
		List<LibraryItem> items = new ArrayList<>();
		// Each bookmark item has the analysis as its parent and carries the same id as its zip
		// entry, which is how content and item are paired.
		bookmarks.forEach((id, title) -> items.add(new LibraryItem(id, title, bookmarkType, analysis)));
		service.update(analysis, items, new ArrayList<>(), null, zip.toAttachment().getId());

		// Date(0) is the epoch, so every saved bookmark counts as changed since then and isUpdated
		// must be true.
		BookmarkUpdateCheckResult check = service.checkForUpdates(analysis, new Date(0), false);
		assertTrue(check.isUpdated());
		TreeSet<String> titles = new TreeSet<>();
		// Titles are collected into a TreeSet so the comparison ignores the order the service
		// returns them in.
		check.getItems().forEach(item -> titles.add(item.getTitle()));
		assertEquals(new TreeSet<>(bookmarks.values()), titles);

		// Asks for every saved bookmark id; the result refers to a zip attachment built like the
		// uploaded one.
		BookmarkLoadItemsResult loaded = service.loadItems(analysis, new ArrayList<>(bookmarks.keySet()), false);
		Map<Guid, String> contents = new HashMap<>();
		try (ZipInputStream zis = new ZipInputStream(attachments.getAttachment(loaded.getAttachmentId()).getInputStream())) {
			for (ZipEntry entry; (entry = zis.getNextEntry()) != null;)
				contents.put(new Guid(entry.getName()), new String(zis.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals(bookmarks, contents);
	}

	@Test
	public void aReaderCannotClearTheBookmarksOfAnAnalysis() throws Exception {
		callAs("admin");
		AttachmentManager attachments = AttachmentManagerFactory.getAttachmentManager();
		BookmarkService service = bookmarkService(attachments);
		Guid analysis = analysis(attachments, "Shared");
		Guid bookmark = new Guid();
		AttachmentOutputStream zip = attachments.createOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			// A single bookmark entry with one byte of content is enough for the refusal check.
			zos.putNextEntry(new ZipEntry(bookmark.toString()));
			zos.write(1);
		}
		service.update(analysis, new ArrayList<>(Collections.singletonList(new LibraryItem(bookmark, "Kept",
				s_libraryManager.loadType(BookmarkManager.BOOKMARK_LABEL), analysis))), new ArrayList<>(), null, zip.toAttachment().getId());
		callAs("bob");
		// bob has no write access to the analysis, so clearing its bookmarks is refused.
		assertEquals(LibraryException.Keys.INSUFFICIENT_ACCESS, fault(() -> service.clearBookmarks(analysis)));
		callAs("admin");
		// The bookmark is still there, which shows the refused call removed nothing.
		assertEquals(1, service.checkForUpdates(analysis, new Date(0), false).getItems().size());
	}

	private static BookmarkService bookmarkService(AttachmentManager attachments) throws Exception {
		BookmarkManager bookmarkManager = new BookmarkManager(s_libraryManager, attachments, s_userDirectory, s_dataSourceManager);
		// The bookmark manager must be initialized before the service uses it.
		bookmarkManager.init();
		return new BookmarkService(bookmarkManager, attachments, s_userDirectory);
	}

	/** An analysis with one byte of content, saved in the test folder. */
	private static Guid analysis(AttachmentManager attachments, String title) throws Exception {
		// Saved through LibraryService with EMPTY_GUID, so the returned item carries the id the
		// service assigned.
		return new LibraryService(s_libraryManager, attachments, s_userDirectory).saveItem(
				new LibraryItem(LibraryServiceUtil.EMPTY_GUID, title, s_libraryManager.loadType("tortenex.dxp"), s_folder),
				upload(new byte[] {1}, "application/octet-stream"), null).getId();
	}

	/** A folder with the analysis One and the empty folder Two, saved by the administrator under the Reports folder. */
	private static Guid folderWithTwoItems(String name) throws Exception {
		UserPrincipalImpl admin = s_userDirectory.getUserPrincipal("admin", "TORTENEX");
		// The new folder lives under Reports and is saved as admin through the library manager,
		// not through a service.
		Guid folder = s_libraryManager.saveItem(new StorageItem(new Guid(), name, s_libraryManager.loadType("tortenex.folder"), s_folder),
				EnumSet.of(Requisite.NONE), EnumSet.noneOf(Fields.class), true, admin).getId();
		StorageItem one = new StorageItem(new Guid(), "One", null, s_libraryManager.loadType("tortenex.dxp"), "1", folder, 0, false);
		one.setContent(AttachmentManagerFactory.getAttachmentManager().createAttachment("one".getBytes("UTF-8"),
				"application/octet-stream", null, null, null));
		// Fields.CONTENT is passed so that the attachment set above is stored with the item; the
		// folder saves pass no fields.
		s_libraryManager.saveItem(one, EnumSet.of(Requisite.NONE), EnumSet.of(Fields.CONTENT), true, admin);
		s_libraryManager.saveItem(new StorageItem(new Guid(), "Two", s_libraryManager.loadType("tortenex.folder"), folder),
				EnumSet.of(Requisite.NONE), EnumSet.noneOf(Fields.class), true, admin);
		return folder;
	}

	private static List<String> titles(List<LibraryItem> items) {
		List<String> titles = new ArrayList<>();
		for (LibraryItem item : items) {
			titles.add(item.getTitle());
		}
		// Sorted so that tests can compare titles with a fixed list regardless of listing order.
		Collections.sort(titles);
		return titles;
	}

	@Test
	public void copyOfAFolderHasBothItemsAndTheirPermissions() throws Exception {
		callAs("admin");
		LibraryService service = new LibraryService(s_libraryManager, AttachmentManagerFactory.getAttachmentManager(), s_userDirectory);
		LibraryAccessControlService acl = new LibraryAccessControlService(s_libraryManager, s_userDirectory);
		GroupPrincipalRef authors = new GroupPrincipalRef(PrincipalConstants.getScriptAuthorGroup());
		Guid folder = folderWithTwoItems("Source");
		// READ for script authors on the Source folder itself.
		acl.setPermissions(folder, Collections.singletonList(new AccessControlEntryRef(folder, EnumSet.of(Permission.READ), authors, null)));
		// Filtering by the folder type leaves only Two, since One is an analysis.
		Guid two = service.listChildren(folder, Collections.singletonList(s_libraryManager.loadType("tortenex.folder")), null).get(0).getId();
		// WRITE for the same group on the inner folder, so the copy can be checked at two levels.
		acl.setPermissions(two, Collections.singletonList(new AccessControlEntryRef(two, EnumSet.of(Permission.WRITE), authors, null)));

		// Copied to the library root with KEEP_BOTH; the first returned item is the new folder.
		Guid copy = service.copyItems(Collections.singletonList(folder), s_libraryManager.getRootItem().getId(), ConflictResolution.KEEP_BOTH, null)
				.get(0).getId();
		// Both children are copied, the analysis One and the empty folder Two.
		assertEquals(Arrays.asList("One", "Two"), titles(service.listChildren(copy, null, null)));
		assertEquals(EnumSet.of(Permission.READ), acl.getExplicitPermissions(copy).get(0).getPermissions());
		Guid twoCopy = service.listChildren(copy, Collections.singletonList(s_libraryManager.loadType("tortenex.folder")), null).get(0).getId();
		// The inner folder's own explicit entry is copied too, not only the top folder's.
		assertEquals(EnumSet.of(Permission.WRITE), acl.getExplicitPermissions(twoCopy).get(0).getPermissions());
	}

	@Test
	public void deletingAFolderRemovesItsItemsAndNeedsWritePermission() throws Exception {
		callAs("admin");
		LibraryService service = new LibraryService(s_libraryManager, AttachmentManagerFactory.getAttachmentManager(), s_userDirectory);
		Guid folder = folderWithTwoItems("Old");
		Guid item = service.listChildren(folder, null, null).get(0).getId();
		callAs("bob");
		// bob has no permission on the Old folder, so the whole delete is refused.
		assertEquals(LibraryException.Keys.INSUFFICIENT_ACCESS, fault(() -> service.deleteItems(Collections.singletonList(folder))));

		callAs("admin");
		service.deleteItems(Collections.singletonList(folder));
		// loadItems leaves out ids that no longer exist, so an empty result means both the folder
		// and its child One are gone.
		assertEquals(0, service.loadItems(Arrays.asList(folder, item), null).size());
	}

	@Test
	public void deletingAMissingItemTogetherWithAnotherStillDeletesTheOther() throws Exception {
		callAs("admin");
		LibraryService service = new LibraryService(s_libraryManager, AttachmentManagerFactory.getAttachmentManager(), s_userDirectory);
		Guid folder = folderWithTwoItems("Shared");
		// Everyone gets READ and WRITE on the folder, which lets bob delete its children without
		// being an administrator.
		new LibraryAccessControlService(s_libraryManager, s_userDirectory).setPermissions(folder, Collections.singletonList(new AccessControlEntryRef(
				folder, EnumSet.of(Permission.READ, Permission.WRITE), new GroupPrincipalRef(PrincipalConstants.getEveryoneGroup()), null)));
		Guid item = service.listChildren(folder, null, null).get(0).getId();
		callAs("bob");
		// The random Guid names no item; the call must not fail because of it and must still
		// delete the real item.
		service.deleteItems(Arrays.asList(new Guid(), item));
		assertEquals(0, service.loadItems(Collections.singletonList(item), null).size());
	}

	/** The log of an import/export job once it holds its last message. */
	private static List<String> jobLog(LibraryImportExportService service, Guid job, String last) throws Exception {
		// The sleep sits in the update clause, so the first check runs at once and later checks
		// come 100 ms apart, about 10 seconds in all. If last never appears, the current log is
		// the failure message.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			List<String> log = service.listLog(job);
			if (log.contains(last))
				return log;
		}
		throw new AssertionError(service.listLog(job));
	}

	@Test
	public void importExportJobLogsHoldTheirOwnMessagesWhole() throws Exception {
		// The server's log files are written here; the sandbox folder below is where the import is
		// expected to look for its file.
		File logs = s_dir.newFolder("logs");
		File sandbox = s_dir.newFolder("library");
		// The init parameters the web.xml-style setup would supply; application.data.dir points at
		// the temporary root, which holds the sandbox folder named library.
		Map<String, String> params = Map.of("log4jConfiguration", "WEB-INF/log4j2.xml", "log.dir", logs.getPath(),
				"log4j.templates.dir", logs.getPath(), "application.data.dir", s_dir.getRoot().getPath());
		String webapp = new File("src/main/webapp").getAbsolutePath();
		// The test's own log4j configuration location is saved here so the finally block can
		// restore it.
		LoggerContext logging = (LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
		URI testLogging = logging.getConfigLocation();
		callAs("admin");
		RequestContext.getAuthenticatedPrincipal(); // the caller, from the stand-alone context's user directory
		// the server's log configuration, as TortenexApplicationInitializer installs it from web.xml's parameters
		WebApplicationContext.initialize((ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletContext.class },
				(proxy, method, args) -> method.getName().equals("getInitParameter") ? params.get(args[0])
						: method.getName().equals("getRealPath") ? webapp + args[0] : null));
		try {
			// Configures logging from the context installed just above, so the job messages go
			// through the server's log configuration.
			LogManager.configure();
			LibraryImportExportService service = new LibraryImportExportService(s_libraryManager);
			Guid export = service.exportItem("reports.zip", s_folder, null, false);
			// The job log holds exactly these three messages in order, with no lines from other
			// jobs mixed in.
			assertEquals(Arrays.asList("Starting export to reports.zip", "Starting export", "Export done"), jobLog(service, export, "Export done"));
			Guid failed = service.importItem("missing.zip", s_folder, null, ConflictResolution.KEEP_BOTH, false, false);
			// The import file name is resolved inside the sandbox folder, so a missing file is
			// reported with its full sandbox path.
			assertEquals(Arrays.asList("Starting import of: missing.zip", "file is not readable: " + new File(sandbox, "missing.zip"),
					"Problem importing"), jobLog(service, failed, "Problem importing"));
		} finally {
			// Restores the test's logging and clears the properties the server configuration used,
			// so later tests run with the logging they started with.
			logging.setConfigLocation(testLogging);
			System.clearProperty("log.dir");
			System.clearProperty("log4j.templates.dir");
			// Registers the user directory again in the stand-alone context, so later tests that
			// look it up through that context find it after the web application context was
			// installed.
			StandAloneApplicationContext.initialize().addBean("userDirectory", s_userDirectory);
		}
	}

	@Test
	public void deletingAFolderUnderExternalStorageRemovesTheFilesOfItsItems() throws Exception {
		// what config-library-external-file-storage -p DIR and config-library-external-data-storage -e true -s FILE_SYSTEM set
		File store = s_dir.newFolder("store");
		// A separate configuration object read from the same file, so the external storage
		// settings do not reach the shared library manager.
		ConfigurationPropertiesImpl configProps = new ConfigurationPropertiesImpl(new FileConfigurationProvider(new File(s_dir.getRoot(), "configuration.xml")));
		LibraryFileStorageConfig fileStorage = new LibraryFileStorageConfig();
		fileStorage.setLibraryRootPath(store.getPath());
		configProps.setProperty("library.external-storage.file-system-config", fileStorage);
		ExternalLibraryDataStorageConfiguration storage = new ExternalLibraryDataStorageConfiguration();
		storage.setEnabled(true);
		storage.setStorageType(ExternalLibraryDataStorageType.FILE_SYSTEM);
		configProps.setProperty("library.external-storage.storage-config", storage);
		// A second library manager over the same database but with file system storage enabled; it
		// is destroyed in the finally block below.
		LibraryManagerImpl libraryManager = library(configProps);
		try {
			UserPrincipalImpl admin = s_userDirectory.getUserPrincipal("admin", "TORTENEX");
			Guid folder = libraryManager.saveItem(new StorageItem(new Guid(), "Stored", libraryManager.loadType("tortenex.folder"), s_folder),
					EnumSet.of(Requisite.NONE), EnumSet.noneOf(Fields.class), true, admin).getId();
			List<Guid> items = new ArrayList<>(Collections.singletonList(folder));
			for (String title : new String[] { "One", "Two" }) {
				StorageItem item = new StorageItem(new Guid(), title, null, libraryManager.loadType("tortenex.dxp"), "1", folder, 0, false);
				item.setContent(AttachmentManagerFactory.getAttachmentManager().createAttachment(title.getBytes("UTF-8"), "application/octet-stream", null, null, null));
				items.add(libraryManager.saveItem(item, EnumSet.of(Requisite.NONE), EnumSet.of(Fields.CONTENT), true, admin).getId());
			}
			// One regular file per stored analysis, One and Two; the folder itself leaves no file
			// in the store.
			assertEquals(2, Files.walk(store.toPath()).filter(Files::isRegularFile).count());
			LibraryService service = new LibraryService(libraryManager, AttachmentManagerFactory.getAttachmentManager(), s_userDirectory);
			callAs("bob");
			// bob has no permission on the new folder, so the delete is refused before anything is
			// removed.
			assertEquals(LibraryException.Keys.INSUFFICIENT_ACCESS, fault(() -> service.deleteItems(Collections.singletonList(folder))));

			callAs("admin");
			service.deleteItems(Collections.singletonList(folder));
			// The folder and both items are gone from the library.
			assertEquals(0, service.loadItems(items, null).size());
			// The files of both items are removed from the store along with their library items.
			assertEquals(0, Files.walk(store.toPath()).filter(Files::isRegularFile).count());
		} finally {
			// Only this test's manager is destroyed; the shared one stays for the other tests.
			libraryManager.destroy();
		}
	}
}
