/*
 * Checks JMX login credentials against rows of the JMX_USERS table and turns the stored access
 * level into a JMX principal. init must run first, because it gets the pooled data source from the
 * Spring bean dataSourceManager. authenticate rejects an empty name or password, borrows a
 * connection, reads the stored hash and access level through getCredentialData, and checks the
 * password with PasswordUtil. getPrincipals then reports the user name plus the access principal
 * that getCredentialData stored in m_access, so it depends on an earlier authenticate call on the
 * same instance.
 */
package com.tortenex.server.monitoring;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ApplicationContext;
import com.tortenex.server.jaas.NamePasswordLoginModule;
import com.tortenex.server.jaas.PasswordCredential;
import com.tortenex.server.jaas.UsernameCredential;
import com.tortenex.server.security.PasswordUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.management.remote.JMXPrincipal;
import javax.security.auth.login.FailedLoginException;

import org.apache.logging.log4j.Logger;

/**
 * This JAAS login module authenticates and authorizes JMX users against the
 * JMX_USERS table.
 */
public class JmxLoginModule extends NamePasswordLoginModule {

	/**
	 * Each FailedLoginException thrown by authenticate carries this one message, so callers cannot
	 * tell an unknown user from a wrong password; the specific reason goes only to the debug log.
	 */
	private static final String AUTHENTICATION_FAILURE = "Failed to authenticate user";

	/**
	 * Fixed role principals, one for each accepted ACCESS_LEVEL value: r, rw and full.
	 */
	public static final JMXPrincipal READ_ACCESS = new JMXPrincipal("READ_ACCESS");
	public static final JMXPrincipal READ_AND_WRITE_ACCESS = new JMXPrincipal("READ_AND_WRITE_ACCESS");
	public static final JMXPrincipal FULL_ACCESS = new JMXPrincipal("FULL_ACCESS");

	private static final Logger s_log = LogManager.getLogger(JmxLoginModule.class.getName());

	/**
	 * Access principal of the last user row read by getCredentialData; it is set before the
	 * password is checked and stays null until a row is read.
	 */
	private JMXPrincipal m_access;
	private PoolingDataSource m_dataSource;

	@Override
	public Collection getPrincipals() {
		final ArrayList<JMXPrincipal> principals = new ArrayList<JMXPrincipal>();

		final UsernameCredential uc = getUsernameCredential();
		if (uc != null) {
			// The result holds two principals, the login name and the access principal; for
			// example, user ops with level rw gives [ops, READ_AND_WRITE_ACCESS].
			principals.add(new JMXPrincipal(uc.getName()));
			principals.add(m_access);
		} else {
			throw new IllegalStateException("Handle to username credential is lost");
		}

		return principals;
	}

	@Override
	public void init() {
		final DataSourceManager dsm = (DataSourceManager) ApplicationContext.getCurrent().getSpringBean("dataSourceManager");
		m_dataSource = dsm.getDataSource();
	}

	@Override
	public final boolean authenticate(final UsernameCredential usernameCredential, final PasswordCredential passwordCredential)
			throws FailedLoginException {
		final String username = usernameCredential.getName();
		if (StringUtil.isEmpty(username)) {
			s_log.debug("Cannot authenticate user with empty username");
			throw new FailedLoginException(AUTHENTICATION_FAILURE);
		}

		final String password = new String(passwordCredential.getPassword());
		if (StringUtil.isEmpty(password)) {
			s_log.debug("Cannot authenticate user '" + username + "': empty password");
			throw new FailedLoginException(AUTHENTICATION_FAILURE);
		}

		Connection connection = null;
		try {
			connection = m_dataSource.getConnection();

			// For an unknown user getCredentialData returns null, and that null is passed to
			// PasswordUtil as the stored hash.
			final String dbPassword = getCredentialData(connection, username);

			if (!PasswordUtil.validatePassword(password, dbPassword)) {
				s_log.debug("Failed to authenticate user '" + username + "': illegal password");
				throw new FailedLoginException(AUTHENTICATION_FAILURE);
			}

			s_log.debug("Successfully authenticated user '" + username + "'");
			return true;
		} catch (NoSuchAlgorithmException e) {
			s_log.error("Cannot authenticate user '" + username + "': Failed to calculate hash for password", e);
			final FailedLoginException fle = new FailedLoginException(AUTHENTICATION_FAILURE);
			fle.initCause(e);
			throw fle;
		} catch (SQLException e) {
			s_log.warn("Failed to authenticate user '" + username + "'", e);
			final FailedLoginException fle = new FailedLoginException(AUTHENTICATION_FAILURE);
			fle.initCause(e);
			throw fle;
		} finally {
			ConnectionUtil.close(connection);
		}
	}

	private String getCredentialData(final Connection connection, final String username) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.prepareStatement(" select PASSWORD_HASH, ACCESS_LEVEL from JMX_USERS where USER_NAME = ? ");
			stmt.setNString(1, username);
			rs = stmt.executeQuery();

			String dbPassword = null;
			if (!rs.next()) {
				s_log.debug("Failed to authenticate user '" + username + "': user unknown");
			} else {
				dbPassword = rs.getString(1);
				final String access = rs.getString(2);
				if ("r".equals(access)) {
					m_access = READ_ACCESS;
				} else if ("rw".equals(access)) {
					m_access = READ_AND_WRITE_ACCESS;
				} else if ("full".equals(access)) {
					m_access = FULL_ACCESS;
				} else {
					s_log.error("Unknown access level: " + access);
					throw new IllegalArgumentException("Unknown access level: " + access);
				}
			}

			return dbPassword;
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
	}
}
