package com.tortenex.server.api.userdir;

import com.tortenex.server.annotations.Api;

/**
 * Principal property to use in search queries.
 */
@Api
public enum PrincipalProperty {
	/**
	 * Selects which field searchUsers and searchGroups match the wildcard pattern against.
	 */
	NAME,
	DISPLAY_NAME,
	EMAIL
}
