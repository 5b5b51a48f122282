/*
 * Drives the pool against an in-memory HSQLDB database. setUp builds a one-connection pool for
 * each test and tearDown destroys it; the reinit and Kerberos tests build and close their own data
 * sources. The Kerberos test swaps in a JAAS configuration and a minimal web application context,
 * both global, and restores them in finally so that later tests see the originals.
 */
package com.tortenex.server.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortenex.server.ApplicationContext;
import com.tortenex.server.WebApplicationContext;
import com.tortenex.server.config.ConfigurationProperties;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.web.context.support.StaticWebApplicationContext;

/**
 * A pool of one connection against an in-memory HSQLDB: the connection is handed out wrapped,
 * blocks a second caller while in use, and goes back to the pool when closed.
 */
public class PoolingDataSourceTest {

	private PoolingDataSource m_dataSource;

	@Before
	public void setUp() throws SQLException {
		// A maximum of one connection and a one-second login timeout mean a second borrow, made
		// while the first connection is out, ends in an SQLException.
		m_dataSource = PoolingDataSourceBuilder.createNew("test")
				.setDriverClass(DatabaseType.HSQLDB.getDriverClass())
				.setURL("jdbc:hsqldb:mem:poolingtest")
				.setMaxConnections(1)
				.setLoginTimeout(1)
				.build();
		m_dataSource.init();
	}

	@After
	public void tearDown() {
		m_dataSource.destroy();
	}

	@Test
	public void testConnectionIsReturnedToThePoolOnClose() throws SQLException {
		final Connection con = m_dataSource.getConnection();
		// The driver connection under the wrapper is kept to show later that the pool hands out
		// the same one again after close.
		final Connection driverConnection = ((PooledConnection) con).getWrappedConnection();

		final PreparedStatement pst = con.prepareStatement("SELECT CAST(? AS VARCHAR(10)) FROM (VALUES(0))");
		pst.setString(1, "x");
		final ResultSet rs = pst.executeQuery();
		// Result sets come back wrapped, and the statement's getConnection returns the pooled
		// wrapper rather than the driver connection.
		assertTrue(rs instanceof WrappedResultSet);
		assertSame(con, pst.getConnection());
		assertTrue(rs.next());
		assertEquals("x", rs.getString(1));
		rs.close();
		pst.close();

		try {
			m_dataSource.getConnection();
			fail("The only connection is in use");
		} catch (SQLException e) {
			// HYT00 is the SQLSTATE for a timeout; it is the state asserted for the refused
			// borrow.
			assertEquals("HYT00", e.getSQLState());
		}

		con.close();
		final Connection again = m_dataSource.getConnection();
		assertSame(driverConnection, ((PooledConnection) again).getWrappedConnection());
		again.close();
	}

	@Test
	public void testSchemaIsRestoredForTheNextBorrower() throws SQLException {
		final Connection con = m_dataSource.getConnection();
		final String schema = con.getSchema();
		con.setSchema("INFORMATION_SCHEMA");
		con.close();

		final Connection again = m_dataSource.getConnection();
		// A schema changed by one borrower must not carry over to the next borrower from this
		// one-connection pool.
		assertEquals(schema, again.getSchema());
		again.close();
	}

	@Test
	public void testReinitRefillsToTheMinimum() throws SQLException {
		// Has its own pool on the same in-memory database and destroys it in finally, since
		// tearDown only handles m_dataSource.
		final PoolingDataSource dataSource = PoolingDataSourceBuilder.createNew("reinit")
				.setDriverClass(DatabaseType.HSQLDB.getDriverClass())
				.setURL("jdbc:hsqldb:mem:poolingtest")
				.setMinConnections(3)
				.setMaxConnections(5)
				.build();
		dataSource.init();
		try {
			// After reinit the pool must hold exactly its minimum of three connections.
			dataSource.reinit();
			assertEquals(3, dataSource.size());
		} finally {
			dataSource.destroy();
		}
	}

	/** Accepts alice with password "secret" only, in place of a KDC. */
	public static class PasswordLoginModule implements LoginModule {
		/**
		 * Set by initialize, which JAAS calls before login.
		 */
		private CallbackHandler m_handler;

		@Override
		public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> state, Map<String, ?> options) {
			m_handler = handler;
		}

		@Override
		public boolean login() throws LoginException {
			// Asks the handler for name and password in one call; any failure of the handler is
			// rethrown as a LoginException.
			final NameCallback name = new NameCallback("name");
			final PasswordCallback password = new PasswordCallback("password", false);
			try {
				m_handler.handle(new Callback[] { name, password });
			} catch (Exception e) {
				throw new LoginException(e.toString());
			}
			// Anything other than alice with secret throws FailedLoginException, the cause the
			// Kerberos test expects.
			if (!"alice".equals(name.getName()) || !"secret".equals(new String(password.getPassword()))) {
				throw new FailedLoginException();
			}
			return true;
		}

		@Override
		public boolean commit() {
			// commit adds no principals to the subject; it only reports success.
			return true;
		}

		@Override
		public boolean abort() {
			return true;
		}

		@Override
		public boolean logout() {
			return true;
		}
	}

	@Test
	public void testKerberosCachedConnectionNeedsTheSamePassword() throws SQLException {
		final StaticWebApplicationContext spring = new StaticWebApplicationContext();
		// The proxy returns null from every method, which works for object results; a method with
		// a primitive return type would throw a NullPointerException.
		spring.getBeanFactory().registerSingleton("configurationProperties", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ConfigurationProperties.class }, (p, m, a) -> null));
		// getAttribute returns the Spring context for any attribute name, so WebApplicationContext
		// can find it; every other ServletContext method returns null.
		WebApplicationContext.initialize((ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServletContext.class }, (p, m, a) -> "getAttribute".equals(m.getName()) ? spring : null));
		// The JVM-wide JAAS configuration is saved here and restored in the outer finally.
		final Configuration jaas = Configuration.getConfiguration();
		Configuration.setConfiguration(new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				// Any login name gets PasswordLoginModule as its single required module.
				return new AppConfigurationEntry[] { new AppConfigurationEntry(PasswordLoginModule.class.getName(),
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>()) };
			}
		});
		try {
			final KerberosDataSource dataSource = new KerberosDataSource("kerberos", DatabaseType.HSQLDB.getDriverClass(),
					"jdbc:hsqldb:mem:kerberostest", "Test");
			dataSource.open();
			try {
				final Connection con = dataSource.getConnection("alice", "secret");
				final Connection driverConnection = ((PooledConnection) con).getWrappedConnection();
				con.close();
				try {
					// fail throws an AssertionError, which the catch does not take, so a wrong
					// password that still gets a connection fails the test.
					dataSource.getConnection("alice", "wrong").close();
					fail("A wrong password must not get alice's cached connection");
				} catch (SQLException e) {
					// The rejected login reaches the caller as the cause of the SQLException.
					assertTrue(e.getCause() instanceof FailedLoginException);
				}
				final Connection again = dataSource.getConnection("alice", "secret");
				// alice's cached driver connection survives the failed attempt and is handed out
				// again for the right password.
				assertSame(driverConnection, ((PooledConnection) again).getWrappedConnection());
				again.close();
			} finally {
				dataSource.close();
			}
		} finally {
			// Restores the global JAAS configuration and clears the application context.
			Configuration.setConfiguration(jaas);
			ApplicationContext.destroy();
		}
	}
}
