package com.tortenex.server.security;

import com.tortenex.logging.LogManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

/**
 * Endpoint reached at the end of authentication flows. The response depends only on the URL's last
 * path segments.
 */
public class ActionUrlServlet extends HttpServlet {

  private static final Logger s_log = LogManager.getLogger(ActionUrlServlet.class.getName());

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    handleRequest(request, response);
  }

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    handleRequest(request, response);
  }

  private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String requestUrl = HttpUtils.getWebAppRequestURL(request);
    s_log.trace("Request for '" + requestUrl + "' reached the ActionServletUrl");

    // Need to differentiate last part of URL as the dispatched url may depend on which authentication module we use.
    if (matchesResource(requestUrl, "sf_security_check") || matchesResource(requestUrl, "sf_security_check_sso")) {
      // Nothing to do here
    } else if (matchesResource(requestUrl, "auth/web/initiate")) {
      // Always send Direct Web Auth authentications to the success page
      response.sendRedirect("/tortenex/auth/web/success");
      // Returns so the redirect is not followed by setting status 200.
      return;
    } else if (matchesResource(requestUrl, "auth/oidc/authenticate") || matchesResource(requestUrl, "auth/custom/authenticate")
        || matchesResource(requestUrl, "sf_security_check_external_auth")) {
      // Tortenex authentications which are done in a third party component before connecting to Tortenex
      sendRedirectToTargetUrl(request, response);
      return;
    } else if (matchesResource(requestUrl, "auth/web/success")) {
      // Nothing to do here
    }
    // Reached for the security-check and success paths and for any unmatched URL. All of these get
    // 200 with no body.
    response.setStatus(HttpServletResponse.SC_OK);
  }

  /**
   * Requires a "/" before the path, so ".../sf_security_check" matches but
   * ".../xsf_security_check" does not.
   */
  private static boolean matchesResource(String requestUrl, String path) {
    return requestUrl.endsWith("/" + path);
  }

  /**
   * Issues an HTTP redirect back to the originally requested URL (if possible) or to the default TORTENEX URL.
   **/
  private static void sendRedirectToTargetUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // The request attribute takes precedence over the "targetUrl" request parameter.
    String targetUrl = (String) request.getAttribute("tortenex.target-url");
    if (targetUrl == null) {
      s_log.trace("No 'tortenex.target-url' request attribute found");
      targetUrl = request.getParameter("targetUrl");
    }

    // Only targets starting with "/tortenex/" or "/tsc/" are followed, after SecurityUtils.filter.
    // Everything else, including absolute URLs, goes to "/tortenex/".
    if (targetUrl == null) {
      s_log.trace("No 'targetUrl' request parameter found");
      response.sendRedirect("/tortenex/");
    } else if (targetUrl.startsWith("/tortenex/") || targetUrl.startsWith("/tsc/")) {
      s_log.debug("Redirecting to target URL " + targetUrl);
      response.sendRedirect(SecurityUtils.filter(targetUrl));
    }
    // Only redirect to local URLs for security reasons.
    else {
      s_log.warn("Denying unsecure redirect to external resource with URL " + targetUrl);

      response.sendRedirect("/tortenex/");
    }
  }
}
