package com.tortenex.server.userdir;

/**
 * Marker type that adds no members to TortenexPrincipal.
 */
public interface UserPrincipal extends TortenexPrincipal {
}
