/*
 * STAND-IN: part of the stand-in SQL Server driver (see SQLServerDriver). It wraps HSQLDB's
 * connections and statements so that every statement text passes through SqlRewriter before
 * HSQLDB sees it, and parameters set by their original number reach the rewritten markers.
 */
package tibcosoftwareinc.jdbc.sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;

final class RewritingHandler implements InvocationHandler {

	private final Object m_target;
	private final int[] m_params;
	private boolean m_batched;

	private RewritingHandler(Object target, int[] params) {
		m_target = target;
		m_params = params;
	}

	static Connection wrap(Connection connection) {
		return connection == null ? null : wrap(Connection.class, connection, null);
	}

	private static <T> T wrap(Class<T> type, Object target, int[] params) {
		return type.cast(Proxy.newProxyInstance(RewritingHandler.class.getClassLoader(), new Class<?>[] { type },
				new RewritingHandler(target, params)));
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
				SqlRewriter sql = SqlRewriter.rewrite((String) args[0]);
				args[0] = sql.getSql();
				Object statement = method.invoke(m_target, args);
				return wrap(method.getReturnType(), statement, sql.getParameters());
			}
			if (m_target instanceof Connection && name.equals("createStatement"))
				return wrap(Statement.class, method.invoke(m_target, args), null);
			if (m_target instanceof Statement && (name.startsWith("execute") || name.equals("addBatch"))
					&& args != null && args[0] instanceof String)
				args[0] = SqlRewriter.rewrite((String) args[0]).getSql();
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
			if (name.equals("executeBatch") && !m_batched && !(m_target instanceof java.sql.CallableStatement) && m_target instanceof java.sql.PreparedStatement)
				return new int[0];
			if (name.equals("executeBatch") || name.equals("clearBatch"))
				m_batched = false;
			return method.invoke(m_target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
