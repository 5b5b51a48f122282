package com.tortenex.server.security;

import com.tortenex.server.ApplicationContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

/**
 * This abstract class provides access to ApplicationContext for PostAuthentionFilters.
 */
public abstract class AbstractPostAuthenticationFilter implements PostAuthenticationFilter {
	/**
	 * Gets the configuration parameter from the application context.
	 *
	 * @param parameterName
	 * @return parameterValue
	 */
	public String getInitParameter(final String parameterName) {
		// Every accessor looks up the current ApplicationContext on each call instead of caching
		// it. Results therefore follow whichever context is current at call time.
		ApplicationContext applicationContext = ApplicationContext.getCurrent();
		return applicationContext.getInitParameter(parameterName);
	}

	/**
	 * Gets the configuration parameter names from the application context.
	 *
	 * @return parameterNames
	 */
	public Enumeration getInitParameterNames() {
		final ApplicationContext applicationContext = ApplicationContext.getCurrent();
		return applicationContext.getInitParameterNames();
	}

	/**
	 * Gets the resource file from the application context.
	 *
	 * @param path
	 * @return URL
	 * @throws MalformedURLException
	 */
	public URL getResource(final String path) throws MalformedURLException {
		final ApplicationContext applicationContext = ApplicationContext.getCurrent();
		return applicationContext.getResource(path);
	}

	/**
	 * Gets the resource file as an input stream from the application context.
	 *
	 * @param path
	 * @return resourceAsStream
	 */
	public InputStream getResourceAsStream(final String path) {
		final ApplicationContext applicationContext = ApplicationContext.getCurrent();
		return applicationContext.getResourceAsStream(path);
	}

	/**
	 * Gets the web application path from the application context.
	 *
	 * @return path
	 */
	public String getWebAppPath() {
		final ApplicationContext applicationContext = ApplicationContext.getCurrent();
		return applicationContext.getApplicationPath();
	}

	/**
	 * Gets the real file path from the application context.
	 *
	 * @param file
	 * @return realFilePath
	 * @throws IOException
	 */
	public static String getRealFilePath(final String file) throws IOException {
		// Static and not part of the interface, so it can be called without a filter instance.
		final ApplicationContext applicationContext = ApplicationContext.getCurrent();
		return applicationContext.getRealFilePath(file);
	}

	/**
	 * Gets the file in the web application path from the application context.
	 *
	 * @param file
	 * @return configFile
	 * @throws IOException
	 */
	public File getConfigurationFile(final String file) throws IOException {
		final ApplicationContext applicationContext = ApplicationContext.getCurrent();
		final String fullPath = applicationContext.getRealFilePath(file);
		// A null real path yields a null File. Passing null to new File would throw
		// NullPointerException.
		return fullPath != null ? new File(fullPath) : null;
	}

	/**
	 * Gets an attribute from the application context.
	 *
	 * @return attribute
	 */
	public Object getAttribute(final String name) {
		final ApplicationContext applicationContext = ApplicationContext.getCurrent();
		return applicationContext.getAttribute(name);
	}

	/**
	 * Gets all attribute names from the application context.
	 *
	 * @return attributes
	 */
	public Enumeration getAttributeNames() {
		final ApplicationContext applicationContext = ApplicationContext.getCurrent();
		return applicationContext.getAttributeNames();
	}

	/**
	 * Setting an attribute to the application context.
	 */
	public void setAttribute(final String name, final Object value) {
		// Writes go to the application context itself, not to state held by this filter, so other
		// readers of that context see the change.
		final ApplicationContext applicationContext = ApplicationContext.getCurrent();
		applicationContext.setAttribute(name, value);
	}

	/**
	 * Removes an attribute from the application context.
	 */
	public void removeAttribute(final String name) {
		// Removal also acts on the application context, not on this filter.
		final ApplicationContext applicationContext = ApplicationContext.getCurrent();
		applicationContext.removeAttribute(name);
	}
}
