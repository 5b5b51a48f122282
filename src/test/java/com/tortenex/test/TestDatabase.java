package com.tortenex.test;

import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.server.util.sql.PoolingDataSourceBuilder;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.hsqldb.Database;
import org.hsqldb.cmdline.SqlFile;
import org.hsqldb.server.Server;
import org.hsqldb.server.ServerConstants;

/**
 * Test helper: an in-process HSQLDB server on 127.0.0.1 (a free port) holding a fresh in-memory
 * database loaded with the server schema, reached through the stand-in SQL Server driver like the
 * programs reach their database. Usage: {@code TestDatabase db = TestDatabase.start(); ...
 * db.close();}
 */
public final class TestDatabase implements AutoCloseable {

	public static final String DRIVER_CLASS = "tibcosoftwareinc.jdbc.sqlserver.SQLServerDriver";
	public static final String USER = "sa";
	public static final String PASSWORD = "tortenex";

	private static final String SCHEMA = "/com/tortenex/server/db/schema-hsqldb.sql";
	private static final AtomicInteger s_count = new AtomicInteger();

	static {
		// The library procedures of the schema call these Java methods; HSQLDB reads the
		// property once, when it is first used.
		if (System.getProperty("hsqldb.method_class_names") == null)
			System.setProperty("hsqldb.method_class_names", "com.tortenex.ws.library.HypersonicStoredProcedures.*");
	}

	private final Server m_server;
	private final String m_url;

	private TestDatabase(Server server, String url) {
		m_server = server;
		m_url = url;
	}

	public static TestDatabase start() throws Exception {
		String name = "tortenex" + s_count.incrementAndGet();
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		Server server = new Server();
		server.setLogWriter(null);
		server.setErrWriter(null);
		server.setSilent(true);
		server.setTrace(false);
		server.setAddress("127.0.0.1");
		server.setPort(port);
		server.setDatabaseName(0, name);
		server.setDatabasePath(0, "mem:" + name + ";user=" + USER + ";password=" + PASSWORD);
		server.setNoSystemExit(true);
		server.start();
		if (server.getState() != ServerConstants.SERVER_STATE_ONLINE)
			throw new IllegalStateException("The test database did not start", server.getServerError());

		TestDatabase db = new TestDatabase(server,
				"jdbc:tibcosoftwareinc:sqlserver://127.0.0.1:" + port + ";DatabaseName=" + name);
		try (Connection con = db.connection()) {
			SqlFile sqlFile = new SqlFile(TestDatabase.class.getResource(SCHEMA));
			sqlFile.setConnection(con);
			sqlFile.execute();
		} catch (Exception e) {
			db.close();
			throw e;
		}
		return db;
	}

	/** The stand-in SQL Server URL of this database. */
	public String url() {
		return m_url;
	}

	public String driverClass() {
		return DRIVER_CLASS;
	}

	public String user() {
		return USER;
	}

	public String password() {
		return PASSWORD;
	}

	/** A new connection through the stand-in driver; the caller closes it. */
	public Connection connection() throws SQLException {
		try {
			Class.forName(DRIVER_CLASS);
		} catch (ClassNotFoundException e) {
			throw new SQLException(e);
		}
		return DriverManager.getConnection(m_url, USER, PASSWORD);
	}

	/** A new pool of the code's own PoolingDataSource on this database, opened; the caller destroys it. */
	public PoolingDataSource dataSource(String name) throws SQLException {
		PoolingDataSource dataSource = PoolingDataSourceBuilder.createNew(name).setDriverClass(DRIVER_CLASS).setURL(m_url)
				.setUsername(USER).setPassword(PASSWORD).build();
		dataSource.init();
		return dataSource;
	}

	/** Stops the server and drops the database. */
	@Override
	public void close() {
		m_server.shutdownWithCatalogs(Database.CLOSEMODE_IMMEDIATELY);
	}
}
