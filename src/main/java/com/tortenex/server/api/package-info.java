/**
 * Marks the whole api package with the Api annotation on its package declaration.
 */
@Api
package com.tortenex.server.api;

import com.tortenex.server.annotations.Api;
