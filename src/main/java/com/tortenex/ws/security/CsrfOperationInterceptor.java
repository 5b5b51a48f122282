/*
 * Enforces the CSRF token per SOAP operation inside Apache CXF, running in the UNMARSHAL phase
 * once DocLiteralInInterceptor has bound the message to an operation. The constructor reads
 * CsrfSoapConfiguration once and indexes the exempt ServiceName entries by service address in two
 * maps, one for all clients and one for legacy clients only. handleMessage tries its exemptions in
 * a fixed order: protection switched off, a backend connector, a public service while public
 * protection is off, an exempt operation, then an exempt operation for a legacy client. Only a
 * request matching none of these has its token validated.
 */
package com.tortenex.ws.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.ServerConnector;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.Version;
import com.tortenex.ws.CxfUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.apache.cxf.wsdl.interceptors.DocLiteralInInterceptor;
import org.apache.logging.log4j.Logger;

/**
 * Check for required CSRF token before call the service operation.
 *
 * If CSRF check fails, set HTTP status code to 403 and abort the interceptor chain.
 *
 */
public class CsrfOperationInterceptor extends AbstractSoapInterceptor {
    private static Logger s_log = LogManager.getLogger(CsrfOperationInterceptor.class.getName());

    private final boolean m_enabled;
    private final boolean m_enabledForPublicServices;
    private final Version m_supportedClientVersion;
    /**
     * Keyed by ServiceName.getService() but looked up by CxfUtil.getServiceAddress, so an entry
     * only takes effect when both produce the same string.
     */
    private final Map<String, Set<ServiceName>> m_unprotectedLegacyServices;
    private final Map<String, Set<ServiceName>> m_unprotectedServices;

    public CsrfOperationInterceptor(CsrfSoapConfiguration config) {
        // Ordering after DocLiteralInInterceptor matters because getOperation needs the operation
        // resolved from the body, which earlier phases don't have yet.
        super(Phase.UNMARSHAL);
        addAfter(DocLiteralInInterceptor.class.getName());
        m_enabled = config.isCsrfProtectionForSoapEnabled();
        m_enabledForPublicServices = config.isCsrfProtectionForPublicSoapEnabled();
        m_supportedClientVersion = config.getSupportedClientVersion();

        m_unprotectedLegacyServices = new HashMap<>();
        Set<ServiceName> unprotectedLegacyServices = config.getUnprotectedLegacyServices();
        for (ServiceName serviceName : unprotectedLegacyServices) {
            // Groups entries by service, so two entries for the same service with different
            // operations end up in one set under that service's key.
            Set<ServiceName> serviceNames = m_unprotectedLegacyServices.get(serviceName.getService());
            if (serviceNames == null) {
                serviceNames = new HashSet<>();
                m_unprotectedLegacyServices.put(serviceName.getService(), serviceNames);
            }

            serviceNames.add(serviceName);
        }

        m_unprotectedServices = new HashMap<>();
        Set<ServiceName> unprotectedServices = config.getUnprotectedServices();
        for (ServiceName serviceName : unprotectedServices) {
            Set<ServiceName> serviceNames = m_unprotectedServices.get(serviceName.getService());
            if (serviceNames == null) {
                serviceNames = new HashSet<>();
                m_unprotectedServices.put(serviceName.getService(), serviceNames);
            }

            serviceNames.add(serviceName);
        }
    }

    @Override
    public void handleMessage(SoapMessage message) throws Fault {
        if (!m_enabled) {
            s_log.trace("CSRF protection is not enabled for SOAP requests");
            return;
        }

        // Requests through the backend connector skip the check entirely, before the address or
        // operation is even read.
        if (RequestContext.getCurrent().getServerConnector() == ServerConnector.BACKEND) {
            s_log.trace("CSRF protection is not enabled for SOAP requests from the backend");
            return;
        }

        String serviceAddress = CxfUtil.getServiceAddress(message);
        if (!m_enabledForPublicServices && CxfUtil.isPublicService(serviceAddress)) {
            s_log.trace("CSRF protection is not enabled for SOAP requests to the public API");
            return;
        }

        String operation = CxfUtil.getOperation(message);
        // This list exempts matching operations for every client, whatever its version; an address
        // with no entries falls through to the legacy check.
        Set<ServiceName> serviceNames = m_unprotectedServices.get(serviceAddress);
        if (!CollectionUtil.isEmpty(serviceNames)) {
            for (ServiceName serviceName : serviceNames) {
                if (serviceName.matchesOperation(operation)) {
                    if (s_log.isTraceEnabled()) {
                        s_log.trace("CSRF protection is not enabled for requests to the " + serviceAddress + "." +
                                operation + " SOAP service");
                    }

                    return;
                }
            }
        }

        Version clientTechnicalVersion = CxfUtil.getClientTechnicalVersion(message);
        // A client counts as legacy only when it reports a technical version ordered below the
        // supported one; a client reporting none gets null here and so never receives the legacy
        // exemption.
        boolean isLegacyClient = clientTechnicalVersion != null &&
                clientTechnicalVersion.compareTo(m_supportedClientVersion) < 0;
        if (isLegacyClient) {
            serviceNames = m_unprotectedLegacyServices.get(serviceAddress);
            if (!CollectionUtil.isEmpty(serviceNames)) {
                for (ServiceName serviceName : serviceNames) {
                    if (serviceName.matchesOperation(operation)) {
                        if (s_log.isTraceEnabled()) {
                            s_log.trace("CSRF protection is not enabled for requests from a client with technical " +
                                    "version " + clientTechnicalVersion + " to the " + serviceAddress + "." +
                                    operation + " SOAP service");
                        }

                        return;
                    }
                }
            }
        }

        if (s_log.isTraceEnabled()) {
            s_log.trace("Checking if request to SOAP service " + serviceAddress + "." + operation +
                    " contains the required CSRF token");
        }

        // Only InvalidCsrfTokenException is caught; any other exception from validation leaves
        // this method unhandled.
        try {
            CxfUtil.validateCsrfToken(message);
            s_log.trace("The SOAP request contains the required CSRF token");
        } catch (CxfUtil.InvalidCsrfTokenException e) {
            if (s_log.isWarnEnabled()) {
                s_log.warn("Request to service " + serviceAddress + " is denied because the request does not contain " +
                        "the required CSRF token");
            }

            // Aborting stops the remaining interceptors, so the service operation never runs, and
            // the 403 status on the servlet response is what the client sees.
            message.getInterceptorChain().abort();

            HttpServletResponse response = (HttpServletResponse)message.get(AbstractHTTPDestination.HTTP_RESPONSE);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        }
    }
}
