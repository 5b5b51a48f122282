package com.tortenex.server.api.userdir;

import com.tortenex.server.annotations.Api;

/**
 * Thrown if an invalid operation is requested of a user directory object.
 */
@Api
public class InvalidOperationException extends InvalidArgumentException {

	private static final long serialVersionUID = 2380351863024845263L;

	/**
	 * Extends InvalidArgumentException, so handlers for that broader type also catch this one.
	 */
	InvalidOperationException(String message) {
		super(message);
	}

	InvalidOperationException(String message, Throwable cause) {
		super(message, cause);
	}

}
