/*
 * STAND-IN: not the bundled SQL Server JDBC driver, which is not available here.
 * It accepts jdbc:tibcosoftwareinc:sqlserver://HOST:PORT;DatabaseName=NAME[;...], turns it into
 * jdbc:hsqldb:hsql://HOST:PORT/NAME;sql.syntax_mss=true and hands every call on to HSQLDB's own
 * driver (HSQLDB in its SQL Server syntax mode stands in for the database server). Statements pass
 * through SqlRewriter, which turns the SQL Server forms HSQLDB cannot run into HSQLDB's, and each
 * connection keeps its own session temporary tables (#name), as a SQL Server session does.
 */
package tibcosoftwareinc.jdbc.sqlserver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SQLServerDriver implements Driver {

	private static final String PREFIX = "jdbc:tibcosoftwareinc:sqlserver://";

	private final Driver m_hsqldb = new org.hsqldb.jdbc.JDBCDriver();

	static {
		try {
			DriverManager.registerDriver(new SQLServerDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Turns a SQL Server URL into the URL of the HSQLDB server. Returns null for any other URL.
	 */
	static String toHsqldbUrl(String url) {
		if (url == null || !url.toLowerCase().startsWith(PREFIX))
			return null;
		String[] parts = url.substring(PREFIX.length()).split(";");
		String hostPort = parts[0];
		String database = null;
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0 && parts[i].substring(0, eq).trim().equalsIgnoreCase("DatabaseName"))
				database = parts[i].substring(eq + 1).trim();
		}
		if (hostPort.indexOf(':') < 0)
			hostPort = hostPort + ":1433";
		return "jdbc:hsqldb:hsql://" + hostPort + "/" + (database == null ? "" : database) + ";sql.syntax_mss=true";
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		String hsqldbUrl = toHsqldbUrl(url);
		return hsqldbUrl == null ? null : RewritingHandler.wrap(m_hsqldb.connect(hsqldbUrl, info));
	}

	@Override
	public boolean acceptsURL(String url) {
		return toHsqldbUrl(url) != null;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return m_hsqldb.getPropertyInfo(toHsqldbUrl(url), info);
	}

	@Override
	public int getMajorVersion() {
		return m_hsqldb.getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return m_hsqldb.getMinorVersion();
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return m_hsqldb.getParentLogger();
	}
}
