/**
 * Applies the Api annotation to the whole jaas package declaration.
 */
@Api
package com.tortenex.server.jaas;

import com.tortenex.server.annotations.Api;
