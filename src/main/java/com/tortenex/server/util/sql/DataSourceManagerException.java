package com.tortenex.server.util.sql;

/**
 * Thrown when the data source of a {@link DataSourceManager} cannot be created.
 */
public class DataSourceManagerException extends RuntimeException {

	public DataSourceManagerException(String message) {
		super(message);
	}

	public DataSourceManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
