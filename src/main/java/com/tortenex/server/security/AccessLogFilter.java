/*
 * Before the request goes down the chain, the filter records the client type in the HTTP session,
 * from the User-Agent header, once per session. After the chain returns or throws, it counts 4xx
 * and 5xx status codes in the server metrics and writes one access-log line. A status of 500 also
 * counts toward a separate metric, split by whether the servlet path starts with "/ws". The user
 * name comes from the thread's current RequestContext, not from the request object passed in.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.monitoring.EventMetric;
import com.tortenex.server.monitoring.MetricKey;
import com.tortenex.server.monitoring.ServerMetricsManager;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.Logger;

/**
 * Servlet filter that performs access logging.
 */
public final class AccessLogFilter extends AbstractFilter {

  /**
   * Session attribute key for the ConnectedClient value; determineConnectedClient sets it at most
   * once per session.
   */
  public static final String CONNECTED_CLIENT_SESSION_ATTR_NAME = "tortenex.connected-client";

  private static final String ACCESS_LOG = "com.tortenex.server.security.ACCESS";

  /**
   * One shared instance, stored in every session whose first request had no user-agent header.
   */
  private static final ConnectedClient UNKNOWN_CLIENT = new ConnectedClient();

  private static final Logger s_log = LogManager.getLogger(AccessLogFilter.class.getName());

  private static final Logger s_accessLog = LogManager.getLogger(ACCESS_LOG);

  /**
   * The US locale gives English month abbreviations, and "Z" prints a numeric zone offset such as
   * +0100.
   */
  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd/MMM/yyyy:HH:mm:ss Z", Locale.US);

  /**
   * These two are looked up once, in the constructor; the per-code metric for every status in
   * 400..599 is looked up again on each request.
   */
  private final EventMetric m_sc500WsMetric;
  private final EventMetric m_sc500NonWsMetric;

  public AccessLogFilter() {
    final ServerMetricsManager metricsManager = ServerMetricsManager.getInstance();
    MetricKey key = ServerMetricsManager.getKey("status-code.500.ws");
    m_sc500WsMetric = metricsManager.getEventMetric(key);
    key = ServerMetricsManager.getKey("status-code.500.non-ws");
    m_sc500NonWsMetric = metricsManager.getEventMetric(key);
  }

  @Override
  public void init() throws ServletException {
    // Nothing to do
  }

  @Override
  public void doFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain) throws ServletException, IOException {
    // The finally block runs even when the chain throws. In that case it logs the status set so
    // far, and the base class may send a 500 only after this method has exited.
    try {
      determineConnectedClient(request);

      chain.doFilter(request, response);
    } finally {
      final int statusCode = response.getStatus();
      // The range is inclusive. For example, 404 increments only "status-code.404", while 500 on
      // "/ws/x" increments "status-code.500.ws" and then "status-code.500".
      if (HttpServletResponse.SC_BAD_REQUEST <= statusCode && statusCode <= 599) {
        if (statusCode == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
          if (request.getServletPath().startsWith("/ws")) {
            m_sc500WsMetric.increment();
          } else {
            m_sc500NonWsMetric.increment();
          }
        }
        final MetricKey key = ServerMetricsManager.getKey("status-code." + statusCode);
        ServerMetricsManager.getInstance().getEventMetric(key).increment();
      }

      // The line is built only when the access logger would write it. Its shape is: addr - user
      // [time] "METHOD URI?query PROTOCOL" status -.
      if (s_accessLog.isInfoEnabled()) {
        final StringBuilder msgBuffer = new StringBuilder(200);

        // Remote host
        msgBuffer.append(request.getRemoteAddr());
        msgBuffer.append(" - ");

        // User name
        msgBuffer.append(getUserName());
        msgBuffer.append(" [");

        // Time (local)
        msgBuffer.append(DATE_TIME_FORMATTER.format(ZonedDateTime.now()));
        msgBuffer.append("] \"");

        // Request verb, URL and protocol
        msgBuffer.append(request.getMethod());
        msgBuffer.append(' ');
        msgBuffer.append(request.getRequestURI());
        // The '?' and query are added only when a query string exists.
        if (request.getQueryString() != null) {
          msgBuffer.append('?');
          msgBuffer.append(request.getQueryString());
        }
        msgBuffer.append(' ');
        msgBuffer.append(request.getProtocol());
        msgBuffer.append("\" ");

        // Response code
        msgBuffer.append(Integer.toString(statusCode));

        // Response size (always unknown)
        msgBuffer.append(" -");

        // Write log entry
        s_accessLog.info(msgBuffer.toString());
      }
    }
  }

  /**
   * Prefers the security context's toString, then the "tortenex.user" request attribute, else
   * "unknown".
   */
  private static String getUserName() {
    // For an anonymous login, the security context's toString is the guest name with a per-login
    // counter suffix.
    final RequestContext rc = RequestContext.getCurrent();

    final InternalSecurityContext sc = rc.getSecurityContext();
    if (sc != null) {
      return sc.toString();
    }

    final HttpServletRequest req = rc.getHttpServletRequest();
    // The cast assumes the attribute, when set, holds a String.
    final String userRequestAttributeValue = (String) req.getAttribute("tortenex.user");
    if (userRequestAttributeValue != null) {
      return userRequestAttributeValue;
    }

    return "unknown";
  }

  private static void determineConnectedClient(final HttpServletRequest servletRequest) {
    // getSession() creates a session if none exists, so every request through this filter ends up
    // with one.
    final HttpSession session = servletRequest.getSession();

    // Only the first request of a session decides the client type; later requests with a different
    // user-agent keep the stored value.
    if (session.getAttribute(CONNECTED_CLIENT_SESSION_ATTR_NAME) == null) {
      // We have not yet determined the client type - try to find it

      ConnectedClient connectedClient;

      final String userAgent = servletRequest.getHeader("user-agent");
      if (userAgent != null) {
        // User-agent known - use it to find client type
        s_log.trace("Found user-agent HTTP header: {}", userAgent);

        connectedClient = ConnectedClient.parse(userAgent);
      } else {
        // Unable to determine client type
        s_log.debug("No user-agent HTTP header found, setting the connected-client attribute to 'unknown'");

        connectedClient = UNKNOWN_CLIENT;
      }

      session.setAttribute(CONNECTED_CLIENT_SESSION_ATTR_NAME, connectedClient);
    }
  }
}
