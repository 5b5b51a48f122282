package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.PrincipalUtil;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.StringUtil;

import org.apache.logging.log4j.Logger;

/**
 * Provides command line support for setting a user's account status to enabled or disabled.
 */
@Command(
	name = "enable-user",
	group = "Administration",
	properties = {"m_bootstrapConfigFile", "m_toolPassword", "m_username", "m_updateAll", "m_enabled"}
)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.EnableUserCommand")
public class EnableUserCommand extends AbstractUserDirectoryCommand {

	private static Logger s_log = LogManager.getLogger(EnableUserCommand.class.getName());

	@CommandArgument(labels = {"-u", "--username"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.username")
	private String m_username;
	
	@CommandArgument(labels = {"-a", "--all"}, flag = true, required = false, hasExplicitValue = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.all")
	private boolean m_updateAll;
	
	// Defaults to true, so omitting the option enables the account.
	@CommandArgument(labels = {"-e", "--enabled"}, flag = true, required = false, defaultValue = "true")
	@CommandArgumentHelp(sectionKey = "arg.enabled")
	private boolean m_enabled;

	
	// Set only by a single-user run; stays null after an --all run.
	private UserPrincipalImpl m_updatedUserPrincipal;

		
	/**
	 * Creates a new empty command.
	 */
	public EnableUserCommand() {
		super();
	}

	
	/**
	 * Creates a new command. The created command modifies the users on the Tortenex server identified by the given
	 * bootstrap configuration file.
	 * 
	 * @param bootstrapConfigFile The filepath of the bootstrap configuration file.
	 * @param toolPassword The password for authentication to the user directory.
	 * @param username The username of a user, or null if all-flag is set.
	 * @param enabled Flag set if the account is to be enabled, unset if it is to be disabled.
	 * @param updateAllUsers Flag telling if all users should be updated.
	 */
	public EnableUserCommand(final String bootstrapConfigFile, final String toolPassword, final String username,
			final boolean enabled, final boolean updateAllUsers) {
		super(bootstrapConfigFile, toolPassword);

		m_username = username;
		m_enabled = enabled;
		m_updateAll = updateAllUsers;
	}

	
	/**  
	 * @inheritDoc
	 */
	@Override
	protected void run(UserDirectoryImpl userDirectory) throws CommandException {
		// Exactly one of a username or --all must be given; an empty username counts as absent.
		if (StringUtil.isEmpty(m_username) && !m_updateAll) {
			throw new CommandException("Either a user or the all-flag must be specified.");
		} else if (!StringUtil.isEmpty(m_username) && m_updateAll) {
			throw new CommandException("Specify either a user or the all-flag, not both. ");
		}
		
		if (m_updateAll) {
			int nrOfUpdatedUsers = 0;
			try {
				s_log.debug("Updating the status of all users to: '" + m_enabled + "'.");
				// All users are updated in one directory call; the printed count is whatever the
				// directory reports, possibly zero.
				nrOfUpdatedUsers = userDirectory.enableAllUserPrincipals(m_enabled);
			} catch (DirectoryException e) {
				throw new CommandException("Error updating the status of the all users: " + e.getMessage(), e);
			} 
			System.out.println("Successfully updated the status of " + nrOfUpdatedUsers
					+ " users to enabled: " + m_enabled);
		} else {
			// Names with leading or trailing whitespace are rejected rather than trimmed, so the
			// lookup never uses a name other than the one typed.
			if (!m_username.trim().equals(m_username)) {
				throw new CommandException("The username may not start or end with whitespace characters");
			}
			// Holds the typed name for error messages until the user is found, then the
			// display-friendly form.
			String username = m_username;
			try {
				s_log.debug("Updating the status of user '" + username + "' to: '" + m_enabled + "'.");
				UserPrincipalImpl user = PrincipalUtil.getUserPrincipal(userDirectory, getConfiguration(), m_username);
				if (user == null) {
					throw new CommandException("The user '" + username + "' does not exist");
				} else {
					username = PrincipalUtil.getDisplayFriendlyUsername(user);
					// Keeps the principal returned by the directory for getUpdatedUserPrincipal.
					m_updatedUserPrincipal = userDirectory.enableUserPrincipal(user, m_enabled);
					s_log.debug("User updated: " + user.getCompositeName());
				}
			} catch (DirectoryException e) {
				throw new CommandException("Error updating the status of the user '" + username
						+ "': " + e.getMessage(), e);
			}
			System.out.println("Successfully updated the status of user '" + username + "' to enabled: " + m_enabled);
		}
	}

	
	/**
	 * Gets the updated user principal. This is only set when the command has been run for a single user.
	 * 
	 * @return The updated user principal if one single user was updated, otherwise null.
	 */
	public UserPrincipalImpl getUpdatedUserPrincipal() {
		// Null before any run and after an --all run.
		return m_updatedUserPrincipal;
	}
	
	
}
