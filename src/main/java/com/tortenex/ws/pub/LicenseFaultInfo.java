package com.tortenex.ws.pub;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Contains informative details of an error during invocation of the license web service.
 */
@XmlType(namespace = "http://tortenex.tibco.com/ws/pub/2014/04/license.xsd", name = "LicenseFaultInfo")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlRootElement(name = "LicenseFaultInfo", namespace = "http://tortenex.tibco.com/ws/pub/2014/04/license.xsd")
public class LicenseFaultInfo {
	/**
	 * With alphabetical ordering, errorCode comes before message in the XML whatever the field
	 * order here.
	 */
	@XmlElement(name = "message", required = true)
	private String m_message;

	@XmlElement(name = "errorCode", required = true)
	private String m_errorCode;

	/** Default constructor, used by JAXB. */
	public LicenseFaultInfo() {
	}

	/**
	 * Constructs a LicenseFaultInfo with the provided information.
	 *
	 * @param message message.
	 * @param errorCode error code.
	 */
	public LicenseFaultInfo(String message, String errorCode) {
		// Both values are stored as given, without null checks.
		super();
		m_message = message;
		m_errorCode = errorCode;
	}

	@SuppressWarnings("javadoc")
	public String getMessage() {
		return m_message;
	}

	@SuppressWarnings("javadoc")
	public String getErrorCode() {
		return m_errorCode;
	}
}
