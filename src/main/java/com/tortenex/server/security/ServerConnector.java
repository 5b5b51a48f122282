package com.tortenex.server.security;

/**
 * Represents a set of server endpoints, such as a particular servlet or a group of servlets.
 */
public enum ServerConnector {
	/**
	 * A server connector that is intended to be used by requests from end-user clients
	 * (e.g. web browsers or script clients).
	 */
	FRONTEND,

	/**
	 * A server connector that is intended to be used by registration requests.
	 */
	REGISTRATION,

	/**
	 * A server connector that is intended to be used by requests from backend services.
	 */
	BACKEND
}
