/*
 * Tests LifecycleManager start and stop, the online server listing and two startup refusals
 * against a fresh database per test. Before each test one NODES row with a new ID is inserted for
 * each site row, and the tests build the manager for that ID or an unknown one. The web
 * application context is set up once for the class, with a servlet proxy mapping real paths under
 * the temp directory, and destroyed after all tests.
 */
package com.tortenex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortenex.server.config.MockConfigurationProperties;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.test.TestDatabase;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's start and stop checks and events (LifecycleManager, as the lifecycleManager bean runs
 * it) on the stand-in SQL Server database.
 */
public class LifecycleManagerTest {

	private TestDatabase m_db;
	private PoolingDataSource m_dataSource;
	private Guid m_nodeId;

	@BeforeClass
	public static void setUpWebApplication() {
		// The startup log lists the jars of the web application's /WEB-INF/lib.
		final String root = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath();
		// Only getRealPath is answered, by putting the asked path after the temp directory, so
		// "/WEB-INF/lib" becomes that directory followed by "/WEB-INF/lib"; all other calls return
		// null.
		WebApplicationContext.initialize((ServletContext) Proxy.newProxyInstance(LifecycleManagerTest.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> "getRealPath".equals(method.getName()) ? root + args[0] : null));
	}

	@AfterClass
	public static void tearDownWebApplication() {
		// Runs once after all tests, matching the once-per-class initialization above.
		ApplicationContext.destroy();
	}

	@Before
	public void setUp() throws Exception {
		m_db = TestDatabase.start();
		m_dataSource = m_db.dataSource("Test");
		m_nodeId = new Guid();
		try (Connection con = m_db.connection();
				PreparedStatement pst = con.prepareStatement("insert into NODES (ID, PRIMUS_CAPABLE, SITE_ID) select ?, 1, SITE_ID from SITES")) {
			pst.setString(1, m_nodeId.toString());
			pst.executeUpdate();
		}
	}

	@After
	public void tearDown() {
		// The pool is destroyed before the database is closed, so its connections close while the
		// database still runs.
		m_dataSource.destroy();
		m_db.close();
	}

	/**
	 * The constructor already runs the startup checks: the tests that expect a refusal only
	 * construct the manager and never call init.
	 */
	private LifecycleManager lifecycleManager(Guid nodeId) throws Exception {
		// The default configuration: the database consistency check runs too.
		return new LifecycleManager(new DataSourceManager(m_dataSource), new MockConfigurationProperties(true), "test-server", nodeId);
	}

	/**
	 * Binds the test node's ID to the one placeholder, so every SQL given here must have exactly
	 * one "?", and returns the first column of each row as text.
	 */
	private List<String> query(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection con = m_db.connection(); PreparedStatement pst = con.prepareStatement(sql)) {
			pst.setString(1, m_nodeId.toString());
			try (ResultSet rs = pst.executeQuery()) {
				while (rs.next()) {
					rows.add(rs.getString(1));
				}
			}
		}
		return rows;
	}

	@Test
	public void startAndStopAreRecordedAndTheNodeGoesOnlineAndOffline() throws Exception {
		LifecycleManager lifecycleManager = lifecycleManager(m_nodeId);
		lifecycleManager.init();
		assertTrue(lifecycleManager.isPrimusServer());
		// PING rows are left out so only the start and stop events are compared.
		assertEquals("[STARTUP]", query("select EVENT_NAME from LIFECYCLE_EVENTS where NODE_ID = ? and EVENT_NAME <> 'PING'").toString());
		assertEquals("[1]", query("select IS_ONLINE from NODES where ID = ?").toString());
		assertEquals(1, lifecycleManager.listOnlineServers(true).size());

		lifecycleManager.destroy();
		// The secondary descending name order keeps STARTUP before SHUTDOWN when both events share
		// one EVENT_DATE, since "STARTUP" sorts after "SHUTDOWN" ('T' after 'H').
		assertEquals("[STARTUP, SHUTDOWN]", query("select EVENT_NAME from LIFECYCLE_EVENTS where NODE_ID = ? and EVENT_NAME <> 'PING' order by EVENT_DATE, EVENT_NAME desc").toString());
		assertEquals("[0]", query("select IS_ONLINE from NODES where ID = ?").toString());
	}

	@Test
	public void aSitePrimusThatIsNoPrimusIsListedAsSuch() throws Exception {
		// A PING row stamped with the current UTC time as a 19-character "yyyy-mm-dd hh:mi:ss"
		// text, with IS_PRIMUS 0 and IS_SITE_PRIMUS 1, makes the server listed as online without
		// starting a manager.
		try (Connection con = m_db.connection(); PreparedStatement pst = con.prepareStatement("insert into LIFECYCLE_EVENTS (SERVER_NAME, "
				+ "EVENT_DATE, EVENT_NAME, IS_PRIMUS, IS_SITE_PRIMUS, NODE_ID) values ('site-server', convert(varchar(19), getutcdate(), 120), 'PING', 0, 1, ?)")) {
			pst.setString(1, m_nodeId.toString());
			pst.executeUpdate();
		}
		LifecycleUtil.Server server = LifecycleUtil.listOnlineServers(m_dataSource, 30, 10, null).get(0);
		assertFalse(server.isPrimus());
		assertTrue(server.isSitePrimus());
	}

	@Test
	public void aServerIdThatIsNoNodeStopsStartup() throws Exception {
		Guid unknown = new Guid();
		try {
			// A new Guid matches no NODES row, so the constructor must throw before fail is
			// reached.
			lifecycleManager(unknown);
			fail();
		} catch (ServerInitializationException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("Server will not be started. No node matching the ID from bootstrap.xml ('"
					+ unknown + "') found, please re-bootstrap the server."));
		}
	}

	@Test
	public void anotherSchemaVersionStopsStartup() throws Exception {
		// The schema version is set to 212 while the startup check requires 213, as the expected
		// message shows.
		try (Connection con = m_db.connection(); PreparedStatement pst = con.prepareStatement("update SN_VERSION set SCHEMA_VERSION = ?")) {
			pst.setString(1, "212");
			pst.executeUpdate();
		}
		try {
			lifecycleManager(m_nodeId);
			fail();
		} catch (ServerInitializationException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("Server will not be started. The database schema version, '212', does not match the required '213'."));
		}
	}
}
