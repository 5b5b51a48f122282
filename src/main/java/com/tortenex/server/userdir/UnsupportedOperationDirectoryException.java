/*
 * A DirectoryException subtype that carries only a message, passed straight to the superclass
 * constructor.
 */
package com.tortenex.server.userdir;

public class UnsupportedOperationDirectoryException extends DirectoryException {
    private static final long serialVersionUID = 7206734199030623948L;

    public UnsupportedOperationDirectoryException(String message) {
        super(message);
    }

}
