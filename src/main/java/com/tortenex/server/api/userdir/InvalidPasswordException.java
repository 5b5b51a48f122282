package com.tortenex.server.api.userdir;

import com.tortenex.server.annotations.Api;

/**
 * Thrown if an invalid password is provided to an {@link UserDirectory} method.
 */
@Api
public class InvalidPasswordException extends InvalidArgumentException {

	private static final long serialVersionUID = 1637204227787132902L;

	/**
	 * Extends InvalidArgumentException, so a caller catching that type also receives password
	 * rejections.
	 */
	InvalidPasswordException(String message) {
		super(message);
	}

	InvalidPasswordException(String message, Throwable cause) {
		super(message, cause);
	}

}
