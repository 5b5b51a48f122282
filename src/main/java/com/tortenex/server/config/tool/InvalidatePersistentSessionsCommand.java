/*
 * Removes stored persistent sessions either for every user or for one user looked up in the user
 * directory, and reports the count on standard output. run checks that exactly one of the username
 * argument and the --all flag was given, then hands the base class's pooling data source to one of
 * two static helpers. Both helpers turn SQL failures into a CommandException that keeps the
 * original exception as its cause, and the per-user helper does the same for directory failures.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.security.PersistentSessionManager;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.PrincipalUtil;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.sql.SQLException;

import org.apache.logging.log4j.Logger;

/**
 * Invalidates persistent sessions for a specified user, or all users.
 */
@Command(name="invalidate-persistent-sessions", group="Administration",
		properties={"m_bootstrapConfigFile", "m_toolPassword", "m_username",
				"m_invalidateAll"})
@CommandHelp(resourceBundle="com.tortenex.server.config.tool.InvalidatePersistentSessionsCommand")
public class InvalidatePersistentSessionsCommand extends AbstractUserDirectoryCommand {
	
	private static final Logger s_log = LogManager.getLogger(InvalidatePersistentSessionsCommand.class.getName());

	// Optional name of the user whose sessions are removed; it must not be combined with --all and
	// must have no leading or trailing whitespace.
	@CommandArgument(labels={"-u", "--username"},
			flag=true,
			required=false)
	@CommandArgumentHelp(sectionKey="arg.username", autoDocument=false)
	private String m_username;

	// Set by the bare --all flag, which takes no value and defaults to false.
	@CommandArgument(labels={"-a", "--all"},
			flag=true,
			required=false, hasExplicitValue=false,
			defaultValue="false")
	@CommandArgumentHelp(sectionKey="arg.all", autoDocument=false)
	private boolean m_invalidateAll;

	@Override
	protected void run(UserDirectoryImpl userDirectory) throws CommandException {
		// Exactly one selector is allowed: giving neither a username nor --all fails here, while
		// giving both fails on the next check.
		if (StringUtil.isEmpty(m_username) && !m_invalidateAll) {
			throw new CommandException("Either a username or the '--all' flag must be specified.");
		}
		if (!StringUtil.isEmpty(m_username) && m_invalidateAll) {
			throw new CommandException("Specify either a username or the '--all' flag, not both. ");
		}

		if (m_invalidateAll) {
			invalidateAll(this.getPoolingDataSource());
		} else {
			invalidateForUser(userDirectory, this.getPoolingDataSource(), this.getConfiguration(), m_username);
		}
	}

	/**
	 * Invalidates all persistent sessions, for all users.
	 */
	private static void invalidateAll(PoolingDataSource dataSource) {
		// The count returned by PersistentSessionManager is both logged at debug level and printed
		// for the operator.
		try {
			s_log.debug("Invalidating all persistent sessions (for all users).");
			int invalidated = PersistentSessionManager.invalidateAllSessions(dataSource);
			s_log.debug("Successfully invalidated " + invalidated + " persistent sessions");

			System.out.println("Successfully invalidated " + invalidated + " persistent sessions");

		} catch (SQLException e) {
			throw new CommandException("Error invalidating all persistent sessions: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Invalidates all persistent sessions for the specified user.
	 */
	private static void invalidateForUser(UserDirectoryImpl userDirectory, PoolingDataSource dataSource,
			ConfigurationProperties config, String username) {

		// A name such as "bob " fails because trimming changes it, so it is rejected rather than
		// silently trimmed.
		if (!username.trim().equals(username)) {
			throw new CommandException("The username may not start or end with whitespace characters");
		}
		// Holds the name as typed until the user is found, then the display-friendly form, so the
		// error message in the catch shows whichever was set when the failure happened.
		String formattedUsername = username;
		try {
			s_log.debug("Invalidating all persistent sessions for user '" + formattedUsername + "'.");

			UserPrincipalImpl user = PrincipalUtil.getUserPrincipal(userDirectory,
					config, formattedUsername);
			if (user == null) {
				throw new CommandException("The user '" + formattedUsername + "' does not exist");
			}

			// Display name of user we're invalidating for.
			formattedUsername = PrincipalUtil.getDisplayFriendlyUsername(user);

			// Sessions are removed by the user's GUID, not by the name that was typed.
			int invalidated = PersistentSessionManager.invalidateAllSessions(dataSource, user.getGuid());
			s_log.debug("Successfully invalidated " + invalidated
					+ " persistent sessions for user '"
					+ user.getCompositeName() + "'");

			// A zero count gets its own message rather than "Successfully invalidated 0".
			if (invalidated == 0) {
				System.out.println("There were no persistent sessions to invalidate for user '" + formattedUsername + "'");
			} else {
				System.out.println("Successfully invalidated "
						+ invalidated
						+ " persistent sessions for user '"
						+ formattedUsername + "'");
			}

		} catch (DirectoryException | SQLException e) {
			throw new CommandException("Error invalidating all persistent sessions for user '"
					+ formattedUsername + "': " + e.getMessage(), e);
		}
	}


}
