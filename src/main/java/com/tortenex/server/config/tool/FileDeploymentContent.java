/*
 * Wraps one file as deployment content; each stream accessor opens a new stream on that file, and
 * the caller must close it.
 */
package com.tortenex.server.config.tool;

import com.tortenex.ws.deployments.DeploymentContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDeploymentContent implements DeploymentContent {
	private final File m_file;

	public FileDeploymentContent(File file) {
		m_file = file;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(m_file);
	}

	@Override
	public long getContentLength() {
		// File.length returns 0 when the file does not exist.
		return m_file.length();
	}

   @Override
   public void destroy()
   {
      // The underlying file is not deleted.
   }

   @Override
   public OutputStream getOutputStream() throws IOException
   {
      // Opening for output truncates the file, replacing anything written before.
      return new FileOutputStream(m_file);
   }
}
