package com.tortenex.server.jaas.dblogin;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ApplicationContext;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.jaas.NamePasswordLoginModule;
import com.tortenex.server.jaas.PasswordCredential;
import com.tortenex.server.jaas.UsernameCredential;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.security.PasswordUtil;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.security.auth.login.FailedLoginException;

import org.apache.logging.log4j.Logger;

/**
 * A login module to authenticate users who are stored along with their
 * hashed passwords in the 'USERS' table in the Tortenex database.
 */
public class DBLoginModule extends NamePasswordLoginModule
{
	private final static Logger s_log = LogManager.getLogger(DBLoginModule.class.getName());

	private final static String AUTHENTICATION_FAILURE = "Failed to authenticate user";
	private final static String HASH_CALCULATION_FAILURE = "Failed to authenticate user: internal error";
	private final static String CONNECTION_FAILURE = "Failed to authenticate user: cannot connect to database";

	private PoolingDataSource m_dataSource;
	private DatabaseType m_databaseType;

	private boolean m_tryAllDomains;
	private boolean m_parseUsernames;

	private DBUserPrincipal m_userPrincipal;

	/**
	 * Initializes the login module
	 */
	public final void init()
	{
		s_log.debug("Using the default data source");
		DataSourceManager dsm = (DataSourceManager) ApplicationContext.getCurrent().getSpringBean("dataSourceManager");
		m_dataSource = dsm.getDataSource();
		m_databaseType = DatabaseType.createFromDriverClass(m_dataSource.getDriverClass());

		// Both this option and the parse-usernames property default to enabled when not set.
		m_tryAllDomains = getOption("wildcardDomain", true);
		s_log.debug("The wildcard domain option is " + (m_tryAllDomains ? "enabled" : "not enabled"));

		ConfigurationProperties configProps = (ConfigurationProperties) ApplicationContext.getCurrent().getSpringBean("configurationProperties");
		m_parseUsernames = configProps.getBoolean("security.parse-user-and-domain-name", true);
		s_log.debug("The parse usernames option is " + (m_parseUsernames ? "enabled" : "not enabled"));
	}

	/**
	 * Authenticate the entered user name and password.
	 *
	 * @param   usernameCredential the entered user name for authentication.
	 * @param   passwordCredential the entered password for authentication.
	 * @return  'true' if the user was successfully authenticated,<br />
	 *          otherwise an exception is thrown.
	 * @throws  FailedLoginException
	 */
	public final boolean authenticate(UsernameCredential usernameCredential, PasswordCredential passwordCredential) throws FailedLoginException
	{
		String username = usernameCredential.getName();
		// Empty usernames and passwords are rejected before any database work, with the same
		// generic message as other failures.
		if (StringUtil.isEmpty(username))
		{
			s_log.debug("Cannot authenticate user with empty username");
			throw new FailedLoginException(AUTHENTICATION_FAILURE);
		}

		String password = new String(passwordCredential.getPassword());
		if (StringUtil.isEmpty(password))
		{
			s_log.debug("Cannot authenticate user '" + username + "': empty password");
			throw new FailedLoginException(AUTHENTICATION_FAILURE);
		}

		return authenticate(username, password);
	}

	/**
	 * Authenticate the entered user name and password.
	 *
	 * @param   username the entered user name for authentication.
	 * @param   password the entered password for authentication.
	 * @return  'true' if the user was successfully authenticated,<br />
	 *          otherwise an exception is thrown.
	 * @throws  FailedLoginException
	 */
	private boolean authenticate(String username, String password) throws FailedLoginException
	{
		Connection con = null;
		try
		{
			con = m_dataSource.getConnection();
			// Auto-commit is off, so a legacy hash upgrade is only kept by the commit below, which
			// is reached only after authentication succeeds.
			con.setAutoCommit(false);
		}
		catch (SQLException e)
		{
			s_log.error("Cannot create database connection");
			if (con != null)
			{
				ConnectionUtil.close(con);
			}
			throw createFailedLoginException(CONNECTION_FAILURE, e);
		}
		try
		{
			CompositeName userAndDomainName = null;
			if (m_parseUsernames)
			{
				userAndDomainName = LdapDomainName.parseUserAndDomainName(username);
			}
			// Precedence is an explicitly parsed domain, then a search of all domains, then the
			// default domain. A null parse result, or parsing turned off, falls through.
			if (userAndDomainName != null) // done parsing user name
			{
				authenticate(con,
							 userAndDomainName.getName(),
							 userAndDomainName.getDomainName(),
							 password);
			}
			else if (m_tryAllDomains) // check all domains for the user name
			{
				authenticateAnyDomain(con, username, password);
			}
			else // authenticate in the default domain
			{
				UserDirectoryImpl userDirectory = (UserDirectoryImpl) ApplicationContext.getCurrent().getSpringBean("userDirectory");
				String defaultDomain = userDirectory.getDefaultDomainName();

				authenticate(con,
							 username,
							 defaultDomain,
							 password);
			}
			// Commits any password hash upgrade made during authentication.
			con.commit();
			return true;
		}
		catch (NoSuchAlgorithmException e)
		{
			s_log.error("Cannot authenticate user '" + username + "': " + "Failed to calculate hash for password");
			// A hashing failure is reported with its own message, distinct from a wrong password.
			throw createFailedLoginException(HASH_CALCULATION_FAILURE, e);
		}
		catch (SQLException e)
		{
			s_log.warn("Failed to authenticate user '" + username + "'");
			throw createFailedLoginException(AUTHENTICATION_FAILURE, e);
		}
		finally
		{
			// The connection is closed on every path, including failures.
			ConnectionUtil.close(con);
		}
	}

	/**
	 * Check the credentials of the specified user and domain in the database
	 * and create the principal if the entered password correctly matches the<br />
	 * stored password hash for the specified user name.
	 *
	 * @param   con         the database connection.
	 * @param   username    the user name.
	 * @param   domainName  the user domain name.
	 * @param   password    the entered password as clear text to be saved as a hash in the database.
	 * @throws  SQLException             if any database error occur.
	 * @throws  FailedLoginException     if the specified credentials did not match the user credentials in the database.
	 * @throws  NoSuchAlgorithmException if the password hashing algorithm is not supported.
	 */
	private void authenticate(Connection con, String username, String domainName, String password) throws SQLException, FailedLoginException, NoSuchAlgorithmException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// On Oracle, name and domain are matched case-insensitively through upper(). Other
			// databases compare the values as given, subject to their collation.
			if (DatabaseType.ORACLE.isCompatibleWith(m_databaseType))
			{
				stmt = con.prepareStatement(" select PASSWORD, USER_ID from USERS where upper(USER_NAME) = upper(?) and upper(DOMAIN_NAME) = upper(?) ");
			}
			else
			{
				stmt = con.prepareStatement(" select PASSWORD, USER_ID from USERS where USER_NAME = ? and DOMAIN_NAME = ? ");
			}
			stmt.setNString(1, username);
			stmt.setNString(2, domainName);
			rs = stmt.executeQuery();

			// Retrieve the stored password hash
			String dbPassword = null;
			// A missing row does not throw here. Validation below still runs with a null hash, and
			// a rejection gives the same message as a wrong password.
			if (!rs.next()) // user not found
			{
				s_log.info("Failed to authenticate user '" + username + "': user unknown");
			}
			else
			{
				dbPassword = rs.getString(1);
			}

			// Perform the password validation
			if (!PasswordUtil.validatePassword(password, dbPassword))
			{
				s_log.info("Failed to authenticate user '" + username + "': illegal password");
				throw new FailedLoginException(AUTHENTICATION_FAILURE);
			}

			// User authenticated successfully
			String formattedUserName = LdapDomainName.format(username, domainName);
			s_log.info("Successfully authenticated user '" + formattedUserName + "'");
			// The principal is set before the hash update, so a failed update never undoes the
			// login.
			m_userPrincipal = new DBUserPrincipal(username, domainName);

			// Update the stored password hash
			if (PasswordUtil.isLegacyHash(dbPassword))
			{
				s_log.debug("Updating the stored password hash for user '" + formattedUserName + "'");
				// The result set stays open until the finally block, so the user ID can still be
				// read here.
				String userID = rs.getString(2);
				updateStoredPasswordHash(con, userID, password);
			}
		}
		finally
		{
			ConnectionUtil.close(null, stmt, rs);
		}
	}

	/**
	 * Check the credentials of the specified user name among ALL available domains in the database
	 * and create the principal if the entered password correctly matches the<br />
	 * stored password hash for the specified user name.
	 *
	 * @param   con         the database connection.
	 * @param   username    the user name.
	 * @param   password    the entered password as clear text to be saved as a hash in the database.
	 * @throws  SQLException             if any database error occur.
	 * @throws  FailedLoginException     if the specified credentials did not match the user credentials in the database.
	 * @throws  NoSuchAlgorithmException if the password hashing algorithm is not supported.
	 */
	private void authenticateAnyDomain(Connection con, String username, String password) throws SQLException, FailedLoginException, NoSuchAlgorithmException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			if (DatabaseType.ORACLE.isCompatibleWith(m_databaseType))
			{
				stmt = con.prepareStatement(" select PASSWORD, DOMAIN_NAME, USER_ID from USERS where upper(USER_NAME) = upper(?) ");
			}
			else
			{
				stmt = con.prepareStatement(" select PASSWORD, DOMAIN_NAME, USER_ID from USERS where USER_NAME = ? ");
			}
			stmt.setNString(1, username);
			rs = stmt.executeQuery();

			// Retrieve the stored password hash
			String dbPassword = null;
			boolean match = false;
			// Rows are tried until one hash matches. If the same name exists in several domains,
			// the first matching row wins, in the order the database returns them, since the query
			// has no ORDER BY.
			while (!match)
			{
				// Get the stored password
				if (!rs.next()) // failed to login user
				{
					s_log.info("Failed to authenticate user '" + username + "'");
					throw new FailedLoginException(AUTHENTICATION_FAILURE);
				}
				dbPassword = rs.getString(1);

				// Perform the password validation
				match = PasswordUtil.validatePassword(password, dbPassword); // Try to match the password hash
			}

			// User authenticated successfully
			String domainName = rs.getNString(2);
			String formattedUserName = LdapDomainName.format(username, domainName);
			s_log.info("Successfully authenticated user '" + formattedUserName + "'");
			m_userPrincipal = new DBUserPrincipal(username, domainName);

			// Update the stored password hash
			if (PasswordUtil.isLegacyHash(dbPassword))
			{
				s_log.debug("Updating the stored password hash for user '" + formattedUserName + "'");
				String userID = rs.getString(3);
				updateStoredPasswordHash(con, userID, password);
			}
		}
		finally
		{
			ConnectionUtil.close(stmt, rs);
		}
	}

	/**
	 * Update the stored password hash for the specified user to the latest
	 * hash version.
	 *
	 * @param   con         the database connection.
	 * @param   userID      the user ID.
	 * @param   password    the entered password as clear text to be saved as a hash in the database.
	 */
	private void updateStoredPasswordHash(Connection con, String userID, String password)
	{
		PreparedStatement stmt = null;
		try
		{
			// Failures here are only logged, and the login that has already succeeded goes on.
			String hashedPassword = PasswordUtil.createStoredHash(password);
			stmt = con.prepareStatement(" update USERS set PASSWORD = ? where USER_ID = ? ");
			stmt.setString(1, hashedPassword);
			stmt.setString(2, userID);
			int alteredRows = stmt.executeUpdate();
			// Any row count other than one is logged, not treated as a login failure.
			if (alteredRows != 1)
			{
				s_log.warn("Failed to update the stored user password (altered rows: " + alteredRows + ")");
			}
		}
		catch (SQLException | NoSuchAlgorithmException e)
		{
			s_log.warn("Failed to update the stored user password", e);
		}
		finally
		{
			ConnectionUtil.close(stmt);
		}
	}

	public Collection getPrincipals()
	{
		ArrayList<DBUserPrincipal> list = new ArrayList<DBUserPrincipal>();
		// Empty until an authenticate call has succeeded. A new list is returned on each call.
		if (m_userPrincipal != null)
		{
			list.add(m_userPrincipal);
		}
		return list;
	}

	/**
	 * LoginException subclasses take only a message, so the cause is attached with initCause.
	 */
	private FailedLoginException createFailedLoginException(String message, Exception cause)
	{
		FailedLoginException fle = new FailedLoginException(message);
		fle.initCause(cause);
		return fle;
	}
}
