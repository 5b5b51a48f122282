package com.tortenex.server.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A pool of one connection against an in-memory HSQLDB: the connection is handed out wrapped,
 * blocks a second caller while in use, and goes back to the pool when closed.
 */
public class PoolingDataSourceTest {

	private PoolingDataSource m_dataSource;

	@Before
	public void setUp() throws SQLException {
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
		final Connection driverConnection = ((PooledConnection) con).getWrappedConnection();

		final PreparedStatement pst = con.prepareStatement("SELECT CAST(? AS VARCHAR(10)) FROM (VALUES(0))");
		pst.setString(1, "x");
		final ResultSet rs = pst.executeQuery();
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
		assertEquals(schema, again.getSchema());
		again.close();
	}

	@Test
	public void testReinitRefillsToTheMinimum() throws SQLException {
		final PoolingDataSource dataSource = PoolingDataSourceBuilder.createNew("reinit")
				.setDriverClass(DatabaseType.HSQLDB.getDriverClass())
				.setURL("jdbc:hsqldb:mem:poolingtest")
				.setMinConnections(3)
				.setMaxConnections(5)
				.build();
		dataSource.init();
		try {
			dataSource.reinit();
			assertEquals(3, dataSource.size());
		} finally {
			dataSource.destroy();
		}
	}
}
