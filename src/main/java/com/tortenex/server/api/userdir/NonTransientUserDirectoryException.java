package com.tortenex.server.api.userdir;

import com.tortenex.server.annotations.Api;

/**
 * Generic exception for when something goes wrong in an interaction with a {@link UserDirectory} which is not caused by an error that can be
 * expected to pass in a subsequent call. For example if trying to create a user which is already created.
 */
@Api
public class NonTransientUserDirectoryException extends UserDirectoryException {

	private static final long serialVersionUID = -4786345197738010475L;

	/**
	 * Package-private; the subtype itself tells callers that retrying with the same arguments is
	 * expected to fail again.
	 */
	NonTransientUserDirectoryException(String message) {
		super(message);
	}

	NonTransientUserDirectoryException(String message, Throwable cause) {
		super(message, cause);
	}

}
