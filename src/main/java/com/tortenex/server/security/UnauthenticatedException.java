package com.tortenex.server.security;

import com.tortenex.server.security.config.SecurityConfig;
import com.tortenex.util.Robustness;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is thrown when trying to access an operation that requires authentication and the user does not have a valid session.
 */
public class UnauthenticatedException extends RuntimeException {

    /**
     * Each constructor sets only one of these fields, so the other getter returns null.
     */
    private SecurityConfig m_config;
    private HttpServletRequest m_request;


    public UnauthenticatedException(SecurityConfig config) {
        Robustness.validateArgumentNotNull("config", config);
        m_config = config;
    }


    public UnauthenticatedException(HttpServletRequest request) {
        Robustness.validateArgumentNotNull("request", request);
        m_request = request;
    }


    /**
     * This is null when the exception was built from a request.
     */
    public SecurityConfig getSecurityConfig() {
        return m_config;
    }


    /**
     * This is null when the exception was built from a config.
     */
    public HttpServletRequest getRequest() {
        return m_request;
    }

}
