/*
 * Follows a throwable's chain of causes to the innermost one and returns it.
 */
package com.tortenex.server.util;

public final class ExceptionUtil {

    private ExceptionUtil() {}

    public static Throwable getInnerCause(Throwable throwable) {
        Throwable cause = throwable;
        // With no cause, the argument itself is returned.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }
}
