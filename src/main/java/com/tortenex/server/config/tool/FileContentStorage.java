/*
 * Stores deployment content as temporary files in one fixed folder, each wrapped in a
 * FileDeploymentContent.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.util.FileUtils;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.ws.deployments.DeploymentContent;
import com.tortenex.ws.deployments.DeploymentContentStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileContentStorage implements DeploymentContentStorage {
	private final File m_tempFolder;

	public FileContentStorage(File tempFolder) {
		m_tempFolder = tempFolder;
	}
	
	@Override
	public DeploymentContent create(InputStream is) throws IOException {
		// Copies the whole stream into a new "dep" temp file in 4096-byte chunks until read
		// returns -1; only the output stream is closed here, so the caller still owns the input
		// stream and must close it.
		File tempFile = FileUtils.createTempFile("dep", m_tempFolder);

		FileOutputStream os = null;
		try {
			os = new FileOutputStream(tempFile);
			byte[] buf = new byte[4096];
			int len = 0;
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
		} finally {
			StreamUtil.close(os);
		}

		return new FileDeploymentContent(tempFile);
	}

	@Override
	public DeploymentContent create() throws IOException {
		// Returns content backed by a new temp file with nothing written to it yet, which can be
		// filled through getOutputStream.
		File tempFile = FileUtils.createTempFile("dep", m_tempFolder);
		return new FileDeploymentContent(tempFile);
	}
}
