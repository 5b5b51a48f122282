package com.tortenex.server.api.userdir;

import com.tortenex.server.annotations.Api;

/**
 * Thrown if invalid or inconsistent arguments are passed to a {@link UserDirectory} method.
 */
@Api
public class InvalidArgumentException extends NonTransientUserDirectoryException {

	private static final long serialVersionUID = 1511694522334433600L;

	/**
	 * Package-private constructors: API callers can catch this type, but only this package can
	 * throw it.
	 */
	InvalidArgumentException(String message) {
		super(message);
	}

	InvalidArgumentException(String message, Throwable cause) {
		super(message, cause);
	}

}
