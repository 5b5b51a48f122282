/*
 * Creates DeploymentContent, either from a given input stream or without one.
 */
package com.tortenex.ws.deployments;

import java.io.IOException;
import java.io.InputStream;

public interface DeploymentContentStorage {
	DeploymentContent create(InputStream inputStream) throws IOException;
	DeploymentContent create() throws IOException;
}
