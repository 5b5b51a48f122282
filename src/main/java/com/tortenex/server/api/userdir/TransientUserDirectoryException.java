package com.tortenex.server.api.userdir;

import com.tortenex.server.annotations.Api;

/**
 * Generic exception for when something goes wrong in an interaction with a {@link UserDirectory} which is caused by an error that may not
 * arise in a subsequent call. For example if a connection to a user directory fails.
 */
@Api
public class TransientUserDirectoryException extends UserDirectoryException {

	private static final long serialVersionUID = -2505399079379051706L;

	/**
	 * Signals a failure that may pass on retry, unlike NonTransientUserDirectoryException, so
	 * callers can catch this one to retry.
	 */
	TransientUserDirectoryException(String message) {
		super(message);
	}

	TransientUserDirectoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
