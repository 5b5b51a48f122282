/*
 * Checked exception for a malformed header directive entry; HeadersFilter catches it, logs a
 * warning and skips only that entry.
 */
package com.tortenex.server.security.headers;

/**
 * Invalid header directive exception
 */
@SuppressWarnings("serial")
class InvalidHeaderDirectiveException extends Exception
{
    InvalidHeaderDirectiveException(String message)
    {
        super(message);
    }

    InvalidHeaderDirectiveException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
