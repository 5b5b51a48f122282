/*
 * Keeps one process-wide ServletContext in a single shared instance, with a setter that stores it
 * and a getter that reads it, both synchronized on that instance.
 */
package com.tortenex.server.internal.util;

import javax.servlet.ServletContext;

public final class JavaApiReferenceHolder {

	public static final JavaApiReferenceHolder INSTANCE = new JavaApiReferenceHolder();

	private ServletContext m_servletContext;

	private JavaApiReferenceHolder() {
	}

	/**
	 * Returns null until setServletContext has been called.
	 */
	public synchronized ServletContext getServletContext() {
		return m_servletContext;
	}

	public synchronized void setServletContext(ServletContext servletContext) {
		this.m_servletContext = servletContext;
	}

}
