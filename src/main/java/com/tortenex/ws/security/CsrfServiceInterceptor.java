/*
 * Enforces the CSRF token per SOAP service inside Apache CXF, early in the RECEIVE phase after
 * ReadHeadersInterceptor and before any operation is known. The constructor reduces the configured
 * exempt ServiceName entries to plain service addresses, so exemptions here apply to a whole
 * service. Narrowing them to single operations is what the maps in CsrfOperationInterceptor do.
 * handleMessage runs the same chain of exemptions as that class, plus one for WSDL requests. It
 * then validates the token and aborts the chain with HTTP 403 on failure.
 */
package com.tortenex.ws.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.ServerConnector;
import com.tortenex.server.util.Version;
import com.tortenex.ws.CxfUtil;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.binding.soap.interceptor.ReadHeadersInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.apache.logging.log4j.Logger;

/**
 * Check for required CSRF token before service creation.
 *
 * If CSRF check fails, set HTTP status code to 403 and abort the interceptor chain.
 *
 */
public class CsrfServiceInterceptor extends AbstractSoapInterceptor {
    private static Logger s_log = LogManager.getLogger(CsrfServiceInterceptor.class.getName());

    private final boolean m_enabled;
    private final boolean m_enabledForPublicServices;
    private final Version m_supportedClientVersion;
    private final Set<String> m_unprotectedLegacyServices;
    private final Set<String> m_unprotectedServices;

    public CsrfServiceInterceptor(CsrfSoapConfiguration config) {
        super(Phase.RECEIVE);
        // Running after ReadHeadersInterceptor means the SOAP headers have been read while the
        // body is still unparsed.
        addAfter(ReadHeadersInterceptor.class.getName());
        m_enabled = config.isCsrfProtectionForSoapEnabled();
        m_enabledForPublicServices = config.isCsrfProtectionForPublicSoapEnabled();
        m_supportedClientVersion = config.getSupportedClientVersion();

        m_unprotectedLegacyServices = new HashSet<>();
        Set<ServiceName> unprotectedLegacyServiceNames = config.getUnprotectedLegacyServices();
        for (ServiceName serviceName : unprotectedLegacyServiceNames) {
            // Any entry for a service, whatever operation it names, adds that service's address,
            // so one exempt operation lets the whole service past this stage.
            m_unprotectedLegacyServices.add(serviceName.getService());
        }

        m_unprotectedServices = new HashSet<>();
        Set<ServiceName> unprotectedServices = config.getUnprotectedServices();
        for (ServiceName serviceName : unprotectedServices) {
            m_unprotectedServices.add(serviceName.getService());
        }
    }

    @Override
    public void handleMessage(SoapMessage message) throws Fault {
        if (!m_enabled) {
            s_log.trace("CSRF protection is not enabled for SOAP requests");
            return;
        }

        if (RequestContext.getCurrent().getServerConnector() == ServerConnector.BACKEND) {
            s_log.trace("CSRF protection is not enabled for SOAP requests from the backend");
            return;
        }

        String queryString = (String)message.getContextualProperty(Message.QUERY_STRING);
        // Lower-casing with Locale.ENGLISH keeps the match independent of the server locale: a
        // query of "WSDL" or "wsdl" is exempt while "xsd=1" is not, and only a prefix is checked.
        if (queryString != null && queryString.toLowerCase(Locale.ENGLISH).startsWith("wsdl")) {
            s_log.trace("CSRF protection is not enabled for requests for WSDL files");
            return;
        }

        String serviceAddress = CxfUtil.getServiceAddress(message);
        if (!m_enabledForPublicServices && CxfUtil.isPublicService(serviceAddress)) {
            s_log.trace("CSRF protection is not enabled for SOAP requests to the public API");
            return;
        }

        // A hit returns without any token check; the log says "may be" because this set holds the
        // service of every exempt entry, not only entries meant to cover a whole service.
        if (m_unprotectedServices.contains(serviceAddress)) {
            if (s_log.isTraceEnabled()) {
                s_log.trace("The request is to the SOAP service " + serviceAddress + ", which may be excluded from " +
                        "CSRF protection");
            }

            return;
        }

        Version clientTechnicalVersion = CxfUtil.getClientTechnicalVersion(message);
        // A missing technical version yields null and never counts as legacy, so such clients go
        // straight to the token check.
        boolean isLegacyClient = clientTechnicalVersion != null &&
                    clientTechnicalVersion.compareTo(m_supportedClientVersion) < 0;
        if (isLegacyClient && m_unprotectedLegacyServices.contains(serviceAddress)) {
            if (s_log.isTraceEnabled()) {
                s_log.trace("The request is to the SOAP service " + serviceAddress + ", which may be excluded from " +
                        "CSRF protection for clients with technical version " + clientTechnicalVersion);
            }

            return;
        }

        if (s_log.isTraceEnabled()) {
            s_log.trace("Checking if request to SOAP service " + serviceAddress + " contains the required CSRF token");
        }

        try {
            CxfUtil.validateCsrfToken(message);
            s_log.trace("The SOAP request contains the required CSRF token");
        } catch (CxfUtil.InvalidCsrfTokenException e) {
            if (s_log.isWarnEnabled()) {
                s_log.warn("Request to service " + serviceAddress + " is denied because the request does not contain " +
                        "the required CSRF token");
            }

            // Aborting keeps later interceptors and the service from running; the cast expects an
            // HTTP transport to have put a servlet response in the message.
            message.getInterceptorChain().abort();

            HttpServletResponse response = (HttpServletResponse)message.get(AbstractHTTPDestination.HTTP_RESPONSE);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        }
    }
}
