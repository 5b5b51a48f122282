package com.tortenex.server.license;

/**
 * Checked exception for failures of the license manager: database and user directory errors and
 * unknown license functions.
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}

	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
