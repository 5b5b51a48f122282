/*
 * Unchecked exception for an empty or unknown annotation role.
 */
package com.tortenex.server.security;

public class AuthorizationConstraintsException extends RuntimeException {

	public AuthorizationConstraintsException(String msg) {
		super(msg);
	}
}
