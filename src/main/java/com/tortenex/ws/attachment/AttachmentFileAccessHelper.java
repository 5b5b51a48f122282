/*
 * Prepares a subdirectory named AttachmentManager under a given parent and keeps attachment temp
 * files there. init must run first: it checks that the parent is a writable directory, then
 * empties the subdirectory if it exists or creates it. createTempFile and cleanTempDirectory work
 * inside it; before init m_dir is null and cleanTempDirectory only logs.
 */
package com.tortenex.ws.attachment;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.logging.log4j.Logger;

class AttachmentFileAccessHelper
{
	
	private static final Logger s_log = LogManager.getLogger(AttachmentFileAccessHelper.class.getName());
	
	private File m_dir;

	public AttachmentFileAccessHelper()
	{ // Does nothing, you must init manually
	}
	
	public void init(File parentDir) throws ServerInitializationException
	{
		try
		{
			if (parentDir == null || !parentDir.isDirectory())
			{
				// This unchecked exception is not wrapped, so callers see it rather than
				// ServerInitializationException.
				throw new IllegalArgumentException("Invalid directory specified: " + parentDir);
			}
			
			// The parent directory must be writable
			
			if(!parentDir.canWrite())
			{
				throw new ServerInitializationException("Cannot write to temporary directory: " + parentDir.getPath());
			}

			m_dir = new File(parentDir, "AttachmentManager");
			s_log.debug("Attachment temp file directory: " + m_dir);
			if (Files.exists(m_dir.toPath())) {
				// If dir exists, clean it.
				cleanTempDirectory();
			} else {
				m_dir = Files.createDirectory(m_dir.toPath()).toFile();
			}
		}
		catch (IOException e)
		{
			// Failures from creating the directory surface as an initialization error.
			throw new ServerInitializationException("Unable to create the temporary directory", e);
		}
	}

	public void cleanTempDirectory()
	{
		if(m_dir == null)
		{
			s_log.debug("No temp directory set");
			return;
		}

		try
		{
			FileUtils.deleteContents(m_dir);
		}
		catch (IOException e)
		{
			// Failures are only logged at debug level, so init still succeeds with leftover files.
			s_log.debug("Unable to clean the temporary directory", e);
		}
	}
	
	public File createTempFile() throws IOException
	{
		return FileUtils.createTempFile("att", m_dir);
	}
	
	public File getTempDir()
	{
		return m_dir;
	}
}
