package com.tortenex.server.userdir;

/**
 * The base of the errors that an import of users or groups reports with the row where it stopped.
 */
public class ImportException extends Exception {

	private static final long serialVersionUID = 1L;
}
