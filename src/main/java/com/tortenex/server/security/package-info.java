/**
 * The Api marker is placed on the whole package, not only on single types.
 */
@Api
package com.tortenex.server.security;

import com.tortenex.server.annotations.Api;

/**
 * Contains classes used for implementing custom Tortenex Server security components.
 */
