package com.tortenex.server.util;

import com.tortenex.logging.LogManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * File and folder utilities.
 *
 */
public final class FileUtils {
	/**
	 * Logger shared by all methods; failures in deleteFile and move fallbacks are reported only at
	 * debug or trace level.
	 */
	private static final Logger s_log = LogManager.getLogger(FileUtils.class.getName());
	
	/**
	 * Private constructor for utility class.
	 */
	private FileUtils() {
	}
	
	/**
	 * Returns the temp dir used by the current class loader, falling back to the <code>java.io.tmpdir</code>
	 * system property.
	 * 
	 * @return the temp dir
	 */
	public static File getTempDir() {
		// A system property with this name takes precedence over java.io.tmpdir when it is set.
		String tempDirPath = System.getProperty("javax.servlet.context.tempdir");
		if(tempDirPath != null) {
			return new File(tempDirPath);
		}
		else {
			// java.io.tmpdir is a standard JVM property, so this branch gets a value on normal
			// JVMs.
			return new File(System.getProperty("java.io.tmpdir"));
		}
	}
	
	/**
	 * Creates a temp dir in the temp dir area.
	 * 
	 * @param prefix the prefix to use for the directory name
	 * @return the temp dir
	 * @throws IOException if the temp dir could not be created
	 */
	public static File createTempDir(String prefix) throws IOException {
		return createTempDir(prefix, getTempDir());
	}
	
	/**
	 * Creates a temp dir in a specified parent directory.
	 * 
	 * 
	 * @param prefix the prefix to use for the directory name
	 * @param parentDir the parent dir to create the temp dir in or <code>null</code> to use the default temp dir
	 * @return the temp dir
	 * @throws IOException if the temp dir could not be created
	 */
	public static File createTempDir(String prefix, File parentDir) throws IOException {
		// A null parent falls back to the default temp dir. A parent that is missing or is not a
		// directory is rejected with an unchecked IllegalArgumentException rather than an
		// IOException.
		if(parentDir == null) {
			parentDir = getTempDir();
		}
		else if(!parentDir.isDirectory()) {
			throw new IllegalArgumentException("Parent dir not a directory: " + parentDir);
		}
		// The JDK picks a unique name that starts with prefix.
		Path tempDir = Files.createTempDirectory(parentDir.toPath(), prefix);
		File tempDirFile = tempDir.toFile();
		// deleteOnExit acts only on normal JVM termination, and File.delete cannot remove a
		// directory that still has entries then.
		tempDirFile.deleteOnExit();
		return tempDirFile;
	}
	
	/**
	 * Checks whether the input directory is empty or not.
	 * 
	 * @param dir the directory object that needs to be checked
	 * @return true,if the directory is not null and it is empty otherwise it returns false.
	 */
	public static boolean isEmptyDir(File dir) {
        // False covers null, missing paths, regular files and a failed listing (list() returning
        // null), so false does not mean the directory has entries.
        if(dir != null && dir.isDirectory()) {
            String list[] = dir.list();
            if(list != null && list.length == 0) {
                    return true;
            }
        }
        return false;
    }
	
	/**
	 * Creates a temp file in the temp dir area.
	 * 
	 * @param prefix the prefix to use for the file name
	 * @return the temp file
	 * @throws IOException if the file could not be created
	 */
	public static File createTempFile(String prefix) throws IOException {
		return createTempFile(prefix, getTempDir());
	}

	/**
	 * Creates a temp file in a specified parent directory.
	 *
	 *
	 * @param prefix the prefix to use for the file name
	 * @param parentDir the parent dir to create the temp file in
	 * @return the temp file
	 * @throws IOException if the temp file could not be created
	 */
	public static File createTempFile(String prefix, File parentDir) throws IOException {
		// parentDir must not be null here; unlike createTempDir there is no fallback to
		// getTempDir. Names look like prefix + random part + ".tmp".
		Path tempFile = Files.createTempFile(parentDir.toPath(), prefix, ".tmp");
		File tempDirFile = tempFile.toFile();
		tempDirFile.deleteOnExit();
		return tempDirFile;
	}

	/**
	 * Delete a file. Note: If the file is a directory, this will recursively delete all directories below the file.
	 *
	 * @param file the file or directory to delete
	 * @return <code>true</code> if the file was deleted, or if the file did not exist upon function start
	 */
	public static boolean deleteFile(File file) {
		Path p = file.toPath();
		// With NOFOLLOW_LINKS a dangling symbolic link counts as existing, so the link itself gets
		// deleted instead of being reported as absent.
		if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
			return true;
		}
		try {
			// walkFileTree does not follow links by default: a plain file or a link is handed to
			// visitFile and deleted as is. Only real directories are descended into.
			Files.walkFileTree(p, new DeleteDirectoryVisitor(true));
			return true;
		} catch (IOException e) {
			// The walk stops at the first failure, so part of the tree may already be gone when
			// false is returned.
			s_log.debug("Unable to delete file or directory", e);
			return false;
		}
	}
	
	/**
	 * Delete the contents of a directory. If this is called on a file it will result in no effect and no error thrown.
	 * 
	 * @param directory the directory
	 * @throws IOException if the folder could not be deleted
	 */
	public static void deleteContents(File directory) throws IOException {
		Path p = directory.toPath();
		// A missing path, a regular file or a link to a directory returns silently. Contents
		// behind a link are never touched.
		if (!Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		
		// false keeps the top directory and removes everything beneath it.
		Files.walkFileTree(p, new DeleteDirectoryVisitor(false));
	}
	
	/**
	 * Checks if the supplied child directory path is a sub directory of the supplied parent directory path.
	 * A directory is a child directory if it exists within another directory, called its parent directory.
	 * 
	 * 
	 * @param parentDirPath the parent directory path
	 * @param subDirPath the sub directory path
	 * @return <code>true</code> if <code>subDirPath</code> is a sub directory of <code>parentDirPath</code>,
	 * <code>false</code> otherwise
	 * @throws IOException if any of the canonical paths could not be constructed
	 */
	public static boolean isSubDirectory(String parentDirPath, String subDirPath) throws IOException {
		return isSubDirectory(new File(parentDirPath), new File(subDirPath));
	}

	/**
	 * Checks if the supplied child directory path is a sub directory of the supplied parent directory path.
	 * A directory is a child directory if it exists within another directory, called its parent directory.
	 * 
	 * 
	 * @param parentDir the parent directory
	 * @param subDir the sub directory
	 * @return <code>true</code> if <code>subDir</code> is a sub directory of <code>parentDir</code>,
	 * <code>false</code> otherwise
	 * @throws IOException if any of the canonical paths could not be constructed
	 */
	public static boolean isSubDirectory(File parentDir, File subDir) throws IOException {
		//Use getCanonicalPath to convert a path f containing . or .. into a unique filename to avoid
		//directory traversal attacks. For directories, the canonical path must contain a separator
		//at the end to make "/var/tmp" != "/var/tmp-data".
		try {
			String parentDirPath = getCanonicalPathForDir(parentDir);
			String subDirPath = getCanonicalPathForDir(subDir);
			// A directory is not its own subdirectory. The == test is only a shortcut; equals does
			// the real comparison.
			if(subDirPath == parentDirPath || subDirPath.equals(parentDirPath)) {
				return false;
			}
			else {
				// Example: "/var/tmp" and "/var/tmp/a" become "/var/tmp/" and "/var/tmp/a/",
				// giving true. "/var/tmp-data/" does not start with "/var/tmp/", giving false.
				return subDirPath.startsWith(parentDirPath);
			}
		}
		catch(IllegalArgumentException ex) {
			// An existing regular file passed as either argument yields false instead of an
			// exception.
			return false;
		}
	}
	

	/**
	 * Checks if the supplied directory contains the specified file.
	 * 
	 * 
	 * @param dirPath the canonical path of the directory
	 * @param filePath the canonical path of the file
	 * @return <code>true</code> if <code>dirPath</code> is a directory that contains the normal file <code>filePath</code>, <code>false</code> otherwise
	 * @throws IOException if any of the canonical paths could not be constructed
	 */
	public static boolean containsFile(String dirPath, String filePath) throws IOException {
		return containsFile(new File(dirPath), new File(filePath));
	}

	/**
	 * Checks if the supplied directory contains the specified file.
	 * 
	 * 
	 * @param dir the directory
	 * @param file the file
	 * @return <code>true</code> if <code>dir</code> is a directory that contains the normal file <code>file</code>, <code>false</code> otherwise
	 * @throws IOException if any of the canonical paths could not be constructed
	 */
	public static boolean containsFile(File dir, File file) throws IOException {
		try {
			// Only the directory is forced to end with a separator. getCanonicalPath adds one to
			// the file path only when it is an existing directory.
			String dirPath = getCanonicalPathForDir(dir);
			String filePath = getCanonicalPath(file);
			// Naming the directory itself, with or without a trailing separator, gives equal
			// strings and so false.
			if(filePath == dirPath || filePath.equals(dirPath)) {
				return false;
			}
			else {
				// Example: dir "/data" and file "/data/../etc/x" canonicalize to "/data/" and
				// "/etc/x", giving false. "/data/sub/x" gives true. An existing subdirectory of
				// dir also gives true.
				return filePath.startsWith(dirPath);
			}
		}
		catch(IllegalArgumentException ex) {
			return false;
		}
	}

	/**
	 * Get the canonical path of a directory, where the canonical path ends with a separator char.
	 * 
	 * @param dirFile the directory of which the canonical path is constructed
	 * @return the canonical path ending with a separator char (there doesn't have to be a directory
	 * 		   corresponding to it, i.e. it doesn't have to exist)
	 * @throws IOException if the canonical path of the directory could not be constructed
	 * @throws IllegalArgumentException if the path points to an existing file that is not a directory
	 */
	public static String getCanonicalPathForDir(File dirFile) throws IOException {
		// A path that does not exist is accepted and still gets a trailing separator.
		if(dirFile.exists() && !dirFile.isDirectory()) {
			throw new IllegalArgumentException("The file argument is not a directory");
		}
		String path = dirFile.getCanonicalPath();
		// The root path already ends with a separator; this avoids producing "//".
		if(path.endsWith(File.separator)) {
			return path;
		}
		return path + File.separator;
	}
	
	/**
	 * Get the canonical path of a regular file (must not be of a different type, e.g. a directory).
	 * 
	 * @param filePath the file of which the canonical path is constructed
	 * @return the canonical path of the file (file doesn't have to exit)
	 * @throws IOException if the canonical path of the file could not be constructed
	 * @throws IllegalArgumentException if the path points to an existing file that not a normal file
	 */
	public static String getCanonicalPathForFile(String filePath) throws IOException {
		return getCanonicalPathForFile(new File(filePath));
	}
	
	/**
	 * Get the canonical path of a regular file (must not be of a different type, e.g. a directory).
	 * 
	 * @param file the file of which the canonical path is constructed
	 * @return the canonical path of the file (file doesn't have to exit)
	 * @throws IOException if the canonical path of the file could not be constructed
	 * @throws IllegalArgumentException if the path points to an existing file that not a normal file
	 */
	public static String getCanonicalPathForFile(File file) throws IOException {
		// A path that does not exist is accepted. Only an existing non-regular entry, such as a
		// directory, is rejected.
		if(file.exists() && !file.isFile()) {
			throw new IllegalArgumentException("The file argument is not a normal file");
		}
		return file.getCanonicalPath();
	}
	
	/**
	 * Get the canonical path of a file or directory.
	 * 
	 * @param file the file or directory
	 * @return the canonical file path, appended with an extra separator char if it is a directory
	 * @throws IOException if the canonical path for the file could not be obtained
	 */
	public static String getCanonicalPath(File file) throws IOException {
		String path = file.getCanonicalPath();
		// Only existing directories get the separator, because isDirectory is false for missing
		// paths.
		if(file.isDirectory() && !path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		return path;
	}

	/**
	 * Constructs a <code>File</code> object representing the  argument.
	 * The new file is constructed from the supplied two arguments. This constructor may be used
	 * by a method to test if the supplied path points to a file in the supplied directory.
	 * 
	 * @param directoryPath the directory in which the file resides
	 * @param filePath the name of the file we want to find in the supplied directory
	 * @return a <code>File</code> object for the child file of the directory
	 * @throws IOException if the file represented by <code>filePath</code> is not a child of the
	 * directory represented by <code>directoryPath</code>, or if any of the canonical paths could
	 * not be constructed
	 */
	public static File getSandboxedFile(String directoryPath, String filePath) throws IOException {
		return getSandboxedFile(new File(directoryPath), filePath);
	}

	/**
	 * Constructs a <code>File</code> object representing the  argument.
	 * The new file is constructed from the supplied two arguments. This constructor may be used
	 * by a method to test if the supplied path points to a file in the supplied directory.
	 * 
	 * @param sandboxDir a directory that must contain the file
	 * @param filePath the name of the file we want to find in the supplied directory
	 * @return a <code>File</code> object for the child file of the directory
	 * @throws IOException if the file represented by <code>( sandboxDir, filePath )</code> is not
	 * a child of the directory represented by <code>sandboxDir</code>, or if any of the canonical
	 * paths could not be constructed
	 */
	public static File getSandboxedFile(File sandboxDir, String filePath) throws IOException {
		// A sandbox path that does not exist is allowed; containment is then judged on its
		// canonical form.
		if(sandboxDir.exists() && !sandboxDir.isDirectory()) {
			throw new IllegalArgumentException("The sandbox argument must be a directory, not a normal file");
		}
		// Joining first and canonicalizing later means ".." segments in filePath are resolved
		// before the check. Example: sandbox "/srv/data" with "../x" becomes "/srv/x" and is
		// refused.
		File sandboxedFile = new File(sandboxDir, filePath);
		// The File is returned only after the check passes. Otherwise IOException propagates and
		// nothing is returned.
		verifyInSandbox(sandboxDir, sandboxedFile);
		return sandboxedFile;
	}

	/**
	 * Verify that the specified file exists in the specified sandbox file. Either use the
	 * {@link #getSandboxedFile(File, String)} method to incorporate this verification, or
	 * explicitly call this method if reading a file, e.g. through an XML consumer.
	 * 
	 * <p>
	 * In your application, use this method with care. A user may be able to feed a file with
	 * the name "../../../etc/shadow" to your services, or other file names designed to
	 * compromise or access secure files outside the sandbox directory. Your service's method
	 * signatures should declare that an IOException may be thrown, and if the file name
	 * escapes the sandbox an IOException should be thrown and the error logged.
	 * 
	 * @param sandboxDir a directory that must contain the file
	 * @param filePath the name of the file we want to find in the supplied directory
	 * @throws IOException if the path represented by <code>( sandboxDir, filePath )</code>
	 * 		   is not a child of the directory represented by <code>sandboxDir</code>
	 */
	public static void verifyInSandbox(File sandboxDir, String filePath) throws IOException {
		verifyInSandbox(sandboxDir, new File(sandboxDir, filePath));
	}
	
	/**
	 * Verify that the specified file exists in the specified sandbox file. Either use the
	 * {@link #getSandboxedFile(File, String)} method to incorporate this verification, or
	 * explicitly call this method if reading a file, e.g. through an XML consumer.
	 * 
	 * <p>
	 * In your application, use this method with care. A user may be able to feed a file with
	 * the name "../../../etc/shadow" to your services, or other file names designed to
	 * compromise or access secure files outside the sandbox directory. Your service's method
	 * signatures should declare that an IOException may be thrown, and if the file name
	 * escapes the sandbox an IOException should be thrown and the error logged.
	 * 
	 * @param sandboxDir a directory that must contain the file
	 * @param sandboxedFile the file that must exist in the sandbox
	 * @throws IOException if the supplied <code>sandboxedFile</code> is not a valid file
	 * 		   resolved in the <code>sandboxDir</code> directory
	 */
	public static void verifyInSandbox(File sandboxDir, File sandboxedFile) throws IOException {
		if(!containsFile(sandboxDir, sandboxedFile)) {
			// Building the message canonicalizes again, so an IOException from getCanonicalPath
			// can replace this one.
			throw new IOException(
					"Directory traversal attempt, the file "
					+ getCanonicalPath(sandboxedFile)
					+ " traverses the directory "
					+ getCanonicalPath(sandboxDir)
			);
		}
	}

	/**
	 * <p>
	 * Move the specified file or directory <code>from</code> to <code>to</code>.
	 * </p>
	 * 
	 * <p>
	 * This method first tries to perform a regular {@link Files#move(Path, Path)}, and if that fails, copies the
	 * file tree using {@link Files#walkFileTree(Path, java.nio.file.FileVisitor)} (replacing existing target files)
	 * and then deletes the source tree.
	 * </p>
	 * 
	 * @param from the path to move
	 * @param to the target path to move to
	 * @throws IOException if an I/O error occurs
	 */
	public static void move(Path from, Path to) throws IOException {
		try {
			// Files.move without options fails if the target exists, and cannot move a non-empty
			// directory across file stores. Any IOException, including target-exists, leads to the
			// fallback.
			Files.move(from, to);
		} catch(IOException ioexc) {
			s_log.debug("Unable to move " + from + " to " + to + ". Falling back to copy+delete.", ioexc);
			// The fallback copies with REPLACE_EXISTING, so unlike Files.move it overwrites
			// existing target files. If copying fails, the source is left in place and the target
			// may be partly written.
			Files.walkFileTree(from, new CopyDirectoryVisitor(from, to));
			s_log.trace("Done copying from " + from + " to " + to);
			// Delete runs only after the copy finished. If it fails, both trees exist, in part or
			// in full.
			Files.walkFileTree(from, new DeleteDirectoryVisitor());
			s_log.trace("Done deleting " + from);
		}
	}
	
	/**
	 * <p>
	 * Copy the specified file or directory <code>from</code> to <code>to</code>. If target files already
	 * exist, they are replaced.
	 * </p>
	 * 
	 * @param from the path to copy
	 * @param to the target path to copy to
	 * @throws IOException if an I/O error occurs
	 */
	public static void copy(Path from, Path to) throws IOException {
		// from must exist. For a single file, relativize yields an empty path, so the file is
		// copied to `to` itself.
		Files.walkFileTree(from, new CopyDirectoryVisitor(from, to));
	}
	
	/**
	 * The {@link SimpleFileVisitor} used to copy directories.
	 */
	private static class CopyDirectoryVisitor extends SimpleFileVisitor<Path> {
		private final Path m_from;
		private final Path m_to;
		
		/**
		 * Construct a local visitor for copying files.
		 * 
		 * @param from the path where the source file is located
		 * @param to the path where the target file should be copied (the file is replaced if it already exists)
		 */
		public CopyDirectoryVisitor(Path from, Path to) {
			m_from = from;
			m_to = to;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
	        // Maps a source path into the target tree. Example: from "/a", dir "/a/b/c", to "/x"
	        // gives "/x/b/c". The start directory maps to `to`.
	        Path target = m_to.resolve(m_from.relativize(dir));
			// Existing target directories are merged into, not replaced.
			if (!Files.exists(target)) {
				// Pre-order visiting creates each parent before its children, but the parent of
				// `to` itself must already exist.
				Files.createDirectory(target);
			}

			return FileVisitResult.CONTINUE;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			Path target = m_to.resolve(m_from.relativize(file));
			// Files.copy follows links by default, so a link in the source tree is copied as its
			// target's content.
			Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
			return FileVisitResult.CONTINUE;
		}
	}
	
	/**
	 * The {@link SimpleFileVisitor} used to delete directories.
	 */
	private static class DeleteDirectoryVisitor extends SimpleFileVisitor<Path> {
		private final boolean m_deleteTopDirectory;
		/**
		 * Set by the first preVisitDirectory call, which is the walk's start directory. This state
		 * makes each instance good for one walk only.
		 */
		private Path m_topDirectory;
		
		/**
		 * Construct a local visitor for deleting all files inside a directory and the subdirectory, including the top directory.
		 */
		public DeleteDirectoryVisitor() {
			this(true);
		}
		
		/**
		 * Construct a local visitor for deleting all files inside a directory and the subdirectory, and the top directory if
		 * the <code>deleteTopDirectory</code> argument is <code>true</code>.
		 * 
		 * @param deleteTopDirectory whether the top directory should be removed or not
		 */
		public DeleteDirectoryVisitor(boolean deleteTopDirectory) {
			m_deleteTopDirectory = deleteTopDirectory;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
			if (m_topDirectory == null) {
				m_topDirectory = dir;
			}
			return super.preVisitDirectory(dir, attrs);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			// Also receives a file or link passed as the start path and deletes it without
			// following it.
			Files.delete(file);
			return FileVisitResult.CONTINUE;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
			// exc is set when a directory could not be fully read. Rethrowing aborts the walk
			// instead of attempting to delete a non-empty directory.
			if (exc != null) {
				throw exc;
			} 
			
			// Only the start path equals m_topDirectory, so only it is spared when
			// m_deleteTopDirectory is false.
			if (!m_deleteTopDirectory && dir.equals(m_topDirectory)) {
				return FileVisitResult.CONTINUE;
			}
			
			// All entries were removed earlier in the walk, so the directory is empty at this
			// point.
			Files.delete(dir);
			return FileVisitResult.CONTINUE;
		}
	}
	
	/**
	 * Recursively read content of the input directory and reads the files into a list which is returned to the caller.
	 * In case of any error, <code>IOException</code> exception is thrown to the caller.
	 * 
	 * @param directory whose files has to be read.
	 * @return List of files in the input directory.
	 * @throws IOException if an error occurs giving details of the errors.
	 */
	public static List<File> listFiles(File directory) throws IOException {
		if(directory == null) {
			throw new IOException("Directory is null.");
		}
		
		// An existing non-directory is an error, but a missing directory yields an empty list.
		if(directory.exists() && !directory.isDirectory()) {
			throw new IOException("Specified file is not a directory. '" + directory + "'.");
		}
		
		List<File> filesList = new ArrayList<>();
		if(!directory.exists()) {
			s_log.debug("The directory '" + directory + "'does not exist.");
			return filesList;
		}
		// Get the list of files present in the directory
		File[] files = directory.listFiles();
		// listFiles returns null on an I/O or permission error, which fails the call.
		if(files == null) {
			throw new IOException("Unable to list the directory '" + directory + "'.");
		}
		if(files != null) {
			// Get all the subdirectories and files under the mentioned directory
			for (File file : files) {
				// isDirectory follows links, so directories reached through links are listed as
				// well, unless the link leads back to a directory on the current path.
				if (file.isDirectory()) {
					if (!Files.isSymbolicLink(file.toPath()) || !isLinkLoop(file)) {
						filesList.addAll(listFiles(file));
					}
				} 
				else if (file.isFile()) {
					filesList.add(file);
				}
				else {
					// Entries that are neither, such as dangling links or special files, are
					// skipped.
					if(s_log.isDebugEnabled()) {
						s_log.debug("File '" + file + "' is not a directory or a normal file.");
					}
				}
			}
		}
		return filesList;
	}
	
	/**
	 * Checks whether the target of a link is one of the directories on the link's own path.
	 * 
	 * @param link the link to check
	 * @return <code>true</code> if following the link would revisit a directory on its path
	 * @throws IOException if a canonical path could not be constructed
	 */
	private static boolean isLinkLoop(File link) throws IOException {
		String target = link.getCanonicalPath();
		for (File parent = link.getAbsoluteFile().getParentFile(); parent != null; parent = parent.getParentFile()) {
			if (parent.getCanonicalPath().equals(target)) {
				return true;
			}
		}
		return false;
	}
}
