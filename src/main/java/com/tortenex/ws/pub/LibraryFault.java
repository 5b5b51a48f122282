package com.tortenex.ws.pub;

/**
 * A list of library faults.
 */
enum LibraryFault
{
    /**
     * Each code starts with Server. or Client., which separates server-side faults from
     * client-side ones.
     */
    INTERNAL_ERROR("Server.InternalError", "An Internal Error has occurred."),

    NO_SUCH_ITEM("Client.NoSuchItem", "No item with the given name or ID exists."),

    ITEM_ALREADY_EXISTS("Client.ItemAlreadyExists", " An item with the given name or ID already exists."),

    /**
     * Messages with %s need one argument. String.format throws MissingFormatArgumentException if
     * none is given.
     */
    INVALID_ARGUMENT("Client.InvalidArgument", "Invalid argument: %s"),

    UNAUTHORIZED("Client.Unauthorized", "You do not have sufficient privileges for this action."),

    TRANSIENT_ERROR("Server.TransientError", "A possibly transient error occured: %s. Please try again."),

    INVALID_SEARCH_EXPRESSION("Client.InvalidSearchExpression", "The search expression is invalid.");

    private final String m_errorCode;
    private final String m_messageFormat;

    /**
     * Creates a new fault.
     * 
     * @param errorCode the error code which is unique for this fault.
     * @param messageFormat the format of the error message for this fault.
     */
    LibraryFault(final String errorCode, final String messageFormat)
    {
        m_errorCode = errorCode;
        m_messageFormat = messageFormat;
    }

    /**
     * Formats the message with the provided arguments.
     * 
     * @param args the arguments to format the message with.
     * @return the message with the argument inserted.
     */
    public String formatMessage(final Object... args)
    {
        // Extra arguments are ignored, so INTERNAL_ERROR.formatMessage("x") returns the fixed
        // text.
        return String.format(m_messageFormat, args);
    }

    /**
     * Returns the error code which is unique for this fault.
     * 
     * @return the error code.
     */
    public String getErrorCode()
    {
        return m_errorCode;
    }

}
