/*
 * Keeps item content as plain files under a root directory: each id maps to a file named after its
 * string form inside a subdirectory named after its first two characters. start must run before
 * any other call, because it reads the configuration and sets the root path every path is built
 * from. Updates overwrite the file, deletes remove it and prune the subdirectory once empty, and
 * copies duplicate one id's file onto another's; the connection and caller arguments are not used.
 */
package com.tortenex.ws.library.external;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.library.ExternalStorageException;
import com.tortenex.server.library.LibraryFileStorageConfig;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.ws.library.StorageItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class LibraryFileStorage implements ExternalLibraryDataStorage {

	private static Logger s_log = LogManager.getLogger(LibraryFileStorage.class.getName());
	/**
	 * Count of leading id characters used as the subdirectory name, e.g. an id starting "3f" is
	 * stored at root + "3f/" + id.
	 */
	private static final int DIRECTORY_CHARS = 2;
	
	private LibraryFileStorageConfig m_config = null;
	/**
	 * Set by start and always ending in "/" afterwards, so guidToPath can append directly.
	 */
	private String m_libraryPath;

	@Override
	public void start(ConfigurationProperties configProps) throws ExternalStorageException {
		m_config = getFileStorageConfiguration(configProps);
		
		// "DEFAULT", in any case, selects a path relative to the process working directory.
		if ("DEFAULT".equalsIgnoreCase(m_config.getLibraryRootPath())) {
			m_libraryPath = "../application-data/library-ext/";
		} else {
			m_libraryPath = m_config.getLibraryRootPath();
		} 
			
		// validate path of directory to store library files	
		File rootDirFile = new File(m_libraryPath);
		
		// if the path of directory to store the library files exists and it's not a directory
		if (rootDirFile.exists() && !rootDirFile.isDirectory()) {
			String message = "The specified path '"+ m_libraryPath + "' is not a directory.";
			throw new ExternalStorageException(message);	
		} 
		// if the path of directory to store the library files does not exist and cannot be created
		else if (!rootDirFile.exists() && !rootDirFile.mkdirs()) {
			// mkdirs also creates missing intermediate directories; if that fails the storage
			// refuses to start.
			String message = "The specified path '"+ m_libraryPath + "' does not exist and could not be created.";
			throw new ExternalStorageException(message);
		} 
			
		// Example: "/data/lib" becomes "/data/lib/", while "/data/lib/" is left unchanged.
		m_libraryPath += m_libraryPath.endsWith("/") ? "" : "/";
			
		s_log.debug("Starting a " + LibraryFileStorage.class.getName());
	}
	
	/**
	 * A missing or unreadable configuration becomes ExternalStorageException, so start never
	 * proceeds without one.
	 */
	private LibraryFileStorageConfig getFileStorageConfiguration(ConfigurationProperties configProps) throws ExternalStorageException {
		LibraryFileStorageConfig config = null;
		
		try {
			config = configProps.getValue("library.external-storage.file-system-config", LibraryFileStorageConfig.class);
		} catch (ConfigurationException exc) {
			throw new ExternalStorageException("There was an error reading the configuration.",exc);
		}
	
		if (config == null) {
			throw new ExternalStorageException("No external library file system configuration found.");
		}
		return config;
	}	

	@Override
	public void stop() {
		// no cleanup is necessary
	}

	@Override
	public void updateItem(Connection unusedConnection, Guid id, InputStream inputStream) throws IOException {
		writeToDisk(id, inputStream);
	}

	@Override
	public InputStream loadContent(Guid id) throws IOException {
		try {
			File inFile = guidToFile(id);
			s_log.debug("Reading from file " + inFile.getCanonicalPath());
			// FileInputStream raises FileNotFoundException for a missing file, which is turned
			// into a null return that callers must handle.
			return new FileInputStream(guidToFile(id));
		}
		catch (FileNotFoundException e) {
			return null;
		}
	}
	
	@Override
	public void deleteItem(Guid id) throws IOException {
		deleteItem(guidToFile(id));
	}
	
	@Override
	public void deleteItems(List<Guid> ids) throws IOException {
		for (Guid id : ids) {
			deleteItem(id);
		}	
	}

	/**
	 * Delete a file. And also delete the parent directory of this
	 * file if it is empty.
	 * @param file a file to delete
	 * @throws IOException if the path of the file cannot be resolved
	 */
	private void deleteItem(File file) throws IOException{
		// A regular file is deleted and its parent is then passed back here, where the directory
		// branch removes it only if now empty; that branch does not recurse, so only one level is
		// pruned and a missing id does nothing.
		if (file.isFile()) {
			File parent = file.getParentFile();
			s_log.debug("Deleting file " + file.getCanonicalPath());
			// The outcome of delete is only logged; a failed delete raises nothing.
			boolean deleted = file.delete();
			s_log.debug(file + " delete " + (deleted ? "succeeded" : "not successful"));
			if (parent != null) {
				deleteItem(parent);
			}
		}
		else if (file.isDirectory()) {
			String[] filesInDirectory = file.list();
			// list returns null on an I/O error; both that and a non-empty listing leave the
			// directory in place.
			if (filesInDirectory != null && filesInDirectory.length == 0) {
				boolean deleted = file.delete();
				s_log.debug(file + " delete " + (deleted ? "succeeded" : "not successful"));			
			}
		}
	}

	private void writeToDisk(Guid id, InputStream contentStream) throws IOException {
		File outputFile = guidToFile(id);
		File parentFile = outputFile.getParentFile();
		if (parentFile != null) {
			// mkdirs returns false when the directories already exist, so "not successful" is
			// logged for every later item in the same subdirectory.
			boolean madeDirs = parentFile.mkdirs();		
			s_log.debug(parentFile + " directories made " + (madeDirs ? "succeeded" : "not successful"));				
		}
		
		s_log.debug("Writing to file " + outputFile.getCanonicalPath());
		// append false truncates any existing file, so an update replaces the whole content.
		FileOutputStream fileOutStream = new FileOutputStream(outputFile, false);
		try {
			int read = 0;
			byte[] readBytes = new byte[4096];
			// Copies in 4096-byte chunks until end of stream; the input stream is not closed here.
			while ((read = contentStream.read(readBytes)) != -1) {
				fileOutStream.write(readBytes, 0, read);
			}  
		} finally {
			// Closes the output even when reading fails partway.
			fileOutStream.close();
		}
	}

	private File guidToFile(Guid id) {
		return new File(guidToPath(id));
	}
	
	/**
	 * Calculate a path for this id, in a subdirectory named after
	 * the first characters of the id.
	 */
	private String guidToPath(Guid id) {
		StringBuilder path = new StringBuilder();
		
		path.append(m_libraryPath);
		path.append(id.toString().subSequence(0, DIRECTORY_CHARS));
		path.append("/");
		path.append(id.toString());

		return path.toString();
	}

	@Override
	public void copyContent(StorageItem si, Guid to, UserPrincipalImpl caller, String path, String itemTypeDisplayName) throws IOException{
		Guid from = si.getId();
		File fileToBeCoped = guidToFile(from);
		// A source without a file copies nothing and raises no error; an existing target file is
		// replaced.
		if(fileToBeCoped.exists()){
			// Copy the file content from one place to another 
			Files.copy( fileToBeCoped.toPath(), createParent(guidToFile(to)).toPath(), StandardCopyOption.REPLACE_EXISTING);
			s_log.debug("Copying " + from + " to " + to);
		}
		
	}
	
	/**
	 * Create missing directories in the file path, return the original file
	 */
	private File createParent(File file) {
		// Makes sure the target's subdirectory exists before the copy writes into it.
		File parentFile = file.getParentFile();
		if (parentFile != null) {
			boolean madeDirs = parentFile.mkdirs();		
			s_log.debug(file + " directories made " + (madeDirs ? "succeeded" : "not successful"));				
		}
		return file;
	}


}
