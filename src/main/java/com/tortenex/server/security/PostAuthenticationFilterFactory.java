/*
 * Builds the single process-wide PostAuthenticationFilterImpl from configuration properties and
 * keeps it in a static field that callers read through getPostAuthenticationFilter. init must run
 * once before any read. A second init without a destroy in between throws, and so does destroy
 * without init. When a filter class other than the default is configured, it is loaded by
 * reflection, given its own configuration string and passed to the default implementation as the
 * chained filter.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.ldap.DomainNameMappings;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.StringUtil;

import org.apache.logging.log4j.Logger;

/**
 * Factory for constructing PostAuthenticationFilterImpl instances.
 */
public final class PostAuthenticationFilterFactory {
	
	private static final String CLASS = PostAuthenticationFilterFactory.class.getName();
	
	private static Logger s_log = LogManager.getLogger(CLASS);
	
	public static final String DEFAULT_FILTER_CLASS = PostAuthenticationFilterImpl.class.getName();
	
	/**
	 * Shared instance; null means not initialized, and both the getter and destroy treat that as
	 * an error.
	 */
	private static PostAuthenticationFilterImpl s_filter;
	
	private final ConfigurationProperties m_configProps;
	private final UserDirectoryImpl m_userDirectory;
	
	
	public PostAuthenticationFilterFactory(ConfigurationProperties configurationProperties, UserDirectoryImpl userDirectory) {
		m_configProps = configurationProperties;
		m_userDirectory = userDirectory;
	}
	
	
	public static synchronized PostAuthenticationFilterImpl getPostAuthenticationFilter() {
		if (s_filter == null) {
			throw new IllegalStateException(CLASS + " not initialized");
		}
		return s_filter;
	}
	
	/**
	 * Replaces the shared instance directly, without the already-initialized check that init
	 * makes.
	 */
	static void setPostAuthenticationFilter(PostAuthenticationFilterImpl filter) {
		s_filter = filter;
	}
	
	
	public synchronized void init() throws ServerInitializationException {
		if (s_filter != null) {
			throw new IllegalStateException(CLASS + " already initialized");
		}
		String defaultFilterConfig = m_configProps.getString("security.post-authentication-filter.default-filter-config");
		String filterClass = m_configProps.getString("security.post-authentication-filter.filter-class");
		DomainNameMappings domainNameMappings = m_configProps.getValue("security.post-authentication-filter.domain-name-mappings", DomainNameMappings.class);
		// A filter class equal to DEFAULT_FILTER_CLASS, or an empty one, means no chaining. Any
		// other name is instantiated and wrapped, so the default filter still runs around it.
		if (DEFAULT_FILTER_CLASS.equals(filterClass) || StringUtil.isEmpty(filterClass)) {
			s_filter = new PostAuthenticationFilterImpl(defaultFilterConfig, domainNameMappings, m_userDirectory, null);
		}
		else {
			// The filter-config property is read only in the chained case and goes to the chained
			// filter, while default-filter-config always goes to PostAuthenticationFilterImpl.
			String filterConfig = m_configProps.getString("security.post-authentication-filter.filter-config");
			PostAuthenticationFilter chainedFilter = createPostAuthenticationFilter(filterClass, filterConfig);
			s_filter = new PostAuthenticationFilterImpl(defaultFilterConfig, domainNameMappings, m_userDirectory, chainedFilter);
		}
	}
	
	public synchronized void destroy() {
		if (s_filter == null) {
			throw new IllegalStateException(CLASS + " not initialized");
		}
		s_filter = null;
	}
	
	
	private static PostAuthenticationFilter createPostAuthenticationFilter(String filterClass, String filterConfig) throws ServerInitializationException {
		s_log.debug("Creating a chained PostAuthenticationFilter of class " + filterClass);
		Object o;
		try {
			Class<?> c = Class.forName(filterClass);
			// Class.newInstance needs an accessible no-argument constructor. Each of the three
			// reflection failures below is logged and rethrown as ServerInitializationException,
			// so init fails.
			o = c.newInstance();
		}
		catch (ClassNotFoundException e) {
			String msg = "Cannot create PostAuthenticationFilter of class " + filterClass;
			s_log.error(msg, e);
			throw new ServerInitializationException(msg, e);
		}
		catch (InstantiationException e) {
			String msg = "Cannot create PostAuthenticationFilter of class " + filterClass;
			s_log.error(msg, e);
			throw new ServerInitializationException(msg, e);
		}
		catch (IllegalAccessException e) {
			String msg = "Cannot create PostAuthenticationFilter of class " + filterClass;
			s_log.error(msg, e);
			throw new ServerInitializationException(msg, e);
		}
		// The instance is created before its type is checked, so a class that loads but does not
		// implement PostAuthenticationFilter is rejected only here.
		if (!(o instanceof PostAuthenticationFilter)) {
			String msg = "Cannot create PostAuthenticationFilter: Class " + filterClass + " does not implement the " + PostAuthenticationFilter.class.getName() + " interface";
			s_log.error(msg);
			throw new ServerInitializationException(msg);
		}
		PostAuthenticationFilter filter = (PostAuthenticationFilter) o;
		
		s_log.trace("Setting chained PostAuthenticationFilter configuration: " + filterConfig);
		try {
			// A configuration error also aborts initialization; the filter is returned only once
			// it has been configured.
			filter.setConfiguration(filterConfig);
		}
		catch (PostAuthenticationFilterException e) {
			String msg = "Error configuring the PostAuthenticationFilter";
			s_log.error(msg, e);
			throw new ServerInitializationException(msg, e);
		}
		
		return filter;
	}
	
}
