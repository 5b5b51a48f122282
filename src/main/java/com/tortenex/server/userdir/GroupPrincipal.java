package com.tortenex.server.userdir;

/**
 * A Tortenex group principal.
 */
public interface GroupPrincipal extends TortenexPrincipal {
}
