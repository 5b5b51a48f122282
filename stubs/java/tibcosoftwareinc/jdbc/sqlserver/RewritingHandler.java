/*
 * STAND-IN: part of the stand-in SQL Server driver (see SQLServerDriver). It wraps HSQLDB's
 * connections and statements so that every statement text passes through SqlRewriter before
 * HSQLDB sees it, and parameters set by their original number reach the rewritten markers.
 * Errors of the statements' execute methods carry SQL Server's error numbers where the code
 * checks them (see sqlServerError). A connection and its statements share the set of the session
 * temporary tables (#name) that the connection has: those it declared, and the database's global
 * temporary tables, whose rows are each session's own too.
 */
package tibcosoftwareinc.jdbc.sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

final class RewritingHandler implements InvocationHandler {

	private final Object m_target;
	private final int[] m_params;
	private final Set<String> m_tempTables;
	private boolean m_batched;

	private RewritingHandler(Object target, int[] params, Set<String> tempTables) {
		m_target = target;
		m_params = params;
		m_tempTables = tempTables;
	}

	static Connection wrap(Connection connection) throws SQLException {
		if (connection == null)
			return null;
		Set<String> tempTables = new HashSet<String>();
		try (Statement stmt = connection.createStatement(); ResultSet rs = stmt
				.executeQuery("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_TYPE = 'GLOBAL TEMPORARY'")) {
			while (rs.next())
				tempTables.add(rs.getString(1));
		}
		return wrap(Connection.class, connection, null, tempTables);
	}

	private static <T> T wrap(Class<T> type, Object target, int[] params, Set<String> tempTables) {
		return type.cast(Proxy.newProxyInstance(RewritingHandler.class.getClassLoader(), new Class<?>[] { type },
				new RewritingHandler(target, params, tempTables)));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (name.equals("equals"))
			return proxy == args[0];
		if (name.equals("hashCode"))
			return System.identityHashCode(proxy);
		try {
			if (name.equals("setBinaryStream") && args.length == 3 && Integer.valueOf(-1).equals(args[2])) {
				method = java.sql.PreparedStatement.class.getMethod("setBinaryStream", int.class, java.io.InputStream.class);
				args = new Object[] { args[0], args[1] };
			}
			if (m_target instanceof Connection && name.startsWith("prepare") && args[0] instanceof String) {
				SqlRewriter sql = SqlRewriter.rewrite((String) args[0], m_tempTables);
				args[0] = sql.getSql();
				// HSQLDB returns a procedure's result set from executeQuery only to a CallableStatement
				if (args.length == 1 && sql.getSql().trim().toLowerCase().startsWith("{call"))
					method = Connection.class.getMethod("prepareCall", String.class);
				Object statement = method.invoke(m_target, args);
				return wrap(method.getReturnType(), statement, sql.getParameters(), m_tempTables);
			}
			if (m_target instanceof Connection && name.equals("createStatement"))
				return wrap(Statement.class, method.invoke(m_target, args), null, m_tempTables);
			if (m_target instanceof Statement && (name.startsWith("execute") || name.equals("addBatch"))
					&& args != null && args[0] instanceof String) {
				args[0] = SqlRewriter.rewrite((String) args[0], m_tempTables).getSql();
				if (args[0] == null) // nothing to run (an index on a temporary table)
					return name.equals("execute") ? (Object) false : (Object) 0;
			}
			if (m_params != null && name.startsWith("set") && method.getDeclaringClass() != Statement.class
					&& method.getParameterTypes()[0] == int.class) {
				// a parameter of the original statement: set every marker that it became
				int original = (Integer) args[0];
				for (int i = 0; i < m_params.length; i++) {
					if (m_params[i] == original) {
						args[0] = i + 1;
						method.invoke(m_target, args);
					}
				}
				return null;
			}
			if (name.equals("addBatch"))
				m_batched = true;
			if (name.equals("executeBatch") && !m_batched && m_target instanceof java.sql.PreparedStatement)
				return new int[0];
			if (name.equals("executeBatch") || name.equals("clearBatch"))
				m_batched = false;
			return method.invoke(m_target, args);
		} catch (InvocationTargetException e) {
			if (m_target instanceof Statement && name.startsWith("execute") && e.getCause() instanceof SQLException)
				throw sqlServerError((SQLException) e.getCause());
			throw e.getCause();
		}
	}

	/**
	 * The error with SQL Server's number in place of HSQLDB's, for the numbers the code checks:
	 * 2627 a duplicate key (HSQLDB does not tell a unique index from a unique constraint, so never
	 * 2601), 547 a foreign key or check constraint conflict, 50000 an error raised in a procedure.
	 * Message and SQLState stay; any other error is returned as it is.
	 */
	private static SQLException sqlServerError(SQLException e) {
		int code;
		switch (e.getErrorCode()) {
		case -104: // unique constraint or index violation
			code = 2627;
			break;
		case -177: // foreign key: no parent
		case -8: // foreign key: rows still refer to the deleted one
		case -157: // check constraint
			code = 547;
			break;
		case -6000: // a Java procedure threw
			code = 50000;
			break;
		default:
			return e;
		}
		if (e instanceof BatchUpdateException)
			return new BatchUpdateException(e.getMessage(), e.getSQLState(), code, ((BatchUpdateException) e).getUpdateCounts(), e);
		if (e instanceof SQLIntegrityConstraintViolationException)
			return new SQLIntegrityConstraintViolationException(e.getMessage(), e.getSQLState(), code, e);
		return new SQLException(e.getMessage(), e.getSQLState(), code, e);
	}
}
