package com.tortenex.server.security;

import com.tortenex.logging.LogManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

/**
 * Base for servlet filters. The container-facing init and doFilter are final, so subclasses hook
 * in through init() and the HTTP doFilter. Errors that escape the HTTP doFilter become a 500
 * whenever the response is still uncommitted.
 */
public abstract class AbstractFilter implements Filter {

  private static final String CLASS = AbstractFilter.class.getName();
  private static final Logger s_log = LogManager.getLogger(CLASS);

  protected volatile FilterConfig m_config;

  @Override
  public final void init(final FilterConfig config) throws ServletException {
    final String className = getClass().getName();
    final String oldThreadSpecificInfo = LogManager.getThreadSpecificInfo();
    try {
      // Keeps the "*Restart*" marker during a restart so those log lines stay tagged as restart.
      // Otherwise lines are tagged as initialization.
      if (!"*Restart*".equals(oldThreadSpecificInfo)) {
        LogManager.setThreadSpecificInfo("*Initialization*");
      }

      s_log.debug("Initializing " + className);

      m_config = config;
      init();

      s_log.debug("...done initializing " + className);
    } catch (final RuntimeException e) {
      final String msg = "Error initializing " + className;
      s_log.error(msg, e);
      throw new ServletException(msg, e);
    } finally {
      // Restores the previous tag even on failure, so the thread is not left tagged as
      // initialization.
      LogManager.setThreadSpecificInfo(oldThreadSpecificInfo);
    }
  }

  @Override
  public void destroy() {
    final String oldThreadSpecificInfo = LogManager.getThreadSpecificInfo();
    try {
      LogManager.setThreadSpecificInfo("*Shutdown*");

      s_log.debug("Destroying " + getClass().getName());

      // Subclasses don't have to provide an implementation for this method.
    } finally {
      LogManager.setThreadSpecificInfo(oldThreadSpecificInfo);
    }
  }

  /**
   * Subclasses may implement this method to perform initialization. This method may throw a ServletException if it is
   * unable to initialize the component.
   *
   * @throws ServletException
   *           if the component could not be initialized
   */
  protected void init() throws ServletException {
    // Subclasses don't have to provide an implementation for this method.
  }

  /**
   * Hooks into this servlet's filter system.
   *
   * @param request
   *          Servlet request
   * @param response
   *          Servlet response
   * @param chain
   *          Filter chain
   * @throws ServletException
   */
  @Override
  public final void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws ServletException {

    // These casts assume HTTP. A non-HTTP request throws ClassCastException outside the try, so it
    // never becomes a 500.
    final HttpServletRequest httpRequest = (HttpServletRequest) request;
    final HttpServletResponse httpResponse = (HttpServletResponse) response;

    try {
      doFilter(httpRequest, httpResponse, chain);
    } catch (IOException | RuntimeException e) {
      // Read before anything else because a committed response can no longer have its status
      // changed. A ServletException from the chain is not caught and propagates.
      final boolean responseCommitted = response.isCommitted();

      // Matched by class name so there is no compile-time dependency on Tomcat. Client aborts are
      // logged only at trace.
      if ("org.apache.catalina.connector.ClientAbortException".equals(e.getClass().getName())) {
        // Client has closed the connection - try to send error response (should fail)
        s_log.trace("Client aborted the request, "
            + (responseCommitted ? "cannot send error response: the response has already been committed" : "trying to send error response"), e);
      } else {
        s_log.error("Unexpected error occurred, "
            + (responseCommitted ? "cannot send error response: the response has already been committed" : "trying to send error response"), e);
      }

      // If the response is not committed, return 500 to the client.
      if (!responseCommitted) {
        final int statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        // sendError can itself fail, for example on a closed connection. That failure is only
        // logged, never rethrown.
        try {
          httpResponse.sendError(statusCode);
        } catch (IOException | RuntimeException ex) {
          s_log.error("Failed to send HTTP status code " + statusCode, ex);
        }
      }
    }
  }

  /**
   * Performs the filtering for an HTTP request.
   *
   * @param request
   *          Servlet request
   * @param response
   *          Servlet response
   * @param chain
   *          Filter chain
   * @throws IOException
   * @throws ServletException
   */
  protected abstract void doFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain)
      throws IOException, ServletException;
}
