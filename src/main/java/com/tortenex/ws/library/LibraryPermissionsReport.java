package com.tortenex.ws.library;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ApplicationContext;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.tool.CommandException;
import com.tortenex.server.config.tool.CommandWorkerException;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.security.RoleManager;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.PrincipalConstants;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.FileUtils;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.util.Robustness;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentManagerFactory;
import com.tortenex.ws.library.acl.AccessControl;
import com.tortenex.ws.library.acl.AccessControlEntry;
import com.tortenex.ws.library.acl.AccessControlManagerFactory;
import com.tortenex.ws.library.acl.Permission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

import org.apache.logging.log4j.Logger;

/**
 * Utility class to list permissions of folders.
 */
public final class LibraryPermissionsReport {

	private static final String CLASS = LibraryPermissionsReport.class.getName();

	private static final String LOG_FAULT_PREFIX = "Unable to generate a report - ";

	private static final String SEPARATOR = ";";

	private static final Logger s_log = LogManager.getLogger(CLASS);

	/**
	 * @param poolingDataSource
	 *            this DS.
	 * @param userDirectory
	 *            this directory.
	 * @param configProps
	 *            the properties.
	 * @throws CommandWorkerException if the initialization fails
	 */
	public LibraryPermissionsReport(final PoolingDataSource poolingDataSource,
			final UserDirectoryImpl userDirectory,
			final ConfigurationProperties configProps)
					throws CommandWorkerException {
		DataSourceManager dataSourceManager = new DataSourceManager(poolingDataSource);
		// This installs a process-wide ApplicationContext. The static methods below fetch every
		// bean through ApplicationContext.getCurrent(), so generate() works only after a context
		// serving these bean names has been initialized.
		StandAloneApplicationContext.createInstance(dataSourceManager, configProps, userDirectory);
	}

	/**
	 * Generates a listing for all the children of a folder.
	 * @param path the path of the folder to list the children of. the path uses; as separator and must start with the root folder i.e.
	 * ;myfolder;test
	 * @param expandGroups if the group should be expanded to reveal their permissions
	 * @param expandEveryoneGroup if the Everyone group should be expanded (only takes effect if expandGroups is true)
	 * @param recursive recursively look for permissions up the folder hierarchy
	 * @param downward list permissions in downward direction
	 * @param pathToReport the full abs. path should be given
	 * @param forceOverwrite add true, to force overwrite the current file
	 * @return the abs path to the generated report file
	 * @throws IOException if something goes wrong while reading the data from the database
	 * @throws ServerInitializationException if something goes wrong when initing the Tortenex server
	 * @throws DirectoryException if something goes wrong with extracting the data from the user-dir
	 */
	public String generateToFile(final String path, final Boolean expandGroups,
			final Boolean expandEveryoneGroup, final Boolean recursive, final Boolean downward,
			final String pathToReport, final Boolean forceOverwrite)
					throws IOException, ServerInitializationException, DirectoryException {
		Robustness.validateArgumentNotNull("path", path);
		OutputStream os = null;
		try {
			// getFileName has already created the file. FileOutputStream then opens it and
			// truncates it.
			final File file = getFileName(pathToReport, forceOverwrite);
			os = new FileOutputStream(file);
			final Writer writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
			System.out.println("Starting to create library report to:\n " +
					file.getCanonicalPath() + "\nthis may take some time...");
			// The Boolean flags are unboxed at this call and at getFileName, so passing null for
			// any of them throws NullPointerException.
			generate(writer, path, expandGroups, expandEveryoneGroup, recursive, downward);
			// The writer itself is never closed. Without this flush, buffered rows would be lost
			// when the underlying stream is closed.
			writer.flush();
			return file.getCanonicalPath();
		} finally {
			StreamUtil.close(os);
		}
	}

	private File getFileName(final String pathToReport, final boolean forceOverwrite)
			throws IOException {
		File file = null;
		if (pathToReport == null) {
			file = createFileAutomaticName();
		} else {
			file = new File(pathToReport);
			if (file.exists()) {
				// The checks run in this order: existing file without -f is refused, a directory
				// is refused, then the old file is deleted and a new one created.
				if (!forceOverwrite) {
					throw new CommandException("The file: " + file.getCanonicalPath()
					+ " already exists, use -f true to overwrite");
				}
				if (!file.isFile()) {
					throw new CommandException("" + file.getCanonicalPath() + " is not a file");
				}
				if (!FileUtils.deleteFile(file)) {
					throw new CommandException("Could not delete the existing file: "
							+ file.getCanonicalPath());
				}
			}

			// createNewFile also returns false if another process recreated the file after the
			// delete.
			if (!file.createNewFile()) {
				throw new CommandException("Could not create the file: " + file.getCanonicalPath());
			}
		}
		return file;
	}

	/**
	 * Generates a listing for all the children of a folder.
	 * @param writer the writer to send permissions to
	 * @param path the path of the folder to list the children of. the path uses; as separator and must start with the root folder i.e.
	 * ;myfolder;test
	 * @param expandGroups if the group should be expanded to reveal their permissions
	 * @param expandEveryoneGroup if the Everyone group should be expanded (only takes effect if expandGroups is true)
	 * @param recursive recursively look for permissions up the folder hierarchy
	 * @param downward list permissions in downward direction
	 * @throws IOException if something goes wrong while reading the data from the database
	 * @throws ServerInitializationException if something goes wrong when initing the Tortenex server
	 * @throws DirectoryException if something goes wrong with extracting the data from the user-dir
	 */
	public static void generate(final Writer writer, final String path,
			final boolean expandGroups, final boolean expandEveryoneGroup, final boolean recursive,
			final boolean downward)
					throws IOException, ServerInitializationException, DirectoryException {
		Robustness.validateArgumentNotNull("writer", writer);
		Robustness.validateArgumentNotNull("path", path);
		s_log.trace("Generating a folder report");
		Map<StorageItem, Map<TortenexPrincipalImpl, Set<Permission>>> allPermissions;
		try {
			allPermissions = doGenerate(path, expandGroups, expandEveryoneGroup, recursive, downward);
		} catch (StorageException e) {
			s_log.warn(LOG_FAULT_PREFIX + e.getMessage(), e);
			throw new IOException("An error occurred while generating the report", e);
		}
		s_log.trace("Outputting the folder report");
		writer.write("Item Type");
		writer.write(SEPARATOR);
		writer.write("Item ID");
		writer.write(SEPARATOR);
		writer.write("Item Path");
		writer.write(SEPARATOR);
		writer.write("Group Name");
		writer.write(SEPARATOR);
		writer.write("User Name");
		writer.write(SEPARATOR);
		writer.write("Permission");
		writer.write("\n");

		// The maps are HashMaps, so the order of items and principals in the output is not
		// defined. Permissions come from EnumSets and follow enum declaration order.
		for (Entry<StorageItem, Map<TortenexPrincipalImpl, Set<Permission>>> itemEntry : allPermissions
				.entrySet()) {
			final StorageItem item = itemEntry.getKey();
			for (Entry<TortenexPrincipalImpl, Set<Permission>> principalEntry : itemEntry
					.getValue().entrySet()) {
				final TortenexPrincipalImpl principal = principalEntry.getKey();
				for (Permission permission : principalEntry.getValue()) {
					writer.write(item.getItemType().getPrefixedLabel());
					writer.write(SEPARATOR);
					writer.write(item.getId().toString());
					writer.write(SEPARATOR);
					// Paths are quoted because they may contain the ";" separator.
					writer.write(escape(item.getPath()));
					writer.write(SEPARATOR);
					// In case of user, the group name is empty
					if (principal instanceof GroupPrincipalImpl) {
						writer.write(formatPrincipal(principal));
						writer.write(SEPARATOR);
						writer.write(SEPARATOR);
					} else {
						writer.write(SEPARATOR);
						writer.write(formatPrincipal(principal));
						writer.write(SEPARATOR);
					}
					writer.write(permission.toString());
					writer.write("\n");
				}
			}
		}
	}

	private static String formatPrincipal(final TortenexPrincipalImpl princ) {
		return escape(LdapDomainName.formatIgnoringInternalDomain(princ.getName(),
				princ.getDomainName()));
	}

	private static Map<StorageItem, Map<TortenexPrincipalImpl, Set<Permission>>> doGenerate(
			final String path, final boolean expandGroups, final boolean expandEveryoneGroup,
			final boolean recursive, final boolean downward)
					throws StorageException, ServerInitializationException, DirectoryException {
		// All results will be stored here
		final Map<StorageItem, Map<TortenexPrincipalImpl, Set<Permission>>> result = new HashMap<>();
		final StorageItem item = retrieveItem(path);
		final LibraryManager libraryManager = (LibraryManager) ApplicationContext.getCurrent()
				.getSpringBean("libraryManager");
		if (downward) {
			extractDownwards(expandGroups, expandEveryoneGroup, result, item, libraryManager);
		} else {
			extractUpwards(expandGroups, expandEveryoneGroup, recursive, result, item,
					libraryManager);
		}
		return result;
	}

	private static void extractUpwards(final boolean expandGroups,
			final boolean expandEveryoneGroup, final boolean recursive,
			final Map<StorageItem, Map<TortenexPrincipalImpl, Set<Permission>>> result,
			final StorageItem item, final LibraryManager libraryManager)
					throws ServerInitializationException, StorageException, DirectoryException {
		// Get the ACLS
		StorageItem itemToExtractOn = item;
		List<AccessControlEntry> aces = getAccesControlEntrysForItem(itemToExtractOn);
		// If recursive, we look for the first parent folder with something set
		while (recursive && aces.size() == 0) {
			if (itemToExtractOn.getParentId() == null) {
				break;
			}
			// we are recursive and we have no acl entries set, let's look at
			// the parent folder
			itemToExtractOn = libraryManager.loadItem(itemToExtractOn.getParentId(),
					EnumSet.of(Fields.DEFAULT, Fields.PATH),
					PrincipalConstants.getLibraryAdministratorGroup());
			aces = getAccesControlEntrysForItem(itemToExtractOn);
		}
		final Map<TortenexPrincipalImpl, Set<Permission>> permissionsForItem = extractAndExpand(aces,
				expandGroups, expandEveryoneGroup);
		// Upward mode always yields exactly one item: either the requested one or the ancestor
		// found above. Its map may be empty, and then no data rows are written.
		result.put(itemToExtractOn, permissionsForItem);
	}

	private static void extractDownwards(final boolean expandGroups,
			final boolean expandEveryoneGroup,
			final Map<StorageItem, Map<TortenexPrincipalImpl, Set<Permission>>> result,
			final StorageItem item, final LibraryManager libraryManager)
					throws ServerInitializationException, StorageException, DirectoryException {
		// Get the ACLS
		final List<AccessControlEntry> aces = getAccesControlEntrysForItem(item);
		// Test that we have something to process
		if (aces.size() > 0) {
			final Map<TortenexPrincipalImpl, Set<Permission>> permissionsForItem = extractAndExpand(
					aces, expandGroups, expandEveryoneGroup);
			result.put(item, permissionsForItem);
		}
		// Let's look at the child folders
		final List<StorageItemType> types = new ArrayList<>();
		// Only folder children are listed, so non-folder items never appear in a downward report.
		types.add(libraryManager.loadType("tortenex.folder"));
		final List<StorageItem> childFolders = libraryManager.listChildren(item.getId(), types,
				EnumSet.of(Fields.DEFAULT, Fields.PATH),
				PrincipalConstants.getLibraryAdministratorGroup(), false);
		for (StorageItem folder : childFolders) {
			// Recursion depth equals the depth of the folder tree below the start item.
			extractDownwards(expandGroups, expandEveryoneGroup, result, folder, libraryManager);
		}
	}

	private static List<AccessControlEntry> getAccesControlEntrysForItem(final StorageItem item)
			throws ServerInitializationException, StorageException {
		final AccessControlManagerFactory accessControlManagerFactory = (AccessControlManagerFactory) ApplicationContext
				.getCurrent().getSpringBean("accessControlManagerFactory");
		final AccessControl accessControlManager = accessControlManagerFactory
				.createAccessControlManager();
		// Returns only the permissions set on this item itself, not inherited ones. A new manager
		// is created from the factory on each call.
		final List<AccessControlEntry> aces = accessControlManager.getExplicitPermissions(item
				.getId());
		return aces;
	}

	private static Map<TortenexPrincipalImpl, Set<Permission>> extractAndExpand(
			final List<AccessControlEntry> aces, final boolean expandGroups,
			final boolean expandEveryoneGroup) throws DirectoryException {
		// Use a map to avoid duplicates
		final Map<TortenexPrincipalImpl, Set<Permission>> result = new HashMap<>();
		for (AccessControlEntry ace : aces) {
			TortenexPrincipalImpl principal = ace.getPrincipal();
			// Even if a user is part of a group, by prompted ACL we should
			// display it, some "useless" rows might be displayed but the user
			// should not have to "guess" what is set on he is
			if (principal instanceof UserPrincipalImpl) {
				// The same principal can occur in several entries, or as a member of several
				// groups. Its permissions are merged into one set.
				Set<Permission> permissions = result.get(principal);
				if (permissions == null) {
					permissions = EnumSet.noneOf(Permission.class);
					result.put(principal, permissions);
				}
				permissions.addAll(ace.getPermissions());
			} else if (expandGroups) { // It is a group
				setAceOnAllMemers(expandEveryoneGroup, result, ace.getPermissions(), principal);
			} else {
				// If we don't show the group members (the users),
				// we will still put the group
				Set<Permission> permissions = result.get(principal);
				if (permissions == null) {
					permissions = EnumSet.noneOf(Permission.class);
					result.put(principal, permissions);
				}
				permissions.addAll(ace.getPermissions());
			}
		}
		// With expansion on, members of the administrator and library administrator groups get
		// every permission, even when the item's ACL does not name them. This also happens when
		// aces is empty.
		if (expandGroups) {
			// Add the admin
			setAceOnAllMemers(expandEveryoneGroup, result, EnumSet.allOf(Permission.class),
					PrincipalConstants.getAdministratorGroup());
			// Add the library admin
			setAceOnAllMemers(expandEveryoneGroup, result, EnumSet.allOf(Permission.class),
					PrincipalConstants.getLibraryAdministratorGroup());
		}
		return result;
	}
	
	private static void setAceOnAllMemers(final boolean expandEveryoneGroup,
			final Map<TortenexPrincipalImpl, Set<Permission>> result, final Set<Permission> newPermissions,
			final TortenexPrincipalImpl principal)
					throws DirectoryException {
		// Get all the members of the group
		final Set<TortenexPrincipalImpl> members = getMembers((GroupPrincipalImpl) principal,
				expandEveryoneGroup);
		// Iterate over the members
		for (TortenexPrincipalImpl member : members) {
			Set<Permission> oldPermissions = result.get(member);
			if (oldPermissions == null) {
				oldPermissions = EnumSet.noneOf(Permission.class);
				result.put(member, oldPermissions);
			}
			oldPermissions.addAll(newPermissions);
		}		
	}

	private static Set<TortenexPrincipalImpl> getMembers(final GroupPrincipalImpl rootGroup,
			final boolean expandEveryoneGroup)
					throws DirectoryException {
		final UserDirectoryImpl userDirectory = (UserDirectoryImpl) ApplicationContext.getCurrent()
				.getSpringBean("userDirectory");
		// Result
		final Set<TortenexPrincipalImpl> members = new HashSet<>();
		// List of groups to process
		final Stack<GroupPrincipalImpl> groups = new Stack<>();
		// To prevent infinite loop, let's keep track on already extracted groups
		final HashSet<GroupPrincipalImpl> alreadyExtractedGroup = new HashSet<>();
		groups.add(rootGroup);
		// Depth-first walk over nested groups. The alreadyExtractedGroup set ends cycles, so a
		// group that contains itself, directly or indirectly, is still expanded once.
		while (groups.size() > 0) {
			GroupPrincipalImpl group = groups.pop();
			// A group can be pushed twice before its first pop, for example when two subgroups
			// both contain it. The second pop is skipped here.
			if (alreadyExtractedGroup.contains(group)) {
				continue;
			}
			// Add group to results
			members.add(group);
			// Check if we shall explode this group
			if ("Everyone".equalsIgnoreCase(group.getName()) && !expandEveryoneGroup) {
				s_log.trace("Won't expand the Everyone group");
				// We should not expand the "Everyone" built in group
				continue;
			}
			// Get all members
			for (TortenexPrincipalImpl directMember : userDirectory.getMembers(group)) {
				if (directMember instanceof UserPrincipalImpl) {
					members.add(directMember);
				} else { // It can only be a group
					final GroupPrincipalImpl groupMember = (GroupPrincipalImpl) directMember;
					if (alreadyExtractedGroup.contains(groupMember)) {
						// We already processed this group
						// It is not added to the group list (result and to process)
						continue;
					}
					// We can push it to be expanded
					groups.push(groupMember);
				}
			}
			// This group is done
			alreadyExtractedGroup.add(group);
		}
		return members;
	}

	private static StorageItem retrieveItem(final String path) throws StorageException {
		final LibraryManager libraryManager = (LibraryManager) ApplicationContext.getCurrent()
				.getSpringBean("libraryManager");
		// The path is resolved as a folder, using the library administrator group.
		final Guid guid = libraryManager.pathToGuid(path, libraryManager
				.loadType("tortenex.folder"),
				PrincipalConstants.getLibraryAdministratorGroup());
		// No folder at this path: the report stops before any output is written.
		if (guid == null) {
			throw new CommandException("Cannot load library item with path: " + path);
		}
		return libraryManager.loadItem(guid, EnumSet.of(Fields.DEFAULT, Fields.PATH),
				PrincipalConstants.getLibraryAdministratorGroup());
	}

	private static String escape(final String original) {
		// Wraps the text in quotes and doubles any inner quote, e.g. a"b;c becomes "a""b;c". A
		// null argument throws NullPointerException.
		return "\"" + original.replaceAll("\"", "\"\"") + "\"";
	}

	private static File createFileAutomaticName() throws IOException {
		final String logDirName = System.getProperty("log.dir");
		File logDir = null;
		if (logDirName == null) {
			final String message = "No log directory configured";
			s_log.warn(LOG_FAULT_PREFIX + message);
			// Falls back to the current working directory when log.dir is unset.
			logDir = new File(".");
		} else {
			logDir = new File(logDirName);
		}
		// Produces folder_rights_report_YYYY-MM-DD.log, then ..._(1).log, ..._(2).log and so on
		// until an unused name is found.
		final String filenameTemplate = "folder_rights_report_%1$tY-%1$tm-%1$td%2$s.log";
		String filename = String.format(filenameTemplate, new Date(), "");
		int i = 1; // Counter appended to the file name until an unused name is found
		while (true) {
			File file = new File(logDir, filename);
			// TODO: improve the following - createNewFile() doesn't guarantee atomicity in the context of a shared file system
			if (file.createNewFile()) {
				return file;
			}
			// The date is taken again on each attempt, so a run that crosses midnight may switch
			// to the next day's name. The loop ends only when a file is created or createNewFile
			// throws.
			filename = String.format(filenameTemplate, new Date(), String.format("_(%s)", i++));
		}
	}

	/**
	 * Very primitive implementation to be able to use all the DB code without having to start the tortenex server
	 */
	private static final class StandAloneApplicationContext extends ApplicationContext {

		// ----- MEMBERS -----
		private ConfigurationProperties m_configProps;
		private DataSourceManager m_dataSourceManager;
		private LibraryManagerImpl m_libraryManager;
		private UserDirectoryImpl m_userDirectory;
		private AccessControl m_accessControlManager;
		private AccessControlManagerFactory m_accessControlManagerFactory;

		// ----- CONSTRUCTION -----
		private StandAloneApplicationContext(final DataSourceManager dataSourceManager,
				final ConfigurationProperties configProps, final UserDirectoryImpl userDirectory)
						throws CommandWorkerException {
			m_dataSourceManager = dataSourceManager;
			m_configProps = configProps;
			m_userDirectory = userDirectory;
			// Builds the library manager and the beans it depends on before createInstance
			// publishes this context.
			createLibraryManager();
		}

		/**
		 * @param dataSourceManager data source manager.
		 * @param configProps configuration properties.
		 * @param userDirectory user directory.
		 * @throws CommandWorkerException if the initialization fails
		 */
		public static void createInstance(final DataSourceManager dataSourceManager,
				final ConfigurationProperties configProps, final UserDirectoryImpl userDirectory)
						throws CommandWorkerException {
			final ApplicationContext appContext = new StandAloneApplicationContext(dataSourceManager,
					configProps, userDirectory);
			// Makes this context the one returned by getCurrent(). Each new
			// LibraryPermissionsReport installs a fresh one.
			ApplicationContext.initialize(appContext);
		}

		private void createLibraryManager() throws CommandWorkerException {
			// The order matters: the persister needs the attachment and access control managers,
			// and the library manager needs the persister.
			final AttachmentManagerFactory attachmentManagerFactory = new AttachmentManagerFactory(m_configProps);
			try {
				attachmentManagerFactory.init();
			} catch (ServerInitializationException e) {
				throw new CommandWorkerException("AttachtmentManager could not be initialized.", e);
			}
			final AttachmentManager attachmentManager = attachmentManagerFactory.getInstance();
			final RoleManager roleManager = m_userDirectory.getRoleManager();
			m_accessControlManagerFactory = new AccessControlManagerFactory(m_dataSourceManager,
					m_userDirectory, roleManager);
			try {
				m_accessControlManager = m_accessControlManagerFactory
						.createAccessControlManager();
			} catch (ServerInitializationException e) {
				throw new CommandWorkerException(
						"Internal server error: Access control manager could not be created.", e);
			}
			final PersisterFactory persisterFactory = new PersisterFactory(m_dataSourceManager,
					m_accessControlManager, attachmentManager);
			final Persister persister;
			try {
				persister = persisterFactory.createPersister();
			} catch (ServerInitializationException e) {
				throw new CommandWorkerException(
						"Internal server error: Persister could not be created.", e);
			}
			try {
				m_libraryManager = new LibraryManagerImpl(m_configProps, m_dataSourceManager,
						persister, m_userDirectory);
				s_log.debug("Library manager created successfully.");
				// init runs after construction. A failure in either step, including an
				// IllegalStateException, is reported as a CommandWorkerException.
				m_libraryManager.init();
			} catch (IllegalStateException | ServerInitializationException | StorageException e) {
				throw new CommandWorkerException(e);
			}
		}

		@Override
		protected void destroyImpl() {
			// Nothing to do
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T getSpringBean(final String name) {
			// Only these five bean names are served. Any other name throws
			// UnsupportedOperationException.
			if ("dataSourceManager".equals(name)) {
				return (T) m_dataSourceManager;
			} else if ("configurationProperties".equals(name)) {
				return (T) m_configProps;
			} else if ("libraryManager".equals(name)) {
				return (T) m_libraryManager;
			} else if ("accessControlManagerFactory".equals(name)) {
				return (T) m_accessControlManagerFactory;
			} else if ("userDirectory".equals(name)) {
				return (T) m_userDirectory;
			}
			throw new UnsupportedOperationException();
		}

		/**
		 * The remaining context methods are not served in standalone use, and each throws
		 * UnsupportedOperationException.
		 */
		@Override
		public void log(final String msg) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void log(final String msg, final Exception e) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getApplicationPath() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getRealPath(final String path) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getRealDirPath(final String dir) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getRealFilePath(final String file) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Set getResourcePaths(final String path) {
			throw new UnsupportedOperationException();
		}

		@Override
		public URL getResource(final String path) {
			throw new UnsupportedOperationException();
		}

		@Override
		public InputStream getResourceAsStream(final String path) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Enumeration getInitParameterNames() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getInitParameter(final String name) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Enumeration getAttributeNames() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object getAttribute(final String attributeName) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setAttribute(final String attributeName, final Object value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void removeAttribute(final String attributeName) {
			throw new UnsupportedOperationException();
		}
	}
}
