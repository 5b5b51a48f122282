package com.tortenex.ws.pub;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element containing information about a fault.
 */
@XmlType(name = "FaultInfo", namespace = "http://tortenex.tibco.com/ws/pub/2013/03/faults.xsd")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlRootElement(name = "FaultInfo", namespace = "http://tortenex.tibco.com/ws/pub/2013/03/faults.xsd")
public class FaultInfo
{
    /**
     * Creates a new, empty {@code FaultInfo} instance.
     */
    public FaultInfo()
    {
    }

    /**
     * Creates a new {@code FaultInfo} instance.
     * @param message The message representing this fault.
     * @param errorCode The possible error code.
     */
    public FaultInfo(String message, String errorCode)
    {
        // Both values are stored without a null check.
        m_message = message;
        m_errorCode = errorCode;
    }

    /**
     * Returns a human readable error message for the fault.
     * @return A human readable error message for the fault.
     */
    public String getMessage()
    {
        return m_message;
    }

    /**
     * Returns an optional error code for the fault.
     * @return An optional error code for the fault.
     */
    public String getErrorCode()
    {
        return m_errorCode;
    }

    /**
     * ALPHABETICAL ordering writes errorCode before message, whatever order the fields are
     * declared in.
     */
    @XmlElement(name = "message", required = true)
    private String m_message;

    @XmlElement(name = "errorCode", required = true)
    private String m_errorCode;
}
