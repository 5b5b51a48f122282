/*
 * Checked SOAP fault for the security service that carries a FaultInfo bean for JAX-WS to marshal.
 * The two-string constructor builds the FaultInfo from the same message plus an error code; the
 * other constructors take a prepared one, optionally with a cause.
 */
package com.tortenex.ws.pub;

import javax.xml.ws.WebFault;

@WebFault(faultBean = "com.tortenex.ws.pub.FaultInfo", targetNamespace = "http://tortenex.tibco.com/ws/pub/2013/03/faults.xsd")
public class SecurityServiceException extends Exception {

    private FaultInfo m_faultInfo;

    public SecurityServiceException(String message, String errorCode) {
        super(message);
        m_faultInfo = new FaultInfo(message, errorCode);
    }

    public SecurityServiceException(String message, FaultInfo faultInfo) {
        super(message);
        m_faultInfo = faultInfo;
    }

    public SecurityServiceException(String message, FaultInfo faultInfo, Throwable cause) {
        super(message, cause);
        m_faultInfo = faultInfo;
    }

    public FaultInfo getFaultInfo() {
        return m_faultInfo;
    }
}
