package com.tortenex.ws;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.ConnectedClient;
import com.tortenex.server.security.CsrfToken;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.Version;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.service.model.OperationInfo;
import org.apache.cxf.ws.addressing.EndpointReferenceType;
import org.apache.cxf.ws.addressing.EndpointReferenceUtils;
import org.apache.logging.log4j.Logger;

/**
 * An utility class containing methods for operating on the <em>Apache CXF</em> support classes.
 */
public final class CxfUtil
{
    /** Prevents instantiation. */
    private CxfUtil()
    {
    }

    /**
     * Gets the name of the web service.
     *
     * @return the name of the web service or <em>unknown</em> if the name could not be found.
     */
    public static String getServiceName(final SoapMessage message)
    {
        QName serviceName = null;
        // The WSDL service name property wins. The endpoint reference is consulted only when it is
        // absent.
        serviceName = (QName)message.get("javax.xml.ws.wsdl.service");
        if (serviceName != null)
        {
            return serviceName.getLocalPart();
        }
        final EndpointReferenceType endpointReference = message.getExchange().getDestination().getAddress();
        serviceName = EndpointReferenceUtils.getServiceName(endpointReference, null);
        if (serviceName != null)
        {
            return serviceName.getLocalPart();
        }
        return "unknown";
    }

    /**
     * Gets the address to the web service.
     *
     * @param message a reference to the {@link SoapMessage} instance containing the message properties.
     *
     * @return the address to the web service without its first character, or {@code null} if the address is empty.
     */
    public static String getServiceAddress(final SoapMessage message)
    {
        final EndpointReferenceType endpointReferenceType = message.getExchange().getDestination().getAddress();
        final String serviceAddress = endpointReferenceType.getAddress().getValue();
        // The first character is dropped, so "/abc" becomes "abc". An empty address yields null
        // instead of a StringIndexOutOfBoundsException.
        return serviceAddress.length() == 0 ? null : serviceAddress.substring(1);
    }

    /**
     * Checks whether this is a public service, i.e. the service name starts with {@code pub/}.
     *
     * @param serviceName a reference to a string containing the service name.
     *
     * @return {@code true} if this is a public service, {@code false} otherwise.
     */
    public static boolean isPublicService(final String serviceName)
    {
        // Null and empty names count as non-public. The prefix test is case-sensitive.
        return StringUtil.isEmpty(serviceName) ? false : serviceName.startsWith("pub/");
    }

    /**
     * Gets the name of the web service operation being processed.
     *
     * @param message a reference to the {@link SoapMessage} instance containing the message properties.
     *
     * @return the name of the operation being processed. If the operation could not be found, the
     * method returns {@code null}.
     */
    public static String getOperation(final SoapMessage message)
    {
        final OperationInfo operationInfo = (OperationInfo)message.getExchange().get(OperationInfo.class);
        // Null when the exchange has not yet been bound to an operation.
        return operationInfo != null ? operationInfo.getName().getLocalPart() : null;
    }

    /**
     * Gets the technical version part of the user agent header supplied by the client.
     *
     * @param message a reference to the {@link SoapMessage} instance containing the message properties.
     *
     * @return
     *      the technical version part of the user agent header supplied by the client or {@code null}
     *      if the header was missing.
     */
    public static Version getClientTechnicalVersion(final SoapMessage message)
    {
        // Expects the servlet request under the CXF "HTTP.REQUEST" property.
        final HttpServletRequest request = (HttpServletRequest)message.get("HTTP.REQUEST");

        // Servlet header lookup ignores case, so "User-Agent" is found as well.
        final String userAgent = request.getHeader("user-agent");
        if (userAgent == null)
        {
            s_log.trace("Client did not provide any user-agent HTTP header");
            return null;
        }

        s_log.trace("Found user-agent HTTP header: " + userAgent);
        // Parsing of the raw header is left to ConnectedClient, which yields the version returned
        // to callers.
        final ConnectedClient connectedClient = ConnectedClient.parse(userAgent);
        return connectedClient.getTechnicalVersion();
    }

    /**
     * Validates that a CSRF token is present and valid.
     *
     * @param message a reference to the {@link SoapMessage} instance containing the message properties.
     *
     * @throws InvalidCsrfTokenException
     *      thrown if there is no token or if it is invalid.
     */
    public static void validateCsrfToken(final SoapMessage message) throws InvalidCsrfTokenException
    {
        final HttpServletRequest request = (HttpServletRequest)message.get("HTTP.REQUEST");

        // Validity is judged entirely by CsrfToken against the servlet request; this method only
        // turns a negative answer into a checked exception.
        if (!CsrfToken.isCurrentTokenValid(request))
        {
            throw new InvalidCsrfTokenException();
        }
    }

    /**
     * An exception thrown if the CSRF token is missing or invalid.
     */
    public static class InvalidCsrfTokenException extends Exception
    {
        public InvalidCsrfTokenException()
        {
            super("Invalid or missing CSRF token");
        }
    }

    /** A reference to the logger. */
    private static Logger s_log = LogManager.getLogger(CxfUtil.class.getName());
}
