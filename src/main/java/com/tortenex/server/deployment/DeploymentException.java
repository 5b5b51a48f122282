package com.tortenex.server.deployment;

/**
 * Checked exception for failures of the deployment manager and the deployment services: database
 * errors, missing areas, packages or content, and invalid input.
 */
public class DeploymentException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeploymentException(String message) {
		super(message);
	}

	public DeploymentException(String message, Throwable cause) {
		super(message, cause);
	}
}
