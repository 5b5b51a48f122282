/*
 * Collects the settings for a PoolingDataSource through chained setters, each synchronized on the
 * builder and returning it, then hands every field to the PoolingDataSource constructor in build.
 * setDataSourceConfiguration copies a DataSourceConfiguration into the same fields. Optional
 * values are applied only when present. Four reserved connection-property keys are routed into the
 * background verification fields instead of the driver properties. Order of calls matters:
 * setDataSourceConfiguration overwrites driver, URL, credentials, ping settings, init queries and
 * the whole property set, so individual setters meant to win must be called after it. build
 * validates the collected state unless asked not to.
 */
package com.tortenex.server.util.sql;

import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class PoolingDataSourceBuilder
{
	// Query used when verifying connections on return or periodically.
	public static final String BACKGROUND_PING_QUERY = "tortenex.pooling.data.source.background-ping-query";
	// Indicates whether to verify a connection when it is returned to the pool.
	// If set to true, a background ping query must be set.
	public static final String VERIFY_CONNECTIONS_ON_RETURN = "tortenex.pooling.data.source.verify-connections-on-return";
	// Indicates whether to verify connections periodically.
	public static final String VERIFY_CONNECTIONS_PERIODICALLY = "tortenex.pooling.data.source.verify-connections-periodically";
	// Indicates the interval in seconds between periodical connection verification.
	public static final String CONNECTION_VERIFICATION_INTERVAL_SECONDS = "tortenex.pooling.data.source.connection-verification-interval-seconds";

	private final String m_name;
	private String m_driverClass;
	private String m_url;
	private String m_username;
	private String m_password;
	private String m_kerberosLoginContextName;
	private boolean m_refreshTGT;
	private PoolingDataSource.PoolingScheme m_poolingScheme = PoolingDataSource.DEFAULT_POOLING_SCHEME;
	/**
	 * Defaults to 600 (10 * 60); setConnectionTimeout rejects negative values.
	 */
	private long m_connectionTimeout = 10 * 60;
	private int m_loginTimeout = 0;
	private int m_minConnections = 0;
	/**
	 * The default of -1 makes validateConfiguration skip the min/max comparison, since that check
	 * only applies when the maximum is above zero.
	 */
	private int m_maxConnections = -1;
	private boolean m_readOnly = false;
	private boolean m_autoCommit = true;
	private String m_pingCommand;
	private String m_pingQuery;
	private boolean m_mBeanEnabled = false;
	/**
	 * Mutable list owned by the builder: addInitQuery appends to it, while setInitQueries and
	 * setDataSourceConfiguration replace it with a fresh copy.
	 */
	private List<String> m_initQueries = new ArrayList<String>();
	private Properties m_properties = new Properties();

	// Fields from the data source configuration.
	private String m_backgroundPingQuery;
	/**
	 * These verification fields are filled only from reserved connection-property keys in
	 * setDataSourceConfiguration; there are no direct setters for them.
	 */
	private boolean m_verifyConnectionOnReturn = false;
	private boolean m_verifyConnectionsPeriodically = false;
	private int m_connectionVerificationIntervalSeconds = 60;

	private PoolingDataSourceBuilder(final String name)
	{
		m_name = name;
	}
	
	public static PoolingDataSourceBuilder createNew(final String name)
	{
		return new PoolingDataSourceBuilder(name);
	}

	public synchronized PoolingDataSourceBuilder setDriverClass(final String driverClass)
	{
		m_driverClass = driverClass;
		return this;
	}

	public synchronized PoolingDataSourceBuilder setURL(final String url)
	{
		m_url = url;
		return this;
	}

	public synchronized PoolingDataSourceBuilder setUsername(final String username)
	{
		m_username = username;
		return this;
	}

	public synchronized PoolingDataSourceBuilder setPassword(final String password)
	{
		m_password = password;
		return this;
	}
	
	public synchronized PoolingDataSourceBuilder setKerberosLoginContextName(final String kerberosLoginContextName)
	{
		m_kerberosLoginContextName = kerberosLoginContextName;
		return this;
	}
	
	public synchronized PoolingDataSourceBuilder setRefreshTGT(final boolean refreshTGT)
	{
		m_refreshTGT = refreshTGT;
		return this;
	}

	public synchronized PoolingDataSourceBuilder setPoolingScheme(final PoolingDataSource.PoolingScheme poolingScheme)
	{
		// Rejects null so that build never passes a null scheme, overriding the non-null default.
		if(poolingScheme == null)
			throw new IllegalArgumentException("The pooling scheme cannot be null");
		m_poolingScheme = poolingScheme;
		return this;
	}

	public synchronized PoolingDataSourceBuilder setConnectionTimeout(final long connectionTimeout)
	{
		// Zero is accepted; only negative values are refused.
		if(connectionTimeout < 0)
			throw new IllegalArgumentException("The connection timeout cannot be < 0");
		m_connectionTimeout = connectionTimeout;
		return this;
	}

	public synchronized PoolingDataSourceBuilder setLoginTimeout(final int loginTimeout)
	{
		if(loginTimeout < 0)
			throw new IllegalArgumentException("The login timeout cannot be < 0");
		m_loginTimeout = loginTimeout;
		return this;
	}

	public synchronized PoolingDataSourceBuilder setMinConnections(final int minConnections)
	{
		// No range check here; the relation to the maximum is checked only in
		// validateConfiguration, e.g. min 5 with max 3 fails there, while min 5 with max -1
		// passes.
		m_minConnections = minConnections;
		return this;
	}

	public synchronized PoolingDataSourceBuilder setMaxConnections(final int maxConnections)
	{
		m_maxConnections = maxConnections;
		return this;
	}

	public synchronized PoolingDataSourceBuilder setAutoCommit(final boolean autoCommit)
	{
		m_autoCommit = autoCommit;
		return this;
	}

	public synchronized PoolingDataSourceBuilder setReadOnly(final boolean readOnly)
	{
		m_readOnly = readOnly;
		return this;
	}

	public synchronized PoolingDataSourceBuilder setPingCommand(final String pingCommand)
	{
		m_pingCommand = pingCommand;
		return this;
	}

	public synchronized PoolingDataSourceBuilder setPingQuery(final String pingQuery)
	{
		m_pingQuery = pingQuery;
		return this;
	}

	public synchronized PoolingDataSourceBuilder setInitQueries(final List<String> initQueries)
	{
		// Copying detaches the builder from later changes to the caller's list, and null becomes
		// an empty list so addInitQuery can still append.
		m_initQueries = initQueries == null ? new ArrayList<>() : new ArrayList<>(initQueries);
		return this;
	}

	public synchronized PoolingDataSourceBuilder setProperties(final Properties properties)
	{
		// Replaces rather than merges, so properties added earlier with addProperty are discarded.
		m_properties = new Properties();
		if (properties != null)
			m_properties.putAll(properties);
		return this;
	}

	public synchronized PoolingDataSourceBuilder addProperty(final String name, final String value)
	{
		// Properties is a Hashtable, so a null name or value throws NullPointerException.
		m_properties.setProperty(name, value);
		return this;
	}

	public synchronized PoolingDataSourceBuilder addInitQuery(final String initQuery)
	{
		// Null queries are silently skipped rather than stored.
		if(initQuery != null)
			m_initQueries.add(initQuery);
		return this;
	}

	public synchronized PoolingDataSourceBuilder setDataSourceConfiguration(final DataSourceConfiguration config)
	{
		// Driver, URL, username and password are copied even when the config holds null, clearing
		// anything set before.
		this.setDriverClass(config.getDriverClass());
		this.setURL(config.getDatabaseURL());
		this.setUsername(config.getUsername());
		this.setPassword(config.getPassword());
		
		String kerberosLoginContextName = config.getKerberosLoginContextName();
		// An empty or missing name leaves any previously set context name in place.
		if(!StringUtil.isEmpty(kerberosLoginContextName))
			this.setKerberosLoginContextName(kerberosLoginContextName);
		
		Boolean refreshTGT = config.getRefreshTGT();
		if(refreshTGT != null)
			this.setRefreshTGT(refreshTGT);

		String poolingScheme = config.getPoolingScheme();
		if(!StringUtil.isEmpty(poolingScheme))
			this.setPoolingScheme(PoolingDataSource.PoolingScheme.parse(poolingScheme));

		Integer minConnections = config.getMinConnections();
		if(minConnections != null)
			this.setMinConnections(minConnections);

		Integer maxConnections = config.getMaxConnections();
		if(maxConnections != null)
			this.setMaxConnections(maxConnections);

		Long connectionTimeout = config.getConnectionTimeout();
		if(connectionTimeout != null)
			this.setConnectionTimeout(connectionTimeout);

		Integer loginTimeout = config.getLoginTimeout();
		if(loginTimeout != null)
			this.setLoginTimeout(loginTimeout);

		Boolean readOnly = config.getReadOnly();
		if(readOnly != null)
			this.setReadOnly(readOnly);

		Boolean autoCommit = config.getAutoCommit();
		if(autoCommit != null)
			this.setAutoCommit(autoCommit);

		// Ping command and query are copied unconditionally, so a null in the config clears
		// earlier values.
		this.setPingCommand(config.getPingCommand());
		this.setPingQuery(config.getPingQuery());

		this.setInitQueries(config.getInitQueries());

		// Fresh set built from the config; passing it to setProperties at the end drops every
		// property set on the builder before this call.
		final Properties properties = new Properties();
		final List<DataSourceConfiguration.ConnectionProperty> connectionProperties = config.getConnectionProperties();
		if(connectionProperties != null)
		{
			for(DataSourceConfiguration.ConnectionProperty cp:connectionProperties)
			{
				// The four reserved keys are consumed here and never reach the driver properties.
				// A key absent from the config leaves its field at whatever it held before,
				// because the fields are not reset.
				if (BACKGROUND_PING_QUERY.equals(cp.getKey()))
				{
					m_backgroundPingQuery = cp.getValue();
				}
				else if (VERIFY_CONNECTIONS_ON_RETURN.equals(cp.getKey()))
				{
					// Boolean.parseBoolean yields true only for "true" in any case; any other
					// value, including null, gives false.
					m_verifyConnectionOnReturn = Boolean.parseBoolean(cp.getValue());
				}
				else if (VERIFY_CONNECTIONS_PERIODICALLY.equals(cp.getKey()))
				{
					m_verifyConnectionsPeriodically = Boolean.parseBoolean(cp.getValue());
				}
				else if (CONNECTION_VERIFICATION_INTERVAL_SECONDS.equals(cp.getKey()))
				{
					// A non-numeric value throws NumberFormatException out of this method, after
					// the earlier fields have already been applied.
					m_connectionVerificationIntervalSeconds = Integer.parseInt(cp.getValue());
				}
				else
				{
					// Every non-reserved key is passed through; a null key or value makes
					// Properties throw NullPointerException.
					properties.setProperty(cp.getKey(), cp.getValue());
				}
			}
		}
		this.setProperties(properties);

		return this;
	}

	public synchronized PoolingDataSourceBuilder setMBeanEnabled(boolean enabled)
	{
		m_mBeanEnabled = enabled;
		return this;
	}

	public synchronized PoolingDataSource build()
	{
		// The no-argument form always validates.
		return build(true);
	}

	public synchronized PoolingDataSource build(boolean validate)
	{
		// Passing false skips every check, so an instance with no driver or URL can still be
		// built.
		if(validate)
			validateConfiguration();
		return new PoolingDataSource(m_name,
									 m_driverClass,
									 m_url,
									 m_username,
									 m_password,
									 m_poolingScheme,
									 m_connectionTimeout,
									 m_loginTimeout,
									 m_minConnections,
									 m_maxConnections,
									 m_readOnly,
									 m_autoCommit,
									 m_pingCommand,
									 m_pingQuery,
									 m_initQueries,
									 m_properties,
									 m_kerberosLoginContextName,
									 m_refreshTGT,
									 m_mBeanEnabled,
									 m_backgroundPingQuery,
									 m_verifyConnectionOnReturn,
									 m_verifyConnectionsPeriodically,
									 m_connectionVerificationIntervalSeconds);
	}

	/**
	 * Checks run in order and throw IllegalStateException on the first failure. A username without
	 * a password fails, while a password without a username passes. Either verification flag
	 * requires a non-empty background ping query.
	 */
	private void validateConfiguration()
	{
		// Driver class
		if(StringUtil.isEmpty(m_driverClass))
			throw new IllegalStateException("Illegal configuration: empty driver class");

		// URL
		if(StringUtil.isEmpty(m_url))
			throw new IllegalStateException("Illegal configuration: empty URL");
		
		// Min - max
		if((m_maxConnections > 0) && (m_minConnections > m_maxConnections))
			throw new IllegalStateException("Illegal configuration: minConnections > maxConnections");

		// Username - password
		if(!StringUtil.isEmpty(m_username) && StringUtil.isEmpty(m_password))
			throw new IllegalStateException("Illegal configuration: empty password");

		// Background ping
		if (m_verifyConnectionOnReturn || m_verifyConnectionsPeriodically)
		{
			if (StringUtil.isEmpty(m_backgroundPingQuery))
				throw new IllegalStateException("Illegal configuration: the background ping query cannot be empty when connections are set to be verified periodically or on return");
		}
	}
}
