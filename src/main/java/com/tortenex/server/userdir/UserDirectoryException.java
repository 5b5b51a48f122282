package com.tortenex.server.userdir;

import com.tortenex.server.annotations.Api;

/**
 * Base class for exceptions thrown by the UserDirectory.
 */
@Api
public class UserDirectoryException extends RuntimeException {
	/**
	 * This extends RuntimeException, so UserDirectory methods throw this family without declaring
	 * it.
	 */
	private static final long serialVersionUID = -2098471653967756226L;

	/** For internal use. */
	@Deprecated
	public UserDirectoryException() {
		super();
	}

	/** For internal use. */
	@Deprecated
	public UserDirectoryException(final String message) {
		super(message);
	}

	/** For internal use. */
	@Deprecated
	public UserDirectoryException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/** For internal use. */
	@Deprecated
	public UserDirectoryException(final Throwable cause) {
		super(cause);
	}
}
