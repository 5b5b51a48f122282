/*
 * Servlet that passes every GET request on to /wp/redirect inside the same container.
 */
package com.tortenex.ws.library;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectServlet extends HttpServlet {

	public RedirectServlet() {
		super();
	}

	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException {
		// This is a server-side forward: the client URL does not change, and the target receives
		// the original request and response.
		request.getRequestDispatcher( "/wp/redirect" ).forward( request, response );
	}
}
