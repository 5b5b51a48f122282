/**
 * The Api marker is placed on the whole package, not only on single types.
 */
@Api
package com.tortenex.server.jaas.util;

import com.tortenex.server.annotations.Api;

/**
 * Utility classes for JAAS javax.security.auth.spi.LoginModule implementers.
 */
