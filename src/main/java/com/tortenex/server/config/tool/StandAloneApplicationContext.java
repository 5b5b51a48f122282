/*
 * Supplies an ApplicationContext to server code that runs without the server, holding beans in a
 * map keyed by name. Callers call initialize first, which installs one instance as the current
 * context or returns the one already installed, and then register beans with addBean before the
 * server code looks them up through getSpringBean. Lookups fail on unknown names, and the
 * servlet-style methods for init parameters, paths, resources, logging and attributes all throw
 * UnsupportedOperationException.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.ApplicationContext;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

/**
 * An application context for commands that run the server's code without starting the server.
 * It serves only the beans added to it; every other method throws UnsupportedOperationException.
 */
public final class StandAloneApplicationContext extends ApplicationContext
{
	/**
	 * A later addBean with the same name replaces the earlier bean, and a null bean is stored like
	 * any other.
	 */
	private final HashMap<String, Object> m_beans = new HashMap<String, Object>();

	/**
	 * Private, so instances come only from initialize.
	 */
	private StandAloneApplicationContext()
	{
	}

	/**
	 * Returns the current stand-alone application context, creating and installing one if the
	 * current context is not a stand-alone one.
	 */
	public static synchronized StandAloneApplicationContext initialize()
	{
		// An installed stand-alone context is reused, so repeated calls share one bean map; with
		// any other context, a new one is created and passed to the inherited initialize.
		ApplicationContext current = getCurrent();
		if (current instanceof StandAloneApplicationContext)
		{
			return (StandAloneApplicationContext) current;
		}
		StandAloneApplicationContext context = new StandAloneApplicationContext();
		initialize(context);
		return context;
	}

	public void addBean(String name, Object bean)
	{
		m_beans.put(name, bean);
	}

	@Override
	protected void destroyImpl()
	{
		// Empties the map, so after destroy every lookup fails as it would for an unknown name.
		m_beans.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getSpringBean(String name)
	{
		// Checks containsKey rather than testing for null, so a bean registered as null is
		// returned as null instead of failing.
		if (!m_beans.containsKey(name))
		{
			throw new UnsupportedOperationException("No bean named " + name + " in the stand-alone application context");
		}
		// The unchecked cast defers type errors to the caller: a wrong T shows up as a
		// ClassCastException where the result is assigned.
		return (T) m_beans.get(name);
	}

	@Override
	public String getInitParameter(String name)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Enumeration getInitParameterNames()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getRealPath(String path)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getRealDirPath(String path)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getRealFilePath(String path)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public URL getResource(String path)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Set getResourcePaths(String path)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public InputStream getResourceAsStream(String path)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getApplicationPath()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void log(String msg)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void log(String msg, Exception e)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Enumeration getAttributeNames()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getAttribute(String name)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeAttribute(String name)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setAttribute(String name, Object value)
	{
		throw new UnsupportedOperationException();
	}
}
