package com.tortenex.server.library;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.Guid;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.Logger;

/**
 * Implementation class for the actual storage of the library external data on
 * the local file system.
 *
 */
public class FileStorageWorker implements ExternalLibraryWorker {

	/** The initialization of the system logger */
	private static Logger s_log = LogManager.getLogger(FileStorageWorker.class.getName());

	/** The library file storage configuration */
	private LibraryFileStorageConfig m_config = null;

	/** The library root path */
	private String m_libraryPath;

	/** The number of GUID characters used for a directory name */
	private static final int DIRECTORY_CHARS = 2;

	/**
	 * Initializes the worker. The configuration is loaded from the cache and the
	 * necessary libraries loaded.
	 *
	 * @param configProps
	 *            a <code>ConfigurationProperties</code> to use
	 * @throws ExternalStorageException
	 *             thrown if the storage could not be properly initiated.
	 */
	@Override
	public void init(ConfigurationProperties configProps) throws ExternalStorageException {
		m_config = getFileStorageConfiguration(configProps);
		// A missing root path is null here, which never equals the flag, so m_libraryPath becomes
		// null and isInitialized reports false.
		if (LibraryFileStorageConfig.DEFAULT_PATH_FLAG.equalsIgnoreCase(m_config.getLibraryRootPath()))
			m_libraryPath = "../application-data/library-ext/";
		else
			m_libraryPath = m_config.getLibraryRootPath();
	}

	/**
	 * Checks if the worker has been initialized. This can be called to validate 
	 * if it is possible to work with external file storage before calling one of the
	 * methods on the worker.
	 *  
	 * @return true if the worker has been initialized.
	 */
	public boolean isInitialized() {
		// Both are needed: init can set m_config while the configured root path is still null.
		return m_config != null && m_libraryPath != null;
	}
	
	/**
	 * Loads the configuration from the cache
	 *
	 * @return the configuration
	 * @throws ExternalStorageException
	 *             thrown if the configuration could not be extracted from the
	 *             cache
	 */
	private LibraryFileStorageConfig getFileStorageConfiguration(ConfigurationProperties configProps) throws ExternalStorageException {

		LibraryFileStorageConfig config = null;
		try {
			config = configProps.getValue("library.external-storage.file-system-config", LibraryFileStorageConfig.class);
		} catch (ConfigurationException exc) {
			throw new ExternalStorageException("There was an error reading the file storage configuration", exc);
		}
		// A null result becomes an exception, so a failed lookup never passes silently.
		if (config == null)
			throw new ExternalStorageException("No file storage configuration found");
		return config;
	}

	/**
	 * Constructs a list of all GUID:s in the file system
	 *
	 * @return a list of GUID:s
	 */
	@Override
	public ArrayList<Guid> getAllStoredItemGuids() throws ExternalStorageException {

		if(!isInitialized()) {
			throw new ExternalStorageException("The file storage worker has not been initialized");
		}
		
		// A root directory that does not exist yields an empty list, not an exception.
		return getAllStoredItemGuids(new File(m_libraryPath));

	}

	/**
	 * Constructs a list of the GUID:s of the files found by running through the
	 * directory hierarchy.
	 *
	 * @param startFile
	 *            the starting file/ directory
	 * @return a list of GUID:s
	 */
	private ArrayList<Guid> getAllStoredItemGuids(File startFile) {
		ArrayList<Guid> resultList = new ArrayList<Guid>();

		if (startFile.exists()) {
			if (!startFile.isDirectory()) {
				// only files, not directories, are items
				try {
					// Each regular file name must parse as a Guid; the prefix directories are only
					// walked, never parsed.
					resultList.add(new Guid(startFile.getName()));
				} catch (IllegalArgumentException exc) {
					// ignore malformed files, and report an error
					String msg = "Encountered an unexpected file in the external library data storage: " + startFile.getName();
					s_log.error(msg);
				}
			} else {
				File[] listFiles = startFile.listFiles();
				// listFiles returns null for an unreadable directory, and that subtree is then
				// skipped without a log entry.
				if (listFiles != null)
					for (File subFile : listFiles) {
						resultList.addAll(getAllStoredItemGuids(subFile));
					}
			}
		}

		return resultList;
	}

	/**
	 * Deletes the file of an item from the file system.
	 *
	 * @param guid the guid of the item to delete
	 * @throws ExternalStorageException thrown if an I/O error occurred while
	 * deleting the file
	 */
	@Override
	public void deleteItem(Guid guid) throws ExternalStorageException {
		try {
			deleteItem(new File(guidToPath(guid)));
		} catch (IOException exc) {
			throw new ExternalStorageException("There was an error deleting the file " + guid, exc);
		}
	}

	/**
	 * Deletes the given file and removes empty directories up the directory
	 * hierarchy.
	 *
	 * @param file
	 *            the item to delete
	 * @throws IOException
	 */
	private void deleteItem(File file) throws IOException {
		// A path that is neither file nor directory, such as an item already deleted, is silently
		// ignored.
		if (file.isFile()) {
			File parent = file.getParentFile();

			s_log.debug("Deleting file " + file.getCanonicalPath());
			if (!file.delete())
				s_log.error("Failed to delete the file " + file.getCanonicalPath());

			// delete directories when empty, run upwards in directory path
			if (parent != null) {

				// The directory branch does not recurse, so at most the immediate parent is
				// removed, and only when it is empty.
				deleteItem(parent);
			}

		} else if (file.isDirectory()) {
			String[] list = file.list();
			if (list != null) {
				int numberOfFilesInDirectory = list.length;
				if (numberOfFilesInDirectory == 0) {
					s_log.debug("Deleting directory " + file.getAbsolutePath());
					if (!file.delete()) {
						s_log.error("Failed to delete the directory " + file.getCanonicalPath());
					}
				}

			}
		}
	}

	/**
	 * Creates a path from the GUID. The first characters of the GUID name the
	 * directory holding the file.
	 *
	 * @param guid
	 *            the GUID to base the directories on
	 * @return a string with the path up to the file represented by the GUID
	 */
	private String guidToPath(Guid guid) {
		StringBuilder path = new StringBuilder();

		// The root is concatenated without a separator, so a configured root must end with one.
		path.append(m_libraryPath);
		// With root "/data/lib/" and a GUID string starting "ab", the path is "/data/lib/ab/"
		// followed by the full GUID string.
		path.append(guid.toString().subSequence(0, DIRECTORY_CHARS));
		path.append("/");
		path.append(guid.toString());
		return path.toString();
	}

	/**
	 * Retrieves the meta data of a file
	 *
	 * @param guid the guid of the file to retrieve the the meta data from
	 */
	@Override
	public HashMap<String, String> getAvailableMetaDataForItem(Guid guid) {

		// Always returns an empty, mutable map, never null.
		HashMap<String, String> metadata = new HashMap<String, String>();

		// the file system worker has no meta data to deliver

		return metadata;
	}

	/**
	 * Gets a <code>InputStream</code> from the file system.
	 *
	 * @param guid
	 *            the guid of the file to load
	 * @return the <code>InputStream</code> to the system, or null if the file could not be opened
	 */
	@Override
	public InputStream loadContent(Guid guid) {
		try {

			File inFile = new File(guidToPath(guid));
			s_log.debug("Reading from file " + inFile.getCanonicalPath());
			// A missing file raises FileNotFoundException, an IOException, so null is returned;
			// the caller owns and must close the stream.
			return new FileInputStream(inFile);

		} catch (IOException e) {
		}
		return null;
	}
}
