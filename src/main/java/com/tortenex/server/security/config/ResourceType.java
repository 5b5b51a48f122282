package com.tortenex.server.security.config;

/**
 * Different types of resources that can be configured in security-filter.xml.
 */
public enum ResourceType {

	/**
	 * A resource-properties block must list at least one of these.
	 */
	FRONTEND,

	BACKEND,

	REGISTRATION;
}
