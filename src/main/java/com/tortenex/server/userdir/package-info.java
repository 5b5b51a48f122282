/**
 * Applies the Api annotation to the package as a whole, not to single types.
 */
@Api
package com.tortenex.server.userdir;

import com.tortenex.server.annotations.Api;
