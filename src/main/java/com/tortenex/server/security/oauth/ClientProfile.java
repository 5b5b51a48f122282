/*
 * Kinds of OAuth client, each flagged as confidential or not; only WEB is confidential.
 */
package com.tortenex.server.security.oauth;

enum ClientProfile {
    WEB(true),

    USER_AGENT(false),

    NATIVE(false);

    private final boolean m_confidential;

    ClientProfile(boolean confidential) {
        m_confidential = confidential;
    }

    boolean isConfidential() {
        return m_confidential;
    }
}
