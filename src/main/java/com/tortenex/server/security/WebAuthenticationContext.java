package com.tortenex.server.security;

import java.util.Enumeration;
import java.util.Map;

/**
 * The data available to a web authenticator.
 */
public interface WebAuthenticationContext extends AuthenticationContext {

    /**
     * Returns the specified request parameter, if any.
     *
     * @param name The parameter name to retrieve.
     * @return The parameter value, or null if there is none.
     *
     * @see javax.servlet.ServletRequest#getParameter(String)
     */
    String getParameter(String name);


    /**
     * Returns the names of the parameters used by this WebAuthenticationContext.
     *
     * @return The names of the parameters.
     */
    Enumeration<String> getParameterNames();


    /**
     * Returns the values of the specified request parameter.
     *
     * @param name The parameter to retrieve values for.
     * @return The values of the parameter.
     *
     * @see javax.servlet.ServletRequest#getParameterValues(String)
     */
    String[] getParameterValues(String name);


    /**
     * Returns a map containing all parameter values.
     *
     * @return The map containing the parameter values, or an empty map if no parameters are defined.
     *
     * @see javax.servlet.ServletRequest#getParameterMap()
     */
    Map<String, String[]> getParameterMap();


    /**
     * Returns the session context.
     *
     * The session context contains attributes shared between different authenticators.
     *
     * @return The session context.
     */
    Map<String, Object> getSessionContext();


}
