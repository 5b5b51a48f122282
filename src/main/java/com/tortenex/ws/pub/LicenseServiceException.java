package com.tortenex.ws.pub;

import javax.xml.ws.WebFault;

/**
 * Encapsulates server-side exceptions from the license service.
 */
@WebFault(faultBean = "com.tortenex.ws.pub.LicenseFaultInfo", targetNamespace = "http://tortenex.tibco.com/ws/pub/2014/04/license.xsd")
public class LicenseServiceException extends Exception {
	private LicenseFaultInfo m_faultInfo;

	/**
	 * Formats the message once and copies it into the fault info with the fault's error code, so
	 * both report the same text.
	 */
	LicenseServiceException(LicenseFault fault, Object... args) {
		super(fault.formatMessage(args));
		m_faultInfo = new LicenseFaultInfo(getMessage(), fault.getErrorCode());
	}

	/**
	 * Constructs a new LicenseServiceException with the provided message and fault information.
	 *
	 * @param message the exception's message.
	 * @param faultInfo additional fault information.
	 */
	public LicenseServiceException(String message, LicenseFaultInfo faultInfo) {
		super(message);
		// The fault info is stored as given and may be null or differ from the message.
		m_faultInfo = faultInfo;
	}

	/**
	 * Constructs a new LicenseServiceException with the provided message, fault information and wrapped cause.
	 *
	 * @param message the exception's message.
	 * @param faultInfo additional fault information.
	 * @param cause the exception's cause.
	 */
	public LicenseServiceException(String message, LicenseFaultInfo faultInfo, Throwable cause) {
		super(message, cause);
		m_faultInfo = faultInfo;
	}

	/**
	 * Returns fault information.
	 */
	public LicenseFaultInfo getFaultInfo() {
		// Null only when a public constructor was given null.
		return m_faultInfo;
	}
}
