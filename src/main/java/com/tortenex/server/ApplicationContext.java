package com.tortenex.server;

import com.tortenex.util.Robustness;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

/**
 * Base class for a functionality wrapper for a servlet context.
 * 
 * 
 */
public abstract class ApplicationContext
{
	private static volatile ApplicationContext s_context;

	protected static synchronized void initialize(ApplicationContext context)
	{
		Robustness.validateArgumentNotNull("context", context);
		s_context = context;
	}

	public static void destroy()
	{
		if (null == s_context)
		{
			throw new IllegalStateException("ApplicationContext is not initialized or has already been destroyed.");
		}
		s_context.destroyImpl();
		s_context = null;
	}

	protected ApplicationContext()
	{
	}

	public static ApplicationContext getCurrent()
	{
		return s_context;
	}

	protected abstract void destroyImpl();

	public abstract String getInitParameter(String name);

	public abstract Enumeration getInitParameterNames();

	public abstract String getRealPath(String path);

	/**
	 * Converts a path, given as a servlet resource path, to an absolute directory path taking base on the
	 * servlet context's deployment directory. The given path will be treated as relative to and within
	 * the servlet context root directory. If the given path doesn't exist or isn't a directory then an
	 * exception is thrown.
	 * 
	 * @param path
	 *          the path to convert to an absolute directory path
	 * @return the absolute path that corresponds to the given path
	 * @throws IOException
	 *           thrown if the path doesn't exist or is not a directory
	 */
	public abstract String getRealDirPath(String path) throws IOException;

	/**
	 * Converts a path, given as a servlet resource path, to an absolute file path taking base on the
	 * servlet context's deployment directory. The given path will be treated as relative to and within
	 * the servlet context root directory. If the given path doesn't exist or isn't a file then an
	 * exception is thrown.
	 * 
	 * @param path
	 *          the path to convert to an absolute file path
	 * @return the absolute path that corresponds to the given path
	 * @throws IOException
	 *           thrown if the path doesn't exist or is not a file
	 */
	public abstract String getRealFilePath(String path) throws IOException;

	public abstract URL getResource(String path) throws MalformedURLException;

	public abstract Set getResourcePaths(String path);

	/**
	 * Gets an input stream for a given path. If the path isn't a file, null is returned.
	 * 
	 * @param path
	 *          the path to get an input stream for
	 * @return the input stream or null if the path doesn't exist or isn't a file
	 */
	public abstract InputStream getResourceAsStream(String path);

	/**
	 * Gets an absolute file system path of the application.
	 */
	public abstract String getApplicationPath();
	
	public abstract void log(String msg);

	public abstract void log(String msg, Exception e);

	public abstract Enumeration getAttributeNames();

	public abstract Object getAttribute(String name);

	public abstract void removeAttribute(String name);

	public abstract void setAttribute(String name, Object value);

	public abstract <T>T getSpringBean(String name);
}
