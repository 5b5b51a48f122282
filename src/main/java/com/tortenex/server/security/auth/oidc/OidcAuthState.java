/*
 * Immutable record of one authorization request's state token, issuer, redirect URI, target URL
 * and nonce, all set in the constructor and read back through package-private getters.
 */
package com.tortenex.server.security.auth.oidc;

import java.io.Serializable;

class OidcAuthState implements Serializable {
  /**
   * Kept fixed so serialized instances stay readable after class changes that keep the serial form
   * compatible.
   */
  private static final long serialVersionUID = 2798354912845025140L;

  private final String m_stateToken;
  private final String m_issuer;
  private final String m_redirectUri;
  private final String m_targetUrl;
  private final String m_nonce;

  OidcAuthState(String stateToken, String issuer, String redirectUri, String targetUrl, String nonce) {
    m_stateToken = stateToken;
    m_issuer = issuer;
    m_redirectUri = redirectUri;
    m_targetUrl = targetUrl;
    m_nonce = nonce;
  }

  String getStateToken() {
    return m_stateToken;
  }

  String getIssuer() {
    return m_issuer;
  }

  String getRedirectUri() {
    return m_redirectUri;
  }

  String getTargetUrl() {
    return m_targetUrl;
  }

  String getNonce() {
    return m_nonce;
  }

}
