/*
 * Each constant pairs a SOAP fault code with a message template for user directory faults, and
 * formatMessage fills the template's %s placeholders in order.
 */
package com.tortenex.ws.pub;

enum UserDirectoryFault {

    INTERNAL_ERROR("Server.InternalError", "An Internal Error has occurred."),

    UNSUPPORTED_OPERATION("Client.UnsupportedOperation", "The User Directory does not support this operation with its current configuration."),

    /**
     * Takes the principal kind, then the name: formatMessage("group", "admins") gives "No group
     * principal with the name admins exists."
     */
    NO_SUCH_PRINCIPAL("Client.NoSuchPrincipal", "No %s principal with the name %s exists."),

    PRINCIPAL_ALREADY_EXISTS("Client.PrincipalAlreadyExists", " A %s principal with the name %s already exists."),

    INVALID_ARGUMENT("Client.InvalidArgument", "Invalid argument: %s."),

    UNAUTHORIZED("Client.Unauthorized", "You do not have sufficient privileges for this action."),

    TRANSIENT_ERROR("Server.TransientError", "A possibly transient error occured: %s. Please try again.");

    private final String m_errorCode;
    private final String m_messageFormat;

    UserDirectoryFault(String errorCode, String messageFormat) {
        m_errorCode = errorCode;
        m_messageFormat = messageFormat;
    }

    /**
     * String.format throws MissingFormatArgumentException when fewer args than %s placeholders are
     * given and ignores extra ones; templates without placeholders, such as INTERNAL_ERROR, need
     * no args.
     */
    public String formatMessage(Object... args) {
        return String.format(m_messageFormat, args);
    }

    public String getErrorCode() {
        return m_errorCode;
    }

}
