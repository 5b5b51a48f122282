package com.tortenex.server.jaas;

import java.io.Serializable;

/**
 * A marker interface for all credentials. The primary purpose of the interface
 * is for code cleanliness and readability. Additionally it extends Serializable
 * in case a credential needs to be serialized (like hash of a password for HTTP
 * digest authentication).
 */
public interface Credential extends Serializable {
}
