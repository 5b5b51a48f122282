package com.tortenex.server.security;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper that RequestContextFilter hands down the filter chain together with its
 * RequestWrapper, so the RequestContext and the rest of the chain see the same response object.
 */
public class ResponseWrapper extends HttpServletResponseWrapper {

    ResponseWrapper(HttpServletResponse response) {
        super(response);
    }
}
