/*
 * Checked exception that JAX-WS turns into a SOAP fault whose detail is the FaultInfo bean holding
 * a message and an error code.
 */
package com.tortenex.ws.pub;

import javax.xml.ws.WebFault;

@WebFault(targetNamespace = "http://tortenex.tibco.com/ws/pub/2013/03/faults.xsd", faultBean = "com.tortenex.ws.pub.FaultInfo")
public final class UserDirectoryServiceException extends Exception {
    private FaultInfo m_faultInfo;

    /**
     * Formats the message from the fault and its arguments, then reuses getMessage() for the
     * FaultInfo so the fault detail and the exception text always agree.
     */
    UserDirectoryServiceException(UserDirectoryFault fault, Object... args) {
        super(fault.formatMessage(args));
        m_faultInfo = new FaultInfo(getMessage(), fault.getErrorCode());
    }

    public UserDirectoryServiceException(String message, FaultInfo faultInfo) {
        super(message);
        m_faultInfo = faultInfo;
    }

    public UserDirectoryServiceException(String message, FaultInfo faultInfo, Throwable cause) {
        super(message, cause);
        m_faultInfo = faultInfo;
    }

    public FaultInfo getFaultInfo() {
        return m_faultInfo;
    }
}
