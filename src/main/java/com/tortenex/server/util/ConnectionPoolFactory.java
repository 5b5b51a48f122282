/*
 * Builds a JDBC DataSource from a ConnectionPoolProperties and closes it again. The connection
 * property CONNECTION_POOL_FACTORY_DATA_SOURCE selects between a pooling source and a Kerberos
 * source. createConnectionPoolLazy only constructs and configures the source, while
 * createConnectionPool also starts it (init for pooling, open for Kerberos), so callers that need
 * a working pool must use the latter. Factory-specific keys in the connection properties configure
 * the source itself and are stripped by getJDBCProperties before the rest is handed to the driver.
 * closeConnectionPool is the matching teardown for whichever kind was built.
 */
package com.tortenex.server.util;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.sql.KerberosDataSource;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.server.util.sql.PoolingDataSourceBuilder;

import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;

/**
 * Creates and closes the data sources used for database connections.
 * <p/>
 * The Kerberos data source is specified by adding a connection property <code>tortenex.connection.pool.factory.data.source=kerberos.data.source</code>.
 * When the Kerberos data source is used the connection properties <code>tortenex.kerberos.login.context</code> and
 * <code>tortenex.kerberos.gsscredential.property</code> name the Kerberos login context and the GSS credential
 * property respectively.
 */
public class ConnectionPoolFactory {
	/**
	 * The name of a connection property that should specify the implementation of the
	 * {@link javax.sql.DataSource DataSource} interface that is used.
	 * Allowed values are
	 * <ul>
	 *   <li><code>pooling.data.source</code></li>
	 *   <li><code>kerberos.data.source</code></li>
	 * </ul>
	 * Default value is <code>pooling.data.source</code>.
	 *
	 * @see ConnectionPoolFactory#POOLING_DATA_SOURCE
	 * @see ConnectionPoolFactory#KERBEROS_DATA_SOURCE
	 */
	public static final String CONNECTION_POOL_FACTORY_DATA_SOURCE = "tortenex.connection.pool.factory.data.source";

	/**
	 * The name of the pooling {@link javax.sql.DataSource DataSource}. This is the default implementation.
	 * This value should be specified for the property {@link ConnectionPoolFactory#CONNECTION_POOL_FACTORY_DATA_SOURCE}.
	 */
	public static final String POOLING_DATA_SOURCE = "pooling.data.source";

	/**
	 * The name of {@link javax.sql.DataSource DataSource} supporting Kerberos login.
	 * This value should be specified for the property {@link ConnectionPoolFactory#CONNECTION_POOL_FACTORY_DATA_SOURCE}.
	 */
	public static final String KERBEROS_DATA_SOURCE = "kerberos.data.source";

	/**
	 * A no longer supported data source; the pooling data source is used instead.
	 */
	private static final String INIT_COMMANDS_DATA_SOURCE = "init.commands.data.source";

	/**
	 * The name of the connection property that should refer to the Kerberos login context.
	 */
	public static final String KERBEROS_LOGIN_CONTEXT_NAME = "tortenex.kerberos.login.context";

	/**
	 * A clue on whether a TGT refresh is necessary before a connection is created
	 */
	public static final String KERBEROS_REFRESH_TGT = "tortenex.kerberos.refresh.tgt";

	/**
	 * The name of the property that should be used as GSSCredential key.
	 */
	public static final String KERBEROS_GSSCREDENTIAL_PROPERTY = "tortenex.kerberos.gsscredential.property";

	/**
	 * Keys read only by createPoolingDataSource, for the pooling scheme and the two timeouts; like
	 * the other factory keys they are removed before properties reach the JDBC driver.
	 */
	public static final String POOLING_DATA_SOURCE_SCHEME = "tortenex.pooling.data.source.scheme";
	public static final String POOLING_DATA_SOURCE_CONNECTION_TIMEOUT = "tortenex.pooling.data.source.connection.timeout";
	public static final String POOLING_DATA_SOURCE_LOGIN_TIMEOUT = "tortenex.pooling.data.source.login.timeout";

	/**
	 * The class name serves both as the logger name and as the class argument of the
	 * entering/exiting trace calls.
	 */
	private static final String CLASS = ConnectionPoolFactory.class.getName();
	private static final Logger s_log = LogManager.getLogger(CLASS);

	/**
	 * Only static members exist, so the class is never instantiated.
	 */
	private ConnectionPoolFactory() {}

	/**
	 * Delegates construction to createConnectionPoolLazy, then starts the result according to its
	 * runtime type. If props is null the lazy call returns null, neither instanceof branch
	 * matches, and null is returned without an exception.
	 */
	public static DataSource createConnectionPool(ConnectionPoolProperties props) {
		LogManager.entering(s_log, CLASS, "createConnectionPool");
		DataSource dataSource = createConnectionPoolLazy(props);

		try {
			if(dataSource instanceof PoolingDataSource) {
				((PoolingDataSource) dataSource).init();
			} else if(dataSource instanceof KerberosDataSource) {
				((KerberosDataSource) dataSource).open();
			}
		} catch(SQLException ex) {
			// Wraps the start failure with the pool name; props is non-null here, because a null
			// props yields a null source and nothing is started.
			throw new ConnectionPoolException(
					"Error initializing data source with name '" + props.getName() + "': " + ex.getMessage(), ex);
		}

		LogManager.exiting(s_log, CLASS, "createConnectionPool");
		return dataSource;
	}


	/**
	 * Returns a configured but unstarted source, or null when props is null. A missing property
	 * map or a missing type key both select the pooling source. The type match is exact and
	 * case-sensitive, so "Kerberos.data.source" is rejected as unknown.
	 */
	public static DataSource createConnectionPoolLazy(ConnectionPoolProperties props) {
		LogManager.entering(s_log, CLASS, "createConnectionPoolLazy");

		if(props == null) {
			s_log.warn("Error creating data source: no configuration provided");
			return null;
		}

		DataSource dataSource = null;
		Properties connectionProperties = props.getConnectionProperties();

		try {
			String type = connectionProperties != null ? connectionProperties.getProperty(CONNECTION_POOL_FACTORY_DATA_SOURCE) : null;
			if(type == null || POOLING_DATA_SOURCE.equals(type)) {
				dataSource = createPoolingDataSource(props);
			} else if(KERBEROS_DATA_SOURCE.equals(type)) {
				// Reachable only when the type key was read from a non-null map, which
				// createKerberosDataSource relies on when it dereferences that map.
				dataSource = createKerberosDataSource(props);
			} else if(INIT_COMMANDS_DATA_SOURCE.equals(type)) {
				// no longer supported, fall back to the pooling data source
				s_log.warn("'" + INIT_COMMANDS_DATA_SOURCE + "' is no longer a supported value for the '" +  CONNECTION_POOL_FACTORY_DATA_SOURCE + "' connection property. " +
				"Falling back to the default value '" + POOLING_DATA_SOURCE + "'.");
				// The retired value still works, but it only gets the plain pooling source plus a
				// warning.
				dataSource = createPoolingDataSource(props);
			} else {
				// This exception is unchecked, since the method declares no throws, so it passes
				// straight through the SQLException handler below.
				throw new ConnectionPoolException("Unknown data source specified: " + type);
			}
		} catch(SQLException e) {
			// Construction failures (SQLException) surface to callers as the same unchecked
			// ConnectionPoolException type.
			throw new ConnectionPoolException(e);
		}

		LogManager.exiting(s_log, CLASS, "createConnectionPoolLazy");
		return dataSource;
	}

	/**
	 * Null is ignored. Any other DataSource implementation only gets an error logged and is left
	 * as it was. SQLExceptions are logged, not rethrown, so the caller cannot tell whether closing
	 * worked.
	 */
	public static void closeConnectionPool(DataSource dataSource) {
		if(dataSource == null) return;

		try {
			if(dataSource instanceof PoolingDataSource) {
				((PoolingDataSource) dataSource).destroy();
			} else if(dataSource instanceof KerberosDataSource) {
				((KerberosDataSource) dataSource).close();
			} else {
				s_log.error("Unknown datasource: " + dataSource.getClass());
			}
		} catch(SQLException ex) {
			s_log.error("Unable to close connection pool", ex);
		}
	}

	/**
	 * Maps the properties onto a PoolingDataSourceBuilder. Username and password are passed even
	 * when empty; the ping query is passed only when non-empty. Non-factory connection properties
	 * are added one by one as driver properties, and the factory keys then set the scheme,
	 * timeouts and Kerberos options.
	 */
	private static PoolingDataSource createPoolingDataSource(ConnectionPoolProperties props) throws SQLException {
		// create connection pool
		String name = props.getName();
		s_log.debug("Creating PoolingDataSource with name '" + name + "'");

		String driverClass = props.getJdbcDriverClass();
		s_log.trace("Using driver class: " + driverClass);

		String url = props.getConnectionURL();
		s_log.trace("Using database server URL: " + url);

		String username = props.getUserName();
		if(!StringUtil.isEmpty(username)) {
			s_log.trace("Connecting with username: " + username);
		}

		String password = props.getPassword();
		if(!StringUtil.isEmpty(password)) {
			s_log.trace("Setting password (not displayed)");
		}

		// Only logs; empty credentials are still handed to the builder above.
		if(StringUtil.isEmpty(username) && StringUtil.isEmpty(password)) {
			s_log.trace("Connecting anonymously");
		}

		PoolingDataSourceBuilder builder = PoolingDataSourceBuilder.createNew(name);
		builder.setDriverClass(driverClass);
		builder.setURL(url);
		builder.setUsername(username);
		builder.setPassword(password);
		builder.setMinConnections(props.getMinPoolSize());
		builder.setMaxConnections(props.getMaxPoolSize());
		builder.setAutoCommit(props.getAutoCommit());

		String pingCommand = props.getPingCommand();
		if(!StringUtil.isEmpty(pingCommand)) {
			builder.setPingQuery(pingCommand);
		}

		// getInitCommands returns a fresh list that is never null, so the builder never shares the
		// list stored in props.
		builder.setInitQueries(props.getInitCommands());

		Properties connectionProperties = props.getConnectionProperties();

		dumpConnectionProperties(connectionProperties);

		// add other connection properties
		if(connectionProperties != null) {
			// Works on a clone, so removing the factory keys leaves the caller's map unchanged.
			Properties jdbcProperties = getJDBCProperties(connectionProperties);
			Set<String> names = jdbcProperties.stringPropertyNames();

			for(String key : names) {
				String value = jdbcProperties.getProperty(key);
				builder.addProperty(key, value);
			}
		}

		// connectionProperties may be null here; getConnectionProperty then yields null, which
		// parsePoolingScheme turns into the default scheme.
		String poolingSchemeName = getConnectionProperty(connectionProperties, POOLING_DATA_SOURCE_SCHEME);
		builder.setPoolingScheme(parsePoolingScheme(poolingSchemeName));

		// Sets the time to wait for a connection.
		int connectionTimeout = parseInt(getConnectionProperty(connectionProperties, POOLING_DATA_SOURCE_CONNECTION_TIMEOUT));
		// parseInt returns -1 when absent and MIN_VALUE when unparseable. So "30" sets 30, a
		// missing key keeps the builder default with a trace, and "abc" keeps the default with a
		// warning. An explicit negative such as "-5" is treated like an absent value.
		if(connectionTimeout >= 0) {
			builder.setConnectionTimeout(connectionTimeout);
		} else if(connectionTimeout == Integer.MIN_VALUE) {
			s_log.warn("Error parsing " + POOLING_DATA_SOURCE_CONNECTION_TIMEOUT + " connection property for data source " + name + " (ignored)");
		} else {
			s_log.trace("Using default connection timeout for data source " + name);
		}

		// Sets the login timeout used when opening a new connection.
		int loginTimeout = parseInt(getConnectionProperty(connectionProperties, POOLING_DATA_SOURCE_LOGIN_TIMEOUT));
		// The same three-way handling as the connection timeout, applied to the login timeout.
		if(loginTimeout >= 0) {
			builder.setLoginTimeout(loginTimeout);
		} else if(loginTimeout == Integer.MIN_VALUE) {
			s_log.warn("Error parsing " + POOLING_DATA_SOURCE_LOGIN_TIMEOUT + " connection property for data source " + name + " (ignored)");
		} else {
			s_log.trace("Using default login timeout for data source " + name);
		}

		// The login context name is passed to the pooling builder too, and may be null when the
		// key is absent.
		String kerberosLoginContextName = getConnectionProperty(connectionProperties, KERBEROS_LOGIN_CONTEXT_NAME);
		s_log.trace("Using Kerberos login context name " + kerberosLoginContextName + " for data source " + name);
		builder.setKerberosLoginContextName(kerberosLoginContextName);

		boolean refreshTGT = parseBoolean(getConnectionProperty(connectionProperties, KERBEROS_REFRESH_TGT));
		if(refreshTGT) {
			s_log.trace("Setting refresh TGT to " + refreshTGT + " for data source " + name);
		}
		// The flag is set even when false, which covers the case where the key is absent.
		builder.setRefreshTGT(refreshTGT);

		// MBean support is switched on for every pooling source this factory builds.
		builder.setMBeanEnabled(true);
		return builder.build();
	}

	/**
	 * A null or empty value gives the default. Otherwise the value is trimmed and parsed, and a
	 * parse failure also gives the default. That failure is logged only at debug level, so a
	 * misspelled scheme passes silently at higher log levels.
	 */
	private static PoolingDataSource.PoolingScheme parsePoolingScheme(String poolingScheme) {
		if(StringUtil.isEmpty(poolingScheme)) {
			s_log.debug("Pooling scheme not specified, defaulting to '" + PoolingDataSource.DEFAULT_POOLING_SCHEME + "'");
			return PoolingDataSource.DEFAULT_POOLING_SCHEME;
		}
		try {
			return PoolingDataSource.PoolingScheme.parse(poolingScheme.trim());
		} catch(IllegalArgumentException e) {
			s_log.debug("Invalid pooling scheme '" + poolingScheme + "', defaulting to '" + PoolingDataSource.DEFAULT_POOLING_SCHEME + "'", e);
			return PoolingDataSource.DEFAULT_POOLING_SCHEME;
		}
	}

	/**
	 * A missing value gives -1, a non-integer gives Integer.MIN_VALUE, and anything else gives the
	 * trimmed parsed number; e.g. " 15 " gives 15. Callers tell these three cases apart by those
	 * sentinels.
	 */
	private static int parseInt(String value) {
		if(StringUtil.isEmpty(value)) {
			/* If not specified. */
			return -1;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch(NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * Accepts "true", "yes" and "on" in any letter case, and exactly "1". Everything else,
	 * including "false", "2" or a missing key, gives false.
	 */
	private static boolean parseBoolean(String value) {
		if(StringUtil.isEmpty(value)) {
			/* If not specified. */
			return false;
		}
		value = value.trim();
		return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value) || "1".equals(value);
	}

	/**
	 * Builds the source directly rather than through a builder, and applies no pool sizes, scheme
	 * or timeouts. The connection properties are dereferenced without a null check; this is safe
	 * only because the caller reaches here after reading the type key from them.
	 */
	private static KerberosDataSource createKerberosDataSource(ConnectionPoolProperties props) throws SQLException {
		String name = props.getName();
		s_log.debug("Creating KerberosDataSource with name '" + name + "'");

		String driverClass = props.getJdbcDriverClass();
		s_log.trace("Using driver class: " + driverClass);

		String url = props.getConnectionURL();
		s_log.trace("Using database server URL: " + url);

		Properties connectionProperties = props.getConnectionProperties();

		// The login context name is a constructor argument here, whereas the pooling path sets it
		// on the builder.
		String kerberosLoginContextName = connectionProperties.getProperty(KERBEROS_LOGIN_CONTEXT_NAME);
		s_log.trace("Using Kerberos login context name: " + kerberosLoginContextName);
		KerberosDataSource dataSource = new KerberosDataSource(name, driverClass, url, kerberosLoginContextName);

		boolean autoCommit = props.getAutoCommit();
		dataSource.setAutoCommit(autoCommit);
		if(s_log.isTraceEnabled())
			s_log.trace("Auto commit " + (autoCommit ? "enabled" : "disabled"));

		String username = props.getUserName();
		// Unlike the pooling path, username and password are set only when non-empty, so the
		// source's own defaults remain otherwise.
		if(!StringUtil.isEmpty(username)) {
			dataSource.setUsername(username);
			s_log.trace("Connecting with username: " + username);
		}

		String password = props.getPassword();
		if(!StringUtil.isEmpty(password)) {
			dataSource.setPassword(password);
			s_log.trace("Setting password (not displayed)");
		}

		String pingCommand = props.getPingCommand();
		if(!StringUtil.isEmpty(pingCommand)) {
			dataSource.setPingQuery(pingCommand);
		}

		// Receives a copy, so later changes to the stored init commands cannot reach the data
		// source.
		dataSource.setInitQueries(props.getInitCommands());

		String gssCredentialsProperty = connectionProperties.getProperty(KERBEROS_GSSCREDENTIAL_PROPERTY);
		if(!StringUtil.isEmpty(gssCredentialsProperty)) {
			dataSource.setGssCredentialProperty(gssCredentialsProperty);
			s_log.trace("Setting GSS Credential property");
		}

		// add other connection properties
		dumpConnectionProperties(connectionProperties);
		// Only the stripped clone reaches the driver; the Kerberos-specific keys were read from
		// the original map above.
		dataSource.setProperties(getJDBCProperties(connectionProperties));

		return dataSource;
	}

	/**
	 * Shallow-copies the map and removes all seven factory keys; the input must be non-null. This
	 * key list must stay in step with the one that dumpConnectionProperties marks.
	 */
	private static Properties getJDBCProperties(Properties connectionProperties) {
		Properties jdbcProperties = (Properties) connectionProperties.clone();
		jdbcProperties.remove(CONNECTION_POOL_FACTORY_DATA_SOURCE);
		jdbcProperties.remove(KERBEROS_LOGIN_CONTEXT_NAME);
		jdbcProperties.remove(KERBEROS_REFRESH_TGT);
		jdbcProperties.remove(KERBEROS_GSSCREDENTIAL_PROPERTY);
		jdbcProperties.remove(POOLING_DATA_SOURCE_SCHEME);
		jdbcProperties.remove(POOLING_DATA_SOURCE_CONNECTION_TIMEOUT);
		jdbcProperties.remove(POOLING_DATA_SOURCE_LOGIN_TIMEOUT);
		return jdbcProperties;
	}

	/**
	 * A null-safe lookup, so the pooling path works even without any connection properties.
	 */
	private static String getConnectionProperty(Properties props, String property) {
		return props != null ? props.getProperty(property) : null;
	}

	private static void dumpConnectionProperties(Properties props) {
		// Returns early so that the property set is not walked when debug logging is off.
		if(!s_log.isDebugEnabled()) {
			return;
		}

		if(props == null) {
			s_log.debug("Connection properties: empty");
			return;
		}

		Set<String> names = props.stringPropertyNames();

		for(String key : names) {
			String value = props.getProperty(key);
			String msg;
			// Masks the value only for a key named "password" in any letter case; all other keys
			// are logged with their values.
			if(key.equalsIgnoreCase("password")) {
				msg = "Connection property: key=" + key + ", value=[NOT SHOWN]";
			} else {
				msg = "Connection property: key=" + key + ", value=" + value;
			}

			// mark tortenex connection/kerberos properties
			// that will not be forwarded to the JDBC driver
			if(key.equals(CONNECTION_POOL_FACTORY_DATA_SOURCE) || key.equals(KERBEROS_LOGIN_CONTEXT_NAME) || key.equals(KERBEROS_REFRESH_TGT) || key.equals(KERBEROS_GSSCREDENTIAL_PROPERTY) ||
					key.equals(POOLING_DATA_SOURCE_SCHEME) || key.equals(POOLING_DATA_SOURCE_CONNECTION_TIMEOUT) || key.equals(POOLING_DATA_SOURCE_LOGIN_TIMEOUT)) {
				// Marks the same seven keys that getJDBCProperties removes, so the log shows which
				// settings stay with the factory.
				msg += " (will not be forwarded to JDBC driver)";
			}

			s_log.debug(msg);
		}
	}
}
