/*
 * Content that can be read and written through streams, reports its length, and can be destroyed.
 */
package com.tortenex.ws.deployments;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface DeploymentContent {
	InputStream getInputStream() throws IOException;
	OutputStream getOutputStream() throws IOException;
	long getContentLength() throws IOException;
	void destroy();
}
