package com.tortenex.server.api.userdir;

import com.tortenex.server.annotations.Api;

/**
 * Top class for exceptions related to data source problems or invalid data situations.
 */
@Api
public class UserDirectoryException extends Exception {

	private static final long serialVersionUID = -8715967597996919868L;

	/**
	 * Package-private; as a checked root type, every user directory failure must be declared or
	 * caught.
	 */
	UserDirectoryException(String message) {
		super(message);
	}

	UserDirectoryException(String message, Throwable cause) {
		super(message, cause);
	}

}
