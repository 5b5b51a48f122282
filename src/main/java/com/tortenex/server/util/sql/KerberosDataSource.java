/*
 * Supplies JDBC connections to a database that authenticates with Kerberos, running the driver's
 * connect call inside a JAAS Subject. That Subject is either logged in with a user name and
 * password or built from a delegated GSS name and credential. Both getConnection paths first ask
 * the idle-connection cache for a live connection keyed by user name and password. Otherwise they
 * log in, connect, apply auto-commit and read-only, and run the init queries. Results are wrapped
 * in PooledConnection objects that hold this data source, and returnConnection pushes their
 * underlying connections back into the cache that open() creates and close() destroys.
 */
package com.tortenex.server.util.sql;

import com.tortenex.logging.LogManager;
import com.tortenex.server.WebApplicationContext;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.jaas.util.AutoCallbackHandler;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;
import com.sun.security.jgss.GSSUtil;

import java.io.PrintWriter;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSName;

/**
 * DataSource that opens JDBC connections inside a Kerberos-authenticated Subject and caches idle
 * connections per user name and password. open() must run before any getConnection call or
 * returnConnection, because both use the idle-connection cache that open() creates.
 */
public class KerberosDataSource implements DataSource, ConnectionPool {
	private final static String CLASS = KerberosDataSource.class.getName();

	private static final Logger s_log = LogManager.getLogger(CLASS);

	private String m_name;
	private String m_driverClass;
	private String m_url;
	private String m_kerberosLoginContextName;
	private String m_username;
	private String m_password;
	private boolean m_readOnly = false;
	private boolean m_autoCommit = true;
	private boolean m_closed = true;
	/**
	 * Guards creation and destruction of m_idleConnections in open and close; m_closed is guarded
	 * separately by the instance monitor through the synchronized isActive and setClosed.
	 */
	private Object m_syncLock = new Object();
	private int m_loginTimeout = 0;
	/**
	 * When set, isConnectionAlive runs this on each cached connection before reuse; a failure
	 * marks the connection stale.
	 */
	private String m_pingCommand = null;
	private String m_pingQuery = null;
	/**
	 * Run in order on every newly created connection only; connections taken from the cache skip
	 * them.
	 */
	private ArrayList<String> m_initQueries = new ArrayList<String>();
	private Driver m_driver;
	/**
	 * Base driver properties; each connect works on a clone, so per-connection entries such as a
	 * delegated credential are not added to this shared set.
	 */
	private Properties m_properties = new Properties();
	private KerberosConnectionCache m_idleConnections;
	/**
	 * Passed to the cache constructor when open() runs.
	 */
	private int m_connectionTimeoutSeconds = 60;
	/**
	 * JAAS configuration for the service account used under constrained delegation; read once at
	 * construction.
	 */
	private final String m_serviceLoginContextName;
	/**
	 * Driver property name that receives the user's GSSCredential under constrained delegation;
	 * when null the credential is added to the service subject instead.
	 */
	private String m_gssCredentialProperty = null;

	/**
	 * Needs a current WebApplicationContext holding a configurationProperties bean; a failure
	 * reading the login-context property becomes an SQLException. The driver is loaded here, which
	 * isActive later relies on.
	 */
	public KerberosDataSource(String name, String driverClass, String url, String kerberosLoginContextName) throws SQLException {
		m_name = name;
		m_driverClass = driverClass;
		m_url = url;
		m_kerberosLoginContextName = kerberosLoginContextName;
		var configProps = (ConfigurationProperties) WebApplicationContext.getCurrent().getSpringBean("configurationProperties");
		try {
			m_serviceLoginContextName = configProps.getString("security.kerberos.login-context");
		} catch (ConfigurationException e) {
			throw new SQLException("Unable to read security.kerberos.login-context", e);
		}
		m_driver = DriverWrapper.createDriver(m_driverClass);
	}

	/**
	 * A second call throws IllegalStateException because the cache is checked under m_syncLock;
	 * close keeps the destroyed cache in the field, so a closed source also cannot be reopened.
	 */
	public void open() throws SQLException {
		if (s_log.isDebugEnabled()) {
			s_log.debug("Initializing data source " + toString());
		}
		synchronized (m_syncLock) {
			if (m_idleConnections != null) {
				throw new IllegalStateException("Data source is already opened");
			}
			m_idleConnections = new KerberosConnectionCache(m_name, m_connectionTimeoutSeconds);
			setClosed(false);
		}
		s_log.debug("Opened data source " + toString());
	}

	/**
	 * Marks the source closed before destroying the cache, so isActive already reports false while
	 * destroy runs; a second close throws IllegalStateException.
	 */
	public void close() throws SQLException {
		if (!isActive()) {
			throw new IllegalStateException("Data source is already closed or never opened");
		}
		setClosed(true);
		if (s_log.isTraceEnabled()) {
			s_log.trace("Destroying data source '" + toString() + "'");
		}
		synchronized (m_syncLock) {
			m_idleConnections.destroy();
		}
		if (s_log.isTraceEnabled()) {
			s_log.trace("Closed data source " + toString());
		}
	}

	public void destroy() throws SQLException {
		close();
	}

	/**
	 * Synchronized on the instance rather than m_syncLock, so state checks do not wait on cache
	 * creation or destruction.
	 */
	private synchronized boolean isActive() {
		return m_driver != null && !m_closed;
	}

	private synchronized void setClosed(boolean closed) {
		m_closed = closed;
	}

	@Override
	public String getName() {
		return m_name;
	}

	public String getDriverClass() {
		return m_driverClass;
	}

	public String getUrl() {
		return m_url;
	}

	/**
	 * Stores the caller's object by reference; later changes to it show up in connections created
	 * afterwards.
	 */
	public void setProperties(Properties properties) {
		m_properties = properties;
	}

	public String getUsername() {
		return m_username;
	}

	public void setUsername(String username) {
		this.m_username = username;
	}

	public String getPassword() {
		return m_password;
	}

	public void setPassword(String password) {
		this.m_password = password;
	}

	public boolean getAutoCommit() {
		return m_autoCommit;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.m_autoCommit = autoCommit;
	}

	public boolean getReadOnly() {
		return m_readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.m_readOnly = readOnly;
	}

	public String getPingCommand() {
		return m_pingCommand;
	}

	public void setPingCommand(String pingCommand) {
		m_pingCommand = pingCommand;
	}

	public String getPingQuery() {
		return m_pingQuery;
	}

	public void setPingQuery(String pingQuery) {
		m_pingQuery = pingQuery;
	}

	/**
	 * Returns an array copy, so callers cannot change the list used by runInitQueries.
	 */
	public String[] getInitQueries() {
		return m_initQueries.toArray(new String[m_initQueries.size()]);
	}

	/**
	 * Replaces all existing queries, whereas addInitQuery appends one and ignores null.
	 */
	public void setInitQueries(List<String> initQueries) {
		m_initQueries.clear();
		m_initQueries.addAll(initQueries);
	}

	public void addInitQuery(String initQuery) {
		if (initQuery != null) {
			m_initQueries.add(initQuery);
		}
	}

	public void setGssCredentialProperty(String property) {
		m_gssCredentialProperty = property;
	}

	@Override
	public int getLoginTimeout() {
		return m_loginTimeout;
	}

	@Override
	public void setLoginTimeout(int seconds) {
		if (seconds < 0) {
			throw new IllegalArgumentException("The login timeout may not be negative");
		}
		m_loginTimeout = seconds;
	}

	@Override
	public PrintWriter getLogWriter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLogWriter(PrintWriter out) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// True exactly when unwrap would succeed, since both test this object against the given
		// type.
		return iface.isInstance(this);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		try {
			return iface.cast(this);
		}
		catch (ClassCastException e) {
			throw new SQLException("Error unwrapping", e);
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		return getConnection(m_username, m_password);
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		Connection connection = getCachedConnection(username, password);
		if (connection != null) {
			return connection;
		}
		s_log.debug("Creating a new connection for user " + username + " using supplied username and password");
		connection = createConnection(username, password);
		// The raw connection is not yet wrapped, so it must be closed here if an init query fails
		// or it would stay open.
		try {
			runInitQueries(connection);
		}
		catch (SQLException e) {
			ConnectionUtil.close(connection, null, null);
			throw e;
		}
		// The password is stored on the wrapper so returnConnection can cache the connection under
		// the same user and password that getCachedConnection looks up.
		var pc = new PooledConnection(this, connection);
		pc.setUserName(username);
		pc.setPassword(password);
		return pc;
	}

	private Connection createConnection(String username, String password) throws SQLException {
		var subject = getSubjectWithTGT(username, password);
		return createConnection(subject);
	}

	public Connection getConnection(GSSName gssName, GSSCredential gssCredential) throws SQLException {
		var username = getUsername(gssName);
		Connection connection = getCachedConnection(username, null);
		if (connection != null) {
			return connection;
		}
		var subject = GSSUtil.createSubject(gssName, gssCredential);
		// Cloned so the credential property added below applies only to this connection.
		var props = (Properties) m_properties.clone();
		// No KerberosTicket in the subject means no forwarded TGT, so the connection is opened as
		// the service account and carries the user's credential either as a driver property or as
		// a private credential of the service subject.
		if (CollectionUtil.isEmpty(subject.getPrivateCredentials(KerberosTicket.class))) {
			s_log.debug("No Kerberos ticket found in the subject's private credentials. Assuming constrained delegation.");
			subject = loginServiceSubject();
			if (m_gssCredentialProperty != null) {
				s_log.debug("Setting user credentials as connection property '{}'", m_gssCredentialProperty);
				props.put(m_gssCredentialProperty, gssCredential);
			}
			else {
				subject.getPrivateCredentials().add(gssCredential);
			}
		}
		s_log.debug("Creating a new connection for user " + username + " using delegated credentials");
		connection = createConnection(subject, props);
		try {
			runInitQueries(connection);
		}
		catch (SQLException e) {
			ConnectionUtil.close(connection, null, null);
			throw e;
		}
		var pc = new PooledConnection(this, connection);
		// No password is set here, matching the null-password lookup at the top of this method.
		pc.setUserName(username);
		return pc;
	}

	/**
	 * Logs in with the service login context and no callback handler, so credentials must come
	 * from that JAAS configuration; a new LoginContext and login run on every call.
	 */
	private Subject loginServiceSubject() throws SQLException {
		if (StringUtil.isEmpty(m_serviceLoginContextName)) {
			var msg = "Failure aquiring a Kerberos TGT for the service account, no JAAS application configuration is configured";
			s_log.error(msg);
			throw new SQLException(msg);
		}

		LoginContext loginContext;
		try {
			loginContext = new LoginContext(m_serviceLoginContextName);
			loginContext.login();
		}
		catch (LoginException e) {
			var msg = "Failure acquiring a Kerberos TGT for the service account using JAAS application configuration "
					+ m_serviceLoginContextName;
			s_log.error(msg, e);
			throw new SQLException(msg, e);
		}
		return loginContext.getSubject();
	}

	/**
	 * Text after the first '@' is dropped; a name without '@' is returned whole.
	 */
	private String getUsername(GSSName gssName) {
		var kerberosName = gssName.toString();
		var index = kerberosName.indexOf('@');
		if (index >= 0) {
			return kerberosName.substring(0, index);
		}
		return kerberosName;
	}

	/**
	 * Clones the base properties so the driver never receives the shared set itself.
	 */
	private Connection createConnection(Subject subject) throws SQLException {
		var props = (Properties) m_properties.clone();
		return createConnection(subject, props);
	}

	/**
	 * Subject.doAs makes the subject's Kerberos credentials available to the driver during
	 * connect. An SQLException from the driver is rethrown unchanged; any other cause is wrapped.
	 * Auto-commit and read-only are applied afterwards, so each new connection starts with this
	 * source's settings.
	 */
	private Connection createConnection(Subject subject, Properties props) throws SQLException {
		Connection connection;
		try {
			connection = Subject.doAs(subject, (PrivilegedExceptionAction<Connection>) () -> m_driver.connect(m_url, props));
		}
		catch (PrivilegedActionException e) {
			var cause = e.getCause();
			if (cause instanceof SQLException) {
				throw (SQLException) cause;
			}
			throw new SQLException("Error creating Kerberos connection to database", cause);
		}
		connection.setAutoCommit(m_autoCommit);
		setReadOnlyIfSupported(connection);
		return connection;
	}

	// Drivers that reject the read-only setting only get a debug log entry.
	private void setReadOnlyIfSupported(Connection connection) {
		try {
			connection.setReadOnly(m_readOnly);
		}
		catch (SQLException e) {
			if (s_log.isDebugEnabled()) {
				s_log.debug("Could not set readonly property for connection: " + m_url + " : " + e.getMessage());
			}

		}
	}

	/**
	 * With a user name or password, AutoCallbackHandler supplies them to the login modules; with
	 * both empty, the context relies on its JAAS configuration alone. A fresh login runs for each
	 * new connection, so tickets are not shared between connections.
	 */
	private Subject getSubjectWithTGT(String username, String password) throws SQLException {
		if (StringUtil.isEmpty(m_kerberosLoginContextName)) {
			var msg = "Failure acquiring a Kerberos TGT, no JAAS application configuration is configured";
			s_log.error(msg);
			throw new SQLException(msg);
		}

		LoginContext loginContext;
		try {
			if (!StringUtil.isEmpty(username) || !StringUtil.isEmpty(password)) {
				var callbackHandler = new AutoCallbackHandler(username, password);
				loginContext = new LoginContext(m_kerberosLoginContextName, callbackHandler);
			}
			else {
				loginContext = new LoginContext(m_kerberosLoginContextName);
			}
			loginContext.login();
			s_log.trace("Successfully acquired a Kerberos TGT");
		}
		catch (LoginException e) {
			var msg = "Failure acquiring a Kerberos TGT using JAAS application configuration " + m_kerberosLoginContextName;
			s_log.error(msg, e);
			throw new SQLException(msg, e);
		}
		return loginContext.getSubject();
	}

	/**
	 * Alive means not closed and, whichever of ping command and ping query are set, both run
	 * without error; with neither set only isClosed is checked. Any exception yields false instead
	 * of propagating.
	 */
	private boolean isConnectionAlive(Connection connection) {
		try {
			if (connection.isClosed()) {
				s_log.debug("Stale connection: the connection is closed");
				return false;
			}
		}
		catch (Exception e) {
			var msg = "Stale connection: failure checking the connection";
			s_log.debug(msg, e);
			return false;
		}

		if (m_pingCommand != null) {
			Statement stmt = null;
			try {
				stmt = connection.createStatement();
				stmt.execute(m_pingCommand);
			}
			catch (Exception e) {
				s_log.debug("Stale connection: failure executing the ping command", e);
				return false;
			}
			finally {
				ConnectionUtil.close(null, stmt, null);
			}
		}

		if (m_pingQuery != null) {
			ResultSet rs = null;
			Statement stmt = null;
			try {
				stmt = connection.createStatement();
				stmt.execute(m_pingQuery);
				rs = stmt.executeQuery(m_pingQuery);
			}
			catch (Exception e) {
				s_log.debug("Stale connection: failure executing the ping query", e);
				return false;
			}
			finally {
				ConnectionUtil.close(null, stmt, rs);
			}
			return true;
		}

		return true;
	}

	/**
	 * With no init queries the connection is left untouched.
	 */
	private void runInitQueries(Connection connection) throws SQLException {
		if (m_initQueries.size() == 0) {
			return;
		}

		// Auto-commit is forced on while the queries run, and the saved value is restored in the
		// finally block even when a query fails.
		var autoCommitSaved = connection.getAutoCommit();
		try {
			connection.setAutoCommit(true);
			for (String command : m_initQueries) {
				if (s_log.isDebugEnabled()) {
					s_log.debug("Running init command: '" + command + "' for connection from data source " + m_name);
				}

				// Each statement and result set is closed after its query, and close errors are
				// only logged; a failing query ends the loop and reaches getConnection, which
				// closes the connection.
				Statement st = connection.createStatement();
				ResultSet rs = null;
				try {
					rs = st.executeQuery(command);
				}
				finally {
					if (rs != null) {
						try {
							rs.close();
						}
						catch (SQLException e) {
							s_log.debug("Error closing result set", e);
						}
					}
					try {
						st.close();
					}
					catch (SQLException e) {
						s_log.debug("Error closing statement", e);
					}
				}
			}
		}
		finally {
			connection.setAutoCommit(autoCommitSaved);
		}
	}

	@Override
	public void returnConnection(PooledConnection pooledConnection) {
		var username = pooledConnection.getUserName();
		pooledConnection.restoreProperties();
		var connection = pooledConnection.detachConnection();
		if (username == null || username.trim().length() == 0) {
			s_log.debug("Closing connection without associated user");
			ConnectionUtil.close(connection, null, null);
			return;
		}
		m_idleConnections.push(connection, username, pooledConnection.getPassword());
		if (s_log.isTraceEnabled()) {
			s_log.trace("Returned connection to the pool of idle connections: " + toString());
		}
	}

	/**
	 * Pops cached connections for this user and password until a live one is found, closing each
	 * stale one on the way. Returns null when the user has none left that were opened with this
	 * password. Delegated connections are cached with a null password.
	 */
	private PooledConnection getCachedConnection(String username, String password) {
		var connection = m_idleConnections.pop(username, password);
		while (connection != null) {
			if (isConnectionAlive(connection)) {
				// A new wrapper is made for each reuse, carrying the lookup user and password so
				// returnConnection caches it under the same pair.
				var pc = new PooledConnection(this, connection);
				pc.setUserName(username);
				pc.setPassword(password);
				s_log.debug("Retrieved a living cached connection for user " + username);
				return pc;
			}
			s_log.debug("Discarding a stale cached connection for user " + username);
			ConnectionUtil.close(connection, null, null);
			connection = m_idleConnections.pop(username, password);
		}
		s_log.debug("Found no cached connections for user " + username);
		return null;
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

}
