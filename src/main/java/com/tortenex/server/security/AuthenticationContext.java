package com.tortenex.server.security;

import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.Cookie;

/**
 * Public interface exposing the request parts needed for a context to authenticate.
 */
public interface AuthenticationContext {
  /**
   * Gets the remote address from the underlying request.
   * @return Remote address
   */
  String getRemoteAddr();

  /**
   * Gets the remote host from the underlying request.
   * @return Remote host
   */
  String getRemoteHost();

  /**
   * Gets the server name from the underlying request.
   * @return Server name
   */
  String getServerName();

  /**
   * Gets the server port from the underlying request.
   * @return Server port
   */
  int getServerPort();

  /**
   * Does the request come in on Https (aka secure)
   * @return boolean True if this is a secure request.
   */
  boolean isSecure();

  /**
   * Gets the cookies from the underlying request.
   * @return Cookies
   */
  Cookie[] getCookies();

  /**
   * Convenience method for getting the long from the date header
   * @param headerName
   * @return long the datetime. -1 if not found.
   */
  long getDateHeader(String headerName);

  /**
   * Gets a header from the underlying request.
   * @param headerName
   * @return header
   */
  String getHeader(String headerName);

  /**
   * Gets all header names from the underlying request.
   * @return headerNames
   */
  Enumeration getHeaderNames();

  /**
   * Gets all values of a header from the underlying request.
   * @param headerName
   * @return headers
   */
  Enumeration getHeaders(String headerName);

  /**
   * Convenience method for getting a header as int from the underlying request.
   * @param headerName
   * @return header
   */
  int getIntHeader(String headerName);

  /**
   * Gets an attribute by name from the http-request.
   * @param name
   * @return attribute
   */
  Object getAttribute(String name);

  /**
   * Gets all attribute names from the http-request.
   * @return attributeNames
   */
  Enumeration getAttributeNames();

  /**
   * Gets the local address
   * @return localAddr
   */
  String getLocalAddr();

  /**
   * Gets the local name
   * @return localName
   */
  String getLocalName();

  /**
   * Gets the local port
   * @return localPort
   */
  int getLocalPort();

  /**
   * Gets the locale
   * @return locale
   */
  Locale getLocale();

  /**
   * Gets the locales
   * @return locales
   */
  Enumeration<Locale> getLocales();

  /**
   * Gets the remote port
   * @return remotePort
   */
  int getRemotePort();

  /**
   * Gets the requested session id
   * @return requestedSessionId
   */
  String getRequestedSessionId();

  /**
   * Gets the session id
   * @return sessionId
   */
  String getSessionId();

  /**
   * Checks if a requested session id was from a cookie
   * @return true if from a cookie
   */
  boolean isRequestedSessionIdFromCookie();

  /**
   * Checks if a requested session id was from an url
   * @return true if from an url
   */
  boolean isRequestedSessionIdFromURL();

  /**
   * Checks if a requested session id is valid
   * @return true if it is
   */
  boolean isRequestedSessionIdValid();

  /**
   * Gets the query string
   * @return queryString
   */
  String getQueryString();

}
