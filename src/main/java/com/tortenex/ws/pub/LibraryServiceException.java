package com.tortenex.ws.pub;

import javax.xml.ws.WebFault;

/**
 * Encapsulates server-side exceptions from the library service.
 */
@WebFault(faultBean = "com.tortenex.ws.pub.FaultInfo", targetNamespace = "http://tortenex.tibco.com/ws/pub/2013/03/faults.xsd")
public class LibraryServiceException extends Exception {
	/**
	 * Kept fixed so serialized instances stay compatible when the class changes.
	 */
	private static final long serialVersionUID = 1617929097088827742L;
	private FaultInfo m_faultInfo;

	/**
	 * The message is formatted once from the fault's template and args, then reused for the fault
	 * info. The exception and the fault bean therefore always carry the same text.
	 */
	LibraryServiceException(LibraryFault fault, Object... args) {
		super(fault.formatMessage(args));
		m_faultInfo = new FaultInfo(getMessage(), fault.getErrorCode());
	}

	/**
	 * Constructs a new LibraryServiceException with the provided message and fault info.
	 *
	 * @param message the exception's message.
	 * @param faultInfo fault information.
	 */
	public LibraryServiceException(String message, FaultInfo faultInfo) {
		super(message);
		// The fault info is stored as given and need not match the message.
		m_faultInfo = faultInfo;
	}

	/**
	 * Constructs a new LibraryServiceException with the provided message, fault info, and wrapped cause.
	 *
	 * @param message the exception's message.
	 * @param faultInfo fault information.
	 * @param cause the exception's cause.
	 */
	public LibraryServiceException(String message, FaultInfo faultInfo, Throwable cause) {
		super(message, cause);
		m_faultInfo = faultInfo;
	}

	@SuppressWarnings("javadoc")
	public FaultInfo getFaultInfo() {
		return m_faultInfo;
	}
}
