/*
 * Moves library items between the library database and zip archives kept in a sandboxed
 * import/export directory. Export walks the item tree into a JAXB meta-data.xml plus one entry per
 * item content, which PartionedZipOutput spreads over numbered .partN.zip files. Import unpacks
 * every part into a per-manager temporary directory, parses the XML, filters it by type and
 * inserts items top-down, one transaction per item, resolving path and id collisions by
 * ConflictResolution. Old-to-new id remapping and dependencies are gathered during insertion and
 * applied only after every item exists. Job-tagged messages go to a separate import log that
 * listImportExportLog reads back.
 */
package com.tortenex.ws.library;

import com.tortenex.logging.LogConfigurationUtil;
import com.tortenex.logging.LogManager;
import com.tortenex.server.ApplicationContext;
import com.tortenex.server.ServerVersion;
import com.tortenex.server.actionlog.ActionLog;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.JAXBTool;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.PrincipalConstants;
import com.tortenex.server.userdir.PrincipalProperty;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.FileUtils;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.GuidUtil;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.Version;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentManagerFactory;
import com.tortenex.ws.library.StorageException.Fault;
import com.tortenex.ws.library.acl.AccessControlEntry;
import com.tortenex.ws.library.acl.Permission;
import com.tortenex.ws.library.impex.ObjectFactory;
import com.tortenex.ws.library.impex.Principal;
import com.tortenex.ws.userdir.UserPrincipalRef;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

public class ImportManager {

	/** Empty entry written into the last part of an export, marking that all parts are present. */
	private final static String LASTFILEINDICATOR = "lastfileindicator";
	/** Empty entry written into the first part of an export, telling the importer to expect {@link #LASTFILEINDICATOR}. */
	private final static String EXPECTLASTFILEINDICATOR = "expectlastfileindicator"; 
	/** Used when replacing forbidden characters in titles. */
	private final static String REPLACEMENT_CHARACTER = "_";
	
	/**
	 * Suffix of the first export part; import recognizes multi-part archives by it, and the
	 * directory listing shows only files ending with it.
	 */
	private final static String PART0_ZIP = ".part0.zip";
	private final static String USER = "user";
	private final static String GROUP = "group";
	private final static String KEYWORDS = "keywords";
    private final static String INVALID_PATH = "Invalid path";

    /**
     * Matches a whole log line that carries 'jobid:' followed by a lowercase hex id in 8-4-4-4-12
     * form, which is the prefix impexlogFormater writes; listImportExportLog uses it to pick job
     * lines before looking for one particular id.
     */
    private final static String GUID_REGEXP = ".*jobid:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}.*";
    /**
     * Backslash, slash, colon, asterisk, question mark, double quote, angle brackets and pipe;
     * validateTitleForImport replaces each occurrence with REPLACEMENT_CHARACTER.
     */
    private final static String TITLE_FORBIDDEN_CHARACTERS_REGEXP = "[\\\\/:*?\"<>|]";
    
    private static final Pattern GUID_PATTERN = Pattern.compile(GUID_REGEXP);
    private static final Pattern TITLE_FORBIDDEN_CHARACTERS_PATTERN = Pattern.compile(TITLE_FORBIDDEN_CHARACTERS_REGEXP);

	private static final String META_DATA_XML = "meta-data.xml";
	/**
	 * When true, importFile's finally block deletes the whole unpack directory after the import,
	 * whether it succeeded or failed.
	 */
	private static final boolean CLEAN_UP = true;

	/** Used to find import/export logs.  @see {@link #listImportExportLog} */
    private static final LogFilenameFilter LOG_FILENAME_FILTER = new LogFilenameFilter();
    
    private static final String CLASS = ImportManager.class.getName();
    private static final Logger s_log = LogManager.getLogger(CLASS);
    /**
     * Separate logger for job messages; every impexlog* helper writes through it with the job id
     * prefixed.
     */
    private static final String IMPORT_LOG = "com.tortenex.ws.library.IMPORT";
    private static final Logger s_importLog = LogManager.getLogger(IMPORT_LOG);

    private final ConfigurationProperties m_configurationProperties;
    /**
     * Job id of this manager: it names the unpack directory, prefixes every import-log line and is
     * stored as the importmarker property value.
     */
    private final Guid m_id;

    /**
     * Thread-specific log context captured by retrieveImpexLogThreadSpecificInfo and written back
     * by setImpexLogThreadSpecificInfo.
     */
    private String m_impexLogPrincipalName;
    private String m_impexLogSessionNumber;
    private String m_impexLogIP;
    private String m_impexLogInfo;
	
    
    
    /** The path where to store the importfile, both on read and on write */
    private String m_sandboxBase = null;
    
    /**
     * Per-manager unpack directory under the temp dir; each content entry lands here as a file
     * named by the item's export id, next to meta-data.xml and the marker entries.
     */
    private final String m_baseUnpackDir;
    private final Persister m_persister;
    private final LibraryManagerImpl m_libraryManager;
    private final UserDirectoryImpl m_userDirectory;
    /**
     * Labels of the types listed for 'client.administrator.show.all'; only items of these types
     * count toward the progress totals.
     */
    private final Set<String> m_visibleItemTypes;
    /**
     * Labels of the types listed for 'server.must_have_content'; insertNew skips an item of such a
     * type when the archive holds no content file for it.
     */
    private final Set<String> m_mustHaveContent;
    
    /**
     * Decides if old bookmarks should be kept whenever when a conflict occur between old and new analysis on import and the
     * <code>Keep New</code> resolution is selected.
     */
    private boolean m_mergeBookmarksOnNew = true; 
	
	/**
	 * Progress counters: the total is computed once per import from the filtered tree, the count
	 * grows in insertIntoLibrary, and every 100th counted item logs a progress line.
	 */
	private int m_numberOfItemsImported = 0;
	private int m_totalNumberOfItemsToImport = 0;
	/**
	 * Types whose imported items receive an 'importmarker' property holding the job id.
	 */
	private final HashSet<StorageItemType> m_importListenerTypes = new HashSet<>();
	
	/** Depending on exporter version, parsed from XML. */
	private boolean m_parseUserAndDomainName = false;
	    
	/**
	 * @param configurationProperties
	 * @param libraryManager
	 * @param persister
	 * @param userDirectory
	 * @param listenerTypes 
	 */
	ImportManager(ConfigurationProperties configurationProperties, LibraryManagerImpl libraryManager, 
			Persister persister, UserDirectoryImpl userDirectory, Collection<StorageItemType> listenerTypes){
		// Type labels are copied into sets here, so changes to type visibility after construction
		// do not reach this manager.
		m_configurationProperties = configurationProperties;
		m_id = new Guid();
		// The Guid makes the directory name unique per manager; importFile creates it with mkdir,
		// so the temp dir must already exist and this directory must not.
		m_baseUnpackDir = FileUtils.getTempDir() + "/TSAS_" + m_id;
		m_persister = persister;		
		m_libraryManager = libraryManager;
		m_userDirectory = userDirectory;
		m_importListenerTypes.addAll(listenerTypes);
		m_visibleItemTypes = new HashSet<String>();
		for(StorageItemType itemType : m_libraryManager.listVisibleTypes("client.administrator.show.all")){
			m_visibleItemTypes.add(itemType.getLabel());
		}
		m_mustHaveContent = new HashSet<String>();
		for(StorageItemType itemType : m_libraryManager.listVisibleTypes("server.must_have_content")){
			m_mustHaveContent.add(itemType.getLabel());
		}
		// Whether the bookmarks of a replaced analysis are merged into the imported one (default = true)
		m_mergeBookmarksOnNew = configurationProperties.getBoolean("library.merge-old-bookmarks-on-keep-new", Boolean.TRUE).booleanValue();
	}

	
	/**
	 * Copies the current thread's log context (principal name, session number, client ip and
	 * general info) into fields; setImpexLogThreadSpecificInfo writes them onto whichever thread
	 * calls it, so messages of a job logged on another thread can carry the same context.
	 */
	void retrieveImpexLogThreadSpecificInfo(Logger oldLog) {
        m_impexLogPrincipalName = LogManager.getThreadSpecificInfo("principal.name");
        m_impexLogSessionNumber = LogManager.getThreadSpecificInfo("tortenex.session-number");
        m_impexLogIP = LogManager.getThreadSpecificInfo("client.ip");
        m_impexLogInfo = LogManager.getThreadSpecificInfo();
	}
	
	void setImpexLogThreadSpecificInfo() {
        LogManager.setThreadSpecificInfo("principal.name", m_impexLogPrincipalName);
        LogManager.setThreadSpecificInfo("tortenex.session-number", m_impexLogSessionNumber);
        LogManager.setThreadSpecificInfo("client.ip", m_impexLogIP);
        LogManager.setThreadSpecificInfo(m_impexLogInfo);
	}
	
	Guid getID(){
		return m_id;
	}
	
	/**
	 * Counts the item plus all descendants whose type label is in m_visibleItemTypes, recursing
	 * through the children. A visible folder holding two visible items and one item of another
	 * type yields 3.
	 */
	private int determineNumberOfDescendants(com.tortenex.ws.library.impex.LibraryItem item){
		int number = m_visibleItemTypes.contains(item.getItemType().getLabel()) ? 1 : 0;
		if (item.getChildren() != null){
			for(com.tortenex.ws.library.impex.LibraryItem child : item.getChildren().getLibraryItem()){
				number += determineNumberOfDescendants(child);
			}
		}

		return number;
	}
	
	/**
	 * 
	 * @param filepath The path of the file, relative to the import/export directory.
	 * @param parentGuid The destination of the import. If NULL the library root is used
	 * @param types
	 * @param mode The actions on item and path collisions
	 * @param pruneEmptyDirectories
	 * @return a map of the source GUID and the inserted/updated GUID
	 * @throws StorageException
	 */
	Map<Guid, Guid> importFile(String filepath, Guid parentGuid, List<StorageItemType> types,
			ConflictResolution mode, boolean pruneEmptyDirectories, boolean includeAccessRights,
			UserPrincipalImpl user) throws StorageException, SQLException {
		s_log.trace("About to process: " + filepath);
		impexlogTrace(m_id, "About to process: " + filepath);
		// The caller's path is joined onto the canonical sandbox base and then checked, so a
		// relative path whose '..' leads outside the base is refused in
		// assertIsInSandboxAndReadable before anything is unpacked.
		final String path = getOrCreateSandboxBase() + "/" + filepath;
		assertIsInSandboxAndReadable(path);
		File tmpDir = new File(m_baseUnpackDir);
		// mkdir fails when the directory is left over or its parent is missing; the import then
		// stops with IO_ERROR before the try block, so the finally cleanup is not reached in that
		// case.
		if(!tmpDir.mkdir()){
			String message = "Failed to unpack content (cannot create temporary directory)";
			s_log.error(message);
			impexlogError(m_id, message);
			throw new StorageException(Fault.IO_ERROR, message);
		}
		com.tortenex.ws.library.impex.LibraryItem xRoot = null;
		try {			
			File firstSegment = new File(path);

			// All parts are extracted into the same directory, so entries of later parts land
			// beside those of part0, and an entry name that repeats overwrites the earlier file.
			ArrayList<File> segmentList = getAllSegments(path, firstSegment);
			Iterator<File> ite = segmentList.iterator();
			while(ite.hasNext()){
				unpackSegment(ite.next(), m_baseUnpackDir);
			}
			
			File expectLastFileIndicatorFile = new File(m_baseUnpackDir, EXPECTLASTFILEINDICATOR);
			File lastFileIndicatorFile = new File(m_baseUnpackDir, LASTFILEINDICATOR);
			
			// Part0 of an export carries the expect marker and the final part carries the end
			// marker. If a middle part is missing, getAllSegments stops before it, the end marker
			// is never unpacked, and the import is refused. Archives without the expect marker
			// skip this check.
			if(expectLastFileIndicatorFile.exists() && !lastFileIndicatorFile.exists()){
				String message = "At least one of the export file parts seems to be missing";
				s_log.error(message);
				impexlogError(m_id, message);
				throw new StorageException(Fault.ILLEGAL_ARGUMENT, message);
			}
			
			// parseXML raises StorageException for a missing or malformed file; the finally block
			// still removes the unpack directory.
			xRoot = parseXML(m_baseUnpackDir + "/" + META_DATA_XML);
			// log server version
			String serverVersion = xRoot.getFormatVersion();
			if(!StringUtil.isEmpty(serverVersion)){
				String msg = "Importing file created with server version " + serverVersion;
				s_log.trace(msg);
				impexlogTrace(m_id, msg);
				Version version = new Version(serverVersion);
				Version LEGACY_VERSION = new Version("26.1.0.120");
				if (version.compareTo(LEGACY_VERSION) > 0)
					m_parseUserAndDomainName = true;
			}
			
			// Groups the wanted types by label prefix, so an element is kept only when both its
			// prefix and its label match; a type with prefix 'tortenex' and label 'folder' becomes
			// the entry tortenex -> {folder}.
			HashMap<String, HashSet<String>> typeLabels = new HashMap<String, HashSet<String>>();
			for(StorageItemType type : types){
				HashSet<String> labels = typeLabels.get(type.getLabelPrefix());
				if (labels == null){
					labels = new HashSet<String>();
					typeLabels.put(type.getLabelPrefix(), labels);
				}
				labels.add(type.getLabel());
			}
			
			// The root's own type is checked only when it is not a container; a container root
			// becomes null only when it is a folder whose children were all pruned with
			// pruneEmptyDirectories set.
			xRoot = removeUnwantedTypes(xRoot, typeLabels, pruneEmptyDirectories);
			
			if (xRoot == null){
				impexlogInfo(m_id, "Nothing to import");
				impexlogDebug(m_id, "Only interested in: " + types);
				// Returns null rather than an empty map when filtering left nothing to import.
				return null;
			}

			// One is subtracted for the root element, which is never inserted itself; only its
			// children are.
			m_totalNumberOfItemsToImport = determineNumberOfDescendants(xRoot)-1;
			impexlogInfo(m_id, "Found " + m_totalNumberOfItemsToImport + " items to import.");

			// A null target means importing directly under the library root; a parent path of '/'
			// is reduced to '' so child paths come out as '/title' rather than '//title'.
			if(parentGuid == null){
				parentGuid = m_persister.getRoot().getId();
			}
			String parentPath = m_libraryManager.guidToPath(parentGuid);
			if("/".equals(parentPath)){
				parentPath = "";
			}

			String title = xRoot.getTitle();
			impexlogTrace(m_id, "First Title: " + title);
			impexlogTrace(m_id, "First created by: " + xRoot.getCreatedBy());
			impexlogTrace(m_id, "First item: " + parentPath + "/" + title);
			impexlogTrace(m_id, "First id: " + xRoot.getId());
			impexlogTrace(m_id, "First created: " + xRoot.getCreated());

			// Filled during insertion: oldToNewGuid maps export ids to the ids actually used when
			// a collision forced a new one, and accumulatedDependencies holds each item's declared
			// requirements keyed by its export id. Both are read back below once every item
			// exists.
			HashMap<Guid, Guid> oldToNewGuid = new HashMap<Guid, Guid>();
			HashMap<Guid, List<RequiredItem>> accumulatedDependencies = new HashMap<Guid, List<RequiredItem>>();
			
			com.tortenex.ws.library.impex.LibraryItem.Children xChildren = xRoot.getChildren();
			if (xChildren != null){
				for(com.tortenex.ws.library.impex.LibraryItem xChild : xChildren.getLibraryItem()){
					// Each top-level child is inserted together with its whole subtree and then
					// recorded in the action log under its export id.
					insertIntoLibrary(parentGuid, xChild, includeAccessRights, mode, oldToNewGuid,accumulatedDependencies, user);
					ActionLog.logLibraryImport(true, new Guid(xChild.getId()), path, m_id.toString());
				}
			}
			
			impexlogInfo(m_id, "All " + m_totalNumberOfItemsToImport + " items inserted.");
			impexlogInfo(m_id, "Handling dependencies.");
			HashMap<RequiredItem, Set<Guid>> missingItems = new HashMap<RequiredItem, Set<Guid>>();

			// Dependencies are set only now because a required item may appear later in the tree
			// than the item needing it. Both the dependent id and each required id are translated
			// through oldToNewGuid; a rewritten requirement keeps its earlier original id, or the
			// export id when it had none.
			for(Entry<Guid, List<RequiredItem>> entry : accumulatedDependencies.entrySet()){
				Guid id = entry.getKey();
				Guid rewrittenId = oldToNewGuid.get(id);
				if (rewrittenId != null){
					id = rewrittenId;
				}
				
				Set<RequiredItem> rewrittenRequiredItemList = new HashSet<RequiredItem>();
				for(RequiredItem required : entry.getValue()){
					Guid reqID = required.getItem();
					Guid rewrittenReqID = oldToNewGuid.get(reqID);
					if (rewrittenReqID != null){
						Guid originalRequiredId = required.getOriginalId();
						if(originalRequiredId == null){
							originalRequiredId = reqID;
						}
						required = new RequiredItem(rewrittenReqID, required.getDescription(), required.cascadingDelete(),originalRequiredId);
					}
					rewrittenRequiredItemList.add(required);
				}
				Set<RequiredItem> unresolvedDependencies = null;
				try{
					// setRequiredItems returns the requirements it could not resolve; each one is
					// collected together with the ids of the items needing it for the summary
					// below.
					unresolvedDependencies = m_libraryManager.setRequiredItems(id, rewrittenRequiredItemList);
				}catch(StorageException e){
					// An item that never reached the library, such as one skipped for a type clash
					// or for missing content, still had its dependencies recorded and yields
					// ITEM_DOES_NOT_EXIST here; only that entry is skipped, while any other fault
					// ends the import.
					if(e.getFault() == Fault.ITEM_DOES_NOT_EXIST){
						String msg = "Cannot set dependencies for item: " + id + ". Continuing with other items.";
						impexlogError(m_id, msg, e);
						s_log.warn(msg, e);
						continue;
					}else{
						throw e;
					}
				}
				if(!CollectionUtil.isEmpty(unresolvedDependencies)){
					for(RequiredItem unresolvedDependency : unresolvedDependencies){
						Set<Guid> referencedBy = missingItems.get(unresolvedDependency);
						if(referencedBy == null){
							referencedBy = new HashSet<Guid>();
							missingItems.put(unresolvedDependency, referencedBy);
						}
						referencedBy.add(id);
					}
				}
			}

			// Missing items are only logged: the import still returns the id map. The list of
			// items needing each missing one is written only at debug level.
			if (missingItems.size() > 0){
				impexlogInfo(m_id, "Unresolved dependencies found during import.");
				for(Entry<RequiredItem, Set<Guid>> missingItem : missingItems.entrySet()){
					RequiredItem mi = missingItem.getKey();
					impexlogInfo(m_id, "Item '" + mi.getItem() + "' ('" + mi.getDescription() + "') is missing. Required by " +
							missingItem.getValue().size() + " items.");
					if (s_importLog.isDebugEnabled()){
						for(Guid dependentItem: missingItem.getValue()){
							s_importLog.debug(impexlogFormater(m_id, "Required by item '" + dependentItem+"'"));
						}
					}
				}
			}

			return oldToNewGuid;
		} finally {
			//always delete the unpacked files
			if (CLEAN_UP){
				if(!FileUtils.deleteFile(tmpDir)){
					impexlogInfo(m_id, "Failed to delete temporary directory");
				}
			}
		}
	}

	
	/**
	 * Resolves the sandbox base once per manager and caches its canonical form; synchronized so
	 * concurrent callers make one creation attempt. The directory is created when absent and must
	 * be a writable directory; otherwise IO_ERROR is raised and nothing is cached, so the next
	 * call tries again.
	 */
	private synchronized String getOrCreateSandboxBase() throws StorageException{
		if (m_sandboxBase == null){
			try {
				File baseDir = new File(getSandboxDir());
				if (s_log.isDebugEnabled()){
					s_log.debug("import-export-directory is: " + baseDir );
				}
				if (!baseDir.exists()){
					if (!baseDir.mkdirs()){
						String message = "Cannot create base directory " + baseDir.getCanonicalPath() + " for import export";
						s_log.error(message);
						impexlogError(m_id, message);
						throw new StorageException(Fault.IO_ERROR, message);
					}
				}
				if (!baseDir.isDirectory()){
					String message = "Base directory " + baseDir.getCanonicalPath() + " is not a directory";
					s_log.error(message);
					impexlogError(m_id, message);
					throw new StorageException(Fault.IO_ERROR, message);
				}
				if (!baseDir.canWrite()){
					String message = "Cannot write to base directory " + baseDir.getCanonicalPath() + " for import export";
					s_log.error(message);
					impexlogError(m_id, message);
					throw new StorageException(Fault.IO_ERROR, message);
				}
				m_sandboxBase = baseDir.getCanonicalPath();
			} catch (IOException e) {
				String message = "Problem with import/export path";
				s_log.error(message, e);
				impexlogError(m_id, message, e);
				throw new StorageException(Fault.IO_ERROR, message, e);
			}
		}
		return m_sandboxBase;
	}
	
	/**
	 * Uses 'library.import-export-path' unless it is absent or equals 'default' in any letter
	 * case; then the path is '<application.data.dir>/library', resolved through the application
	 * context, and a missing application.data.dir raises IO_ERROR.
	 */
	private String getSandboxDir() throws StorageException {
		String importExportPath = m_configurationProperties.getString("library.import-export-path", "default");
		if (!"default".equalsIgnoreCase(importExportPath)){
			return importExportPath;
		}

		s_log.debug("No import/export path configured - will use the default path");
		try {
			String appDataDir = ApplicationContext.getCurrent().getInitParameter("application.data.dir");
			if(appDataDir == null){
				String message = "No application-data directory configured";
				s_log.error(message);
				throw new StorageException(Fault.IO_ERROR, message);
			}
			return ApplicationContext.getCurrent().getRealDirPath(appDataDir + "/library");
		} catch (IOException e) {
			String message = "Cannot find default location for import-export directory";
			s_log.error(message);
			throw new StorageException(Fault.IO_ERROR, message, e);
		}
	}	
	
	/**
	 * Both checks run on the joined path; a path inside the base that does not exist fails the
	 * readability check with IO_ERROR.
	 */
	private void assertIsInSandboxAndReadable(String path) throws StorageException {
		if (!isInSandbox(path)){
			String message = "File is not in subdirectory of install-export-file location: " + path;
			s_log.warn(message);
			impexlogError(m_id, message);
			throw new StorageException(Fault.IO_ERROR, message);
		}

		File f = new File(path);
		boolean canRead = f.canRead();
		if (!canRead){
			String message = "file is not readable: " + f;
			s_log.warn(message);
			impexlogError(m_id, message);
			throw new StorageException(Fault.IO_ERROR, message);
		}
	}	
	
	private static String impexlogFormater(Guid id, String string){
		return "jobid:" + id + ", " + string;
	}
	
	/**
	 * Compares canonical paths, so '..' and symbolic links are resolved before the prefix test. A
	 * separator is appended to the base: with base '/data/lib', '/data/lib/a.zip' passes while
	 * '/data/library/a.zip' does not, and the base itself passes. An IOException yields false
	 * rather than an error.
	 */
	private boolean isInSandbox(String path) throws StorageException {
		File f = new File(path);
		try {
			s_log.debug("Checking that file is in sandbox: " + f.getCanonicalPath());
			impexlogDebug(m_id, "Checking that file is in sandbox: " + f.getCanonicalPath());
			String base = getOrCreateSandboxBase();
			String canonicalPath = f.getCanonicalPath();
			return canonicalPath.equals(base) || canonicalPath.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			s_log.warn("Cannot check file: " + f, e);
			impexlogError(m_id, "Cannot check file: " + f);
			return false;
		}
	}	

	/**
	 * Filters the parsed tree in place against the prefix-to-labels map and returns the root or
	 * null. A container child is kept only when its own type is wanted; it is then filtered
	 * recursively and dropped if that returns null or, with pruning on, if it is a folder left
	 * empty. An unwanted container child goes with its whole subtree. A folder root left without
	 * children returns null when pruning is on.
	 */
	private com.tortenex.ws.library.impex.LibraryItem removeUnwantedTypes(com.tortenex.ws.library.impex.LibraryItem xRoot, HashMap<String, HashSet<String>> types, boolean pruneEmptyDirectories) throws StorageException {
		if(xRoot.getItemType().isIsContainer()){
			com.tortenex.ws.library.impex.LibraryItem.Children xChildren = xRoot.getChildren();
			if (xChildren != null){
				ObjectFactory factory = new ObjectFactory();
				com.tortenex.ws.library.impex.LibraryItem.Children filteredChildren = factory.createLibraryItemChildren();
				//iterate over the children
				for(com.tortenex.ws.library.impex.LibraryItem xChild : xChildren.getLibraryItem()){
					com.tortenex.ws.library.impex.LibraryItem.ItemType type = xChild.getItemType();
					HashSet<String> typesForPrefix = types.get(type.getLabelPrefix());
					if (typesForPrefix != null && typesForPrefix.contains(type.getLabel())){
						if(xChild.getItemType().isIsContainer()){
							xChild = removeUnwantedTypes(xChild, types, pruneEmptyDirectories);
							if (xChild == null || (pruneEmptyDirectories && "folder".equals(xChild.getItemType().getLabel()) && xChild.getChildren().getLibraryItem().isEmpty())){
								continue;
							}
						}
						filteredChildren.getLibraryItem().add(xChild);
					}else{
						impexlogDebug(m_id, "Skipping element of unwanted type: " + xChild.getId());
					}
				}
				if(pruneEmptyDirectories && filteredChildren.getLibraryItem().isEmpty() && "folder".equals(xRoot.getItemType().getLabel())){
					return null;
				}else{	
					// A new Children object replaces the old one, so later code sees only the
					// filtered list.
					xRoot.setChildren(filteredChildren);
				}
			}
		}else{
			com.tortenex.ws.library.impex.LibraryItem.ItemType xItemType = xRoot.getItemType();
			HashSet<String> typesForPrefix = types.get(xItemType.getLabelPrefix());
			if (typesForPrefix == null || !typesForPrefix.contains(xItemType.getLabel())){
				impexlogDebug(m_id, "Skipping element of unwanted type: " + xRoot.getId());
				return null;
			}
		}
		return xRoot;
	}

	/**
	 * Inserts one item in its own transaction, then recurses into its children after that
	 * transaction, passing nextParentId as their parent. Collisions are detected by path (same
	 * title and type under the parent) and by id; with neither, the item is simply inserted,
	 * otherwise the mode decides. The item's dependencies are recorded before conflict handling,
	 * keyed by its id at that point.
	 */
	private void insertIntoLibrary(
			Guid parentId, 
			com.tortenex.ws.library.impex.LibraryItem xItem, 
			boolean includeAccessRights, 
			ConflictResolution mode, 
			HashMap<Guid, Guid> oldToNewGuid,
			HashMap<Guid, List<RequiredItem>> accumulatedDependencies,
			UserPrincipalImpl user) throws StorageException, SQLException{
		Guid nextParentId = null;
		Connection con = null;
        BookmarkUpdateCheckResult bookmarksToMerge = null;
		
		try{
			// validateTitleForImport also writes the cleaned title back onto the element, so path
			// lookups and inserts below use the same title.
			String xTitle = validateTitleForImport(xItem);
			Guid xGuid = new Guid(xItem.getId());

			// The content file in the unpack directory is named by the export id; this copy keeps
			// that name even if the element's id is replaced below.
			String contentId = xItem.getId();

			m_libraryManager.beginTransaction();
			con = ConnectionUtil.getThreadLocalConnection();

			//get type from DB
			StorageItemType xItemType = m_persister.getItemType(getLabelWithPrefix(xItem));

			//get parent path
			String parentPath = m_persister.guidToPath(con, parentId);
			if("/".equals(parentPath)) {
				parentPath = "";
			}
			// The lookup includes the type, so an item of another type with the same title under
			// the parent is not a path conflict.
			Guid existingGuidByPath = m_persister.pathToGuid(con, parentPath + "/" + xTitle, xItemType);
			boolean isPathConflict = existingGuidByPath != null;
			boolean isGuidConflict = m_persister.exists(con, xGuid);

			List<RequiredItem> requiredItems = getDependencies(xItem);
			if (requiredItems.size() > 0){
				accumulatedDependencies.put(xGuid, requiredItems);
			}

			if(s_importLog.isTraceEnabled()){
				impexlogTrace(m_id, "title: " + xTitle);
				impexlogTrace(m_id, "created by: " + xItem.getCreatedBy());
				impexlogTrace(m_id, "item: " + parentPath + "/" + xTitle);
				impexlogTrace(m_id, "id: " + xGuid);
				impexlogTrace(m_id, "created: " + xItem.getCreated());
			}

			// For folders an id clash is checked further. If the existing folder's path starts,
			// ignoring case, with the parent path (parent '/Sales', existing '/Sales/Q1'), the
			// clash stays and the mode handles it. Otherwise the folder gets a new id recorded in
			// oldToNewGuid, so its children and dependencies follow it. With the root as parent
			// the parent path is '' and every path matches.
			if(xItemType.isFolder() && isGuidConflict){
				//if it's a folder with a GUID conflict; see if the folder has the same name.
				//if so, just continue traversing children with the existing folder
				String conflictingGuidPath = m_persister.guidToPath(con, xGuid);
				if(conflictingGuidPath.toUpperCase().startsWith(parentPath.toUpperCase())){
					//if the conflicting GUID is (case-insensitively) placed below the insertion 
					//target we assume this is the same folder id but in a different parent.
				}else{
					//otherwise it is a different new folder. We assign it a free ID,
					//which we maintain on subsequent encounters.
					Guid newGuid = new Guid();
					xItem.setId(newGuid.toString());
					oldToNewGuid.put(xGuid, newGuid);
					xGuid = newGuid;
					isGuidConflict = false; //we have just handled this conflict!
				}
			}
			if(!isPathConflict && !isGuidConflict){
				s_log.debug("Inserting new item: " + parentPath + "/" + xTitle);
				impexlogDebug(m_id, "Inserting new item: " + parentPath + "/" + xTitle);
				insertNew(parentPath, parentId, xItem, con, includeAccessRights, contentId, user);				
				nextParentId = xGuid;
			}else{
				// A clash between items of different types is not resolved: returning here also
				// skips the child loop after the try, so the whole subtree is left out.
				if(isGuidConflict){
					//check that guid conflicts were the same object type, otherwise, bail out
					StorageItem oldItem = m_persister.loadItem(con, xGuid);
					if(!oldItem.getItemType().equals(xItemType)){
						String message = "An unintended ID collision detected for ID: " + xGuid + ", type was " + oldItem.getItemType() + ", imported is: " + xItemType +", skipping this item and its children";
						s_log.error(message);
						impexlogError(m_id, message);
						return;
					}
				}
				// KEEP_OLD keeps the library item and descends into it, KEEP_BOTH imports under a
				// free name and/or a new id, and KEEP_NEW replaces the library item; for a
				// non-folder under KEEP_NEW the old bookmarks may come back for merging once the
				// children are done.
				switch(mode){
				case KEEP_OLD:
					nextParentId = insertConflictKeepOld(xItem, accumulatedDependencies, xTitle, xGuid, xItemType, parentPath, existingGuidByPath, isGuidConflict);
					break;
				case KEEP_BOTH:
					xGuid = insertConflictKeepBoth(parentId, xItem, includeAccessRights, oldToNewGuid, user, con, xTitle, xGuid, contentId, xItemType, parentPath, isPathConflict, isGuidConflict);
					nextParentId = xGuid;
					break;
				case KEEP_NEW:
					if(!xItemType.isFolder()){
						bookmarksToMerge = insertConflictKeepNewItemIsNotFolder(parentId, xItem, includeAccessRights, user, con, xTitle, xGuid, contentId, xItemType, parentPath, existingGuidByPath, isPathConflict, isGuidConflict);						
					}else{
						insertConflictKeepNewItemIsFolder(parentId, xItem, includeAccessRights, mode, user, con, xTitle, xGuid, contentId, xItemType, parentPath, existingGuidByPath, isPathConflict, isGuidConflict);
					}
					nextParentId = xGuid;
					break;
				default:
					throw new IllegalArgumentException("Unknown conflict resolution mode: " + mode);
				}
			}
			// Items of visible types are counted whatever the mode, including ones kept under
			// KEEP_OLD, and progress is logged at every multiple of 100, e.g. after the 100th and
			// the 200th.
			if (m_visibleItemTypes.contains(xItem.getItemType().getLabel())){
				m_numberOfItemsImported++;
				if (m_numberOfItemsImported % 100 == 0){
					impexlogInfo(m_id, m_numberOfItemsImported +  " of " + m_totalNumberOfItemsToImport + " items inserted.");
				}
			}
			m_libraryManager.commitTransaction();
		}finally{
			m_libraryManager.rollbackTransaction();
		}


		// Children are processed only after the parent's transaction has ended, so their path and
		// id lookups see the parent as stored.
		com.tortenex.ws.library.impex.LibraryItem.Children children = xItem.getChildren(); 
		if (children != null){
			for(com.tortenex.ws.library.impex.LibraryItem child : children.getLibraryItem()){
				insertIntoLibrary(nextParentId, child, includeAccessRights, mode, oldToNewGuid, accumulatedDependencies, user);
			}
		}
        // Runs after all children are inserted so the merge can tell which bookmarks the import
        // itself already supplied.
        reAddDeletedBookmarks(xItem, user, bookmarksToMerge, children);
	}

	/**
	 * Called when merging old bookmarks prior to importing newer conflicting analyses, a.k.a.,
	 * the <code>Keep New</code> resolution is selected. Used to do a merge between old and new 
	 * bookmarks.
	 */
    private void reAddDeletedBookmarks(com.tortenex.ws.library.impex.LibraryItem xItem, UserPrincipalImpl user,
            BookmarkUpdateCheckResult bookmarksToMerge, com.tortenex.ws.library.impex.LibraryItem.Children children) throws StorageException {
	    // Filters the old bookmarks fetched before the replaced analysis was deleted, then saves
	    // the rest on the imported item. A bookmark is dropped when an imported descendant has its
	    // id; when a descendant has its title, requirements on the bookmark's id are redirected to
	    // that descendant and the bookmark is dropped. A remaining bookmark is also dropped when
	    // any requirement points outside the imported item, its descendants and the kept
	    // bookmarks.
	    if (bookmarksToMerge != null) {
	        List<LibraryItem> mergeLibraryItems = bookmarksToMerge.getItems();
	        if (CollectionUtil.isEmpty(mergeLibraryItems)) {
	            return;
	        }
	        HashSet<String> addedChildrenByGuid = new HashSet<String>();
	        HashSet<String> addedChildrenByTitle = new HashSet<String>();
	        HashMap<String, String> addedChildrenTitleToGuid = new HashMap<String,String>();
	        HashSet<String> mergeItemsByGuid = new HashSet<String>();
	        
	        // Find all children on the parent item
	        if (children != null) {
	            // Collects the ids and titles of every imported descendant at any depth; with
	            // repeated titles the last one visited wins in the title map.
	            findAllChildren(children, addedChildrenByGuid, addedChildrenByTitle, addedChildrenTitleToGuid);
	        }
            // Filter out merge items/bookmarks that have Guid or title conflicts with the imported analyses
	        for (Iterator<LibraryItem> iterator = mergeLibraryItems.listIterator(); iterator.hasNext();) {
	            LibraryItem item = iterator.next();
	            Guid guid = item.getId();
	            String title = item.getTitle();
	            if (addedChildrenByGuid.contains(guid.toString())) {
	                // The item has the same guid as an analysis in the import
	                iterator.remove();
	            } else if (addedChildrenByTitle.contains(title)) {
	                // The item has the same title as an analyses in the import, remap the bookmarks required guid
	                // to correctly point to the corresponding analysis instead
	                String titleToGuid = addedChildrenTitleToGuid.get(title);
	                if (titleToGuid != null) {
	                    rewriteRequiredId(mergeLibraryItems,new Guid(titleToGuid), guid);
	                }
	                iterator.remove();
	            } else {
	                // Keep track of the merge items that are kept; used below when checking
	                // that their dependencies are fulfilled
	                mergeItemsByGuid.add(guid.toString());
	            }

	        }
	        
            // Remove all possibly merged, ghost bookmarks that don't have all their dependencies fulfilled
	        // after merging with old bookmarks
	        for (Iterator<LibraryItem> iterator = mergeLibraryItems.listIterator(); iterator.hasNext();) {
	            LibraryItem item = iterator.next();
	            Set<RequiredItem> requiredItems = item.getRequiredItems();
	            // We discard the item if one of the dependencies does not reference the analysis  or
	            // other imported children in the path
	            if (requiredItems == null) {
	                continue;
	            }
	            for (RequiredItem requiredItem : requiredItems) {
	                String ri = requiredItem.getItem().toString();
	                if(!xItem.getId().equals(ri) && !addedChildrenByGuid.contains(ri) && !mergeItemsByGuid.contains(ri)) {
	                    iterator.remove();
	                    break;
	                }
	            }
	        }
	        
	        // Save the remaining old bookmarks on the imported item
	        if (mergeLibraryItems.size() > 0) {
	            // Each bookmark is converted to a storage item, keeping its original creator when
	            // known; a conversion failure loses only that bookmark. All survivors are saved in
	            // one update on the imported item's id, together with the attachment from the
	            // update check.
	            ArrayList<StorageItem> storageItems = new ArrayList<StorageItem>();
                LibraryServiceUtil lsu = new LibraryServiceUtil(m_userDirectory);
                AttachmentManager attachmentManager = AttachmentManagerFactory.getAttachmentManager();
	            for (LibraryItem libItem : mergeLibraryItems) {
	                try {
                        StorageItem si = lsu.toStorageItem(attachmentManager,libItem);
                        UserPrincipalRef createdBy = libItem.getCreatedBy();
                        if (createdBy != null) {
                            si.setCreatedBy(new Guid(createdBy.getGuid()));                            
                        }
	                    storageItems.add(si);
	                } catch (LibraryException e) {
	                    // Nothing can be done for this bookmark; log and continue with the others
	                    s_log.error("Could not resave a bookmark",e);
	                }
	            }
                Attachment attachment = attachmentManager.getAttachment(bookmarksToMerge.getAttachmentId());
                getBookmarkManager().update(new Guid(xItem.getId()), storageItems, new ArrayList<>(), new ArrayList<>(), attachment, user, true);
	        }
	    }
	}

    // Retrieves the bookmark manager
    private BookmarkManager getBookmarkManager() {
        // Fetched from the application context on every call rather than held in a field.
        return (BookmarkManager)ApplicationContext.getCurrent().getSpringBean("bookmarkManager");
    }


	
    /**
     * Leaves the library item as it is and continues the descent into it: the id-matched item on
     * an id clash, otherwise the item found at the path. Children of non-folder containers are cut
     * off, so only folders merge their subtrees. The item's dependencies are discarded because the
     * imported version is not used.
     */
    private Guid insertConflictKeepOld(com.tortenex.ws.library.impex.LibraryItem xItem,
            HashMap<Guid, List<RequiredItem>> accumulatedDependencies, String xTitle, Guid xGuid,
            StorageItemType xItemType, String parentPath, Guid existingGuidByPath, boolean isGuidConflict) {
        //prune children, unless we are handling a folder
        Guid nextParentId;
        if(xItemType.isContainer() && !xItemType.isFolder()){
            xItem.setChildren(null);
        }
        if (isGuidConflict) {
            nextParentId = xGuid;
        } else {
            nextParentId = existingGuidByPath;
        }
        String msg = "Keeping existing file: " + parentPath + "/" + xTitle;
        s_log.debug(msg);
        impexlogDebug(m_id, msg);
        accumulatedDependencies.remove(xGuid);
        return nextParentId;
    }


    /**
     * Imports the item beside the existing one: on a path clash the persister supplies a free name
     * under the parent, and on an id clash a new id is created and recorded in oldToNewGuid so
     * dependency rewriting and the children use it. Returns the id actually used.
     */
    private Guid insertConflictKeepBoth(Guid parentId, com.tortenex.ws.library.impex.LibraryItem xItem,
            boolean includeAccessRights, HashMap<Guid, Guid> oldToNewGuid, UserPrincipalImpl user, Connection con,
            String xTitle, Guid xGuid, String contentId, StorageItemType xItemType, String parentPath,
            boolean isPathConflict, boolean isGuidConflict) throws SQLException, StorageException {
        if (isPathConflict) {
            String newName = m_persister.getNextFreeName(con, xTitle, xItemType.getId(), parentId);
            xItem.setTitle(newName);
            xTitle = newName;
        }
        if (isGuidConflict) {
            Guid newGuid = new Guid();
            oldToNewGuid.put(xGuid, newGuid);
            xItem.setId(newGuid.toString());
            xGuid = newGuid;
        }
        s_log.debug("Inserting new item: " + parentPath + "/" + xTitle);
        impexlogDebug(m_id, "Inserting new item: " + parentPath + "/" + xTitle);
        insertNew(parentPath, parentId, xItem, con, includeAccessRights, contentId, user);
        return xGuid;
    }


    /**
     * Makes the imported folder take the place of the existing one while keeping existing
     * contents. When the clashing id is the folder at the path, or nothing is at the path, it is
     * updated in place. Otherwise the path's occupant has its children moved into the imported
     * folder and is deleted. A random Guid serves as a temporary title during the swap so the two
     * folders do not collide under the same parent; the real title is written back at the end.
     */
    private void insertConflictKeepNewItemIsFolder(Guid parentId, com.tortenex.ws.library.impex.LibraryItem xItem,
            boolean includeAccessRights, ConflictResolution mode, UserPrincipalImpl user, Connection con,
            String xTitle, Guid xGuid, String contentId, StorageItemType xItemType, String parentPath,
            Guid existingGuidByPath, boolean isPathConflict, boolean isGuidConflict) throws StorageException {
        if (isGuidConflict) {
            if(isPathConflict && existingGuidByPath.equals(xGuid) ||
                    !isPathConflict){
                // This folder and folder in library have same id and name - update
                updateItem(parentId, xItem, user, con, xItemType);
            } else { 
                // This folder has same id as existing folder but another folder is at its path.
                // The id takes precedence: the other folder's children are moved here and it is deleted.
                xItem.setTitle(new Guid().toString());
                updateItem(parentId, xItem, user, con, xItemType);
                // Move all children of the existing folder to the folder being imported
                List<StorageItem> existingChildren = m_persister.listChildren(con, existingGuidByPath, null, true);
                for (StorageItem existingItem : existingChildren){
                    m_persister.moveItem(con, existingItem.getId(), xGuid, mode, user);
                }
                // Delete the existing folder
                m_persister.deleteItems(con, Arrays.asList(existingGuidByPath), user, true, true, true);
                // Give the title to imported folder
                xItem.setTitle(xTitle);
                updateItem(parentId, xItem, user, con, xItemType);
            }
        } else { // Only a path collision
            // Change title of imported folder and insert it
            xItem.setTitle(new Guid().toString());
            // Inserted under its export id, which the caller then uses as the parent of the
            // children, so the moved children and the imported ones end up together.
            insertNew(parentPath, parentId, xItem, con, includeAccessRights, contentId, user); 
            // Move all children of the existing folder to the folder being imported
            List<StorageItem> existingChildren = m_persister.listChildren(con, existingGuidByPath, null, true);
            for (StorageItem existingItem : existingChildren){
                m_persister.moveItem(con, existingItem.getId(), xGuid, mode, user);
            }
            // Delete the existing folder
            m_persister.deleteItems(con, Arrays.asList(existingGuidByPath), user, true, true, true);
            // Give the title to imported folder
            xItem.setTitle(xTitle);
            updateItem(parentId, xItem, user, con, xItemType);
        }
    }


    /**
     * Deletes whatever the imported item replaces, then inserts it. An id clash deletes the item
     * with that id wherever it is; a path clash deletes the item at the path unless it is that
     * same item. For analyses with merging enabled, old bookmarks are fetched before deletion, and
     * on a path clash their requirements on the old analysis are redirected to the imported id. If
     * both clashes occur, the path occupant's bookmarks replace those fetched for the id.
     */
    private BookmarkUpdateCheckResult insertConflictKeepNewItemIsNotFolder(Guid parentId, com.tortenex.ws.library.impex.LibraryItem xItem,
            boolean includeAccessRights, UserPrincipalImpl user, Connection con, String xTitle, Guid xGuid,
            String contentId, StorageItemType xItemType, String parentPath, Guid existingGuidByPath,
            boolean isPathConflict, boolean isGuidConflict) throws StorageException {
        List<Guid> toBeDeleted = new ArrayList<Guid>(); // Things to delete since they will be overwritten when we insert
        BookmarkUpdateCheckResult bookmarksToMerge = null;
        if (isGuidConflict) {
            if (xItemType.isAnalysis() && m_mergeBookmarksOnNew) {
                bookmarksToMerge = getBookmarkManager().checkForUpdates(xGuid, new Date(0), true, user);
            }
            String existingFilePath = m_persister.guidToPath(con, xGuid);
            // Add the pre-existing item to the list to be deleted
            toBeDeleted.add(xGuid);
            String msg = "Replacing file: " + existingFilePath + " with " + parentPath + "/" + xTitle;
            s_log.debug(msg);
            impexlogDebug(m_id, msg);
        }
        // Add the item already at the insertion target path (if any) to the list to be deleted unless the guid of that
        // item was in conflict as the guid conflict might have another intended recipient  
        if (isPathConflict && !existingGuidByPath.equals(xGuid)) {
            toBeDeleted.add(existingGuidByPath);
            // Store marks in old analysis for merge if applicable
            if (xItemType.isAnalysis() && m_mergeBookmarksOnNew) {
                bookmarksToMerge = getBookmarkManager().checkForUpdates(existingGuidByPath, new Date(0), true, user);
                // If we are merging bookmarks, we need to redirect those bookmarks to the import item
                // when re-adding them to it in reAddDeletedBookmarks() later
                rewriteRequiredId(bookmarksToMerge.getItems(), new Guid(xItem.getId()), existingGuidByPath);
            }
            String msg = "Replacing file: " + parentPath + "/" + xTitle + " because of a path conflict";
            s_log.debug(msg);
            impexlogDebug(m_id, msg);
        }
        // Delete things identified above if applicable
        m_persister.deleteItems(con, toBeDeleted, user, true, true, true);
        // Insert the item being imported
        insertNew(parentPath, parentId, xItem, con, includeAccessRights, contentId, user);
        return bookmarksToMerge;
    }
    
    /**
     * Replaces every required item that points to <code>oldGuid</code> with one that points to
     * <code>newGuid</code>, so that merged bookmarks refer to the imported analysis.
     */
    private void rewriteRequiredId(List<LibraryItem> items, Guid newGuid, Guid oldGuid) throws StorageException {
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (LibraryItem libraryItem : items) {
            Set<RequiredItem> requiredItems = libraryItem.getRequiredItems();
            if (requiredItems == null) {
                continue;
            }
            HashSet<RequiredItem> rewrittenRequired = new HashSet<RequiredItem>();
            for (RequiredItem requiredItem : requiredItems) {
                if (requiredItem.getItem().equals(oldGuid)) {
                    rewrittenRequired.add(
                            new RequiredItem(newGuid, requiredItem.getDescription(), requiredItem.cascadingDelete(), requiredItem.isResolved(), requiredItem.getOriginalId()));
                } else {
                    rewrittenRequired.add(requiredItem);
                }
            }
            libraryItem.setRequiredItems(rewrittenRequired);
        }
    }
	
	    /**
	     * Walks the imported subtree depth first, adding each descendant's id to
	     * importedChildrenByName, its title to importedChildrenByTitle and the title-to-id pair to
	     * the map.
	     */
	    private void findAllChildren(
	            com.tortenex.ws.library.impex.LibraryItem.Children children,
	            HashSet<String> importedChildrenByName, HashSet<String> importedChildrenByTitle, HashMap<String,String> importedChildrenTitleToGuid) {
    for (com.tortenex.ws.library.impex.LibraryItem child : children.getLibraryItem()) {
          importedChildrenByName.add(child.getId());
          importedChildrenByTitle.add(child.getTitle());
          importedChildrenTitleToGuid.put(child.getTitle(),child.getId());
          com.tortenex.ws.library.impex.LibraryItem.Children nextGeneration = child.getChildren();
          if (nextGeneration != null) {
              findAllChildren(nextGeneration, importedChildrenByName, importedChildrenByTitle, importedChildrenTitleToGuid);
          }
      }
    }

    /**
     * Overwrites the stored item with the element's title, description, type and dates, under
     * parentGuid and with size 0. The importing user is set as creator and modifier first, then
     * the creator is replaced by the user resolved from the element's created-by name. Ancestors
     * are touched and properties and keywords replaced; content is not written here.
     */
    private void updateItem(Guid parentGuid, com.tortenex.ws.library.impex.LibraryItem xItem, UserPrincipalImpl user, Connection con, StorageItemType xItemType) throws StorageException {
        StorageItem si = new StorageItem(
                        strToGuid(xItem.getId()), 
                        xItem.getTitle(), 
                        xItem.getDescription(), 
                        xItemType, 
                        xItem.getFormatVersion(), 
                        user.getGuid(), 
                        xmlDateToDate(xItem.getCreated()), 
                        user.getGuid(), 
                        xmlDateToDate(xItem.getModified()), 
                        xmlDateToDate(xItem.getAccessed()), 
                        parentGuid,
                        0L,
                        xItem.isHidden());
                //and store it in the DB
                m_persister.updateItem(con, si, true);
                m_persister.touchAncestors(con, user, si.getId(), si.getParentId(), true);
                setKeywordsAndProperties(xItem, con, xItemType, si);
                si.setCreatedBy(lookupUserByName(xItem.getCreatedBy(), user));
                m_persister.updateTimesAndCreatedBy(con, si);
    }
    
	/**
	 * Inserts a new row for the element under parentGuid, using the element's current id. Size
	 * comes from the content file named contentGuid in the unpack directory; when the file is
	 * missing, types in m_mustHaveContent skip the item with an error log and other types get size
	 * 0. Content and, when requested and present, the ACL are written after the row.
	 */
	private void insertNew(String parent, Guid parentGuid, com.tortenex.ws.library.impex.LibraryItem xItem, Connection con, boolean includeAccessRights, String contentGuid, UserPrincipalImpl user) throws StorageException {
		long size = 0;
		File contentFile = new File(m_baseUnpackDir + "/" + contentGuid);
		if(contentFile.isFile()){
			if(s_log.isDebugEnabled()){
				s_log.debug("Handling file: " + parent + "/" + xItem.getTitle());
			}
			impexlogDebug(m_id, "Handling file: " + parent + "/" + xItem.getTitle());
			size = contentFile.length();
		}else{
			if(m_mustHaveContent.contains(xItem.getItemType().getLabel())){
				String message = "Items of type " + xItem.getItemType().getLabel() + " must have content, the item with ID " + xItem.getId() + " will be ignored";
				s_log.error(message);
				impexlogError(m_id, message);
				return;
			}
			contentFile = null;
		}

		StorageItemType type = m_persister.getItemType(getLabelWithPrefix(xItem));
		StorageItem si;
		si = new StorageItem(
				strToGuid(xItem.getId()), 
				xItem.getTitle(), 
				xItem.getDescription(), 
				type, 
				xItem.getFormatVersion(), 
				user.getGuid(), 
				xmlDateToDate(xItem.getCreated()), 
				user.getGuid(), 
				xmlDateToDate(xItem.getModified()), 
				xmlDateToDate(xItem.getAccessed()), 
				parentGuid,
				size,
				xItem.isHidden());
		m_persister.insertItem(con, si, true);
		
		setKeywordsAndProperties(xItem, con, type, si);
		// The creator is resolved by name, with the importing user as fallback when the name is
		// missing or does not resolve to one user.
		si.setCreatedBy(lookupUserByName(xItem.getCreatedBy(), user));
		m_persister.updateTimesAndCreatedBy(con, si);


		if (contentFile != null && contentFile.isFile()){
			setContent(xItem, con, contentFile);
		}
		
		m_persister.touchAncestors(con, user, si.getId(), si.getParentId(), true);
		com.tortenex.ws.library.impex.LibraryItem.Acl access = xItem.getAcl();
		
		if(includeAccessRights && access != null && access.getPermission().size() > 0){
			setACL(xItem, access, con);
		}		
	}

	/**
	 * Streams the file into the content of the item with the element's id, passing the file
	 * length. A missing file rolls back the connection before failing with IO_ERROR.
	 */
	private void setContent(com.tortenex.ws.library.impex.LibraryItem xItem, Connection con, File contentFile) throws StorageException {
		BufferedInputStream fs = null;
		try {
			fs = new BufferedInputStream(new FileInputStream(contentFile));
			m_persister.insertContent(con, Guid.parseGuid(xItem.getId()), fs, contentFile.length());
		} catch (FileNotFoundException e) {
			String msg = "Cannot load file";
			s_log.error(msg, e);
			impexlogError(m_id, msg, e);
			try {
				con.rollback();
			} catch (SQLException rollbackException) {
				String message = "Could not rollback transaction";
				s_log.error(message, rollbackException);
				impexlogError(m_id, message, rollbackException);
				throw new StorageException(Fault.DATABASE_ERROR, message, rollbackException);
			}
			throw new StorageException(Fault.IO_ERROR, msg, e);
		} finally {
			try {
				if(fs != null){
					fs.close();
				}
			} catch (IOException e) {
				String message = "Unable to close stream";
				s_log.error(message, e);
				impexlogError(m_id, message, e);
				throw new StorageException(Fault.IO_ERROR, message, e);
			}
		}
	}

	/**
	 * Rebuilds the item's properties from the element: named properties, keywords as repeated
	 * 'keywords' values, and for listener types an 'importmarker' holding this job id. Existing
	 * properties are always deleted first, so an element without properties clears them, and the
	 * search index is updated even when the new set is empty.
	 */
	private void setKeywordsAndProperties(com.tortenex.ws.library.impex.LibraryItem xItem,
			Connection con, StorageItemType type, StorageItem si)
			throws StorageException {
		Properties newProp = new Properties();
		com.tortenex.ws.library.impex.LibraryItem.Properties xProperties = xItem.getProperties();
		if(xProperties != null){
			List<com.tortenex.ws.library.impex.LibraryItem.Properties.Property> xmlProp = xProperties.getProperty(); 
			for(com.tortenex.ws.library.impex.LibraryItem.Properties.Property p : xmlProp){
				newProp.add(p.getName(), p.getValue());
			}
		}

		com.tortenex.ws.library.impex.LibraryItem.Keywords xKeywords = xItem.getKeywords();
		if(xKeywords != null){
			List<String> xKeywordList = xKeywords.getKeyword();
			for(String value : xKeywordList){
				newProp.add(KEYWORDS, value);
			}
		}
		
		if(m_importListenerTypes.contains(type)){
			newProp.add("importmarker", m_id.toString());
		}
		
		Guid xGuid = new Guid(xItem.getId());
		m_persister.deleteProperties(con, xGuid);
		if (!newProp.isEmpty()){
			m_persister.updateProperties(con, xGuid, newProp);
		}
		m_persister.updateSearchIndex(con, si, newProp);
	}
	

	/**
	 * Turns the element's dependency list into RequiredItem objects; an element without a
	 * dependency list yields an empty list.
	 */
	private static List<RequiredItem> getDependencies(com.tortenex.ws.library.impex.LibraryItem xItem) throws StorageException{
		List<RequiredItem> required = new ArrayList<RequiredItem>();
		com.tortenex.ws.library.impex.LibraryItem.Dependencies xDependencies = xItem.getDependencies();
		if (xDependencies != null){
			List<com.tortenex.ws.library.impex.LibraryItem.Dependencies.Dependency> xDependencyList = xDependencies.getDependency();
			for(com.tortenex.ws.library.impex.LibraryItem.Dependencies.Dependency xDependency : xDependencyList){
				RequiredItem r = new RequiredItem(
						new Guid(xDependency.getRequiredid()),
						xDependency.getDescription(),
						xDependency.isCascadingDelete(),
						GuidUtil.parseGuid(xDependency.getOriginalRequiredId()));
				required.add(r);
			}
		}
		return required;
	}

	/**
	 * Builds one access control entry per principal from the element's permission list. Users are
	 * resolved taking the first match for ambiguous names, groups always by first match, and
	 * unknown principals are logged and skipped. Upper-cased permission types of one character are
	 * looked up by letter, longer ones by name. If no principal resolves, the Library
	 * Administrator group gets OWNER, since otherwise the item would have no explicit entries; all
	 * entries are written in one batch.
	 */
	private void setACL(com.tortenex.ws.library.impex.LibraryItem item,
			com.tortenex.ws.library.impex.LibraryItem.Acl access, Connection con)
			throws StorageException {
		List<com.tortenex.ws.library.impex.LibraryItem.Acl.Permission> xmlPermissionList = access.getPermission();
		
		GroupPrincipalImpl libraryAdminGrp = PrincipalConstants.getLibraryAdministratorGroup();
		
		HashMap<TortenexPrincipalImpl, Collection<Permission>> accumulatedAcl = new HashMap<>();
		
		for(com.tortenex.ws.library.impex.LibraryItem.Acl.Permission xmlPermission : xmlPermissionList){
			Principal who = xmlPermission.getPrincipal();
			TortenexPrincipalImpl sp = null;
		
			if(USER.equals(who.getType())){
				sp = retrieveUser(who.getName(), true);
			} else {
				sp = retrieveGroup(who.getName());
			}
			
			if (sp != null){	
				// Permissions for the same principal accumulate in one collection; a permission
				// listed twice appears twice in it.
				Collection<Permission> permToSet = accumulatedAcl.get(sp);
				if(permToSet == null){
					permToSet = new ArrayList<Permission>();
				}				
				String xPermission = xmlPermission.getPermissionType().toUpperCase();
				Permission acePerm = null;
				if (xPermission.length() == 1){
					acePerm = Permission.valueOf(xPermission.charAt(0));
				}else {
					acePerm = Permission.valueOf(xPermission);
				}
				permToSet.add(acePerm);
				accumulatedAcl.put(sp, permToSet);
			}else{
			    impexlogInfo(m_id, "Principal '" + who.getName() + "' had explicit permissions on item '" + item.getTitle() + "' ("+item.getId()+") but this principal does not exist on this server.");
			}
		}
		if(accumulatedAcl.size() == 0){
			Collection<Permission> permToSet = new ArrayList<>();
			permToSet.add(Permission.OWNER);
			accumulatedAcl.put(libraryAdminGrp, permToSet);
		    impexlogInfo(m_id, "Item: " + item.getId() +", " + item.getTitle() + " cannot find any of the existing users or group for access control, setting " +
		    		" owner rights to Library Administrator group.");
		}
		ArrayList<AccessControlEntry> batchACEs = new ArrayList<>();
		Guid itemId = new Guid(item.getId());
		for(Entry<TortenexPrincipalImpl, Collection<Permission>> entry : accumulatedAcl.entrySet()){
			AccessControlEntry ace = new AccessControlEntry(itemId, entry.getValue(), entry.getKey());
			batchACEs.add(ace);	
		}
		if(batchACEs.size() > 0){
			m_libraryManager.getAccessControl().setPermissions(con, itemId, batchACEs, libraryAdminGrp);
		}
		
	}
	
	/**
	 * retrieveUser returns null for ambiguous names here because useFirstMatch is false, so such
	 * names also fall back to the default user.
	 */
	private Guid lookupUserByName(String name, UserPrincipalImpl defaultUser) throws StorageException {
		if(name == null){
			return defaultUser.getGuid();
		}
		UserPrincipalImpl user = retrieveUser(name, false);
		if (user != null){
			return user.getGuid();
		}
		return defaultUser.getGuid();
	}
	
	/**
	 * Returns the name of the principal with the given id formatted together with its domain name,
	 * or null if there is no such principal.
	 */
	private String lookupPrincipalByID(Guid id) throws StorageException{
		if (id == null) return null;
		try {
			TortenexPrincipalImpl principal = m_userDirectory.getPrincipal(id);
			return principal == null ? null : LdapDomainName.format(principal.getName(), principal.getDomainName());	
		} catch (DirectoryException e) {
			throw new StorageException(Fault.INTERNAL_ERROR, e,
					new Object[] {
					"Unable to retrieve the user principal with id: " + id
			});
		}
	}

	/**
	 * For newer exports the name is split into user and domain and looked up exactly; when parsing
	 * returns null or the export is older, all users with that name are searched. With several
	 * matches, useFirstMatch picks the first and otherwise null is returned.
	 */
	private UserPrincipalImpl retrieveUser(String name, boolean useFirstMatch) throws StorageException{		
		try {
		    CompositeName userAndDomainName = m_parseUserAndDomainName ? LdapDomainName.parseUserAndDomainName(name) : null;
		    if (userAndDomainName != null) {
		        return m_userDirectory.getUserPrincipal(userAndDomainName.getName(), userAndDomainName.getDomainName());
		    } else {
	            // Fallback to the previous approach
	            List<UserPrincipalImpl> matchingUsers = m_userDirectory.getUserPrincipals(
	                PrincipalProperty.NAME, name, -1, false);
	            if (matchingUsers.isEmpty())
	                return null;
	            if ((matchingUsers.size() > 1) && !useFirstMatch) {
	                s_log.debug("User name " + name + " matched multiple users, ignoring the reference");
	                return null;
	            }
	            UserPrincipalImpl resolvedUser = (UserPrincipalImpl)matchingUsers.get(0);
	            s_log.debug("User name " + name + " resolved to " + resolvedUser);
	            return resolvedUser;
		    }
		} catch (DirectoryException e) {
			throw new StorageException(Fault.INTERNAL_ERROR, e,
					new Object[] {
					"Unable to retrieve the user principal with name: " + name
			});
		}
	}

	/**
	 * Same lookup as retrieveUser, except that among several matching groups the first is always
	 * taken.
	 */
	private GroupPrincipalImpl retrieveGroup(String name) throws StorageException {
		try {
		    CompositeName groupAndDomainName = m_parseUserAndDomainName ? LdapDomainName.parseUserAndDomainName(name) : null;
			if (groupAndDomainName != null) {
			    return m_userDirectory.getGroupPrincipal(groupAndDomainName.getName(), groupAndDomainName.getDomainName());
			} else {
	            // Fallback to the previous approach
	            List<GroupPrincipalImpl> matchingGroups = m_userDirectory.getGroupPrincipals(name, -1);
	            if(matchingGroups.isEmpty()){
	                return null;
	            }
                GroupPrincipalImpl resolvedGroup = (GroupPrincipalImpl)matchingGroups.get(0);
                s_log.debug("Group name " + name + " resolved to " + resolvedGroup);
                return resolvedGroup;
			}
		} catch (DirectoryException e) {
			throw new StorageException(Fault.INTERNAL_ERROR, e,
					new Object[] {
					"Unable to retrieve the group principal with name: " + name
			});
		}
	}

	/**
	 * For a path ending in '.part0.zip', probes '.part1.zip', '.part2.zip' and onward beside it
	 * until one is not readable; with parts 0, 1 and 3 present only 0 and 1 are returned. Any
	 * other path returns just the given file.
	 */
	private ArrayList<File> getAllSegments(String filepath, File firstSegment) {
		//construct all segments to read, check for more zip files
		ArrayList<File> res = new ArrayList<File>();
		res.add(firstSegment);
		if(filepath.endsWith(PART0_ZIP)){
			String beforePart = filepath.substring(0, filepath.lastIndexOf(PART0_ZIP)); //take out the numbering and .zip from file
			s_log.debug("Name ends with part0.zip - checking for more segments. Starting with: " + beforePart);
			impexlogDebug(m_id, "Name ends with part0.zip - checking for more segments. Starting with: " + beforePart);
			int segment = 1;
			File f;
			do{
				f = new File(beforePart + ".part" + segment + ".zip");
				if (f.canRead()){
					s_log.debug("Adding segment to be unzipped: " + f);
					impexlogDebug(m_id, "Adding segment to be unzipped: " + f);
					res.add(f);
					segment++;
				}
			}while(f.canRead());
		}
		return res;
	}
	
	/**
	 * Deserializes the whole meta-data file as UTF-8 into the root element; a missing file is
	 * reported as INTERNAL_ERROR and parse errors as ILLEGAL_ARGUMENT.
	 */
	private com.tortenex.ws.library.impex.LibraryItem parseXML(String filepath) throws StorageException {
		InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(new File(filepath)),StandardCharsets.UTF_8);
            return JAXBTool.deserialize(reader,com.tortenex.ws.library.impex.LibraryItem.class,false);
        } catch (FileNotFoundException e) {
            String message = "Failed to parse meta-data.xml";
            s_log.error(message,e);
            impexlogError(m_id, message);
            throw new StorageException(Fault.INTERNAL_ERROR, message, e);
        } catch (JAXBException e) {
            String message = "Failed to parse meta-data.xml";
            s_log.error(message,e);
            impexlogError(m_id, message,e);
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, message, e);
        } catch (SAXException e) {
            String message = "Failed to parse meta-data.xml";
            s_log.error(message,e);
            impexlogError(m_id, message,e);
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, message, e);
        } finally {
            StreamUtil.close(reader);
        }
    }

	/**
	 * Writes one zip entry to a file placed by getSandboxedFile under baseDir. Missing parent
	 * directories are created, and a failure to create them is only logged. The entry stream is
	 * closed here as well, so each call consumes the stream it is given.
	 */
	private void unzip(InputStream zin, String baseDir, String entryName) throws IOException {
		FileOutputStream out = null;
		try {
			impexlogDebug(m_id, "Unzipping " + entryName);
			if (s_log.isDebugEnabled()){
				s_log.debug("Unzipping " + entryName);
			}
			
			File entry = FileUtils.getSandboxedFile(baseDir, entryName);
			File parent = new File(entry.getParent());
			if (!parent.exists())
				if (!parent.mkdirs()){
					s_log.error("Problem creating directory: " + parent);
					impexlogError(m_id, "Problem creating directory: " + parent);
				}
			
			out = new FileOutputStream(entry);

			byte [] b = new byte[4096];
			int len = 0;
			while ((len = zin.read(b)) != -1) {
				out.write(b, 0, len);
			}
		} finally {
			StreamUtil.close(out);
			StreamUtil.close(zin);
		}
	}

	/**
	 * Extracts every entry of one part; any directory entry aborts the import. Open and extraction
	 * failures surface as IllegalArgumentException rather than StorageException.
	 */
	private void unpackSegment(File fileSegment, String basedir) {
		if (s_importLog.isTraceEnabled()){
			impexlogTrace(m_id, "unpacking segment: " + fileSegment + " to " + basedir);
		}
		ZipFile zipf = null;
		try {
			zipf = new ZipFile(fileSegment);	
		} catch (ZipException zipException) {
			s_log.error("Problem loading zip file", zipException);
			impexlogError(m_id, "Problem loading zip file", zipException);
			throw new IllegalArgumentException("Problem loading zip file: " + fileSegment, zipException);
		} catch (IOException ioException) {
			s_log.error("Problem loading file", ioException);
			impexlogError(m_id, "Problem loading file", ioException);
			throw new IllegalArgumentException("Problem loading file: " + fileSegment, ioException);
		}
		try {
			Enumeration<? extends ZipEntry> e = zipf.entries();
			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				if (entry.isDirectory()) {
					String msg = "Format error of importfile, they should not contain a directory: " + entry.getName();
					s_log.error(msg);
					throw new IllegalArgumentException(msg);
				}
				unzip(zipf.getInputStream(entry), basedir, entry.getName());
			}
			zipf.close();
		} catch (IOException e) {
			// Extraction errors end the whole import, like a directory entry. Entries already
			// written stay in place until importFile's finally deletes the unpack directory.
			impexlogError(m_id, "Failed to extract", e);
			throw new IllegalArgumentException("Failed to extract: " + fileSegment, e);
		} finally {
			try {
				zipf.close();
			} catch (IOException e) {
				impexlogError(m_id, "Failed to close zip file", e);
			}
		}
	
	}

	/**
	 * Lists a directory under the sandbox for choosing an import file. The path must be inside the
	 * sandbox and readable, otherwise StorageException; a readable non-directory returns status
	 * 'Invalid path' with no lines. Subdirectories and '.part0.zip' files are listed under status
	 * OK.
	 */
	ListDirectoryResponse listServerDirectory(String path) throws StorageException{
		String longPath = getOrCreateSandboxBase() + "/" + path;
		File d = new File(longPath);
		ListDirectoryResponse res = new ListDirectoryResponse();

		assertIsInSandboxAndReadable(longPath);
		if (!d.isDirectory()) {
			res.setStatus(INVALID_PATH);
			return res;
		}
		res.setStatus("OK");
		
		File[] fileList = d.listFiles();
		if(fileList != null){
			for (File f : fileList){
				boolean isDir = f.isDirectory();
				if (isDir){
					res.addLine(f.getName(), isDir);
				}else if(f.getName().endsWith(PART0_ZIP)){  //only include part0 files since the other parts are imported together with part0
					res.addLine(f.getName(), isDir);
				}
			}
		}
		return res;
	}

	/**
	 * Exports the item at location, or the children of the root if location is the root,
	 * to a zip file that is split into parts when it grows too large.
	 * @param path 
	 * @param location 
	 * @param types 
	 * @param includeAccessRights 
	 * @param user 
	 * @param listeners 
	 */
	void export(
			String path, Guid location, List<StorageItemType> types,
			boolean includeAccessRights, UserPrincipalImpl user,
			Map<StorageItemType, List<ExportListener>> listeners) throws JAXBException, StorageException, DatatypeConfigurationException {
		impexlogInfo(m_id, "Starting export");
		// The caller's relative path is kept for creating its parent directory; the joined path
		// becomes the prefix from which PartionedZipOutput names the parts.
		String oldPath = path;
		path = getOrCreateSandboxBase() + "/" + path;
		if(!isInSandbox(path)){
		    impexlogError(m_id, "Invalid path, path is outside: " + getOrCreateSandboxBase());
            throw new StorageException(Fault.IO_ERROR, "Invalid path, pointing outside of: " + getOrCreateSandboxBase());
		}
		
		//Need to create parent directory to file if it doesn't exist
		int slashPos = oldPath.lastIndexOf('/');
		if (slashPos != -1 && slashPos != oldPath.length()){
			s_log.debug("Creating subdirectory");
			File dir = new File(getOrCreateSandboxBase() + "/" + oldPath.substring(0,slashPos));
			if (dir.exists()){
				if (!dir.isDirectory()) {
					throw new StorageException(Fault.IO_ERROR, "There exists an item which isn't a directory on: " + oldPath.substring(0,slashPos));
				}
			} else {
				if (!dir.mkdirs()){
					String message = "Could not create the destination folder";
					s_log.error(message);
					impexlogError(m_id, message);
					throw new StorageException(Fault.IO_ERROR, message);
				}
			}
		}
		
		Date currentTimestamp = new Date();
		GregorianCalendar c = new GregorianCalendar();
		DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
		c.setTime(currentTimestamp);

		ObjectFactory factory = new ObjectFactory();
		// A root folder titled 'library' wraps the exported items and carries this server's
		// technical version, which import compares to choose how principal names are looked up.
		com.tortenex.ws.library.impex.LibraryItem xrootItem = factory.createLibraryItem(); 
		xrootItem.setTitle("library");
		xrootItem.setCreated(datatypeFactory.newXMLGregorianCalendar(c));
		xrootItem.setModified(datatypeFactory.newXMLGregorianCalendar(c));
		xrootItem.setFormatVersion(ServerVersion.getTechnicalVersion());
	

		com.tortenex.ws.library.impex.LibraryItem.ItemType xitemType = factory.createLibraryItemItemType();
		xitemType.setIsContainer(true);
		xitemType.setLabel("folder");
		xrootItem.setItemType(xitemType);

		// createMetaDataXML adds every visited item with content to contentItems while building
		// the XML tree.
		StorageItem startItem = m_libraryManager.loadItem(location, EnumSet.of(Fields.DEFAULT, Fields.PROPERTIES), user);
		final HashSet<StorageItem> contentItems = new HashSet<StorageItem>();
		com.tortenex.ws.library.impex.LibraryItem xChild = createMetaDataXML(startItem, types, includeAccessRights, user, contentItems);
		
		if(xChild != null){
			com.tortenex.ws.library.impex.LibraryItem.Children xChildren = factory.createLibraryItemChildren();
			List<com.tortenex.ws.library.impex.LibraryItem> xLibraryItem = xChildren.getLibraryItem();
			
			// Exporting the library root puts its children at the top level instead of the root
			// itself. When rights are included, folder children without explicit permissions get
			// the root's explicit permissions copied onto them.
			if (location.equals(m_persister.getRoot().getId())){
				impexlogTrace(m_id, "The root was location, fixing ACL");
				//location is root, so we must split up it's children as top items in the export file
				if (xChild.getChildren() != null){
					List<com.tortenex.ws.library.impex.LibraryItem> xRootsChildrenList = xChild.getChildren().getLibraryItem();
					if (xRootsChildrenList.size() > 0){
						for (com.tortenex.ws.library.impex.LibraryItem xRootChild : xRootsChildrenList){
							com.tortenex.ws.library.impex.LibraryItem.Acl xACL = xRootChild.getAcl();
							if(includeAccessRights && 
									(xACL == null || xACL.getPermission().size() == 0) && 
									"folder".equals(xRootChild.getItemType().getLabel())){
								setACLOnMetaDataItem(startItem, xRootChild);
							}
							xLibraryItem.add(xRootChild);
						}
					}
				}				
			}else{ 
				xLibraryItem.add(xChild);
			}
			xrootItem.setChildren(xChildren);
			if (startItem.getSize() > 0){
				contentItems.add(startItem);
			}
		}

		JAXBContext jc = JAXBContext.newInstance("com.tortenex.ws.library.impex");
		Marshaller m = jc.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		

		impexlogDebug(m_id, "Structure traversed, creating XML");

		Connection con = null;
		PartionedZipOutput partZip = null;
		try {
			// Opens '<path>.part0.zip' at once, before the connection is acquired.
			partZip = new PartionedZipOutput(path);

			m_libraryManager.acquireConnection();
			con = ConnectionUtil.getThreadLocalConnection();	

			//export meta-data.xml
			ZipEntry cpZipEntry = new ZipEntry(META_DATA_XML);
			// The stated size only feeds the part-size check and does not limit what is written;
			// the XML reserves 1,000,000 bytes of the part budget.
			OutputStream out = partZip.getStreamForNextEntry(cpZipEntry, 1000000); //We assume 1MB is enough to store
			m.marshal(xrootItem, out);
				
			//Empty entry telling the importer that a last file indicator must be present
			cpZipEntry = new ZipEntry(EXPECTLASTFILEINDICATOR);
			// An entry with no data; with at most 1,000,000 bytes reserved before it, it lands in
			// part0.
			out = partZip.getStreamForNextEntry(cpZipEntry, 0);
			partZip.closeEntry();
			
			//content entries are written one after another; a new part is started when a part would exceed 2GB
			for (StorageItem item : contentItems) {
				long size = item.getSize();
				if(s_importLog.isDebugEnabled()){
					impexlogDebug(m_id, "Writing content of: " + item.getId() + ", " + item.getTitle());
				}
				
				ZipEntry zItem = new ZipEntry(item.getId().toString());
				OutputStream itemOutStream = partZip.getStreamForNextEntry(zItem, size);
				
				List<ExportListener> expList = listeners.get(item.getItemType());
				// Analyses and types with export listeners are loaded as attachments so each
				// listener can replace the attachment in turn; the final one is copied into the
				// entry and destroyed afterwards. Other types are streamed straight from the
				// database into the entry.
				if(expList != null && expList.size() > 0	|| item.getItemType().isAnalysis()){
					AttachmentManager attachmentManager = AttachmentManagerFactory.getAttachmentManager();
					Attachment a = null;
					try {
						a = m_persister.loadContent(con, item.getId(), item.getItemType().isAnalysis());
						if(expList != null){
							for (ExportListener listener : expList) {
								a = listener.handleItem(item, a, user, m_id);
							}
						}
						StreamPumper.pump(a.getInputStream(), itemOutStream);
					} finally {
						if (a != null && !attachmentManager.destroyAttachment(a)){
							s_log.warn("Unable to destroy attachment.");
						}
					}
				} else { 
					m_persister.loadContent(con, item.getId(), itemOutStream);
				}
				partZip.closeEntry();
			}
			// The end marker is written last, so it lands in the final part; import treats its
			// absence as a missing part.
			cpZipEntry = new ZipEntry(LASTFILEINDICATOR);
			out = partZip.getStreamForNextEntry(cpZipEntry, 0);
			partZip.closeEntry();
			partZip.closeStream();	
		} catch (IOException e) {
			s_log.error("Problem creating zip files", e);
			impexlogError(m_id, "problem creating zip files", e);
			throw new StorageException(Fault.IO_ERROR, "problem creating zip files", e);
		}finally{
			if (partZip != null){
				// Closes the current zip stream even after a failure, and the connection is
				// released in every case.
				StreamUtil.close(partZip.m_zipOutputStream);
			}
			m_libraryManager.releaseConnection();
		}
	}
	

	/**
	 * Writes zip entries across numbered files '<target>.part0.zip', '.part1.zip' and onward,
	 * starting a new file when an entry's declared size would push the current one beyond
	 * MAX_FILE_SIZE.
	 */
	private class PartionedZipOutput {
		/**
		 * 2^31, that is 2,147,483,648 bytes.
		 */
		private final static long MAX_FILE_SIZE = (long) Integer.MAX_VALUE + 1l;
		private final static String PART_POSTFIX = ".part";
		private final static String FILE_EXTENSION = ".zip";
		private final String m_target;
		private ZipOutputStream m_zipOutputStream;
		private long m_size;
		private int m_index;

		
		PartionedZipOutput(String target) throws FileNotFoundException{
			m_target = target;
			createStream();
		}
		
		public OutputStream getStreamForNextEntry(ZipEntry entry, long streamSize) throws IOException{

			// The check uses declared sizes, not compressed bytes. With 2,100,000,000 bytes
			// declared so far and a 60,000,000-byte entry next, the sum 2,160,000,000 exceeds the
			// limit, so the entry opens a new part.
			if(m_size + streamSize > MAX_FILE_SIZE){
				closeStream();
				createStream();
			}

			m_zipOutputStream.putNextEntry(entry);
			m_size += streamSize;
			// Returns the shared zip stream itself, so callers write into it but must not close
			// it; closeEntry ends the entry.
			return m_zipOutputStream;
		}
		
		/**
		 * A failure to close the entry is logged only, not thrown.
		 */
		public void closeEntry(){
			try {
				m_zipOutputStream.closeEntry();
			} catch (IOException e) {
				impexlogError(m_id, "Failure creating zip stream", e);
			}
		}
		
		public void closeStream() throws IOException{
			m_zipOutputStream.finish();
			m_zipOutputStream.close();
		}
		
		/**
		 * Names the part from the current index before incrementing it, so the constructor creates
		 * part0 and each later call the next number; the size counter restarts at zero.
		 */
		private void createStream() throws FileNotFoundException{
			m_zipOutputStream = new ZipOutputStream(new FileOutputStream(new File(createPartName())));
			m_zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
			m_index++;
			m_size = 0;
		}
		
		private String createPartName(){
			final StringBuilder partNameBuilder = new StringBuilder(m_target);
			partNameBuilder.append(PART_POSTFIX);
			partNameBuilder.append(m_index);
			partNameBuilder.append(FILE_EXTENSION);
			return partNameBuilder.toString();
		}
		
	}


	/**
	 * Collects the import/export log lines of the given job from the import/export log files.
	 * @param id The job id.
	 * @return the log messages of the job, newest log file first
	 * @throws IOException
	 */
	List<String> listImportExportLog(Guid id) throws IOException {

		// Reads every matching log file in the log directory, in reverse lexicographic order of
		// file names, keeping job lines that contain this id. A missing log directory or no
		// matching files yields an empty list.
		File logDir = LogConfigurationUtil.getLogDir();
		if (logDir == null){
			s_log.error("cannot find log directory");
			impexlogError(m_id, "cannot find log directory");
			return Collections.emptyList();
		}
		
		String[] files = logDir.list(LOG_FILENAME_FILTER);
		if (files == null || files.length == 0){
			return Collections.emptyList();
		}
		Arrays.sort(files,null);
		
		ArrayList<String> res = new ArrayList<String>();
		for (int i = files.length-1; i>=0; i--) {
			String file = files[i];
			BufferedReader in = null;
			try {
			    in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(logDir, file)),StandardCharsets.UTF_8));
				String nextLine;
				while ((nextLine = in.readLine()) != null){
					if (GUID_PATTERN.matcher(nextLine).matches()){
						int index = nextLine.indexOf(id.toString());
						if (index >=0){
							// The 38 covers the 36-character id in GUID_PATTERN's form plus the ',
							// ' impexlogFormater writes after it, leaving just the message.
							res.add(nextLine.substring(index+38, nextLine.length()-1)); //jobID: info ends when ']' comes.  Header is 38 chars
						}
					}
				}
			} finally {
				StreamUtil.close(in);
			}
		}
		return res;
	}

	/**
	 * Each level helper checks the import log's level first, so the message is only formatted when
	 * it will be written; the error variants always log.
	 */
	public static void impexlogTrace(Guid id, String string){
		if (s_importLog.isTraceEnabled()){
			s_importLog.trace(impexlogFormater(id, string));
		}
	}
	public static void impexlogDebug(Guid id, String string){
		if (s_importLog.isDebugEnabled()){
			s_importLog.debug(impexlogFormater(id, string));
		}
	}
	public static void impexlogInfo(Guid id, String string){
		if (s_importLog.isInfoEnabled()){
			s_importLog.info(impexlogFormater(id, string));
		}
	} 

	
	public static void impexlogError(Guid id, String string, Throwable e){
		s_importLog.error(impexlogFormater(id, string), e);
	} 
	
	public static void impexlogError(Guid id, String string){
		s_importLog.error(impexlogFormater(id, string));
	}

	private static class LogFilenameFilter implements FilenameFilter{

		public LogFilenameFilter() {
		}

		@Override
		public boolean accept(File dir, String name) {
			// Accepts names that start with 'impex' and end in '.log' or contain '.log.' after the
			// first character, e.g. 'impex.log' and 'impex.log.2'.
			return name != null &&
			(name.endsWith(".log") || name.indexOf(".log.") > 0) &&
			name.startsWith("impex");
		}
	}
	
	private static String getLabelWithPrefix(com.tortenex.ws.library.impex.LibraryItem xItem){
		String labelWithPrefix=null;
		// An empty or missing prefix falls back to "tortenex", so label "folder" becomes
		// "tortenex.folder".
		if (xItem.getItemType().getLabelPrefix()==null || xItem.getItemType().getLabelPrefix().isEmpty()){
			labelWithPrefix = "tortenex." + xItem.getItemType().getLabel();
		}else {
			labelWithPrefix = xItem.getItemType().getLabelPrefix() + "." + xItem.getItemType().getLabel();
		}
		return labelWithPrefix;
	}
	
	/**
	 * Converts a stored item and, for containers, its subtree into XML elements. A non-container
	 * returns null when types is given and lacks its type; containers are always converted, and
	 * their children are filtered by listChildren as well as by this check. Every converted item
	 * with a size above zero is added to contentItems for the content export.
	 */
	private com.tortenex.ws.library.impex.LibraryItem  createMetaDataXML(StorageItem si, List<StorageItemType> types, 
			boolean includeAccessRights, TortenexPrincipalImpl principal, HashSet<StorageItem> contentItems) throws StorageException{
		// Fixed to false, so containers always get a Children element, even an empty one.
		boolean pruneEmptyDirectories = false;		
		
		//we prune non-containers if their type is not desired
		StorageItemType itemType = si.getItemType();

		if (!itemType.isContainer() && types != null && !types.contains(itemType)){
			return null;
		}
		
		ObjectFactory factory = new ObjectFactory();
		com.tortenex.ws.library.impex.LibraryItem xItem = factory.createLibraryItem();
		if(s_importLog.isDebugEnabled()){
			impexlogDebug(m_id, "Setting meta data for: " + si.getId() + ", " + si.getTitle());
		}
		xItem.setAccessed(dateToXmlDate(si.getAccessed()));
		if(includeAccessRights){
			setACLOnMetaDataItem(si, xItem);
		}
		xItem.setCreated(dateToXmlDate(si.getCreated()));
		// Creator and modifier ids are exported as formatted names, or null for unknown
		// principals; import resolves them by name.
		xItem.setCreatedBy(lookupPrincipalByID(si.getCreatedBy()));
		xItem.setDescription(si.getDescription());
		xItem.setFormatVersion(si.getFormatVersion());
		xItem.setId(si.getId().toString());
		xItem.setHidden(si.isHidden());

		com.tortenex.ws.library.impex.LibraryItem.ItemType xitemType = factory.createLibraryItemItemType();
		xitemType.setLabelPrefix(itemType.getLabelPrefix());
		xitemType.setIsContainer(itemType.isContainer());
		xitemType.setFileSuffix(itemType.getFileSuffix());
		xitemType.setLabel(itemType.getLabel());
		xitemType.setMimeType(itemType.getMimeType());
		xItem.setItemType(xitemType);
		
		ArrayList<Guid> searchList = new ArrayList<>();
		searchList.add(si.getId());
		
		// Requirements are looked up for this single id; an item with none gets no Dependencies
		// element.
		Set<RequiredItem> requiredItemsList = (Set<RequiredItem>) m_libraryManager.listRequiredItems(searchList, null).get(si.getId());
		
		if (requiredItemsList != null && requiredItemsList.size() > 0){
			
			com.tortenex.ws.library.impex.LibraryItem.Dependencies xDependencies = factory.createLibraryItemDependencies(); 
			List<com.tortenex.ws.library.impex.LibraryItem.Dependencies.Dependency> xDependencyList = xDependencies.getDependency();
			for(RequiredItem required : requiredItemsList){
				com.tortenex.ws.library.impex.LibraryItem.Dependencies.Dependency xDependency = factory.createLibraryItemDependenciesDependency();
				xDependency.setRequiredid(required.getItem().toString());
				xDependency.setDescription(required.getDescription());
				xDependency.setCascadingDelete(required.cascadingDelete());
				xDependency.setOriginalRequiredId(GuidUtil.safeToString(required.getOriginalId())); 
				xDependencyList.add(xDependency);
			}
			xItem.setDependencies(xDependencies);
		}
		
		com.tortenex.ws.library.impex.LibraryItem.Keywords xKeywords = factory.createLibraryItemKeywords();
		List<String> xKeywordList = xKeywords.getKeyword();
		// Values under the 'keywords' key go to the keyword list; all other values become
		// name/value properties, one element per value.
		Map<String, Set<String>> props = si.getProperties().getProperties();
		com.tortenex.ws.library.impex.LibraryItem.Properties xProps = factory.createLibraryItemProperties();
		List<com.tortenex.ws.library.impex.LibraryItem.Properties.Property> xList = xProps.getProperty();
		for(Entry<String, Set<String>> property : props.entrySet()){
			for(String value : property.getValue()){
				com.tortenex.ws.library.impex.LibraryItem.Properties.Property xSingleProperty = factory.createLibraryItemPropertiesProperty();
				if (KEYWORDS.equals(property.getKey())){
					xKeywordList.add(value);
				}else{
					xSingleProperty.setName(property.getKey());
					xSingleProperty.setValue(value);
					xList.add(xSingleProperty);
				}
			}
		}
		xItem.setProperties(xProps);
		xItem.setKeywords(xKeywords);
		xItem.setModified(dateToXmlDate(si.getModified()));
		xItem.setModifiedBy(lookupPrincipalByID(si.getModifiedBy()));
		xItem.setTitle(si.getTitle());

		if(itemType.isContainer()){

			List<StorageItem> children = m_libraryManager.listChildren(si.getId(), types, EnumSet.of(Fields.DEFAULT, Fields.PROPERTIES), principal, true);

			com.tortenex.ws.library.impex.LibraryItem.Children xChildren = factory.createLibraryItemChildren();
			
			List<com.tortenex.ws.library.impex.LibraryItem> xMembers = xChildren.getLibraryItem();
			for(StorageItem childStorageItem : children){
				com.tortenex.ws.library.impex.LibraryItem xc = createMetaDataXML(childStorageItem, types, includeAccessRights, principal, contentItems);
				if (xc != null){
					xMembers.add(xc);
				}
			}
			if (!pruneEmptyDirectories || xChildren.getLibraryItem().size() > 0){
				xItem.setChildren(xChildren);
			}
		}
		
		if (si.getSize() > 0){
			contentItems.add(si);
		}

		return xItem;
	}

	/**
	 * Copies only the item's explicit permissions: each permission of each entry becomes one
	 * element carrying the principal's type, user or group, and its domain-qualified name. Items
	 * without explicit permissions get no Acl element.
	 */
	private void setACLOnMetaDataItem(StorageItem si, com.tortenex.ws.library.impex.LibraryItem xItem) throws StorageException {
		ObjectFactory factory = new ObjectFactory();
        List<AccessControlEntry> explicitPermissions = m_libraryManager.getAccessControl().getExplicitPermissions(si.getId());
        if(explicitPermissions.size()>0){
            com.tortenex.ws.library.impex.LibraryItem.Acl xACL = factory.createLibraryItemAcl();
            List<com.tortenex.ws.library.impex.LibraryItem.Acl.Permission> xPermission = xACL.getPermission();

            for(AccessControlEntry ace : explicitPermissions){
                TortenexPrincipalImpl sp = ace.getPrincipal();
                Principal xPrincipal = factory.createPrincipal();
                if(sp instanceof GroupPrincipalImpl){
                    xPrincipal.setType(GROUP);
                }else{
                    xPrincipal.setType(USER);
                }
                // the name is exported together with its domain name so that the principal
                // can be told apart from principals with the same name in other domains
                xPrincipal.setName(LdapDomainName.format(sp.getName(), sp.getDomainName()));

                for(Permission perm : ace.getPermissions()){
                    com.tortenex.ws.library.impex.LibraryItem.Acl.Permission xPerm = factory.createLibraryItemAclPermission();
                    xPerm.setPermissionType(perm.name());
                    xPerm.setPrincipal(xPrincipal);
                    xPermission.add(xPerm);
                }
            }
            xItem.setAcl(xACL);
        }		
	}
    
	/**
	 * An empty or blank title becomes 'Unnamed item ' plus a new Guid, forbidden characters become
	 * '_' ('Q1/Q2: plan?' becomes 'Q1_Q2_ plan_'), and the result is trimmed and stored back on
	 * the element.
	 */
	private String validateTitleForImport(com.tortenex.ws.library.impex.LibraryItem xItem) {
        String xTitle = xItem.getTitle();
        if (xTitle == null || "".equals(xTitle.trim())) {
            xTitle = "Unnamed item " + new Guid();
            impexlogInfo(m_id, "Empty title renamed to: " + xTitle);
        }
        Matcher m = TITLE_FORBIDDEN_CHARACTERS_PATTERN.matcher(xTitle);
        if(m.find()){
        	xTitle = m.replaceAll(REPLACEMENT_CHARACTER);
            impexlogInfo(m_id, "Title containing forbidden characters renamed to: " + xTitle);
        }
            	
        xTitle = xTitle.trim();
        xItem.setTitle(xTitle);	
        return xTitle;
	}
	
	/**
	 * Sets the XML date's timezone to UTC, changing the element's own date object, then subtracts
	 * the default zone's offset at that instant. With a default zone of +01:00, '12:00Z' yields an
	 * instant of 11:00 UTC. Null stays null.
	 */
	private static Date xmlDateToDate(XMLGregorianCalendar xmlDate) {
		if (xmlDate == null) {
			return null;
		}
		xmlDate.setTimezone(0);
		Date d = xmlDate.toGregorianCalendar().getTime();
		long millis = d.getTime();
		d = new Date(millis - TimeZone.getDefault().getOffset(millis));
		return d;
	}
	/**
	 * Truncates to whole seconds and renders in GMT; null means the current time. For example
	 * 5,123 ms becomes 5,000.
	 */
	private static XMLGregorianCalendar dateToXmlDate(Date d){
		long date = d==null ? new Date().getTime() : d.getTime();
		date -= date % 1000L;
		DatatypeFactory dataTypeFactory;
		try {
			dataTypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
		final GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		gc.setTimeInMillis(date);
		return dataTypeFactory.newXMLGregorianCalendar(gc);
	}	

	/**
	 * Null stays null; any other string goes straight to the Guid constructor.
	 */
	private static Guid strToGuid(String s) {
		if(s == null){
			return null;
		}
		return new Guid(s);
	}
}
