/*
 * A serializable Principal that also exposes a Guid identifier.
 */
package com.tortenex.server.userdir;

import com.tortenex.server.util.Guid;

import java.io.Serializable;
import java.security.Principal;

public interface TortenexPrincipal extends Principal, Serializable {
    Guid getGuid();
}
