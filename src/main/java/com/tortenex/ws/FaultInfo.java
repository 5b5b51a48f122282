package com.tortenex.ws;

import com.tortenex.server.config.JAXBTool;
import com.tortenex.util.Robustness;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.cxf.binding.soap.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Defines information about a specific fault. These data structures are used in the {@code detail} element
 * of the SOAP fault messages.
 */
@XmlType(name="FaultInfo", namespace="http://tortenex.tibco.com/ws/2008/11/faults.xsd")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlRootElement(name="FaultInfo", namespace="http://tortenex.tibco.com/ws/2008/11/faults.xsd")
public class FaultInfo
{
    /**
     * Creates an uninitialized instance.
     */
    public FaultInfo()
    {
    }

    /**
     * Creates an initialized instance.
     *
     * @param message the client-side message of the fault. May not be {@code null} or empty.
     * @param errorCode the error code that identifies the fault when searching the documentation. May not be {@code null}
     * or empty.
     *
     * @exception IllegalArgumentException thrown if the message or the error code are empty or {@code null}.
     */
    public FaultInfo(final String message, final String errorCode)
    {
        // Both values are validated before either field is assigned, so a failed check leaves no
        // half-built instance in use.
        Robustness.validateArgumentNotNullOrEmptyString("message", message);
        Robustness.validateArgumentNotNullOrEmptyString("errorCode", errorCode);
        m_errorCode = errorCode;
        m_message = message;
    }

    /**
     * Creates a fully initialized instance.
     *
     * @param message the client-side message of the fault. May not be {@code null} or empty.
     * @param errorCode the error code that identifies the fault when searching the documentation. May not be {@code null}
     * or empty.
     * @param stackTrace the stack trace from the internal operation of the service that was transformed into a fault. May
     * be {@code null} or empty.
     *
     * @exception IllegalArgumentException thrown if the message or the error code are empty or {@code null}.
     */
    public FaultInfo(final String message, final String errorCode, final String stackTrace)
    {
        // Only message and error code are validated; a null or empty stack trace is accepted.
        this(message, errorCode);
        m_stackTrace = stackTrace;
    }

    /**
     * Gets the message of the fault.
     *
     * @return the message of the fault.
     */
    public String getMessage()
    {
        return m_message;
    }

    /**
     * Sets the message of the fault.
     *
     * @param message the new message of the fault.
     */
    void setMessage(final String message)
    {
        // Setters are package-private so only this package can change a fault after it is built;
        // the no-argument constructor exists for JAXB.
        m_message = message;
    }

    /**
     * Gets the error code of the fault. This code is used to locate the documentation for the fault.
     *
     * @return the error code.
     */
    public String getErrorCode()
    {
        return m_errorCode;
    }

    /**
     * Sets the error code of the fault.
     *
     * @param errorCode the error code of the fault.
     */
    void setErrorCode(final String errorCode)
    {
        m_errorCode = errorCode;
    }

    /**
     * Gets the stack trace of this fault. The stack trace might not be initialized and may be {@code null} if
     * the reporting of the stack trace has been disabled.
     * <p>
     * The stack trace is present in the fault and describes the exact location in the internal process that
     * generated the fault.
     *
     * @return the stack trace of this fault or {@code null} if not available.
     */
    public String getStackTrace()
    {
        return m_stackTrace;
    }

    /**
     * Sets the stack trace of the fault.
     *
     * @param stackTrace the stack trace to set.
     */
    void setStackTrace(final String stackTrace)
    {
        m_stackTrace = stackTrace;
    }

    /**
     * Adds the fault information to a SOAP fault.
     *
     * @param fault a reference to the {@link SoapFault} to add information to.
     */
    public void addToFault(final SoapFault fault)
    {
        // The fragment is created from the detail element's own document so it can be appended
        // directly; a node from another DOM document would be rejected on append.
        final Document document = fault.getOrCreateDetail().getOwnerDocument();
        final Node faultInfoNode = document.createDocumentFragment();
        try
        {
            // Serialization fills the fragment; appending then moves its children into the detail
            // element.
            JAXBTool.serialize(this, faultInfoNode);
            fault.getDetail().appendChild(faultInfoNode);
        }
        catch (final JAXBException e)
        {
            // the fault is sent without the fault information
        }
    }

    /** The fault string of the fault. */
    @XmlElement(name = "message", required = true, nillable = false)
    private String m_message;
    /** The fault code of the fault. */
    @XmlElement(name = "errorCode", required = true, nillable = false)
    private String m_errorCode;
    /** The stack trace for the fault. Set to {@code null} if it should not be sent to callers. */
    @XmlElement(name = "stackTrace", required = false, nillable = true)
    private String m_stackTrace;
}
