/*
 * Lists the license-service failure kinds, each pairing a fault code with a String.format
 * template; LicenseServiceException formats the template with its arguments and stores the message
 * and code in a LicenseFaultInfo.
 */
package com.tortenex.ws.pub;

enum LicenseFault {
	INTERNAL_ERROR("Server.InternalError", "An Internal Error has occurred."),
	NO_SUCH_PRINCIPAL("Client.NoSuchPrincipal", "No %s principal with the name %s exists."),
	INVALID_ARGUMENT("Client.InvalidArgument", "Invalid argument: %s."),
	UNAUTHORIZED("Client.Unauthorized", "You do not have sufficient privileges for this action."),
	TRANSIENT_ERROR("Server.TransientError", "A possibly transient error occured: %s. Please try again."),
	NO_SUCH_LICENSE("Server.NoSuchLicense", "No license: %s exists."),
	NO_SUCH_FUNCTION("Server.NoSuchFunction", "No function: %s exists.");

	private final String m_errorCode;
	private final String m_messageFormat;

	LicenseFault(String errorCode, String messageFormat) {
		m_errorCode = errorCode;
		m_messageFormat = messageFormat;
	}

	public String formatMessage(Object... args) {
		// Each argument fills one %s in order, so NO_SUCH_PRINCIPAL needs two; passing fewer
		// arguments than placeholders makes String.format throw.
		return String.format(m_messageFormat, (Object[]) args);
	}

	public String getErrorCode() {
		return m_errorCode;
	}
}
